/*
 * Hosts the two-person dialogue translation screen: a history list of conversations, a pair of
 * language buttons looked up in a view handed to initVoiceTranslationView, and a toolbar that
 * switches into a multi-select mode for copying or deleting entries. Nearly all screen state lives
 * in DialogueTranslationViewModel LiveData, and onCreate and initVoiceTranslationView register
 * observers for it. Those observers turn each change (list replaced, item changed, inserted or
 * removed, speaking, selection count, select mode) into adapter notifications and view updates.
 * Selections are kept in mSelectItems as position strings mapped to true, which the copy, delete
 * and title code read back. A voice session starts in onResume and is stopped with a usage report
 * in onPause, while the shared engine is released when the activity finishes.
 */
package com.coloros.translate.ui.dialoguetranslation

import dialogue.ConversationAdapter
import dialogue.DialogueTranslationViewModel
import dialogue.EditConversationActivity
import phone.CallStateMonitor
import speech.SpeechEngine
import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.AppUtils
import com.coloros.translate.utils.DelayUtils
import com.coloros.translate.utils.DensityUtils
import com.coloros.translate.utils.DeviceUtils
import com.coloros.translate.utils.EventReporter
import com.coloros.translate.utils.FeatureChecker
import com.coloros.translate.utils.JsonUtils
import com.coloros.translate.utils.LanguageHelper
import com.coloros.translate.utils.MainHandler
import com.coloros.translate.utils.PadUtils
import com.coloros.translate.utils.PreferenceHelper
import com.coloros.translate.utils.ToastUtils
import voice.VoiceEngineManager

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.ActionMode
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.iterator
import androidx.recyclerview.widget.COUILinearLayoutManager
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.airbnb.lottie.LottieAnimationView
import com.coloros.translate.TranslationApplication
import com.coloros.translate.base.BaseActivity
import com.coloros.translate.behavior.BaseTitleBehavior
import com.coloros.translate.behavior.PrimaryTitleBehavior
import com.coloros.translate.repository.local.Conversation
import com.coloros.translate.ui.setting.SettingActivity
import com.coloros.translate.ui.texttranslation.TextTranslationActivity
import com.coloros.translate.widget.HistoryRecyclerView
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.coui.appcompat.darkmode.COUIDarkModeUtil
import com.coui.appcompat.dialog.COUIAlertDialogBuilder
import com.coui.appcompat.panel.COUINavigationBarUtil
import com.coui.appcompat.poplist.COUIPopupListWindow
import com.coui.appcompat.poplist.PopupListItem
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.appcompat.tooltips.COUIToolTips
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarView
import com.oplus.flexiblewindow.FlexibleWindowManager

import java.lang.ref.WeakReference
import java.util.HashMap

import kotlin.math.abs

class VoiceTranslationActivity : BaseActivity<DialogueTranslationViewModel>() {
    companion object {
        private const val TAG = "VoiceTranslationActivity"
        private const val MAX_BRIGHTNESS = 255f

        /**
         * Shared across every instance through the companion object; onActivityResult reads it
         * after an edit returns and empties it at once, so one value is never applied twice.
         */
        var cachedText = ""
    }

    /**
     * Overflow menu opened from the toolbar's action_more item and built in setupToolbar, whose
     * item order (0 enters select mode, 1 opens settings) must match the position switch in its
     * click listener.
     */
    private var popupListWindow: COUIPopupListWindow? = null

    // Button labels in the idle state and in the speaking state, indexed by language
    private val languageList: List<String>
    private val speakingStateLanguageList: List<String>

    /**
     * Builds both label lists when the activity object is constructed, before onCreate, from the
     * application's resources. Only the names "zh" and "en" add an entry, so list positions follow
     * the order in which those two appear in the local_name array, and any other name is skipped.
     * The view model's language indexes are used directly as positions into these lists. Idle
     * labels come from the app's own resources, speaking labels from the resources obtained for
     * that language's name.
     */
    init {
        val application = TranslationApplication.getInstance()
        val localNames = application.resources.getStringArray(com.coloros.translate.R.array.local_name)
        val names = mutableListOf<String>()
        val speakingNames = mutableListOf<String>()
        for (localName in localNames) {
            val resources = LanguageHelper.getLocalizedResources(localName)
            if (localName == "zh") {
                names.add(application.resources.getString(com.coloros.translate.R.string.speak_chinese))
                speakingNames.add(resources.getString(com.coloros.translate.R.string.end_speck_chinese))
            } else if (localName == "en") {
                names.add(application.resources.getString(com.coloros.translate.R.string.speak_english))
                speakingNames.add(resources.getString(com.coloros.translate.R.string.end_speck))
            }
        }
        languageList = names.toList()
        speakingStateLanguageList = speakingNames.toList()
    }

    /**
     * Entries of the overflow popup, created in setupToolbar and null until then.
     */
    private var popupListItems: MutableList<PopupListItem>? = null
    /**
     * Set each time a voice session starts; reportShowTime subtracts it from the current time.
     */
    private var startTimeMillis: Long = 0
    /**
     * Lazy, so the adapter is built on first use in onCreate, after the base class has made
     * viewModel available, and is wired to that view model.
     */
    private val conversationAdapter by lazy {
        ConversationAdapter(this).apply { setViewModel(viewModel) }
    }

    /**
     * Either created in onCreate or, after recreation, looked up from the fragment manager; any
     * access before onCreate throws.
     */
    private lateinit var realtimeTranslateFragment: RealtimeTranslateFragment

    private var recyclerView: COUIRecyclerView? = null

    /**
     * One timestamp shared by both language buttons, the home/cancel item and the delete item, so
     * an accepted tap on any of them blocks the others for 600 ms.
     */
    private var lastClickTime: Long = 0
    /**
     * Orientation seen at the last onCreate or configuration change; -1 until onCreate records it.
     */
    private var lastOrientation: Int = -1
    /**
     * True when the latest configuration change altered orientation; showDeleteDialog then
     * rebuilds its dialog instead of reusing it.
     */
    private var orientationChanged: Boolean = false

    /**
     * System brightness setting read once in onCreate; 0 when the setting is absent.
     */
    private var brightness: Int = 0

    /**
     * Delete confirmation dialog, created once and reused by showDeleteDialog except after a
     * rotation.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Set by showDeleteDialog just before showing and read by the dialog's delete button at click
     * time, because that listener is built only once.
     */
    private var allItemsSelected = false
    /**
     * Current action mode, tracked by onActionModeStarted and onActionModeFinished so a touch down
     * can end it.
     */
    private var actionMode: ActionMode? = null
    /**
     * Bottom navigation-bar inset in pixels, updated by the window insets listener and used to
     * lift the bottom toolbar in select mode.
     */
    private var navigationBottomValue = 0
    private var vibrator: Vibrator? = null
    /**
     * Result of isCompactScreen at the last setupRecyclerLayout run; picks the default or the
     * alternate title layout.
     */
    private var isCompact = true
    /**
     * Title start margin applied while select mode shows the cancel icon; read in setupToolbar and
     * replaced by 0 on leaving select mode.
     */
    private var titleMarginStart = 0
    /**
     * Width and height limits for isCompactScreen, read from dimensions in setupToolbar.
     */
    private var widthThreshold = 0
    private var heightThreshold = 0
    /**
     * Title behavior taken from the app bar's layout params in setupRecyclerLayout; null until
     * that first posted run, so every use goes through ?.
     */
    private var titleBehavior: PrimaryTitleBehavior? = null
    /**
     * Keeps showFirstUseTips from queueing a second tip in this activity; ShowTipsRunnable clears
     * it when the real-time page blocks the tip.
     */
    private var tipsShown = false
    /**
     * App bar layout params stored by setupRecyclerLayout; the select-mode observer tells their
     * behavior whether select mode is on.
     */
    private var appBarLayoutParams: CoordinatorLayout.LayoutParams? = null

    private lateinit var toolbar: COUIToolbar
    private lateinit var toolbarTitleTextView: TextView
    private lateinit var historyRecyclerView: HistoryRecyclerView
    private lateinit var navigationTool: COUINavigationView
    private lateinit var navigationBarView: View
    private lateinit var fragmentContainerView: FrameLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbarSubtitleTextView: TextView
    private lateinit var dividerLineView: View
    /**
     * Public, unlike the other views; also the view that receives the window insets listener.
     */
    lateinit var rootView: CoordinatorLayout

    private lateinit var leftLanguageButton: View
    private lateinit var rightLanguageButton: View
    private lateinit var leftButtonTextView: TextView
    private lateinit var rightButtonTextView: TextView
    private lateinit var leftButtonSpeakLottie: LottieAnimationView
    private lateinit var rightButtonSpeakLottie: LottieAnimationView
    private lateinit var leftButtonSpeakIcon: View
    private lateinit var rightButtonSpeakIcon: View

    override fun getViewModelClass(): Class<DialogueTranslationViewModel> {
        return DialogueTranslationViewModel::class.java
    }

    override fun getLayoutId(): Int {
        return com.coloros.translate.R.layout.activity_voice_translation
    }

    /**
     * Re-enables both language buttons; posted by setLanguageButtonsEnabled(false).
     */
    private val resetButtonsRunnable = Runnable { enableLanguageButtons() }

    private val lowerBrightness = Runnable {
        if (isFinishing || isDestroyed) {
            return@Runnable
        }
        AppLogger.d(TAG, "lower brightness")
        val lp: WindowManager.LayoutParams = window.attributes
        lp.screenBrightness = (brightness / MAX_BRIGHTNESS) * 0.7f
        window.attributes = lp
    }

    /**
     * Binds the language-button views found in fragmentView, attaches this activity to the view
     * model, wires the click handlers and observes speaking state and both language indexes. It
     * relies on viewModel already existing, so it has to run after the base activity has created
     * it.
     */
    fun initVoiceTranslationView(fragmentView: View) {
        AppLogger.d(TAG, "onFragmentViewCreate")

        leftLanguageButton = fragmentView.findViewById(com.coloros.translate.R.id.leftLanguageButton)
        rightLanguageButton = fragmentView.findViewById(com.coloros.translate.R.id.rightLanguageButton)
        leftButtonTextView = fragmentView.findViewById(com.coloros.translate.R.id.leftButtonTextView)
        rightButtonTextView = fragmentView.findViewById(com.coloros.translate.R.id.rightButtonTextView)
        leftButtonSpeakLottie = fragmentView.findViewById(com.coloros.translate.R.id.leftButtonSpeakLottie)
        rightButtonSpeakLottie = fragmentView.findViewById(com.coloros.translate.R.id.rightButtonSpeakLottie)
        leftButtonSpeakIcon = fragmentView.findViewById(com.coloros.translate.R.id.leftButtonSpeakIcon)
        rightButtonSpeakIcon = fragmentView.findViewById(com.coloros.translate.R.id.rightButtonSpeakIcon)
        viewModel.attachActivity(this)

        // Each speaking change redraws the left button; when playback starts it reports an event
        // with the current language indexes. Either way both buttons are enabled at once, ahead of
        // the 300 ms re-enable a click schedules.
        observe(viewModel.mLeftSpeaking) { showPlaying ->
            updateLanguageButtonState(true, showPlaying)
            if (showPlaying) {
                // These !! reads need both language indexes to hold values, which onCreate
                // provides by setting 0 and 1.
                val fromLanguage = viewModel.mLeftLanguageIndex.value!!
                val toLanguage = viewModel.mRightLanguageIndex.value!!
                EventReporter.reportLanguageEvent(this, "event_tts_for_dialog", fromLanguage, toLanguage)
            }
            setLanguageButtonsEnabled(true)
        }

        // Same as the left observer but redraws the right button; the event still reports the left
        // index as source and the right one as target.
        observe(viewModel.mRightSpeaking) { showPlaying ->
            updateLanguageButtonState(false, showPlaying)
            if (showPlaying) {
                val fromLanguage = viewModel.mLeftLanguageIndex.value!!
                val toLanguage = viewModel.mRightLanguageIndex.value!!
                EventReporter.reportLanguageEvent(this, "event_tts_for_dialog", fromLanguage, toLanguage)
            }
            setLanguageButtonsEnabled(true)
        }

        leftLanguageButton.isEnabled = true
        rightLanguageButton.isEnabled = true

        bindLanguageButtonClicks()

        // The idle label follows the index; an index outside languageList would throw, so indexes
        // must stay within the zh and en entries built in init.
        observe(viewModel.mLeftLanguageIndex) { index ->
            leftButtonTextView.text = languageList[index]
        }

        observe(viewModel.mRightLanguageIndex) { index ->
            rightButtonTextView.text = languageList[index]
        }
    }

    /**
     * Both buttons share one handler shape: debounce, vibrate, refuse during a phone call, then
     * start recognition for their side and lock both buttons briefly.
     */
    private fun bindLanguageButtonClicks() {
        leftLanguageButton.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // A tap within 600 ms of the last accepted tap on any debounced control is ignored;
            // because of abs, a clock set back by less than 600 ms is treated the same way.
            if (abs(currentTime - lastClickTime) < 600) {
                return@setOnClickListener
            }
            lastClickTime = currentTime
            // A 30 ms vibration confirms each accepted tap when a vibrator was obtained, including
            // taps then refused because of a call.
            vibrator?.vibrate(30)

            // Refused during a phone call; lastClickTime was already updated, so a further tap
            // within 600 ms shows no toast.
            if (CallStateMonitor.isInCall()) {
                ToastUtils.showToast(com.coloros.translate.R.string.phone_call_toast)
                return@setOnClickListener
            }

            // true starts recognition for the left side; the right handler passes false.
            viewModel.setUserTriggered(true)
            viewModel.startRecognize(true)
            // sendAsrEvent reads mIsRecognizing after startRecognize has run, so which event is
            // reported depends on what startRecognize left there.
            sendAsrEvent(this, true)
            setLanguageButtonsEnabled(false)
        }
        rightLanguageButton.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            if (abs(currentTime - lastClickTime) < 600) {
                return@setOnClickListener
            }
            lastClickTime = currentTime
            vibrator?.vibrate(30)

            if (CallStateMonitor.isInCall()) {
                ToastUtils.showToast(com.coloros.translate.R.string.phone_call_toast)
                return@setOnClickListener
            }

            viewModel.setUserTriggered(true)
            viewModel.startRecognize(false)
            sendAsrEvent(this, true)
            setLanguageButtonsEnabled(false)
        }
    }

    /**
     * Draws one button as speaking or idle: label from speakingStateLanguageList or languageList,
     * a non-solid or solid background, and either the animation or the static icon visible, never
     * both.
     */
    private fun updateLanguageButtonState(isLeft: Boolean, showPlaying: Boolean) {
        val buttonLayout = if (isLeft) leftLanguageButton else rightLanguageButton
        val speakLottie = if (isLeft) leftButtonSpeakLottie else rightButtonSpeakLottie
        val textView = if (isLeft) leftButtonTextView else rightButtonTextView
        // A null index falls back to position 0 in both label lookups below.
        val languageIndex = if (isLeft) viewModel.mLeftLanguageIndex.value else viewModel.mRightLanguageIndex.value

        if (showPlaying) {
            textView.text = speakingStateLanguageList[languageIndex ?: 0]
            // The "other" drawable goes to the left button in left-to-right layouts and to the
            // right button in right-to-left ones; for example isLeft true in a right-to-left
            // layout picks the plain drawable.
            buttonLayout.setBackgroundResource(
                if ((isLeft && !LanguageHelper.isLayoutRtl()) || (!isLeft && LanguageHelper.isLayoutRtl())) {
                    com.coloros.translate.R.drawable.voice_translation_language_other_button_background
                } else {
                    com.coloros.translate.R.drawable.voice_translation_language_button_background
                }
            )
            speakLottie.visibility = View.VISIBLE
            if (isLeft) {
                leftButtonSpeakIcon.visibility = View.INVISIBLE
            } else {
                rightButtonSpeakIcon.visibility = View.INVISIBLE
            }
            speakLottie.playAnimation()
        } else {
            textView.text = languageList[languageIndex ?: 0]
            buttonLayout.setBackgroundResource(
                if ((isLeft && !LanguageHelper.isLayoutRtl()) || (!isLeft && LanguageHelper.isLayoutRtl())) {
                    com.coloros.translate.R.drawable.voice_translation_language_other_solid_button_background
                } else {
                    com.coloros.translate.R.drawable.voice_translation_language_solid_button_background
                }
            )
            // The animation is stopped through ToastUtils before it is hidden, and the static icon
            // takes its place.
            ToastUtils.stopLottie(speakLottie)
            speakLottie.visibility = View.INVISIBLE
            if (isLeft) {
                leftButtonSpeakIcon.visibility = View.VISIBLE
            } else {
                rightButtonSpeakIcon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Disabling also schedules a re-enable 300 ms later; removing any pending runnable first means
     * repeated disables keep only the latest deadline. Enabling does not cancel a pending
     * runnable, which then just sets the same state again.
     */
    private fun setLanguageButtonsEnabled(enabled: Boolean) {
        leftLanguageButton.isEnabled = enabled
        rightLanguageButton.isEnabled = enabled

        if (!enabled) {
            MainHandler.handler().removeCallbacks(resetButtonsRunnable)
            MainHandler.handler().postDelayed(resetButtonsRunnable, 300)
        }
    }

    /**
     * Target of resetButtonsRunnable; it logs under a different tag from the rest of this class.
     */
    private fun enableLanguageButtons() {
        AppLogger.d("DialogueTranslationFragment", "setVoicePlayEnable true")
        leftLanguageButton.isEnabled = true
        rightLanguageButton.isEnabled = true
    }

    /**
     * Activity onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A phone's main screen stays upright; only the real-time orientation icon turns it.
        // Tablets and compat mode let the system choose.
        requestedOrientation =
            if (DeviceUtils.isTablet() || AppUtils.isCompatMode()) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Night mode gets a dark status bar color here and again on every startVoiceSession.
        if (COUIDarkModeUtil.isNightMode(this)) {
            this.window.statusBarColor = this.resources.getColor(com.coloros.translate.R.color.coui_app_bar_container_no_blur_color_dark)
        }
        // Stored for the 30 ms tap feedback of the language buttons.
        vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        toolbar = findViewById(com.coloros.translate.R.id.toolbar)
        toolbarTitleTextView = findViewById(com.coloros.translate.R.id.toolbar_title)
        historyRecyclerView = findViewById(com.coloros.translate.R.id.recycler)
        navigationTool = findViewById(com.coloros.translate.R.id.navigation_tool)
        navigationBarView = findViewById(com.coloros.translate.R.id.navigation_bar)
        fragmentContainerView = findViewById(com.coloros.translate.R.id.fragment_container_view)
        appBarLayout = findViewById(com.coloros.translate.R.id.appBarLayout)
        toolbarSubtitleTextView = findViewById(com.coloros.translate.R.id.toolbar_subtitle)
        dividerLineView = findViewById(com.coloros.translate.R.id.divider_line)
        rootView = findViewById(com.coloros.translate.R.id.rootView)
        // The toolbar's own title is painted fully transparent; the visible title is
        // toolbarTitleTextView, which every title change below updates alongside it.
        toolbar.setTitleTextColor(Color.argb(0, 0, 0, 0))

        // Sets up the action bar, overflow popup, main menu, titleMarginStart and the compact
        // thresholds that the select-mode observer and isCompactScreen read later.
        setupToolbar()

        val marginHalf = resources.getDimensionPixelOffset(com.coloros.translate.R.dimen.tool_bar_padding_end) / 2
        // Captured once; later changes to the system brightness setting are not read again here.
        brightness = screenBrightness
        // A fresh fragment is added only on first creation; after recreation the fragment manager
        // has already restored it, so it is fetched by container id and real-time mode is turned
        // back on if the saved state says it was active.
        if (savedInstanceState == null) {
            realtimeTranslateFragment = RealtimeTranslateFragment()
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .add(com.coloros.translate.R.id.fragment_container_view, realtimeTranslateFragment, null)
                .commit()
        } else {
            realtimeTranslateFragment =
                supportFragmentManager.findFragmentById(com.coloros.translate.R.id.fragment_container_view) as RealtimeTranslateFragment
            if (savedInstanceState.getBoolean("mIsStateExpanded", false)) {
                realtimeTranslateFragment.setRealtimeEnabled(true)
            }
        }

        getImmersiveHelper().setup()

        // Every onCreate, including after recreation, resets the pair to index 0 on the left and 1
        // on the right.
        viewModel.mLeftLanguageIndex.value = 0
        viewModel.mRightLanguageIndex.value = 1

        AppLogger.d(TAG, "onCreate:action:${intent?.action}")
        // Records the entry point: one extra value marks the sidebar and one intent action the
        // assistant screen; other launches report nothing.
        if (intent.getStringExtra("extra_from_package") == "com.coloros.smartsidebar") {
            EventReporter.onEvent(this, "event_start_translate_from", "entrance", "sidebar")
        } else if ("coloros.intent.action.TRANSLATION.ASSISTANT" == this.intent?.action) {
            EventReporter.onEvent(this, "event_start_translate_from", "entrance", "assistant_screen")
        }

        // This action asks the fragment to refresh; clearing the action on the held intent stops
        // later reads of this.intent from matching it again.
        if ("coloros.intent.action.SIMULTANEOUS_TRANS" == this.intent?.action) {
            realtimeTranslateFragment.markNeedsRefresh()
            this.intent.setAction("")
        }

        // stackFromEnd fills the list from the bottom so a short history sits at the lower edge;
        // change animations are turned off so notifyItemChanged redraws an item in place without a
        // crossfade.
        val layoutManager = COUILinearLayoutManager(this, RecyclerView.VERTICAL, false)
        layoutManager.stackFromEnd = true
        historyRecyclerView.layoutManager = layoutManager
        historyRecyclerView.adapter = conversationAdapter
        (historyRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Nullable alias of the history list; onSaveInstanceState reads the scroll position
        // through it.
        recyclerView = historyRecyclerView

        // A whole new list replaces the adapter's data and the view jumps to the last item; with
        // the guide sample added, an empty history scrolls to position 0.
        observe(viewModel.mConversionList) {
            conversationAdapter.setConversations(it)
            AppLogger.d(TAG, "mConversionList data:")
            // Show an example conversation while the history is empty
            if (conversationAdapter.getConversations().size == 0 && viewModel.isShowGuide()) {
                val conversationHint = Conversation().apply {
                    fromLanguage = "zh"
                    fromText = getString(com.coloros.translate.R.string.explain_chinese)
                    toLanguage = "en"
                    toText = getString(com.coloros.translate.R.string.explain_english)
                    left = true
                }
                // The sample goes into the list returned by the adapter, as a left-side entry from
                // zh to en built from two string resources.
                conversationAdapter.getConversations().add(conversationHint)
            }
            conversationAdapter.notifyDataSetChanged()
            historyRecyclerView.scrollToPosition(conversationAdapter.getConversations().size - 1)
        }

        // Redraws one item and, when it is the last item while a translation is running, routes a
        // scroll to it through mScrollIndex. Example: 5 conversations, pos 4, translating, so the
        // scrolled flag is cleared and mScrollIndex set to 4, which the scroll observer applies
        // once. A null or empty list skips the scroll step.
        observe(viewModel.mChangedIndex) { pos ->
            if (pos >= 0) {
                conversationAdapter.notifyItemChanged(pos)
            }

            if (viewModel.mConversionList.value != null) {
                val conversations = viewModel.mConversionList.value
                if (!(conversations != null && conversations.size == 0)) {
                    val lastIndex = viewModel.mConversionList.value!!.size - 1
                    if (pos == lastIndex && viewModel.isTranslating()) {
                        viewModel.setScrolled(false)
                        viewModel.mScrollIndex.value = pos
                    }
                }
            }
        }

        // Negative positions are ignored.
        observe(viewModel.mRemovedIndex) { pos ->
            if (pos >= 0) {
                conversationAdapter.notifyItemRemoved(pos)
            }
        }

        // An insertion at a valid position animates in and, while the adapter list is not empty,
        // counts as a successful translation for the report, using the current language indexes.
        observe(viewModel.mInsertedIndex) { pos ->
            AppLogger.d(TAG, "mConversionList add data:")
            if (pos >= 0) {
                conversationAdapter.notifyItemInserted(pos)
                val conversationList = conversationAdapter.getConversations()
                if (!conversationList.isEmpty()) {
                    val fromLanguage = viewModel.mLeftLanguageIndex.value!!
                    val toLanguage = viewModel.mRightLanguageIndex.value!!
                    EventReporter.reportLanguageEvent(this, "event_translate_success_for_dialog", fromLanguage,
                        toLanguage)
                }
            }
        }

        // 0 reports nothing and 7898 reports the silence event; null and every other code report a
        // failure with the code as text, so null is sent as "null".
        observe(viewModel.mErrorCode) { errorCode ->
            if (errorCode == null || errorCode != 0) {
                if (errorCode == null || errorCode != 7898) {
                    EventReporter.onEvent(this, "event_translate_fial_for_dialog",
                        "reason", "$errorCode")
                } else {
                    EventReporter.onEvent(this, "event_asr_silence_for_dialog")
                }
            }
        }

        // Scrolls at most once per arming: producers call setScrolled(false) before setting a
        // position, and this observer sets it true before scrolling. A negative position still
        // uses up the arming without scrolling.
        observe(viewModel.mScrollIndex) { pos ->
            if (viewModel.isScrolled()) {
                return@observe
            }
            viewModel.setScrolled(true)
            if (pos >= 0) {
                historyRecyclerView.scrollToPosition(pos)
            }
        }

        // The posted count itself is ignored; the title, the select-all box and the bottom actions
        // come from mSelectItems.size compared with the adapter's item count. It returns early
        // until the select menu holding action_item has been inflated.
        observe(viewModel.mSelectCount) { selectNum ->
            if (toolbar.menu.findItem(com.coloros.translate.R.id.action_item) == null) return@observe
            val selectItemsCount = viewModel.mSelectItems.size
            // None selected: generic title, box unchecked, copy and delete disabled.
            if (selectItemsCount == 0) {
                toolbarTitleTextView.text = getString(com.coloros.translate.R.string.select_project)
                toolbar.title = getString(com.coloros.translate.R.string.select_project)
                (toolbar.menu.findItem(com.coloros.translate.R.id.action_item).actionView as CheckBox).isChecked = false
                for (item in navigationTool.menu) {
                    item.isEnabled = false
                }
            } else if (selectItemsCount == conversationAdapter.getConversations().size) {
                toolbarTitleTextView.text = getString(com.coloros.translate.R.string.delete_all_tip)
                toolbar.title = getString(com.coloros.translate.R.string.delete_all_tip)
                (toolbar.menu.findItem(com.coloros.translate.R.id.action_item).actionView as CheckBox).isChecked = true
                for (item in navigationTool.menu) {
                    item.isEnabled = true
                }
            } else {
                // Between none and all, for example 3 of 5 selected, the title is the plural
                // string for 3, the box is unchecked and the bottom actions stay enabled.
                val quantityString = this.resources.getQuantityString(
                    com.coloros.translate.R.plurals.multi_select_tip, viewModel.mSelectItems.size,
                    viewModel.mSelectItems.size
                )
                toolbarTitleTextView.text = quantityString
                toolbar.title = quantityString
                (toolbar.menu.findItem(com.coloros.translate.R.id.action_item).actionView as CheckBox).isChecked = false
                for (item in navigationTool.menu) {
                    item.isEnabled = true
                }
            }
        }
        // Switches the screen between normal and select mode. Entering lifts the bottom toolbar
        // above the navigation-bar inset, stops playback, swaps in the select menu, shows the
        // bottom toolbar and hides the fragment container. Leaving restores the main menu and
        // title, clears every selection and hides the bottom toolbar again.
        observe(viewModel.mIsSelectMode) { isSelectMode ->
            if (isSelectMode) {
                (navigationTool.layoutParams as? CoordinatorLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        navigationBottomValue
                    )
                    navigationTool.requestLayout()
                }
                (navigationBarView.layoutParams as? CoordinatorLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.height = navigationBottomValue
                    navigationBarView.requestLayout()
                }
                // The navigation bar color is made transparent in select mode and set back to the
                // toolbar default color when leaving it.
                this.window.navigationBarColor = this.resources.getColor(com.coloros.translate.R.color.transparent)
                // Playback stops and the play state is reposted with the same item id, or -1 when
                // there is none, and false.
                viewModel.stopPlay()
                viewModel.mPlayState
                    .postValue(Pair(viewModel.mPlayState.value?.first ?: -1L, false))

                // setToolbarTitle clears the menu first, so inflating right after it leaves only
                // the select menu.
                setToolbarTitle(getString(com.coloros.translate.R.string.select_project))
                toolbar.inflateMenu(com.coloros.translate.R.menu.main_multi_select_menu)
                toolbarTitleTextView.text = getString(com.coloros.translate.R.string.select_project)
                toolbar.title = getString(com.coloros.translate.R.string.select_project)

                // The select-all checkbox is created only when the item has no action view yet,
                // and its button drawable and background are removed.
                if (toolbar.menu.findItem(com.coloros.translate.R.id.action_item).actionView == null) {
                    val selectAllCbox = CheckBox(
                        ContextThemeWrapper(this, com.coloros.translate.R.style.ToolbarCheckBoxTheme)
                    )

                    toolbar.menu.findItem(com.coloros.translate.R.id.action_item)
                        .setActionView(selectAllCbox)
                    (toolbar.menu.findItem(com.coloros.translate.R.id.action_item)
                        .actionView as CheckBox).buttonDrawable = null
                    (toolbar.menu.findItem(com.coloros.translate.R.id.action_item)
                        .actionView as CheckBox).background = null

                    // Rebuilds the selection from scratch: checked selects every row, unchecked
                    // leaves the selection empty.
                    selectAllCbox.setOnClickListener {
                        viewModel.mSelectItems.clear()
                        toolbarTitleTextView.text = getString(com.coloros.translate.R.string.select_project)
                        toolbar.title = getString(com.coloros.translate.R.string.select_project)

                        if (selectAllCbox.isChecked) {
                            // Keys are positions as strings; for example 4 conversations give "0"
                            // to "3", all mapped to true, which the copy and delete code parse
                            // back with toInt.
                            var key = 0
                            for (conversation in conversationAdapter.getConversations()) {
                                viewModel.mSelectItems[(key++).toString()] = true
                            }
                            toolbarTitleTextView.text = getString(com.coloros.translate.R.string.delete_all_tip)
                            toolbar.title = getString(com.coloros.translate.R.string.delete_all_tip)
                            for (item in navigationTool.menu) {
                                item.isEnabled = true
                            }
                        } else {
                            // Unchecking "select all" clears every selection, so the bottom
                            // actions are disabled. Any open delete dialog is closed, because its
                            // count no longer applies.
                            for (item in navigationTool.menu) {
                                item.isEnabled = false
                            }
                            alertDialog?.let { dialog ->
                                if (dialog.isShowing) {
                                    dialog.dismiss()
                                }
                            }
                        }
                        conversationAdapter.notifyDataSetChanged()
                    }
                }
                // Leaves room for the cancel icon set below; the checkbox also gets 9 dp of end
                // padding.
                toolbar.titleMarginStart = titleMarginStart
                (toolbar.menu.findItem(com.coloros.translate.R.id.action_item)
                    .actionView)?.setPadding(0, 0, DensityUtils.dpToPx(this, 9.0f), 0)

                (appBarLayoutParams?.behavior as? BaseTitleBehavior)?.setSelectMode(true)
                (appBarLayoutParams?.behavior as? BaseTitleBehavior)?.refreshTitle()

                // The home icon becomes a cancel icon; onOptionsItemSelected leaves select mode
                // when it is tapped.
                supportActionBar?.setHomeAsUpIndicator(com.coloros.translate.R.drawable.ic_coui_action_bar_cancel)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)

                navigationTool.visibility = View.VISIBLE
                fragmentContainerView.visibility = View.GONE
                // Actions start disabled and are enabled only when selections already exist, such
                // as ones restored in onRestoreInstanceState.
                for (item in navigationTool.menu) {
                    item.isEnabled = false
                }
                conversationAdapter.setSelectMode(true)
                conversationAdapter.notifyDataSetChanged()
                if (viewModel.mSelectItems.size > 0) {
                    for (item in navigationTool.menu) {
                        item.isEnabled = true
                    }
                }

                // Posting 0 triggers the count observer, which sets the title and the checkbox
                // from mSelectItems.
                viewModel.mSelectCount.value = 0
            } else {
                // The app name string comes from a different R class from the rest of the
                // resources here.
                setToolbarTitle(getString(com.heytap.reflect.R.string.app_name))
                toolbar.inflateMenu(com.coloros.translate.R.menu.main_menu)
                toolbarTitleTextView.text = getString(com.heytap.reflect.R.string.app_name)
                toolbar.title = getString(com.heytap.reflect.R.string.app_name)
                toolbar.titleMarginStart = 0

                (appBarLayoutParams?.behavior as? BaseTitleBehavior)?.setSelectMode(false)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)

                navigationTool.visibility = View.GONE
                fragmentContainerView.visibility = View.VISIBLE
                conversationAdapter.setSelectMode(false)
                // Selections are dropped on every exit from select mode.
                viewModel.mSelectItems.clear()
                conversationAdapter.notifyDataSetChanged()

                (navigationBarView.layoutParams as? CoordinatorLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.height = 0
                    navigationBarView.requestLayout()
                }

                this.window.navigationBarColor = this.resources.getColor(com.coloros.translate.R.color.toolbar_default_background_color)
            }
            // Posted so navigationTool has been laid out and its height is known when the list's
            // bottom margin is computed.
            navigationTool.post { updateRecyclerBottomMargin(isSelectMode) }
        }
        // Posted so the app bar has been measured before its header height becomes the list's top
        // padding.
        appBarLayout.post {
            setupRecyclerLayout(savedInstanceState)
        }
        // The status bar view is inserted as the app bar's first child.
        appBarLayout.addView(getStatusBarView(), 0, getStatusBarView().layoutParams)

        // While translating, the overflow popup does not open. Its first item is enabled only when
        // there is at least one conversation, which also gates entering select mode from it.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                com.coloros.translate.R.id.action_more -> {
                    if (viewModel.isTranslating()) {
                        return@setOnMenuItemClickListener true
                    }
                    popupListWindow?.itemList!![0].isEnable = conversationAdapter.getConversations().size != 0
                    popupListWindow?.setAnchorView(toolbar.findViewById(com.coloros.translate.R.id.action_more))
                    popupListWindow?.show()
                    true
                }

                com.coloros.translate.R.id.action_enter_words -> {
                    startActivity(Intent(this, TextTranslationActivity::class.java))
                    true
                }

                else -> true
            }
        }

        // Bottom toolbar shown in select mode: delete opens the confirmation dialog under the
        // shared debounce, copy joins the selected rows onto the clipboard.
        navigationTool.setOnItemSelectedListener(object : NavigationBarView.OnItemSelectedListener {
            @SuppressLint("ClipboardManagerDetector")
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    com.coloros.translate.R.id.action_item_delete -> {
                        val currentTime = System.currentTimeMillis()
                        if (abs(currentTime - lastClickTime) < 600) {
                            return true
                        }
                        lastClickTime = currentTime
                        showDeleteDialog()
                    }
                    // Copy builds the text in list order, not in the order rows were selected.
                    com.coloros.translate.R.id.action_item_copy -> {
                        val stringBuffer = StringBuffer()
                        val index = ArrayList<Int>()
                        for (str in viewModel.mSelectItems.keys) {
                            index.add(str.toInt())
                        }
                        // Sorting turns keys such as {"2", "0"} into 0 then 2, giving
                        // "from0\nto0\nfrom2\nto2".
                        index.sort()
                        // A position past the end of the current list ends the whole handler,
                        // because return is non-local from the inline forEach: nothing is copied
                        // and no toast appears.
                        index.forEach { position ->
                            if (position >= (viewModel.mConversionList.value?.size ?: 0)) {
                                AppLogger.e(TAG, "index:$position >= mViewModel." +
                                    "mConversionList.value?.size:${viewModel.mConversionList.value?.size}")
                                return true
                            }
                            val conversationItem = viewModel.mConversionList.value?.get(position)
                            // A newline separates rows, but none goes before the first sorted row.
                            if (position != index.first()) {
                                stringBuffer.append("\n")
                            }
                            stringBuffer.append("${conversationItem?.fromText ?: ""}\n${conversationItem?.toText ?: ""}")
                            EventReporter.reportLanguageEvent(this@VoiceTranslationActivity,
                                "event_copy_for_dialog",
                                EventReporter.languageCode(conversationItem!!.fromLanguage),
                                EventReporter.languageCode(conversationItem.toLanguage))
                        }
                        // Clipboard errors are only logged; the copied toast is shown either way.
                        try {
                            val copyManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            copyManager.setPrimaryClip(ClipData.newPlainText("translation",
                                stringBuffer))
                        } catch (e: Throwable) {
                            AppLogger.e("DialogueTranslationFragment", "ClipboardManager error")
                        }
                        ToastUtils.showToast(com.coloros.translate.R.string.copy_text_end_tip)
                    }
                }
                return true
            }
        })
        AppLogger.d(TAG, "mCurrentBrightness = $brightness")

        // Tells the adapter whether a finger is on the list; returning false leaves scrolling and
        // clicks to the list itself.
        historyRecyclerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                conversationAdapter.setTouching(true)
            }
            if ((event.action == MotionEvent.ACTION_UP) || (event.action == MotionEvent.ACTION_CANCEL)) {
                conversationAdapter.setTouching(false)
            }
            false
        }
        // Each insets pass records the bottom navigation inset and, only in select mode, reapplies
        // it to the bottom toolbar margin and the navigationBarView height; the insets are passed
        // on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            navigationBottomValue =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            AppLogger.d(TAG, "mNavigationBottomValue = $navigationBottomValue")
            if (viewModel.mIsSelectMode.value == true) {
                (navigationTool.layoutParams as? CoordinatorLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        navigationBottomValue
                    )
                    navigationTool.requestLayout()
                }
                (navigationBarView.layoutParams as? CoordinatorLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.height = navigationBottomValue
                    navigationBarView.requestLayout()
                }
            }
            insets
        }

        // Baseline for detecting orientation changes in onConfigurationChanged.
        lastOrientation = resources.configuration.orientation
    }

    /**
     * Sets the toolbar as the action bar, builds the two-item overflow popup, reads the title
     * margin and compact thresholds, and shows the normal title with the main menu.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        popupListItems = mutableListOf()
        popupListItems!!.add(PopupListItem(getString(com.coloros.translate.R.string.copy_text_start_tip), true))
        popupListItems!!.add(PopupListItem(getString(com.coloros.translate.R.string.setting_title_s), true))
        popupListWindow = COUIPopupListWindow(this)
        popupListWindow!!.setItemList(popupListItems)
        popupListWindow!!.setDismissTouchOutside(true)
        popupListWindow!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                p0: AdapterView<*>?,
                p1: View?,
                position: Int,
                p3: Long
            ) {
                // The popup closes before the chosen action runs.
                if (popupListWindow != null && popupListWindow!!.isShowing) {
                    popupListWindow?.dismiss()
                }
                when (position) {
                    // Position 0 enters select mode only if the item was enabled when shown; the
                    // toolbar handler disables it for an empty history.
                    0 -> {
                        if (popupListWindow?.itemList!![0].isEnable) {
                            viewModel.mIsSelectMode.value = true
                        }
                    }

                    1 -> {
                        openSettingsActivity()
                    }
                }
            }
        })

        val titlePlaceLayoutParams = toolbarTitleTextView.layoutParams as LinearLayout.LayoutParams
        val dividerParams = dividerLineView.layoutParams as LinearLayout.LayoutParams

        titleMarginStart = resources.getDimensionPixelOffset(com.coloros.translate.R.dimen.tool_bar_content_padding_start_large)

        widthThreshold =
            resources.getDimensionPixelOffset(com.coloros.translate.R.dimen.toolbar_small_width)
        heightThreshold =
            resources.getDimensionPixelOffset(com.coloros.translate.R.dimen.toolbar_small_height)

        setToolbarTitle(getString(com.heytap.reflect.R.string.app_name))
        toolbar.inflateMenu(com.coloros.translate.R.menu.main_menu)
    }

    /**
     * Clearing the menu here is why each caller inflates a menu straight afterwards.
     */
    private fun setToolbarTitle(title: String) {
        toolbar.menu.clear()
        toolbar.title = title
        toolbar.subtitle = null
        toolbarTitleTextView.text = title
    }

    /**
     * Recomputes the app bar and list layout; it runs once after the first layout pass and again
     * after every configuration change. It chooses the title layout by screen size, links title
     * scrolling to the list and pads the list top by the header height.
     */
    private fun setupRecyclerLayout(savedInstanceState: Bundle?) {
        isCompact = isCompactScreen(resources.configuration)
        appBarLayoutParams = appBarLayout.layoutParams as? CoordinatorLayout.LayoutParams
        titleBehavior = appBarLayoutParams?.behavior as? PrimaryTitleBehavior
        titleBehavior?.setHasSubtitle(toolbarSubtitleTextView.visibility == View.VISIBLE)
        titleBehavior?.bindScrollView(appBarLayout, historyRecyclerView)

        if (isCompact) {
            titleBehavior?.applyDefaultLayout()
        } else {
            titleBehavior?.applyAlternateLayout()
        }

        titleBehavior?.initTitleLayout()
        // 0 when no title behavior is attached.
        val appBarLayoutHeight = titleBehavior?.getHeaderHeight() ?: 0

        titleBehavior?.updateLayout()
        historyRecyclerView.setPadding(
            0,
            appBarLayoutHeight,
            0, historyRecyclerView.paddingBottom
        )
        // With clipToPadding off, items scroll through the top padding under the app bar instead
        // of being cut at it.
        historyRecyclerView.clipToPadding = false

        // Any non-null bundle restores the saved first-visible position and offset;
        // onConfigurationChanged passes an empty bundle, so it restores too.
        if (savedInstanceState != null) {
            (historyRecyclerView.layoutManager as? COUILinearLayoutManager)?.
            scrollToPositionWithOffset(viewModel.getScrollPosition(), viewModel.getScrollOffset() - 44)
        }

        // With more than 3 conversations the title is updated as if the list had scrolled, and the
        // scroll flag is set so onSaveInstanceState records the position.
        if ((viewModel.mConversionList.value?.size ?: 0) > 3) {
            historyRecyclerView.post {
                titleBehavior!!.onListScroll()
                viewModel.setListScrolled(true)
            }
        }
    }

    /**
     * Compact when the screen is narrow or tall against the thresholds, with the navigation bar
     * height taken off the height limit in portrait and off the width limit in landscape. Example
     * in portrait with thresholds 1000 wide and 2000 high and a 100 px bar: 1080 by 1950 is
     * compact, because 1950 is above 1900.
     */
    private fun isCompactScreen(configuration: Configuration): Boolean {

        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // 0 when the navigation bar is hidden, so the limits apply as read.
        val navigationBarHeight: Int =
            if (COUINavigationBarUtil.isNavigationBarShow(this)) {
                COUINavigationBarUtil.getNavigationBarHeight(
                    this
                )
            } else {
                0
            }

        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels

        return when (isPortrait) {
            true -> {
                (screenWidth < widthThreshold) ||
                    (screenHeight > heightThreshold - navigationBarHeight)
            }

            false -> {
                (screenWidth < widthThreshold - navigationBarHeight) ||
                    (screenHeight > heightThreshold)
            }
        }
    }

    /**
     * The bottom margin is the navigationTool height plus the inset in select mode, for example
     * 150 + 100 = 250 px, and the dp_24 dimension otherwise; the other margins keep their values.
     */
    private fun updateRecyclerBottomMargin(isSelectMode: Boolean) {
        (historyRecyclerView.layoutParams as? CoordinatorLayout.LayoutParams)?.let { lp ->
            val screenVMaxHeight =
                resources.getDimension(com.coloros.translate.R.dimen.dp_24).toInt()

            val rightMargin = lp.rightMargin
            val topMargin = lp.topMargin
            val bottomMargin = if (isSelectMode) {
                navigationTool.height + navigationBottomValue
            } else {
                screenVMaxHeight
            }
            lp.setMargins(lp.leftMargin, topMargin, rightMargin, bottomMargin)
            historyRecyclerView.requestLayout()
        }
    }

    /**
     * The action bar menu comes from main_menu and starts without an up button.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.coloros.translate.R.menu.main_menu, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        return true
    }

    /**
     * Home is the cancel icon shown in select mode; tapping it leaves select mode under the shared
     * 600 ms debounce. Every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val currentTime = System.currentTimeMillis()
                if (abs(currentTime - lastClickTime) < 600) {
                    return true
                }
                lastClickTime = currentTime
                viewModel.mIsSelectMode.value = false
            }

            com.coloros.translate.R.id.action_enter_words -> {
                EventReporter.onEvent(this, "event_enter_words_page")
                startActivity(Intent(this@VoiceTranslationActivity, TextTranslationActivity::class.java))
            }

            else -> {}
        }
        return true
    }

    /**
     * Back leaves select mode first and finishes the activity only from normal mode; mIsSelectMode
     * must hold a value by then.
     */
    override fun onBackPressed() {
        if (viewModel.mIsSelectMode.value!!) {
            viewModel.mIsSelectMode.value = false
        } else {
            finish()
        }
    }

    /**
     * Unless real-time translation is running, the fragment's conversation is cleared on each
     * resume, before a new session starts.
     */
    override fun onResume() {
        super.onResume()
        if (!realtimeTranslateFragment.isRealtimeActive()) {
            realtimeTranslateFragment.clearConversation()
        }
        startVoiceSession()
    }

    /**
     * Starts a voice session unless the immersive helper intercepts. Engine set-up happens now, or
     * is deferred to ActionCallback when the shared engine manager is not yet initialised. A call
     * in progress only shows a toast and the session still starts; the start time is taken here
     * for reportShowTime.
     */
    fun startVoiceSession() {
        if (getImmersiveHelper().isIntercepted()) {
            return
        }
        if (COUIDarkModeUtil.isNightMode(this)) {
            this.window.statusBarColor = this.resources.getColor(com.coloros.translate.R.color.coui_app_bar_container_no_blur_color_dark)
        }
        if (!VoiceEngineManager.getInstance().isInitialized()) {
            VoiceEngineManager.getInstance().setInitCallback(ActionCallback(this@VoiceTranslationActivity))
            VoiceEngineManager.getInstance().init()
        } else {
            viewModel.initEngine(this@VoiceTranslationActivity)
        }
        if (CallStateMonitor.isInCall()) {
            ToastUtils.showToast(com.coloros.translate.R.string.phone_call_toast_voice_proxy)
        }
        startTimeMillis = System.currentTimeMillis()

        viewModel.startSession()
        showFirstUseTips()
    }

    /**
     * At most one tooltip per activity instance, and only while the "isFirst" preference is still
     * true (true when unset); it appears after 1 s through ShowTipsRunnable.
     */
    fun showFirstUseTips() {
        if (!tipsShown && PreferenceHelper.get("isFirst", true)) {
            tipsShown = true
            val couiToolTips = COUIToolTips(this)
            couiToolTips.setDismissOnTouchOutside(true)
            MainHandler.handler().postDelayed(ShowTipsRunnable(this, couiToolTips), 1000)
        }
    }

    /**
     * Reopening with the simultaneous-translation action leaves select mode, refreshes the
     * fragment, clears the action and stores the intent as current; other intents change nothing.
     */
    @Suppress("ParcelReceiver")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if ("coloros.intent.action.SIMULTANEOUS_TRANS" == intent?.action) {
            viewModel.mIsSelectMode.value = false
            realtimeTranslateFragment.markNeedsRefresh()
            intent?.setAction("")
            setIntent(intent)
        }
    }

    /**
     * Saves select mode, the selection map as JSON and whether real-time mode is active; the list
     * position goes to the view model only if the list had been scrolled.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("mIsSelectMode", viewModel.mIsSelectMode.value!!)
        outState.putString(
            "mSelectItems", JsonUtils.toJson(
                viewModel.mSelectItems
            )
        )
        if (realtimeTranslateFragment.isRealtimeActive()) {
            outState.putBoolean("mIsStateExpanded", true)
        } else {
            outState.putBoolean("mIsStateExpanded", false)
        }
        if (viewModel.isListScrolled()) {
            val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
            val firstPosition = layoutManager?.findFirstVisibleItemPosition()
            // -1 means no item is visible, and then nothing is stored; a missing layout manager
            // stores position 0.
            if (firstPosition == null || firstPosition != -1) {
                viewModel.setScrollPosition(firstPosition ?: 0)
                val firstVisibleView = layoutManager?.findViewByPosition(firstPosition ?: 0)
                if (firstVisibleView != null) {
                    viewModel.setScrollOffset(firstVisibleView.top)
                }
            }
            // Reset so the position is saved again only after another scroll.
            viewModel.setListScrolled(false)
        }
    }

    /**
     * Restores the selection map from JSON before calling super, then sets select mode 50 ms
     * later; the select-mode observer then sees the restored map and enables the bottom actions
     * when it is not empty.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        val selectItemsJson = savedInstanceState.getString("mSelectItems")
        val selectItems = if (selectItemsJson != null) {
            JsonUtils.fromJson(selectItemsJson, viewModel.mSelectItems.javaClass) as HashMap<String, Boolean>
        } else {
            null
        }
        viewModel.mSelectItems = selectItems!!
        DelayUtils.postDelayed(50) {
            viewModel.mIsSelectMode.value = savedInstanceState.getBoolean("mIsSelectMode", false)
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * On each configuration change: keep the last conversation in view while translating, redo the
     * list layout, note whether orientation changed, and after 200 ms show an open delete dialog
     * again so it is rebuilt or refreshed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (viewModel.isTranslating()) {
            viewModel.setScrolled(false)
            viewModel.mScrollIndex.value = conversationAdapter.getConversations().size - 1 // 旋转后对话列表滑到最后
        }

        // An empty bundle counts as saved state in setupRecyclerLayout, so the stored scroll
        // position is applied again.
        setupRecyclerLayout(Bundle())

        // Stays true until the next configuration change, so every showDeleteDialog call until
        // then rebuilds the dialog.
        orientationChanged = (lastOrientation != newConfig.orientation)
        lastOrientation = newConfig.orientation
        DelayUtils.postDelayed(200) {
            if (alertDialog != null && alertDialog!!.isShowing) {
                showDeleteDialog()
            }
        }
    }

    /**
     * Shows the delete confirmation, creating it on first use and after a rotation, and otherwise
     * reusing it with an updated button label.
     */
    private fun showDeleteDialog() {
        // After a rotation the dialog is rebuilt for the new layout
        if (orientationChanged) {
            alertDialog?.dismiss()
            alertDialog = null
        }

        val selectItemsCount = viewModel.mSelectItems.size
        val conversationItemCount: Int = conversationAdapter.getConversations().size
        // Equal counts mean delete-all, for example 5 of 5; otherwise the label is the plural
        // string for the count, for example 2.
        val deleteButtonText = if (selectItemsCount == conversationItemCount) {
            allItemsSelected = true
            resources.getString(com.coloros.translate.R.string.completely_delete_all)
        } else {
            allItemsSelected = false
            resources.getQuantityString(
                com.coloros.translate.R.plurals.bt_delete, viewModel.mSelectItems.size,
                viewModel.mSelectItems.size
            )
        }

            // When PadUtils.isPad is true the dialog anchors to the delete item and gets an empty
            // cancel label; otherwise it has no anchor.
            val anchorView = if (PadUtils.isPad(this)) {
                findViewById<View>(com.coloros.translate.R.id.action_item_delete)
            } else {
                null
            }

            // Reused dialog: the neutral button text is updated, then it is dismissed and shown
            // again below.
            if (alertDialog != null) {
                alertDialog?.getButton(
                    DialogInterface.BUTTON_NEUTRAL
                )?.text = deleteButtonText
                alertDialog?.dismiss()
            } else {
                val cancelText = if (!PadUtils.isPad(applicationContext)) {
                    resources.getString(com.coloros.translate.R.string.action_cancel)
                } else {
                    ""
                }
                val builder = COUIAlertDialogBuilder(
                    this,
                    com.coloros.translate.R.style.DefaultAlertDialogStyle
                ).setMessage(
                    resources.getString(com.coloros.translate.R.string.dialog_delete_conversion)
                ).setNeutralButton(deleteButtonText
                ) { _, _ ->
                    viewModel.setShowGuide(false)
                    viewModel.stopPlay()
                    // allItemsSelected is read when the button is pressed, so it reflects the
                    // latest showDeleteDialog call.
                    if (allItemsSelected) {

                        viewModel.deleteAll()
                        val fromLanguage = viewModel.mLeftLanguageIndex.value!!
                        val toLanguage = viewModel.mRightLanguageIndex.value!!
                        EventReporter.reportLanguageEvent(this, "event_clear_for_dialog",
                            fromLanguage, toLanguage)
                    } else {
                        // Reports a delete event for each selected key still inside the list
                        // before the view model deletes the selection; keys past the end are
                        // skipped.
                        for ((key, value) in viewModel.mSelectItems) {
                            val maxNum = viewModel.mConversionList.value?.size ?: continue
                            if (key.toInt() >= maxNum)  continue
                            val conversationItem =
                                viewModel.mConversionList.value?.get(key.toInt())
                            EventReporter.reportLanguageEvent(this, "event_delete_for_dialog",
                                EventReporter.languageCode(conversationItem!!.fromLanguage),
                                EventReporter.languageCode(conversationItem.toLanguage))
                        }
                        viewModel.deleteSelected()
                    }
                    // Every confirmed delete leaves select mode, which also clears the selection.
                    viewModel.mIsSelectMode.value = false
                }.setNegativeButton(cancelText
                ) { _, _ ->}
                // Window gravity and animation are chosen from the anchor, which is null unless
                // PadUtils.isPad is true.
                alertDialog = builder.setWindowGravity(LanguageHelper.getWindowGravity(this,
                        anchorView)).setWindowAnimStyle(LanguageHelper.getWindowAnimStyle(
                        this, anchorView = anchorView)).create(anchorView)
            }
            alertDialog?.show()
    }

    /**
     * Each pause ends the session and reports how long it ran.
     */
    override fun onPause() {
        super.onPause()
        reportShowTime()
    }

    /**
     * Dismisses the delete dialog so its window is not left attached.
     */
    override fun onDestroy() {
        super.onDestroy()
        alertDialog?.dismiss()
    }

    /**
     * Reads the system brightness setting on each access, 0 when absent.
     */
    private val screenBrightness: Int
        get() = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)

    /**
     * Engine init callback holding the activity weakly, so a pending init does not keep a closed
     * activity alive; on init it hands the activity to viewModel.initEngine unless the activity is
     * gone, finishing or destroyed.
     */
    class ActionCallback(mActivity: VoiceTranslationActivity) : SpeechEngine.InitCallback {
        private val activityRef: WeakReference<VoiceTranslationActivity>

        init {
            activityRef = WeakReference(mActivity)
        }

        override fun onInit() {
            val voiceTranslationActivity = activityRef.get()
            if (voiceTranslationActivity == null) {
                AppLogger.e(TAG, "voiceTranslationActivity is null")
                return
            }
            if (voiceTranslationActivity.isFinishing ||
                voiceTranslationActivity.isDestroyed) {
                AppLogger.e(TAG, "voiceTranslationActivity is finishing or destroyed")
                return
            }
            voiceTranslationActivity.viewModel.initEngine(voiceTranslationActivity)
        }
    }

    /**
     * Does nothing until setupRecyclerLayout has set titleBehavior.
     */
    fun setBehaviorEnabled(enabled: Boolean) {
        titleBehavior?.setScrollEnabled(enabled)
    }

    /**
     * Also does nothing until titleBehavior is set.
     */
    fun resetTitleBehavior() {
        titleBehavior?.reset()
    }

    /**
     * Stops recognition and the session, closes the popup and reports the milliseconds since
     * startVoiceSession; for example a start at 10000 and a pause at 25000 sends "15000".
     */
    fun reportShowTime() {
        viewModel.stopRecognize()
        viewModel.stopSession()
        dismissPopupList()
        EventReporter.onEvent(this, "event_showtime_for_dialog", "result",
            "${System.currentTimeMillis() - startTimeMillis}")
    }

    fun dismissPopupList() {
        if (popupListWindow != null && popupListWindow!!.isShowing) {
            popupListWindow?.dismiss()
        }
    }

    /**
     * Looks up the empty view on each call.
     */
    fun setPlaceholderVisibility(visibility: Int) {
        findViewById<View>(com.coloros.translate.R.id.empty_view).visibility = visibility
    }

    /**
     * Any touch down first ends an open action mode, such as a text-selection bar, then dispatches
     * normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
             actionMode?.finish()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        super.onActionModeStarted(mode)
        actionMode = mode
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        super.onActionModeFinished(mode)
        actionMode = null
    }

    /**
     * When mIsRecognizing is false the start event with both language indexes is sent; when it is
     * true or null the end event is sent, with input "0" when isStartAsr is true, as it is from
     * both button handlers.
     */
    private fun sendAsrEvent(context: Context, isStartAsr: Boolean) {
        if (viewModel.mIsRecognizing?.value == false) {
            val fromLanguage = viewModel.mLeftLanguageIndex.value!!
            val toLanguage = viewModel.mRightLanguageIndex.value!!
            EventReporter.reportLanguageEvent(context, "event_asr_start_for_dialog",
                fromLanguage, toLanguage)
        } else {
            EventReporter.onEvent(context, "event_asr_end_for_dialog",
                "input", if (isStartAsr) "0" else "1")
        }
    }

    /**
     * Delayed tooltip task holding the activity and tooltip weakly. It gives up if the activity is
     * gone or closing, and backs off without touching the preference while the real-time page is
     * active, clearing tipsShown so a later call can try again.
     */
    class ShowTipsRunnable constructor(mActivity: VoiceTranslationActivity, mCOUIToolTips: COUIToolTips): Runnable {
        private val activityRef: WeakReference<VoiceTranslationActivity>
        private val tipsRef: WeakReference<COUIToolTips>

        init {
            activityRef = WeakReference(mActivity)
            tipsRef = WeakReference(mCOUIToolTips)
        }
        override fun run() {
            val voiceTranslationActivity = activityRef.get()
            if (voiceTranslationActivity == null) {
                AppLogger.e(TAG, "voiceTranslationActivity is null")
                return
            }
            if (voiceTranslationActivity.isFinishing ||
                voiceTranslationActivity.isDestroyed) {
                AppLogger.e(TAG, "voiceTranslationActivity is finishing or destroyed")
                return
            }
            if (voiceTranslationActivity.realtimeTranslateFragment.isRealtimeActive()) {
                AppLogger.w(TAG, "voiceTranslationActivity is in RealtimePage")
                voiceTranslationActivity.tipsShown = false
                return
            }
            // Once past those checks, "isFirst" is set false even when the tooltip was collected
            // or showing it threw, so the tip is not offered again.
            val couiToolTips = tipsRef.get()
            if (couiToolTips != null) {
                couiToolTips.setContent(
                    voiceTranslationActivity.getString(
                        com.coloros.translate.R.string.tool_history_tips
                    )
                )
                // The tip points at the tool_history view; errors from showing it are only logged.
                try {
                    couiToolTips.showWithDirection(
                        voiceTranslationActivity.findViewById<View>(
                            com.coloros.translate.R.id.tool_history
                        ), 128
                    )
                } catch (e: Throwable) {
                    AppLogger.e(TAG, "showWithDirection error:" + e.message)
                }
            }
            PreferenceHelper.put("isFirst", false)
        }
    }

    /**
     * Opens settings as a flexible floating window at position 1 or 2, depending on
     * FeatureChecker.isFlexibleLeft; if building the options or starting throws, it starts
     * settings the plain way with isFloatActivity false.
     */
    fun openSettingsActivity() {
        val settingIntent = Intent(this, SettingActivity::class.java)
        try {
            val options = ActivityOptions.makeBasic()
            val bundle = Bundle()
            bundle.putBoolean("androidx.activity.StartFlexibleActivity", true)
            bundle.putBoolean("androidx.activity.FlexibleDescendant", false)
            if (FeatureChecker.isFlexibleLeft()) {
                bundle.putInt("androidx.activity.FlexiblePosition", 1)
            } else {
                bundle.putInt("androidx.activity.FlexiblePosition", 2)
            }
            settingIntent.putExtra("isFloatActivity", true)
            startActivity(settingIntent, FlexibleWindowManager.getInstance().setExtraBundle(options, bundle))
        } catch (throwable: Throwable) {
            AppLogger.e(TAG, "startLauncherFollowGesture error message " + throwable.localizedMessage)
            settingIntent.putExtra("isFloatActivity", false)
            startActivity(settingIntent)
        }
    }

    /**
     * The shared voice engine is released whenever this activity finishes, including through back
     * in normal mode.
     */
    override fun finish() {
        super.finish()
        VoiceEngineManager.getInstance().release()
    }

    /**
     * Handles the edit screen's result for the conversation the view model holds as the one being
     * edited.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ConversationAdapter.REQUEST_EDIT) {
            when (resultCode) {
                EditConversationActivity.RESULT_EDITED -> {
                    // Consumed once: cleared before any check, so an empty result simply discards
                    // it.
                    val text = cachedText
                    cachedText = ""

                    if (TextUtils.isEmpty(text)) return

                    viewModel.setScrolled(false)

                    // Applies the edited text as fromText, arms a scroll to that conversation's
                    // index, updates it and reports result 1.
                    if (viewModel.getEditConversation() == null) {
                        return
                    }
                    viewModel.getEditConversation()?.fromText = text
                    viewModel.mScrollIndex.value = viewModel.mConversionList.value
                        ?.indexOf(viewModel.getEditConversation())
                    viewModel.updateConversation(viewModel.getEditConversation()!!, false, false)
                    val map = HashMap<String, String>()
                    map["language_from"] = "${EventReporter.languageCode(viewModel.getEditConversation()!!.fromLanguage)}"
                    map["language_to"] = "${EventReporter.languageCode(viewModel.getEditConversation()!!.toLanguage)}"
                    map["result"] = "1"
                    EventReporter.reportEventWithMap(
                        this, "event_edit_for_dialog",
                        map
                    )
                }

                // Cancelled edits only report result 0.
                EditConversationActivity.RESULT_CANCELLED -> {
                    if (viewModel.getEditConversation() == null) {
                        return
                    }
                    val map = HashMap<String, String>()
                    map["language_from"] = "${EventReporter.languageCode(viewModel.getEditConversation()!!.fromLanguage)}"
                    map["language_to"] = "${EventReporter.languageCode(viewModel.getEditConversation()!!.toLanguage)}"
                    map["result"] = "0"
                    EventReporter.reportEventWithMap(
                        this, "event_edit_for_dialog",
                        map
                    )
                }
            }
        }
    }
}
