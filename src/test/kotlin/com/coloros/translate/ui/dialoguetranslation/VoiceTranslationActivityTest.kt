/*
 * Exercises the main voice-translation screen under Robolectric, with the microphone granted
 * before each test. Conversations are written straight into ConversationStore before launch and
 * read back afterwards, so a test can check both what the screen loads and what it saves. launch()
 * starts VoiceTranslationActivity from the launcher intent and idles the main looper before
 * returning the controller. Row checks read the view model's mConversionList rather than the
 * views, while tapping works through the recycler's laid-out view holders. Select mode is entered
 * through the toolbar's more menu.
 */
package com.coloros.translate.ui.dialoguetranslation

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.coloros.translate.R
import com.coloros.translate.TranslationApplication
import com.coloros.translate.idleUntil
import com.coloros.translate.repository.local.Conversation
import com.coloros.translate.repository.local.ConversationStore
import com.coloros.translate.ui.setting.SettingActivity
import com.coloros.translate.ui.texttranslation.TextTranslationActivity
import com.coloros.translate.visibleTexts
import com.coloros.translate.idleMain
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.oplus.aiunit.speech.AISpeechService
import dialogue.EditConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceTranslationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun allowMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Each text becomes one zh→en row with the translation "T-" plus the text. Rows alternate
     * sides, starting on the left: for "one", "two", "three" the sides are left, right, left. use
     * closes the store once the rows are written.
     */
    private fun store(vararg texts: String) = ConversationStore(app).use { store ->
        texts.forEachIndexed { i, text ->
            store.insert(Conversation().apply {
                fromLanguage = "zh"; fromText = text; toLanguage = "en"; toText = "T-$text"; left = i % 2 == 0
            })
        }
    }

    /**
     * A fresh store is opened for each read, so it returns what the activity wrote, not a cached
     * list.
     */
    private fun stored() = ConversationStore(app).use { store -> store.getAll() }

    private fun launch(): ActivityController<VoiceTranslationActivity> {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(VoiceTranslationActivity::class.java, launcher).setup()
        idleMain()
        return controller
    }

    /**
     * Taken from the view model, so off-screen rows count too. The !! fails the test if the list
     * has not been set yet.
     */
    private fun VoiceTranslationActivity.rows() = viewModel.mConversionList.value!!.map { it.fromText }
    private fun VoiceTranslationActivity.recycler() = findViewById<RecyclerView>(R.id.recycler)

    /**
     * action_more opens a popup; its first entry, position 0, turns select mode on.
     */
    private fun VoiceTranslationActivity.enterSelectMode() {
        findViewById<COUIToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_more, 0)
        val list = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idleMain()
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * then throws. Only rows on screen can be tapped this way.
     */
    private fun VoiceTranslationActivity.tapRow(position: Int) {
        recycler().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idleMain()
    }

    @Test
    fun startsOnTheMainScreenWithTheExampleConversation() {
        val activity = launch().get()
        val texts = visibleTexts(activity.window.decorView)
        // On a first launch, with an empty store, the screen shows the example conversation's two
        // lines and both buttons.
        assertTrue(texts.containsAll(listOf(activity.getString(R.string.app_name), activity.getString(R.string.explain_chinese),
            activity.getString(R.string.explain_english), "Speak Chinese", "Speak English")))
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun theSimultaneousActionOpensRealTimeTranslationAtOnce() {
        // The action is limited to the app's own package. The manifest must route it to
        // VoiceTranslationActivity, which then opens with real-time mode on and the sheet
        // expanded.
        val intent = Intent("coloros.intent.action.SIMULTANEOUS_TRANS").setPackage(app.packageName)
        assertEquals(VoiceTranslationActivity::class.java.name,
            app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(VoiceTranslationActivity::class.java, intent).setup().get()
        idleMain()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as RealtimeTranslateFragment
        assertTrue(fragment.isRealtimeActive())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet)).state)
    }

    @Test
    fun scrollingALongHistoryCollapsesTheBigTitle() {
        // Thirty stored rows make the list long enough to scroll 600 px. The title is fully shown
        // at the top (alpha 1) and fully hidden after the scroll (alpha 0).
        store(*Array(30) { "line $it" })
        val activity = launch().get()
        val title = activity.findViewById<TextView>(R.id.toolbar_title)
        activity.recycler().scrollToPosition(0)
        idleMain()
        assertEquals(1f, title.alpha)
        activity.recycler().scrollBy(0, 600)
        idleMain()
        assertEquals(0f, title.alpha)
    }

    @Test
    fun leftButtonTranslatesChineseToEnglishSpeaksItAndKeepsIt() {
        val controller = launch()
        val activity = controller.get()
        // silence: the error is 7898 and nothing is added
        activity.findViewById<View>(R.id.rightLanguageButton).performClick()
        // No utterance is queued, so the tap on the right button is expected to end in
        // ERROR_SILENCE. The row count stays at 1, the example.
        assertTrue(idleUntil { activity.viewModel.mErrorCode.value == AISpeechService.ERROR_SILENCE })
        assertEquals(1, activity.rows().size)
        Thread.sleep(600) // the buttons take one tap per 600 ms of wall time

        AISpeechService.handUtterances("你好")
        val button = activity.findViewById<TextView>(R.id.leftButtonTextView)
        val lottie = activity.findViewById<LottieAnimationView>(R.id.leftButtonSpeakLottie)
        val shown = mutableListOf<String>()
        // observeForever has no lifecycle owner, so every change of mLeftSpeaking is recorded.
        // Each record pairs the button text with whether the Lottie animation runs at that moment.
        activity.viewModel.mLeftSpeaking.observeForever { shown += "${button.text} ${lottie.isAnimating}" }
        activity.findViewById<View>(R.id.leftLanguageButton).performClick()
        assertTrue(idleUntil { shown.size == 2 })
        // Two changes are expected: playback starts with the animation running, then the button
        // returns to "Speak Chinese" with the animation stopped.
        assertEquals(listOf("Playing Chinese true", "Speak Chinese false"), shown)
        assertEquals("[zh→en] 你好", activity.viewModel.mConversionList.value!!.last().toText)

        // After a full teardown a new launch reloads from the store. Only "你好" remains, so the
        // example is no longer listed once a real row is stored.
        controller.pause().stop().destroy()

        val again = launch().get()
        assertEquals(listOf("你好"), again.rows())
        assertTrue(visibleTexts(again.recycler()).contains("[zh→en] 你好"))
    }

    @Test
    fun aTapDuringACallToastsAndAddsNothing() {
        // The call state is set before launch, so the tap on the left button happens during an
        // off-hook call.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val activity = launch().get()
        AISpeechService.handUtterances("在吗")
        activity.findViewById<View>(R.id.leftLanguageButton).performClick()
        // A condition that never holds makes idleUntil run for its whole 500 ms. Each pass sleeps
        // 10 ms and advances the looper 100 ms, after which the result is ignored.
        idleUntil(500) { false }
        assertEquals(activity.getString(R.string.phone_call_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.rows().size) // the example only
        AISpeechService.release()
        idleMain()
    }

    @Test
    fun selectTwoRowsCopiesThemInListOrderThenDeletesThem() {
        // Three rows: one, two, three, at positions 0 to 2.
        store("one", "two", "three")
        val controller = launch()
        var activity = controller.get()
        activity.enterSelectMode()
        assertTrue(activity.viewModel.mIsSelectMode.value!!)
        val selectAll = activity.findViewById<COUIToolbar>(R.id.toolbar).menu.findItem(R.id.action_item).actionView as CheckBox
        // A positive intrinsic width shows the select-all CheckBox has a start drawable loaded.
        assertTrue(selectAll.compoundDrawablesRelative[0].intrinsicWidth > 0)
        // Rows are tapped as 2 then 0, yet the copied text below comes out in list order.
        activity.tapRow(2)
        activity.tapRow(0)
        assertEquals("2 items selected", activity.findViewById<TextView>(R.id.toolbar_title).text)
        // The selection must survive recreation. idleUntil's result is not checked here; the title
        // assertion after it does the checking.
        controller.recreate()
        idleUntil { controller.get().viewModel.mIsSelectMode.value == true }
        // recreate() puts a new instance behind the controller, so the old reference must not be
        // used after this.
        activity = controller.get()
        assertEquals("2 items selected", activity.findViewById<TextView>(R.id.toolbar_title).text)

        val navigation = activity.findViewById<COUINavigationView>(R.id.navigation_tool)
        navigation.menu.performIdentifierAction(R.id.action_item_copy, 0)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Each selected row gives its source then its translation, joined by newlines with no
        // trailing newline. Rows one and three produce four lines.
        assertEquals("one\nT-one\nthree\nT-three", clip.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.copy_text_end_tip), ShadowToast.getTextOfLatestToast())

        navigation.menu.performIdentifierAction(R.id.action_item_delete, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // In this delete dialog the neutral button confirms.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleMain()
        // The deleted rows leave both the view model and the store, and select mode ends.
        assertEquals(listOf("two"), activity.rows())
        assertEquals(listOf("two"), stored().map { it.fromText })
        assertFalse(activity.viewModel.mIsSelectMode.value!!)
    }

    @Test
    fun anEditedRowChangesItsTextAndIsTranslatedAgain() {
        store("one")
        val activity = launch().get()
        activity.recycler().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.conversation_edit).performClick()
        // The edit icon starts EditConversationActivity for a result. Robolectric only records the
        // start, so the editor is built below from the same intent.
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EditConversationActivity::class.java.name, edit.intent.component!!.className)

        val editor = Robolectric.buildActivity(EditConversationActivity::class.java, edit.intent).setup().get()
        editor.findViewById<TextView>(R.id.edit_text).text = "uno"
        editor.findViewById<View>(R.id.edit_confirm).performClick()
        // The result is returned with the editor's result code and a null data Intent, so the new
        // text does not arrive through the result's extras.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).resultCode, null)
        idleMain()
        assertEquals("uno", activity.viewModel.mConversionList.value!![0].fromText)
        // The stored translation is redone from the new source text: the seeded "T-one" becomes
        // "[zh→en] uno".
        assertEquals("[zh→en] uno", stored()[0].toText)
    }

    @Test
    fun menuItemsOpenTextTranslationAndSettings() {
        val activity = launch().get()
        val toolbar = activity.findViewById<COUIToolbar>(R.id.toolbar)
        // nextStartedActivity takes each started intent off the queue, so the second check sees
        // only the one started from the more menu's position 1.
        toolbar.menu.performIdentifierAction(R.id.action_enter_words, 0)
        assertEquals(TextTranslationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        toolbar.menu.performIdentifierAction(R.id.action_more, 0)
        val list = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
