/*
 * Drives the real-time page of VoiceTranslationActivity under Robolectric. Each test starts from
 * the launcher intent with the microphone granted and expands the bottom sheet. It then hands
 * utterances to AISpeechService and reads what the two RecyclerView panes show. heard() checks
 * whether one utterance reached a pane, turn() plays a rotation through the shared controller, and
 * translateTwo() queues two utterances before tapping a language button. Each check comes after
 * the main looper is idled, so that work posted to it has run.
 */
package com.coloros.translate.ui.dialoguetranslation

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.coloros.translate.R
import com.coloros.translate.idleMain
import com.coloros.translate.idleUntil
import com.coloros.translate.visibleTexts
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.oplus.aiunit.speech.AISpeechService
import com.oplus.aiunit.translation.constant.ErrorCodeConstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RealtimeTranslateFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept for the whole test so that turn() and the back test can push configuration changes
     * through the same controller that built the activity.
     */
    private lateinit var controller: ActivityController<VoiceTranslationActivity>
    private lateinit var activity: VoiceTranslationActivity

    @Before
    fun openRealtimePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(VoiceTranslationActivity::class.java, launcher).setup()
        activity = controller.get()
        idleMain()
        // Setting the state directly plays the user's drag up. The first test checks that this
        // alone switches real-time mode on, and every other test starts from here.
        sheet().state = BottomSheetBehavior.STATE_EXPANDED
        idleMain()
    }

    /**
     * Looked up on each call rather than cached, so a check made after a configuration change
     * reads the behavior's current state.
     */
    private fun sheet() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet))
    private fun fragment() =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as RealtimeTranslateFragment
    /**
     * Only rows the RecyclerView has laid out are visible views, so a long pane yields only its
     * on-screen texts, in layout order.
     */
    private fun pane(id: Int) = visibleTexts(activity.findViewById<RecyclerView>(id))
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * True only if the utterance is the last text the pane shows. Tests use it both ways: true
     * proves listening is on, false proves a stop took effect.
     */
    private fun heard(paneId: Int, utterance: String): Boolean {
        AISpeechService.handUtterances(utterance)
        idleMain()
        return pane(paneId).lastOrNull() == utterance
    }

    /** The user taps the orientation icon and the phone turns. */
    private fun turn(qualifiers: String) {
        // The icon is clicked before the qualifiers change, so the page sees the tap first and
        // then the configuration change that RuntimeEnvironment.setQualifiers and
        // configurationChange() deliver.
        click(R.id.orientation_icon)
        RuntimeEnvironment.setQualifiers(qualifiers)
        controller.configurationChange()
        idleMain()
    }

    private fun translateTwo(button: Int, first: String, second: String) {
        // The utterances are queued before the tap, so listening finds them at once.
        AISpeechService.handUtterances(first, second)
        click(button)
        // idleUntil gives up after its default 10 s and returns false, which fails the test here
        // instead of letting it hang.
        assertTrue(idleUntil { pane(R.id.upper_recyclerview).size == 2 })
    }

    @Test
    fun draggingTheSheetUpStartsRealtimeMode() {
        assertTrue(fragment().isRealtimeActive())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().state)
    }

    @Test
    fun bottomButtonTranslatesChineseIntoBothPanesAndATapStops() {
        translateTwo(R.id.bottomLanguageButton, "你好", "谢谢")
        assertEquals(listOf("你好", "谢谢"), pane(R.id.lower_recyclerview))
        // The Chinese source goes to the lower pane and its "[zh→en]" translation to the upper
        // one, in the same order.
        assertEquals(listOf("[zh→en] 你好", "[zh→en] 谢谢"), pane(R.id.upper_recyclerview))
        // Six more rows push the panes past the screen, so only the last shown text of each pane
        // is compared.
        AISpeechService.handUtterances("一", "二", "三", "四", "五", "六")
        idleMain()
        assertEquals(listOf("六", "[zh→en] 六"), listOf(pane(R.id.lower_recyclerview).last(), pane(R.id.upper_recyclerview).last()))

        // A second tap on the same button stops listening. The button text goes back to
        // realtime_speak_to_translate, a new utterance no longer reaches the lower pane, and
        // FLAG_KEEP_SCREEN_ON is cleared: the masked flags equal 0.
        click(R.id.bottomLanguageButton)
        idleMain()
        val button = activity.findViewById<TextView>(R.id.bottomButtonTextView)
        assertEquals(activity.getString(R.string.realtime_speak_to_translate), button.text)
        assertFalse(heard(R.id.lower_recyclerview, "再见"))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun exportTranslatedTextGoesToNotesOrToastsWhenNotesIsMissing() {
        translateTwo(R.id.topLanguageButton, "hello", "thanks")
        // Tapping again stops listening before the export.
        click(R.id.topLanguageButton)
        idleMain()

        // Opens the export popup and picks its first entry, which brings up a dialog titled Export
        // with a Cancel button. It then picks list position 1, "Translated text"; the expected
        // Notes extra, which holds only the translations, bears this out.
        fun export() {
            click(R.id.export_icon)
            val list = shadowOf(app).latestPopupWindow.contentView as ListView
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            idleMain()
            assertEquals(listOf("Export", "All", "Translated text", "Source text", "Cancel"), visibleTexts(dialog.window!!.decorView))
            dialog.listView.performItemClick(null, 1, 1)
            // Three hundred milliseconds of looper time cover the 230 ms wait with room to spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the export waits 230 ms
        }
        export()
        assertEquals(activity.getString(R.string.realtime_note_not_installed), ShadowToast.getTextOfLatestToast())

        // Only the package name is registered, and that is enough for the second export to start
        // an activity instead of showing the toast.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.coloros.note" })
        export()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("action.nearme.note.textnote", intent.action)
        assertEquals("com.coloros.note", intent.`package`)
        // Each translated line ends with a newline, the last one too.
        assertEquals("[en→zh] hello\n[en→zh] thanks\n", intent.getStringExtra("extra_ocr_result"))
    }

    @Test
    fun aServiceErrorToastsAndRestarts() {
        // Three taps leave listening on, which the checks after the rotation rely on.
        repeat(3) { // listen, stop, listen again
            click(R.id.topLanguageButton)
            idleMain()
        }
        turn("land")
        val sheetViews = listOf(R.id.upArrow, R.id.go_into_rtasr, R.id.leftLanguageButton, R.id.rightLanguageButton)
        // A view missing from the landscape layout counts as hidden, because null?.isShown is not
        // true.
        assertTrue(sheetViews.none { activity.findViewById<View>(it)?.isShown == true })
        turn("port")
        // After the page turns upright again, listening is still running.
        assertTrue(heard(R.id.upper_recyclerview, "Back upright"))

        // A network-problem interrupt must give exactly one error_moving_service toast. The looper
        // is idled for 2100 ms so that the 2 s restart has happened, and then a new utterance
        // reaches the upper pane again.
        AISpeechService.interrupt(ErrorCodeConstant.INTERNAL_ERROR_CODE_NETWORK_PROBLEM)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)) // the restart waits 2 s
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.error_moving_service), ShadowToast.getTextOfLatestToast())
        assertTrue(heard(R.id.upper_recyclerview, "Hello again"))
    }

    @Test
    fun backClearsBothPanesAndCollapsesTheSheet() {
        translateTwo(R.id.bottomLanguageButton, "你好", "谢谢")
        click(R.id.back)
        idleMain()
        // Joining the two lists checks that both panes are empty with one assertion.
        assertEquals(emptyList<String>(), pane(R.id.upper_recyclerview) + pane(R.id.lower_recyclerview))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().state)
        assertFalse(fragment().isRealtimeActive())

        // back on a phone held sideways returns upright with the sheet collapsed
        sheet().state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet was collapsed by the first back, so it is expanded again before turning
        // sideways.
        turn("land")
        click(R.id.back)
        // Unlike turn(), the return upright happens without tapping the orientation icon, as a
        // user rotating the phone back would.
        RuntimeEnvironment.setQualifiers("port")
        controller.configurationChange()
        idleMain()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().state)
        assertFalse(fragment().isRealtimeActive())
    }
}
