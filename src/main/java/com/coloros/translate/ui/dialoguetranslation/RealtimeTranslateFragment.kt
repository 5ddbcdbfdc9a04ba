/*
 * Runs a two-sided live conversation translation screen, English on the top side and Chinese on
 * the bottom, with one bubble list per side fed from a single conversation list held by
 * RealtimeTranslationViewModel. Language-button taps set currentLanguage and go through
 * setTranslationState, which stops or restarts the view model's translation with the matching
 * language pair and keeps the screen on while it runs. LiveData observers registered in initViews
 * push inserts, refreshes, errors and the end of translation back into the adapters and buttons.
 * When the screen is not large it sits in a COUI bottom sheet: expanding the sheet enters realtime
 * mode, collapsing it ends the session, and sliding it cross-fades two control groups and blends
 * the upper background colour. On large screens the layouts fold_portrait and parallel_layout are
 * swapped by a rotate-and-fade animation, and every swap must rebind the lateinit view fields
 * through initContentViews before any handler touches them.
 */
package com.coloros.translate.ui.dialoguetranslation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Vibrator
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.COUILinearLayoutManager
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.airbnb.lottie.LottieAnimationView
import com.coloros.translate.R
import com.coloros.translate.TranslationApplication
import com.coui.appcompat.darkmode.COUIDarkModeUtil
import com.coui.appcompat.dialog.COUIAlertDialogBuilder
import com.coui.appcompat.panel.COUIBottomSheetBehavior
import com.coui.appcompat.poplist.COUIPopupListWindow
import com.coui.appcompat.poplist.PopupListItem
import com.google.android.material.bottomsheet.BottomSheetBehavior

import engine.EngineManager
import manager.TranslationDataManager
import realtime.ConversationAdapter
import realtime.RealtimeTranslationViewModel
import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.DelayUtils
import com.coloros.translate.utils.DeviceUtils
import com.coloros.translate.utils.EventReporter
import com.coloros.translate.utils.FeatureChecker
import com.coloros.translate.utils.MainHandler
import com.coloros.translate.utils.NotchUtils
import com.coloros.translate.utils.PadUtils
import com.coloros.translate.utils.ToastUtils

class RealtimeTranslateFragment : Fragment() {

    /**
     * Obtained in onCreateView and used only for a 30 ms buzz on language-button taps; it is null
     * until then, so callers use ?. on it.
     */
    private var vibrator: Vibrator? = null

    /**
     * Set in onAttach and used by the dialogs, toasts, adapters and event reports; any read before
     * onAttach throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * COUI 风格的底部面板，承载实时翻译的底部内容。
     */
    private var bottomSheetBehavior: COUIBottomSheetBehavior<FrameLayout>? = null

    /**
     * Scoped to this fragment and created on first access, so the same instance outlives every
     * view swap done by onConfigurationChanged and toggleRotation.
     */
    private val rtasrViewModel: RealtimeTranslationViewModel by lazy {
        ViewModelProviders.of(this).get(RealtimeTranslationViewModel::class.java)
    }

    /**
     * Shared by the four fade animators, a cubic curve with control points (0.33, 0) and (0.67,
     * 1).
     */
    private val interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)

    /**
     * Root for every findViewById in initViews, bindRecyclerViews and setupBottomSheet. It is
     * rootView itself, except on large screens where it is either the fold_portrait or the
     * parallel_layout child of rootView.
     */
    private lateinit var currentView: View

    /**
     * 当前说话的语言（"en" 或 "zh"）。
     * */
    private var currentLanguage = ""
    /**
     * Holds the layout returned from onCreateView, or the one re-inflated in
     * onConfigurationChanged; large-screen code looks up both fold_portrait and parallel_layout
     * from it.
     */
    private lateinit var rootView: View

    private lateinit var topLanguageButton: View
    private lateinit var bottomLanguageButton: View
    private lateinit var loudspeakerParentView: View
    private lateinit var orientationIcon: View
    private lateinit var moreView: View
    private lateinit var backView: View
    /**
     * Background of upper_layout, cast to GradientDrawable, so any other drawable type throws in
     * initViews. setupBottomSheet sets it to startColor or endColor, or to a blend of the two
     * while the sheet slides.
     */
    private lateinit var upperLayoutBackground: GradientDrawable


    // 上层（顶部）说话按钮组件集合 views
    private lateinit var topButtonSpeakLottie: LottieAnimationView
    private lateinit var topButtonTextView: TextView
    private lateinit var topButtonSpeakIcon: View

    // 下层（底部）说话按钮组件集合 views
    private lateinit var bottomButtonSpeakLottie: LottieAnimationView
    private lateinit var bottomButtonTextView: TextView
    private lateinit var bottomButtonSpeakIcon: View

    // 顶部/底部 语言内容区域 views
    private lateinit var upperRecyclerView: COUIRecyclerView
    private lateinit var lowerRecyclerView: COUIRecyclerView

    // 扬声器相关 views
    private lateinit var loudSpeakerLottie: LottieAnimationView
    private lateinit var disableSpeakerIcon: View
    private lateinit var enableSpeakerIcon: View

    // 顶部/底部语言气泡列表适配器与布局管理器
    private lateinit var enAdapter: ConversationAdapter
    /**
     * Both adapters are handed the same conversation list from the view model in initViews.
     * enAdapter fills upperRecyclerView and zhAdapter fills lowerRecyclerView, and both are built
     * anew on every bindRecyclerViews call.
     */
    private lateinit var zhAdapter: ConversationAdapter
    /**
     * Used to jump to the last row whenever a side becomes active or one of its rows is refreshed.
     */
    private lateinit var enLayoutManager: COUILinearLayoutManager
    private lateinit var zhLayoutManager: COUILinearLayoutManager

    /**
     * These four are assigned only in setupBottomSheet, so the up-arrow fade and the
     * showUpArrowLayout and showTopLanguageLayout methods need that setup to have run first.
     */
    private lateinit var upArrow: View
    private lateinit var intoRtasrTextView: View
    private lateinit var leftLanguageButton: View
    private lateinit var rightLanguageButton: View

    /**
     * The four fade animators are reused. Each run strips the old listeners, cancels the animator
     * and seeds it again from the current alpha, and onDestroy cancels all four.
     */
    private var upArrowFadeOutAnimator = ValueAnimator()
    private var backViewFadeInAnimator = ValueAnimator()

    private var moreViewFadeOutAnimator = ValueAnimator()
    private var upArrowFadeInAnimator = ValueAnimator()


    /**
     * Refreshed from FeatureChecker in onCreateView, onConfigurationChanged and onResume. It
     * decides the inflated layout, whether the bottom sheet is set up, and whether
     * adjustMarginsForLayout does anything.
     */
    private var isPortrait = true
    /**
     * Large screens only: true while fold_portrait is the visible layout, false while
     * parallel_layout is.
     */
    private var isRelativeLayout = true

    /**
     * Large screens only: adjustTextSizes gives both language buttons languageButtonSize when true
     * and languageButtonSecondSize when false.
     */
    private var useWideButtons = true

    /**
     * 懒加载退出确认/导出方式弹框
     */
    private val exitDialog by lazy {
        // Built on first use with the attached context. setCancelable(false) means only the two
        // buttons close it. The positive button reports the exit and leaves through onBackPressed;
        // the negative button resumes translation in currentLanguage unless the engine is
        // unavailable.
        COUIAlertDialogBuilder(context, com.support.dialog.R.style.Theme_COUI_HighIntensity)
            .setTitle(getString(R.string.realtime_exit_realtime_translation))
            .setMessage(getString(R.string.realtime_exit_dialog_description))
            .setCancelable(false)
            .setPositiveButton(R.string.exit) { dialogs, _ ->
                EventReporter.onEvent(context, "event_exit_for_realtime", "entrance", "1")
                activity?.onBackPressed()
                dialogs.dismiss()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                if (EngineManager.isUnavailable()) {
                    ToastUtils.showToast(R.string.translate_unable_tips)
                } else {
                    // stop=false, so setTranslationState restarts translation for currentLanguage
                    // unless that language is still blank.
                    setTranslationState(false, true)
                }
            }.create()
    }

    /**
     * Keeps the builder, not a dialog, and each export tap calls show() on it. The order of
     * chooseArray fixes the row indices that the item handler maps to export types.
     */
    private val exportDialogBuilder by lazy {
        val chooseArray = arrayOf(
            getString(R.string.realtime_export_all),
            getString(R.string.realtime_export_translated_text),
            getString(R.string.realtime_export_source_language),
        )
        COUIAlertDialogBuilder(context, com.support.dialog.R.style.Theme_COUI_HighIntensity)
            .setMessage(R.string.realtime_export)
            .setItems(chooseArray) { dialog, which ->
                // 弹窗关闭后延时 230 毫秒再导出
                dialog.dismiss()
                // which is the picked row (0 all, 1 translated, 2 source), the reverse of
                // buildExportText's types (2 both, 1 Chinese, 0 English). The export runs on the
                // main handler 230 ms after the dialog is dismissed and is not tied to the
                // fragment lifecycle.
                MainHandler.handler().postDelayed({ exportAfterDelay(2 - which) }, 230L)

            }.setNegativeButton(R.string.cancel) { _, _ ->
                EventReporter.onEvent(context, "event_export_for_realtime", "result", "3")
            }
    }

    /**
     * 记录会话启动时间戳（毫秒）
     */
    private var sessionStartTime = 0L
    /**
     * Both flags are set just before a portrait orientation is requested from landscape, and take
     * effect in setupBottomSheet once the views are rebuilt. needsCollapse leaves the sheet
     * collapsed and draggable with the up-arrow layout showing; needsExpand leaves it expanded and
     * locked with the top controls showing.
     */
    private var needsCollapse = false
    private var needsExpand = false

    /**
     * Gates the export menu item. It becomes true only when translation has ended with a non-empty
     * conversation list, and clearConversation resets it.
     */
    private var itemsEnabled = false
    /**
     * This flag and topSpeakActive mirror which button last showed its speaking state. initViews
     * reads them to restore that look after the views are rebound, and topSpeakActive wins if both
     * are true.
     */
    private var bottomSpeakActive = false
    private var topSpeakActive = false

    /**
     * Export menu holding the single item added in onCreateView; it is shown anchored to moreView.
     */
    private var popupListWindow: COUIPopupListWindow? = null
    private var popupItems: List<PopupListItem>? = null

    /**
     * Set by markNeedsRefresh. onResume consumes it once: it forces realtime mode on and rebinds
     * the content views.
     */
    private var needsRefresh = false

    fun isRealtimeActive(): Boolean = rtasrViewModel.isRealtimeMode()

    fun setRealtimeEnabled(enabled: Boolean) {
        rtasrViewModel.setRealtimeMode(enabled)
    }

    fun markNeedsRefresh() {
        needsRefresh = true
    }

    /**
     * 清空对话记录并禁用导出菜单项
     */
    fun clearConversation() {
        // Index 0 is the only item that onCreateView adds to the popup, so this disables the whole
        // export menu. It throws if called before onCreateView has bound the adapters.
        itemsEnabled = false
        popupListWindow?.itemList?.get(0)?.setEnable(itemsEnabled)
        enAdapter.getData().clear()
        zhAdapter.getData().clear()
        enAdapter.notifyDataSetChanged()
        zhAdapter.notifyDataSetChanged()
        // The view model's list is cleared last; a null list value is skipped.
        rtasrViewModel.getConversationList().value?.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppLogger.d(TAG, "onAttach")
        this.context = context
    }

    /**
     * On large screens nothing happens here. Otherwise the fragment's children are dropped and the
     * layout for the new orientation is inflated and rebound. In portrait the new view is handed
     * to the activity and the bottom sheet is rebuilt, and it is added back at the end.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.d(TAG, "onConfigurationChanged ")
        if (PadUtils.isLargeScreen(activity as Context)) {
            return
        }
        val group = view as? ViewGroup
        // This removes the children without requesting a layout; the addView at the end of the
        // method triggers the relayout.
        group?.removeAllViewsInLayout()

        isPortrait = FeatureChecker.isPortrait(activity)
        rootView = inflateRootView(group)
        currentView = rootView
        initContentViews()
        adjustMarginsForLayout()
        if (isPortrait) {
            (activity as VoiceTranslationActivity).initVoiceTranslationView(currentView)
            // The callback on the previous behavior is reset (the call is skipped while
            // bottomSheetBehavior is still null) before setupBottomSheet adds a callback bound to
            // the new views.
            bottomSheetBehavior?.setBottomSheetCallback(null as COUIBottomSheetBehavior.COUIBottomSheetCallback?)
            setupBottomSheet()
        }
        group?.addView(currentView)
    }

    /**
     * Views are inflated, bound and wired in order: currentView must be chosen before
     * initContentViews, and setupVoiceLayout needs the bound views. On large screens the
     * fold_portrait child is used first, matching the initial isRelativeLayout = true.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppLogger.d(TAG, "onCreateView")
        isPortrait = FeatureChecker.isPortrait(activity)
        // Inflated with the container for layout params but not attached; the fragment framework
        // attaches the returned view.
        rootView = inflateRootView(container)
        if (PadUtils.isLargeScreen(activity as Context)) {
            currentView = rootView.findViewById(R.id.fold_portrait)
            AppLogger.d(TAG, "initRealtimeTranslationView")
        } else {
            currentView = rootView
        }

        initContentViews()
        adjustMarginsForLayout()
        setupVoiceLayout()
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        popupItems = ArrayList<PopupListItem>().apply {
            add(PopupListItem(getString(R.string.realtime_export), true))
        }
        popupListWindow = COUIPopupListWindow(context).apply {
            setItemList(popupItems)
            setDismissTouchOutside(true)
            // itemsEnabled is checked again here, so the export dialog opens only while the popup
            // is showing and after a finished, non-empty translation.
            setOnItemClickListener { _, _, _, _ ->
                val window = popupListWindow
                if (window != null && window.isShowing && itemsEnabled) {
                    window.dismiss()
                    exportDialogBuilder.show()
                }
            }
        }
        return rootView
    }

    /**
     * The view model is released before the fade animators are cancelled. Cancelling one that has
     * started also runs its doOnEnd block, which snaps the affected views to their final alpha.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppLogger.d(TAG, "onDestroy")
        rtasrViewModel.release()
        upArrowFadeInAnimator.cancel()
        upArrowFadeOutAnimator.cancel()
        backViewFadeInAnimator.cancel()
        moreViewFadeOutAnimator.cancel()
    }

    /**
     * On large screens the activity is sent back to portrait before the view hierarchy is torn
     * down.
     */
    override fun onDestroyView() {
        if (PadUtils.isLargeScreen(activity as Context)) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onDestroyView()
        AppLogger.d(TAG, "onDestroyView ")
    }

    /**
     * Leaving the screen ends a running realtime session and reports its length. onResume starts
     * timing again, so each pause and resume pair reports a separate duration.
     */
    override fun onPause() {
        super.onPause()
        if (rtasrViewModel.isRealtimeMode()) {
            finishRealtimeSession()
        }
    }

    override fun onResume() {
        super.onResume()
        isPortrait = FeatureChecker.isPortrait(activity)
        // A pending refresh forces realtime mode on before the views are rebound, so the
        // setupBottomSheet call reached through setupVoiceLayout builds the expanded realtime
        // state.
        if (needsRefresh) {
            rtasrViewModel.setRealtimeMode(true)
            initContentViews()
            setupVoiceLayout()
            needsRefresh = false
        }
        if (rtasrViewModel.isRealtimeMode()) {
            // In night mode the status bar is painted with the page background colour.
            if (COUIDarkModeUtil.isNightMode(getContext())) {
                activity?.window?.setStatusBarColor(resources.getColor(R.color.coui_color_background))
            }
            recordSessionStart()
            adjustMarginsForLayout()
        }
    }

    /**
     * bindRecyclerViews must come first, because initViews calls updateAdapterStates and setData
     * on the adapters and layout managers it creates.
     */
    private fun initContentViews() {
        bindRecyclerViews()
        initViews()
    }

    private fun initViews() {
        upperLayoutBackground = currentView.findViewById<RelativeLayout>(R.id.upper_layout).background as GradientDrawable
        topLanguageButton = currentView.findViewById(R.id.topLanguageButton)
        bottomLanguageButton = currentView.findViewById(R.id.bottomLanguageButton)
        loudspeakerParentView = currentView.findViewById(R.id.loudspeaker_parent)
        orientationIcon = currentView.findViewById(R.id.orientation_icon)
        moreView = currentView.findViewById(R.id.export_icon)
        backView = currentView.findViewById(R.id.back)
        topButtonSpeakLottie = currentView.findViewById(R.id.topButtonSpeakLottie)
        topButtonTextView = currentView.findViewById(R.id.topButtonTextView)
        topButtonSpeakIcon = currentView.findViewById(R.id.topButtonSpeakIcon)
        bottomButtonSpeakLottie = currentView.findViewById(R.id.bottomButtonSpeakLottie)
        bottomButtonTextView = currentView.findViewById(R.id.bottomButtonTextView)
        bottomButtonSpeakIcon = currentView.findViewById(R.id.bottomButtonSpeakIcon)
        loudSpeakerLottie = currentView.findViewById(R.id.loudspeaker_animview)
        disableSpeakerIcon = currentView.findViewById(R.id.disable_speaker_icon)
        enableSpeakerIcon = currentView.findViewById(R.id.enable_speaker_icon)
        // This runs before the speaking state is restored, so on large screens the button widths
        // already match useWideButtons.
        adjustTextSizes()
        // Only the look is restored here: the speaking animation plays and the matching list is
        // highlighted and scrolled, but translation is not restarted.
        if (topSpeakActive) {
            showTopSpeakingState()
            updateAdapterStates("en")
        } else if (bottomSpeakActive) {
            showBottomSpeakingState()
            updateAdapterStates("zh")
        }
        bindControlClicks()
        // The fragment is handed to the view model again after every rebind.
        rtasrViewModel.attachFragment(this)
        // Each observeData call replaces the fragment's earlier observer on that LiveData, so
        // rebinding never stacks observers. The speaking state drives the speaker icon together
        // with the current speaker switch.
        observeData(rtasrViewModel.getSpeaking()) {
            updateSpeakerState(rtasrViewModel.getSpeakerEnabled().value == true, it)
        }
        // A service error stops translation as a non-manual stop, then showExitPrompt toasts and
        // retries after 2 s.
        observeData(rtasrViewModel.getServiceError()) {
            if (it) {
                setTranslationState(it, false)
                showExitPrompt(it)
            }
        }
        // The export item turns on only when translation has ended and the list is non-empty;
        // every other update turns it off. When translation ends, it is stopped, finished in the
        // view model and both buttons return to idle.
        observeData(rtasrViewModel.getTranslateEnd()) {
            itemsEnabled = if (it) {
                !rtasrViewModel.getConversationList().value.isNullOrEmpty()
            } else {
                false
            }
            popupListWindow?.itemList?.forEach { item ->
                item.setEnable(itemsEnabled)
            }
            if (it) {
                setTranslationState(true, false)
                rtasrViewModel.finishTranslate()
                resetButtons()
            }
        }
        // This needs the view model's list LiveData to hold a value; a null value throws here.
        enAdapter.setData(rtasrViewModel.getConversationList().value!!)
        zhAdapter.setData(rtasrViewModel.getConversationList().value!!)
        enAdapter.notifyDataSetChanged()
        zhAdapter.notifyDataSetChanged()
        // The index observers are registered after setData, so their bounds checks and notify
        // calls refer to the list the adapters now hold.
        observeViewModel()
        // On top phones the language buttons, the speaker control and the orientation icon all get
        // the same larger bottom margin.
        if (DeviceUtils.isTopPhone()) {
            AppLogger.d(TAG, "DeviceUtils.isTopPhone:" + DeviceUtils.isTopPhone())
            (bottomLanguageButton.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                resources.getDimensionPixelOffset(R.dimen.languageButtonMarginBottomForTopPhone)
            (topLanguageButton.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                resources.getDimensionPixelOffset(R.dimen.languageButtonMarginBottomForTopPhone)
            (loudspeakerParentView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                resources.getDimensionPixelOffset(R.dimen.languageButtonMarginBottomForTopPhone)
            (orientationIcon.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                resources.getDimensionPixelOffset(R.dimen.languageButtonMarginBottomForTopPhone)
        }
    }

    /**
     * Without a large screen, landscape only stops the activity's bottom sheet from being dragged.
     * Portrait, and every large screen, registers the view with the activity and rebuilds the
     * sheet.
     */
    private fun setupVoiceLayout() {
        if (!isPortrait && !PadUtils.isLargeScreen(activity as Context)) {
            val bottomSheet = activity?.findViewById<View>(R.id.bottom_sheet) as FrameLayout
            // These casts throw if bottom_sheet is missing, is not a FrameLayout, or uses a
            // different behavior type.
            val behavior = (bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior as COUIBottomSheetBehavior<View>
            behavior.setDraggable(false)
            return
        }
        (activity as VoiceTranslationActivity).initVoiceTranslationView(currentView)
        bottomSheetBehavior?.setBottomSheetCallback(null as COUIBottomSheetBehavior.COUIBottomSheetCallback?)
        setupBottomSheet()
    }

    /**
     * The top and bottom buttons share one flow with the languages swapped. An unavailable engine
     * sets the unavailable state to true, which the observer turns into a stop and a button reset,
     * and shows a toast. Otherwise the tap is ignored unless the data manager is ready and
     * enabled. Example: Chinese is translating and the top button is tapped, so stop=false and
     * currentLanguage becomes "en". Translation restarts as en to zh, the animating bottom button
     * goes idle and the top button starts speaking.
     */
    private fun bindLanguageClicks() {
        topLanguageButton.setOnClickListener {
            // Buzzes for 30 ms on every tap, including taps ignored below.
            vibrator?.vibrate(30L)
            if (!EngineManager.isUnavailable()) {
                // Setting false clears an earlier unavailable state; the observer acts only on
                // true.
                rtasrViewModel.getUnavailableState().value = false
                if (!TranslationDataManager.getInstance().isReady()) {
                    return@setOnClickListener
                }

                if (TranslationDataManager.getInstance().getEnabled() == false) {
                    return@setOnClickListener
                }
                // Tapping the side that is already translating stops it; a tap on the idle side
                // switches the language and restarts.
                val stop = if (currentLanguage == "en" && rtasrViewModel.isTranslating()) {
                    true
                } else {
                    currentLanguage = "en"
                    false
                }
                setTranslationState(stop, true)
                // The other side's Lottie animation stands for its speaking state, so it is
                // toggled back to idle only when it is running.
                if (bottomButtonSpeakLottie.isAnimating) {
                    toggleBottomSpeak()

                }
                toggleTopSpeak()
            } else {
                rtasrViewModel.getUnavailableState().value = true
                ToastUtils.showToast(R.string.translate_unable_tips)
            }

        }

        bottomLanguageButton.setOnClickListener {
            vibrator?.vibrate(30L)
            if (!EngineManager.isUnavailable()) {
                rtasrViewModel.getUnavailableState().value = false
                if (!TranslationDataManager.getInstance().isReady()) {
                    return@setOnClickListener
                }

                if (TranslationDataManager.getInstance().getEnabled() == false) {
                    return@setOnClickListener
                }


                val stop = if (currentLanguage == "zh" && rtasrViewModel.isTranslating()) {
                    true
                } else {
                    currentLanguage = "zh"
                    false
                }
                setTranslationState(stop, true)
                if (topButtonSpeakLottie.isAnimating) {
                    toggleTopSpeak()
                }
                toggleBottomSpeak()
            } else {
                rtasrViewModel.getUnavailableState().value = true
                ToastUtils.showToast(R.string.translate_unable_tips)
            }

        }
    }

    /**
     * 绑定控制区点击：扬声器开关、横竖屏/布局旋转、导出菜单、返回收起。
     */
    private fun bindControlClicks() {
        bindLanguageClicks()
        // A null switch value counts as off, so the first tap turns the speaker on. The
        // getSpeakerEnabled observer then stops any speech when off and redraws the icon.
        loudspeakerParentView.setOnClickListener {
            val toggle = !(rtasrViewModel.getSpeakerEnabled().value ?: false)
            rtasrViewModel.getSpeakerEnabled().value = toggle
        }
        // Large screens animate between the two layouts. Otherwise portrait requests landscape,
        // and landscape sets needsExpand before requesting portrait, so the rebuilt sheet opens
        // expanded. The event is reported in every case.
        orientationIcon.setOnClickListener {

            if (PadUtils.isLargeScreen(context)) {
                toggleRotation()
            } else {
                if (isPortrait) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    needsExpand = true
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            EventReporter.onEvent(context, "event_reverse_for_realtime")
        }
        moreView.setOnClickListener {
            popupListWindow?.show(moreView)
        }
        // Back clears the conversation and closes the export popup first. On large screens it
        // switches straight back to fold_portrait without animation, restores the wide buttons and
        // collapses the sheet. Otherwise portrait collapses the sheet, while landscape sets
        // needsCollapse and requests portrait so the collapse happens after the rebuild. A
        // collapse from realtime mode ends the session in onStateChanged.
        backView.setOnClickListener {
            clearConversation()
            if (popupListWindow?.isShowing == true) {
                popupListWindow?.dismiss()
            }
            if (PadUtils.isLargeScreen(context)) {
                if (!isRelativeLayout) {
                    val relativeView = rootView.findViewById<View>(R.id.fold_portrait)
                    val parallelView = rootView.findViewById<View>(R.id.parallel_layout)
                    currentView = relativeView
                    // Rebinding here points every view field at fold_portrait before the widths
                    // below are applied to its buttons.
                    initContentViews()
                    relativeView.visibility = View.VISIBLE
                    relativeView.rotation = 0f
                    relativeView.bringToFront()
                    parallelView.visibility = View.GONE
                    isRelativeLayout = true
                }
                if (!useWideButtons) {
                    useWideButtons = true
                    // Only the width fields are changed here; no layout is requested.
                    topLanguageButton.layoutParams.width = resources.getDimensionPixelOffset(R.dimen.languageButtonSize)
                    bottomLanguageButton.layoutParams.width = resources.getDimensionPixelOffset(R.dimen.languageButtonSize)
                }
                if (bottomSheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            } else {
                if (isPortrait) {
                    AppLogger.d(TAG, "setOnClickListener:" + bottomSheetBehavior?.state)
                    if (bottomSheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_COLLAPSED)
                    }
                } else {
                    needsCollapse = true
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

    /**
     * Taps closer together than 600 ms are dropped. Both buttons are set idle on the old layout's
     * views before the animation rebinds the fields. useWideButtons is set before the animate
     * call, so the adjustTextSizes run inside initContentViews already picks the new button width.
     */
    private fun toggleRotation() {
        AppLogger.d(TAG, "rotateAnimator")
        if (FeatureChecker.isFastClick(600L)) return
        showTopIdleState()
        showBottomIdleState()

        val relativeView = rootView.findViewById<View>(R.id.fold_portrait)
        val parallelView = rootView.findViewById<View>(R.id.parallel_layout)

        if (isRelativeLayout) {
            useWideButtons = false
            animateToParallelLayout(parallelView, relativeView)
            isRelativeLayout = false
        } else {
            useWideButtons = true
            animateToRelativeLayout(parallelView, relativeView)
            isRelativeLayout = true

        }

    }


    /**
     * parallel_layout starts on top at -90 degrees and alpha 0. One animator value moves
     * fold_portrait from 0 to 90 degrees and parallel_layout from -90 to 0 while the new layout
     * fades in, all over 433 ms; at 45 the two sit at 45 and -45 degrees. The activity's
     * placeholder is shown for the run, and fold_portrait is hidden once the fade ends.
     */
    private fun animateToParallelLayout(parallelView: View, relativeView: View) {
        AppLogger.d(TAG, "rotateAnimator mIsRelativeMode")
        currentView = parallelView
        initContentViews()
        parallelView.visibility = View.VISIBLE
        parallelView.bringToFront()

        parallelView.rotation = -90f
        parallelView.alpha = 0f

        val voiceActivity = activity as VoiceTranslationActivity
        // The placeholder is hidden again in onAnimationEnd below; a cancel runs that too, because
        // a cancelled animator also ends.
        voiceActivity.setPlaceholderVisibility(View.VISIBLE)

        val rotationAnimator = ValueAnimator.ofFloat(0f, 90f).apply {
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                relativeView.rotation = value
                parallelView.rotation = value - 90f

            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    val activity = activity as VoiceTranslationActivity
                    activity.setPlaceholderVisibility(View.GONE)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })

            duration = 433L
            // Cubic curve with control points (0.5, 0.32) and (0.1, 1), used for the rotation.
            interpolator = PathInterpolator(0.5f, 0.32f, 0.1f, 1.0f)
        }

        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animation ->
                parallelView.alpha = animation.animatedValue as Float
            }
            doOnEnd {
                relativeView.visibility = View.GONE
            }
            duration = 433L
            interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
        }

        val animatorSet = AnimatorSet().apply {
            play(rotationAnimator).with(alphaAnimator)
        }

        animatorSet.start()
    }

    /**
     * Keeps the two layouts 90 degrees apart for any animated value. Going from 90 down to 0 moves
     * fold_portrait from 90 to 0 degrees and parallel_layout from 0 to -90.
     */
    private fun updateRotation(
        relativeView: View, parallelView: View, animation: ValueAnimator,
    ) {
        val value = animation.animatedValue as Float

        relativeView.rotation = value
        parallelView.rotation = value - 90f
    }

    private fun updateRelativeAlpha(relativeView: View, animation: ValueAnimator) {
        relativeView.alpha = (animation.animatedValue as Float)

    }

    /**
     * This mirrors animateToParallelLayout: fold_portrait enters from 90 degrees and alpha 0 on
     * top, parallel_layout rotates away to -90 degrees, and parallel_layout is hidden once the
     * fade ends.
     */
    private fun animateToRelativeLayout(parallelView: View, relativeView: View) {
        AppLogger.d(TAG, "rotateAnimator mIsForMode")
        currentView = relativeView
        initContentViews()
        relativeView.visibility = View.VISIBLE
        relativeView.bringToFront()
        relativeView.alpha = 0f
        relativeView.rotation = 90f
        val voiceActivity = activity as VoiceTranslationActivity
        voiceActivity.setPlaceholderVisibility(View.VISIBLE)
        val rotationAnimator = ValueAnimator.ofFloat(90f, 0f).apply {
            addUpdateListener { animation ->
                updateRotation(relativeView, parallelView, animation)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    val activity = activity as VoiceTranslationActivity
                    activity.setPlaceholderVisibility(View.GONE)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            duration = 433L
            interpolator = PathInterpolator(0.5f, 0.32f, 0.1f, 1.0f)
        }

        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animation -> updateRelativeAlpha(relativeView, animation) }
            doOnEnd {
                parallelView.visibility = View.GONE
            }
            duration = 433L
            interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
        }

        val animatorSet = AnimatorSet().apply {
            play(rotationAnimator).with(alphaAnimator)
        }

        animatorSet.start()
    }


    /**
     * 将导出文本保存到便签；未安装便签时提示。
     * */
    private fun saveToNote(ocrResult: String) {
        // Empty text returns silently, so an export type that produced no lines shows neither a
        // toast nor the note app.
        if (TextUtils.isEmpty(ocrResult)) {
            return
        }
        // A missing note app shows a toast, and nothing else happens.
        if (!isNoteInstalled()) {
            Toast.makeText(context, R.string.realtime_note_not_installed, Toast.LENGTH_SHORT).show()
        } else {
            AppLogger.d("RealtimeTranslationViewModel", "saveNote content = $ocrResult")
            // The text travels in the extra_ocr_result extra of an intent with a fixed action
            // string.
            val intent = Intent("action.nearme.note.textnote")
            intent.putExtra("extra_ocr_result", ocrResult)
            runCatching {
                // The first note package is used when its package info resolves. getPackageInfo
                // throws when the package is absent, which runCatching turns into false, and the
                // fallback package is used instead.
                val hasColorOsNote = runCatching {
                    context.packageManager.getPackageInfo("com.coloros.note", 0) != null
                }.getOrDefault(false)
                if (hasColorOsNote) {
                    intent.setPackage("com.coloros.note")
                } else {
                    AppLogger.d("RealtimeTranslationViewModel", "other packname")
                    intent.setPackage("com.nearme.note")
                }
                // Any exception from resolving or starting the activity is caught here and logged.
                startActivity(intent)
            }.exceptionOrNull()?.let {
                AppLogger.e("RealtimeTranslationViewModel", "${it.message}")
            }
        }
    }

    /**
     * The first note package counts as installed whenever its lookup returns. The fallback package
     * is checked only when the first lookup throws, and it counts only with a versionCode of at
     * least 500.
     */
    private fun isNoteInstalled(): Boolean {
        val packageManager = context.packageManager ?: return false
        runCatching {
            if (packageManager.getPackageInfo("com.coloros.note", 0) != null) {
                return true
            }
        }.onFailure {
            runCatching {
                val packageInfo = packageManager.getPackageInfo("com.nearme.note", 0)
                if (packageInfo != null && packageInfo.versionCode >= 500) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The static icon is swapped for the running Lottie animation, and the stop text and stop
     * background are set. showBottomIdleState undoes each change.
     */
    private fun showBottomSpeakingState() {
        bottomButtonTextView.text = context.resources.getString(R.string.realtime_stop_listening)
        bottomButtonSpeakIcon.visibility = View.INVISIBLE
        bottomButtonSpeakLottie.visibility = View.VISIBLE
        bottomButtonSpeakLottie.playAnimation()
        bottomLanguageButton.setBackgroundResource(R.drawable.voice_stop_bg)
    }

    private fun showBottomIdleState() {
        // This reverses showBottomSpeakingState, so the Lottie animation stops running, and
        // toggleBottomSpeak reads that as idle.
        bottomButtonTextView.text = context.resources.getString(R.string.realtime_speak_to_translate)
        bottomButtonSpeakIcon.visibility = View.VISIBLE
        bottomButtonSpeakLottie.visibility = View.INVISIBLE
        ToastUtils.stopLottie(bottomButtonSpeakLottie)
        bottomLanguageButton.setBackgroundResource(R.drawable.bubble_right_background_normal)
    }

    /**
     * The top side's counterpart, with realtime_stop_playing_voice as its text; showTopIdleState
     * reverses it.
     */
    private fun showTopSpeakingState() {
        topButtonTextView.text = context.resources.getString(R.string.realtime_stop_playing_voice)
        topButtonSpeakIcon.visibility = View.INVISIBLE
        topButtonSpeakLottie.visibility = View.VISIBLE
        topButtonSpeakLottie.playAnimation()
        topLanguageButton.setBackgroundResource(R.drawable.bubble_language_background)
    }

    /**
     * Switch off shows only the disabled icon. Switch on while speaking replaces the enabled icon
     * with the running Lottie animation. Switch on while silent shows the enabled icon and parks
     * the animation on its last frame.
     */
    private fun updateSpeakerState(isEnabled: Boolean, isSpeaking: Boolean) {

        if (!isEnabled) {
            if (loudSpeakerLottie.isAnimating) {
                ToastUtils.stopLottie(loudSpeakerLottie)
            }
            loudSpeakerLottie.visibility = View.GONE
            disableSpeakerIcon.visibility = View.VISIBLE
            enableSpeakerIcon.visibility = View.GONE
        } else {
            disableSpeakerIcon.visibility = View.GONE
            enableSpeakerIcon.visibility = View.VISIBLE
            if (isSpeaking) {
                // The isAnimating guard keeps repeated speaking=true updates from restarting the
                // animation.
                if (!loudSpeakerLottie.isAnimating) {
                    loudSpeakerLottie.playAnimation()
                    loudSpeakerLottie.visibility = View.VISIBLE
                    enableSpeakerIcon.visibility = View.GONE
                }
            } else {
                if (loudSpeakerLottie.isAnimating) {
                    ToastUtils.stopLottie(loudSpeakerLottie)
                    loudSpeakerLottie.visibility = View.GONE
                    enableSpeakerIcon.visibility = View.VISIBLE
                }
                // This runs even when nothing was animating, so a later playAnimation starts from
                // a known frame position.
                loudSpeakerLottie.progress = 1f
            }
        }
        // Reported on every call, so a change in the speaking state also reports the current
        // switch value.
        EventReporter.onEvent(context, "event_switch_tts_for_realtime", "result", if (isEnabled) "0" else "1")


    }


    /**
     * Only the visuals are reset; topSpeakActive and bottomSpeakActive keep their values.
     */
    private fun resetButtons() {
        showTopIdleState()
        showBottomIdleState()
    }

    /**
     * The running state of the Lottie animation is the state being toggled, and bottomSpeakActive
     * is updated to match it.
     */
    private fun toggleBottomSpeak() {
        if (bottomButtonSpeakLottie.isAnimating) {
            bottomSpeakActive = false
            showBottomIdleState()
        } else {
            bottomSpeakActive = true
            showBottomSpeakingState()
        }
    }

    /**
     * The top side's counterpart, toggling on topButtonSpeakLottie.isAnimating.
     */
    private fun toggleTopSpeak() {
        if (topButtonSpeakLottie.isAnimating) {
            topSpeakActive = false
            showTopIdleState()
        } else {
            topSpeakActive = true
            showTopSpeakingState()
        }
    }

    /**
     * This reverses showTopSpeakingState and sets realtime_play_voice as the idle text.
     */
    private fun showTopIdleState() {
        topButtonTextView.text = context.resources.getString(R.string.realtime_play_voice)
        topButtonSpeakIcon.visibility = View.VISIBLE
        topButtonSpeakLottie.visibility = View.INVISIBLE
        ToastUtils.stopLottie(topButtonSpeakLottie)
        topLanguageButton.setBackgroundResource(R.drawable.bubble_language_background_normal)

    }

    /**
     * This runs in landscape only. When the inset is at the start, the back view and lower list
     * get a start margin; otherwise the export icon gets an end margin. A notch picks the
     * top-phone dimension, and assigning layoutParams back requests a new layout.
     */
    private fun adjustMarginsForLayout() {
        if (isPortrait) return
        val topMarginTopPhone = context.resources.getDimensionPixelOffset(R.dimen.languageButtonMarginTopForTopPhone)
        val topMargin = context.resources.getDimensionPixelOffset(R.dimen.languageButtonMarginTopForNormalPhone)
        if (FeatureChecker.isInsetAtStart()) {
            val backParams = backView.layoutParams as RelativeLayout.LayoutParams
            val lowerParams = lowerRecyclerView.layoutParams as RelativeLayout.LayoutParams
            if (NotchUtils.hasNotch()) {
                backParams.marginStart = topMarginTopPhone
                lowerParams.marginStart = topMarginTopPhone
            } else {
                backParams.marginStart = topMargin
                lowerParams.marginStart = topMargin
            }
            backView.layoutParams = backParams
            lowerRecyclerView.layoutParams = lowerParams
        } else {
            val moreParams = moreView.layoutParams as RelativeLayout.LayoutParams
            if (NotchUtils.hasNotch()) {
                moreParams.marginEnd = topMarginTopPhone
            } else {
                moreParams.marginEnd = topMargin
            }
            moreView.layoutParams = moreParams
        }


    }

    /**
     * Large screens only: this sets the text size in raw pixels, the widths of both buttons and a
     * tablet top margin for the export and back icons.
     */
    private fun adjustTextSizes() {
        if (PadUtils.isLargeScreen(activity as Context)) {
            topButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.realtimeLanguageViewTextSize).toFloat())
            bottomButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.realtimeLanguageViewTextSize).toFloat())
            topLanguageButton.layoutParams.width = resources.getDimensionPixelOffset(if (useWideButtons) R.dimen.languageButtonSize else R.dimen.languageButtonSecondSize)
            bottomLanguageButton.layoutParams.width = resources.getDimensionPixelOffset(if (useWideButtons) R.dimen.languageButtonSize else R.dimen.languageButtonSecondSize)

            val moreParams = moreView.layoutParams as RelativeLayout.LayoutParams
            moreParams.topMargin = resources.getDimensionPixelOffset(R.dimen.languageButtonMarginTopForTablet)
            moreView.layoutParams = moreParams
            val backParams = backView.layoutParams as RelativeLayout.LayoutParams
            backParams.topMargin = resources.getDimensionPixelOffset(R.dimen.languageButtonMarginTopForTablet)
            backView.layoutParams = backParams
        }
    }

    /**
     * 显示上滑箭头与左右语言按钮，隐藏顶部控制区
     * */
    private fun showUpArrowLayout() {
        // The instant form of the up-arrow fade. Views at alpha 0 still receive touches, so back
        // and export are also made unclickable.
        upArrow.alpha = 1f
        intoRtasrTextView.alpha = 1f
        leftLanguageButton.alpha = 1f
        rightLanguageButton.alpha = 1f

        topLanguageButton.alpha = 0f
        backView.alpha = 0f
        moreView.alpha = 0f
        backView.isClickable = false
        moreView.isClickable = false
        upperRecyclerView.alpha = 0f
    }

    /**
     * The instant form of the top-controls fade, the exact inverse of showUpArrowLayout.
     */
    private fun showTopLanguageLayout() {
        upArrow.alpha = 0f
        intoRtasrTextView.alpha = 0f
        leftLanguageButton.alpha = 0f
        rightLanguageButton.alpha = 0f

        topLanguageButton.alpha = 1f
        backView.alpha = 1f
        moreView.alpha = 1f
        backView.isClickable = true
        moreView.isClickable = true
        upperRecyclerView.alpha = 1f
    }


    /**
     * For true it shows a toast, and after 2 s it repeats the top button's decision: stop if
     * English is still translating, otherwise switch to English and start, then reset both
     * buttons. For false it only dismisses the exit dialog if it is showing.
     */
    private fun showExitPrompt(show: Boolean) {
        if (show) {
            ToastUtils.showToast(R.string.error_moving_service)
            DelayUtils.postDelayed(2000L) {
                val stop = if (currentLanguage == "en" && rtasrViewModel.isTranslating()) {
                    true
                } else {
                    currentLanguage = "en"
                    false
                }
                setTranslationState(stop, true)
                resetButtons()
            }
        } else {
            if (exitDialog.isShowing) {
                exitDialog.dismiss()
            }
        }
    }

    /**
     * The timestamp is the start point for the duration that finishRealtimeSession reports.
     */
    private fun recordSessionStart() {
        sessionStartTime = System.currentTimeMillis()
        rtasrViewModel.beginSession()
        EventReporter.onEvent(context, "event_enter_realtime_page")
    }

    // Map a 0-to-1 scale value onto a value ramping between min and max.
    private fun lerp(scale: Float, min: Int, max: Int): Int = (min + scale * (max - min)).toInt()

    /**
     * Each ARGB channel is interpolated on its own, and toInt truncates the result. Example: red
     * from 10 to 20 at scale 0.25 gives 10 + 2.5 = 12.5, which becomes 12.
     */
    private fun blendColor(color1: Int, color2: Int, scale: Float): Int {
        val r1 = Color.red(color1)
        val g1 = Color.green(color1)
        val b1 = Color.blue(color1)
        val a1 = Color.alpha(color1)

        val r2 = Color.red(color2)
        val g2 = Color.green(color2)
        val b2 = Color.blue(color2)
        val a2 = Color.alpha(color2)

        return Color.argb(
            lerp(scale, a1, a2), lerp(scale, r1, r2), lerp(scale, g1, g2), lerp(scale, b1, b2)
        )
    }

    /**
     * At most one adapter is active. Both go inactive when isStopped is true or the language is
     * neither "en" nor "zh", and the active side is scrolled to its last row.
     */
    private fun updateAdapterStates(currentLanguage: String, isStopped: Boolean = false) {
        val isEnEnabled = currentLanguage == "en" && !isStopped
        val isZhEnabled = currentLanguage == "zh" && !isStopped

        enAdapter.setActive(isEnEnabled)
        zhAdapter.setActive(isZhEnabled)


        if (isEnEnabled) {
            // The position is the last index, with offset 0.
            enLayoutManager.scrollToPositionWithOffset(enAdapter.getData().size - 1, 0)
        }
        if (isZhEnabled) {
            zhLayoutManager.scrollToPositionWithOffset(zhAdapter.getData().size - 1, 0)
        }

    }

    /**
     * Each item yields its non-Chinese text for type 0, its Chinese text for type 1, and both
     * (non-Chinese first) for type 2; any other type yields an empty string. Example: fromLanguage
     * "zh", fromText "你好", toText "Hello" gives "Hello\n" for 0, "你好\n" for 1 and "Hello\n你好\n"
     * for 2.
     */
    private fun buildExportText(type: Int): String {
        // This throws if the conversation list LiveData holds no value.
        val list = rtasrViewModel.getConversationList().value!!
        val builder = StringBuilder()
        for (item in list) {
            when (type) {
                0 -> builder.append(if (item.fromLanguage == "zh") item.toText else item.fromText).append("\n")
                1 -> builder.append(if (item.fromLanguage == "zh") item.fromText else item.toText).append("\n")
                2 -> builder.append(if (item.fromLanguage == "zh") item.toText else item.fromText).append("\n").append(if (item.fromLanguage == "zh") item.fromText else item.toText).append("\n")
            }
        }
        EventReporter.onEvent(context, "event_export_for_realtime", "result", "$type")
        return builder.toString()
    }

    /**
     * A large screen always uses the pad layout whatever the orientation. Otherwise portrait and
     * landscape each get their own layout. The view is not attached to the container.
     */
    private fun inflateRootView(container: ViewGroup?): View {
        val inflater = LayoutInflater.from(activity)
        val layoutId = if (PadUtils.isLargeScreen(activity as Context)) {
            R.layout.fragment_realtime_translate_pad
        } else if (isPortrait) {
            R.layout.pad_realtime_translate_fragment
        } else {
            R.layout.fragment_realtime_translate
        }
        return inflater.inflate(layoutId, container, false)
    }

    /**
     * This takes the behavior of the activity's bottom_sheet, makes it non-hideable and sets its
     * peek height, then binds the up-arrow views and applies an initial look and sheet state. The
     * callback it adds starts the fades and blends the colour as the sheet slides. It also enters
     * or leaves realtime mode when the sheet settles expanded or collapsed.
     */
    private fun setupBottomSheet() {
        val bottomSheet = activity?.findViewById<View>(R.id.bottom_sheet) as FrameLayout
        // This cast throws if the sheet uses a different behavior type.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet) as COUIBottomSheetBehavior<FrameLayout>
        bottomSheetBehavior?.setHideable(false)
        bottomSheetBehavior?.setGestureInsetBottomIgnored(true)
        bottomSheetBehavior?.setPanelPeekHeight(resources.getDimensionPixelOffset(R.dimen.voice_bottom_sheet_top_height))
        // Local to this setup and captured by the callback, so every rebuild starts it at false
        // again.
        var isSlidDown = false

        // Both colours are read from the application context, not the fragment's.
        val startColor = ContextCompat.getColor(TranslationApplication.getAppContext(), R.color.upper_layout_background)
        val endColor = ContextCompat.getColor(TranslationApplication.getAppContext(), R.color.translation_background_end)

        upArrow = currentView.findViewById(R.id.upArrow)
        intoRtasrTextView = currentView.findViewById(R.id.go_into_rtasr)
        leftLanguageButton = currentView.findViewById(R.id.leftLanguageButton)
        rightLanguageButton = currentView.findViewById(R.id.rightLanguageButton)


        // Only one of the two control groups can be tapped: the top language button in realtime
        // mode, and the left and right buttons otherwise.
        if (rtasrViewModel.isRealtimeMode()) {
            leftLanguageButton.isClickable = false
            rightLanguageButton.isClickable = false
            topLanguageButton.isClickable = true
            showTopLanguageLayout()

            upperLayoutBackground.setColor(endColor)
            if (COUIDarkModeUtil.isNightMode(activity)) {
                activity?.window?.setStatusBarColor(resources.getColor(R.color.coui_color_background))
            }

        } else {
            leftLanguageButton.isClickable = true
            rightLanguageButton.isClickable = true
            topLanguageButton.isClickable = false
            showUpArrowLayout()
            upperLayoutBackground.setColor(startColor)
        }
        when {
            // needsCollapse is set when back is tapped in landscape, and needsExpand when the
            // orientation icon returns to portrait. Each is consumed once here, and both take
            // precedence over isRealtimeMode. If both are set, only needsCollapse is handled and
            // cleared.
            needsCollapse -> {
                bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_EXPANDED)
                bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_COLLAPSED)
                needsCollapse = false
                bottomSheetBehavior?.setDraggable(true)
                showUpArrowLayout()
                upperLayoutBackground.setColor(startColor)
            }

            needsExpand -> {
                bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_EXPANDED)
                needsExpand = false
                bottomSheetBehavior?.setDraggable(false)
                showTopLanguageLayout()
                upperLayoutBackground.setColor(endColor)
            }

            rtasrViewModel.isRealtimeMode() -> {
                bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_EXPANDED)
                bottomSheetBehavior?.setDraggable(false)
            }

            else -> {
                bottomSheetBehavior?.setDraggable(true)
                bottomSheetBehavior?.setPanelState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }

        // addBottomSheetCallback adds a callback without replacing earlier ones, which is why the
        // callers reset the callback before each setup.
        bottomSheetBehavior?.addBottomSheetCallback(object : COUIBottomSheetBehavior.COUIBottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Crossing 0.3 upward starts the realtime fade and crossing it downward starts the
                // up-arrow fade, each once per crossing. At exactly 0.3 neither branch runs.
                // Example: 0.5 fades in the top controls if they are not already in, and sets the
                // colour halfway between start and end.
                if (slideOffset > 0.3f) {
                    if (!isSlidDown) {
                        isSlidDown = true
                        animateToRealtimeLayoutInternal()
                    }
                }
                if (slideOffset < 0.3f) {
                    if (isSlidDown) {
                        isSlidDown = false
                        animateToUpArrowLayoutInternal()
                    }
                }
                val blendedColor = blendColor(startColor, endColor, slideOffset)
                upperLayoutBackground.setColor(blendedColor)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                AppLogger.d(TAG, "onStateChanged: new State:$newState")
                // The callback can outlive the activity link, so a detached fragment only logs.
                if (activity == null) {
                    AppLogger.w(TAG, "onStateChanged: activity is null")
                    return
                }
                if (COUIDarkModeUtil.isNightMode(getContext())) {
                    activity!!.window.setStatusBarColor(resources.getColor(R.color.coui_color_background))
                }


                // Expanded locks dragging and enables the top button. Realtime mode is checked
                // before it is set, so the activity hand-off, the show-time report and the session
                // start happen once per entry.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior?.setDraggable(false)
                    leftLanguageButton.isClickable = false
                    rightLanguageButton.isClickable = false
                    topLanguageButton.isClickable = true
                    if (!rtasrViewModel.isRealtimeMode()) {
                        (activity as VoiceTranslationActivity).setBehaviorEnabled(false)
                        (activity as VoiceTranslationActivity).reportShowTime()
                        recordSessionStart()
                    }
                    rtasrViewModel.setRealtimeMode(true)


                }
                // Collapsed mirrors the expanded branch. A session that was in realtime mode is
                // finished before the activity's behavior is enabled again and its voice session
                // started.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior?.setDraggable(true)
                    leftLanguageButton.isClickable = true
                    rightLanguageButton.isClickable = true
                    topLanguageButton.isClickable = false

                    if (rtasrViewModel.isRealtimeMode()) {
                        finishRealtimeSession()
                        (activity as VoiceTranslationActivity).setBehaviorEnabled(true)
                        (activity as VoiceTranslationActivity).startVoiceSession()
                    }
                    rtasrViewModel.setRealtimeMode(false)

                }
            }
        })
    }

    /**
     * UI 状态观察：
     * - 列表插入：通知中/英适配器插入并刷新上一条；
     * - 中/英刷新索引：刷新对应条目并滚动到底端；
     * - 不可用状态：停止翻译并重置按钮；
     * - 扬声器开关：关闭时停止播报，并刷新扬声器图标。
     * */
    private fun observeViewModel() {
        // A valid index lies between 0 and size - 1. The new row is announced to both adapters,
        // and the row before it is re-bound too. Example: size 3 and index 2 inserts row 2 and
        // changes row 1; index 0 has no earlier row.
        observeData(rtasrViewModel.getInsertIndex()) {
            if (it < 0 || it > rtasrViewModel.getConversationList().value!!.size - 1) {
                return@observeData
            }
            enAdapter.notifyItemInserted(it)
            zhAdapter.notifyItemInserted(it)

            if (it - 1 >= 0) {
                enAdapter.notifyItemChanged(it - 1)
                zhAdapter.notifyItemChanged(it - 1)
            }
        }


        // The bounds rule matches the insert observer. The refreshed row is re-bound and the upper
        // list jumps to its last row.
        observeData(rtasrViewModel.getEnRefreshIndex()) {
            if (it < 0 || it > rtasrViewModel.getConversationList().value!!.size - 1) {
                return@observeData
            }
            AppLogger.d(TAG, "update Ui, mEnRefreshIndex= $it  mEnAdapter.size=${enAdapter.getData().size}")
            enAdapter.notifyItemChanged(it)
            enLayoutManager.scrollToPositionWithOffset(enAdapter.getData().size - 1, 0)
        }

        // The same as the English refresh, but for the lower list; every item's fromText is also
        // logged on each refresh.
        observeData(rtasrViewModel.getZhRefreshIndex()) {

            if (it < 0 || it > rtasrViewModel.getConversationList().value!!.size - 1) {
                return@observeData
            }
            rtasrViewModel.getConversationList().value!!.forEach { conversation ->
                AppLogger.d(TAG, "mConversionList fresh index= " + conversation.fromText)
            }
            AppLogger.d("RealtimeTranslationViewModel", "update Ui, mZhRefreshIndex= $it  mZhAdapter.size=${zhAdapter.getData().size}")

            zhAdapter.notifyItemChanged(it)
            zhLayoutManager.scrollToPositionWithOffset(zhAdapter.getData().size - 1, 0)

        }


        // A true unavailable state stops translation as a non-manual stop and returns both buttons
        // to idle.
        observeData(rtasrViewModel.getUnavailableState()) {
            if (it == true) {
                setTranslationState(it, false)
                resetButtons()
                resetButtons()
            }
        }


        // Turning the speaker off stops any speech first. The icon then uses the current speaking
        // value, with null read as false.
        observeData(rtasrViewModel.getSpeakerEnabled()) {

            if (!it) {
                rtasrViewModel.stopSpeaking()
            }
            updateSpeakerState(it, rtasrViewModel.getSpeaking().value ?: false)
        }
    }

    /**
     * postValue delivers the speaking change later on the main thread, not within this call. The
     * reported value is the elapsed time since recordSessionStart in milliseconds; for example a
     * start at 1,000,000 and a finish at 1,045,000 reports "45000".
     */
    private fun finishRealtimeSession() {
        rtasrViewModel.getSpeaking().postValue(false)
        setTranslationState(true, false)
        rtasrViewModel.finishTranslate()
        resetButtons()
        EventReporter.onEvent(context, "event_showtime_for_realtime", "result", "${System.currentTimeMillis() - sessionStartTime}")
        rtasrViewModel.endSession()
    }

    private fun setTranslationState(stop: Boolean, isManual: Boolean) {

        // This runs first, so the list for the active side is highlighted and scrolled before
        // translation starts or stops. While stop=true, neither side is active.
        updateAdapterStates(currentLanguage, stop)
        // currentLanguage starts as an empty string, so until a side is tapped this always takes
        // the stop branch.
        val isValidLanguage = !currentLanguage.isBlank()

        // A stop is reported only if translation was actually running: entrance "0" for a manual
        // stop and "1" otherwise. The keep-screen-on flag is cleared either way.
        if (!isValidLanguage || stop) {
            if (rtasrViewModel.isTranslating()) {
                rtasrViewModel.stopTranslate()
                if (isManual) {
                    EventReporter.onEvent(context, "event_suspend_for_realtime", "entrance", "0")
                } else {
                    EventReporter.onEvent(context, "event_suspend_for_realtime", "entrance", "1")
                }
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Translation is always stopped before the language pair is set and restarted, so a
            // tap on the other side switches direction without a separate stop.
            rtasrViewModel.stopTranslate()
            if (currentLanguage == "zh") {
                rtasrViewModel.setLanguages("zh", "en")
                EventReporter.reportLanguageEvent(context, "event_start_realtime_translate", EventReporter.languageCode("zh"), EventReporter.languageCode("en"))
            } else if (currentLanguage == "en") {
                rtasrViewModel.setLanguages("en", "zh")
                EventReporter.reportLanguageEvent(context, "event_start_realtime_translate", EventReporter.languageCode("en"), EventReporter.languageCode("zh"))
            }

            rtasrViewModel.startTranslate()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }


    @SuppressLint("FragmentLiveDataObserve")
    private fun <X> observeData(data: LiveData<X>, observer: (t: X) -> Unit) {
        // The owner is the fragment and not its view, so the observer registered by an earlier run
        // of initViews (before onConfigurationChanged or toggleRotation swapped the view) is
        // removed first: each LiveData keeps one observer.
        data.removeObservers(this)
        data.observe(this, Observer {
            observer(it)
        })

    }

    /**
     * RecyclerView 相关：
     * - 为上下两个列表绑定竖直方向的 LayoutManager 与英文/中文 Adapter；
     * - 关闭条目变化动画。
     * */
    private fun bindRecyclerViews() {
        // Every call builds new layout managers and adapters for the lists found under
        // currentView. Change animations are turned off, so rows that the refresh observers
        // re-bind again and again redraw in place without a cross-fade.
        upperRecyclerView = currentView.findViewById(R.id.upper_recyclerview)
        lowerRecyclerView = currentView.findViewById(R.id.lower_recyclerview)

        enLayoutManager = COUILinearLayoutManager(context, RecyclerView.VERTICAL, false)
        upperRecyclerView.layoutManager = enLayoutManager

        enAdapter = ConversationAdapter().apply {
            setContext(this@RealtimeTranslateFragment.context)
            setLanguage("en")
        }

        upperRecyclerView.adapter = enAdapter
        // The cast throws if the list has no item animator or one of another type.
        val enAnimator = upperRecyclerView.itemAnimator as SimpleItemAnimator
        enAnimator.supportsChangeAnimations = false
        enAnimator.changeDuration = 0L


        zhLayoutManager = COUILinearLayoutManager(context, RecyclerView.VERTICAL, false)
        lowerRecyclerView.layoutManager = zhLayoutManager

        zhAdapter = ConversationAdapter().apply {
            setContext(this@RealtimeTranslateFragment.context)
            setLanguage("zh")
        }

        lowerRecyclerView.adapter = zhAdapter
        val zhAnimator = lowerRecyclerView.itemAnimator as SimpleItemAnimator
        zhAnimator.supportsChangeAnimations = false
        zhAnimator.changeDuration = 0L
    }

    /**
     * The opposite fade-in is cancelled with its listeners still attached, so if it has started
     * its end block sets the up-arrow group to 1 first. The fade-out is stripped of old listeners
     * before its cancel, so no stale end block runs, and then it runs from the current alpha.
     * Example: an up arrow at 0.6 goes from 0.6 to 0 over 200 ms, and the top controls fade in
     * after a 133 ms delay.
     */
    private fun animateToRealtimeLayoutInternal() {
        upArrowFadeInAnimator.cancel()
        upArrowFadeOutAnimator.removeAllUpdateListeners()
        upArrowFadeOutAnimator.removeAllListeners()
        upArrowFadeOutAnimator.cancel()
        upArrowFadeOutAnimator.setFloatValues(upArrow.alpha, 0f)
        upArrowFadeOutAnimator.addUpdateListener { syncUpArrowAlpha(it) }
        upArrowFadeOutAnimator.doOnEnd { _ ->
            upArrow.alpha = 0f
            intoRtasrTextView.alpha = 0f
            leftLanguageButton.alpha = 0f
            rightLanguageButton.alpha = 0f
        }
        upArrowFadeOutAnimator.setInterpolator(interpolator)
        upArrowFadeOutAnimator.setDuration(200L)
        upArrowFadeOutAnimator.start()

        backViewFadeInAnimator.removeAllUpdateListeners()
        backViewFadeInAnimator.removeAllListeners()
        backViewFadeInAnimator.cancel()
        backViewFadeInAnimator.setFloatValues(backView.alpha, 1f)
        backViewFadeInAnimator.addUpdateListener { syncTopControlsAlpha(it) }
        backViewFadeInAnimator.doOnEnd { _ ->
            topLanguageButton.alpha = 1f
            backView.alpha = 1f
            moreView.alpha = 1f
            backView.isClickable = true
            moreView.isClickable = true
            upperRecyclerView.alpha = 1f
        }
        backViewFadeInAnimator.setInterpolator(interpolator)
        backViewFadeInAnimator.setStartDelay(133L)
        backViewFadeInAnimator.setDuration(200L)
        backViewFadeInAnimator.start()
    }

    /**
     * The reverse of animateToRealtimeLayoutInternal: the top controls fade out from moreView's
     * current alpha while the up-arrow group fades in after 133 ms. Back and export become
     * unclickable only when the fade-out ends.
     */
    private fun animateToUpArrowLayoutInternal() {
        backViewFadeInAnimator.cancel()
        moreViewFadeOutAnimator.removeAllUpdateListeners()
        moreViewFadeOutAnimator.removeAllListeners()
        moreViewFadeOutAnimator.cancel()
        moreViewFadeOutAnimator.setFloatValues(moreView.alpha, 0f)
        moreViewFadeOutAnimator.addUpdateListener { syncTopControlsAlpha(it) }
        moreViewFadeOutAnimator.doOnEnd { _ ->
            topLanguageButton.alpha = 0f
            backView.alpha = 0f
            moreView.alpha = 0f
            backView.isClickable = false
            moreView.isClickable = false
            upperRecyclerView.alpha = 0f
        }
        moreViewFadeOutAnimator.setInterpolator(interpolator)
        moreViewFadeOutAnimator.setDuration(200L)
        moreViewFadeOutAnimator.start()

        upArrowFadeInAnimator.removeAllUpdateListeners()
        upArrowFadeInAnimator.removeAllListeners()
        upArrowFadeInAnimator.cancel()
        upArrowFadeInAnimator.setFloatValues(upArrow.alpha, 1f)
        upArrowFadeInAnimator.addUpdateListener { syncUpArrowAlpha(it) }
        upArrowFadeInAnimator.doOnEnd { _ ->
            upArrow.alpha = 1f
            intoRtasrTextView.alpha = 1f
            leftLanguageButton.alpha = 1f
            rightLanguageButton.alpha = 1f
        }
        upArrowFadeInAnimator.setInterpolator(interpolator)
        upArrowFadeInAnimator.setDuration(200L)
        upArrowFadeInAnimator.setStartDelay(133L)
        upArrowFadeInAnimator.start()
    }


    /**
     * One animated value drives all four views of the up-arrow group, so they always share the
     * same alpha.
     */
    private fun syncUpArrowAlpha(animation: ValueAnimator) {
        upArrow.alpha = animation.animatedValue as Float
        intoRtasrTextView.alpha = animation.animatedValue as Float
        leftLanguageButton.alpha = animation.animatedValue as Float
        rightLanguageButton.alpha = animation.animatedValue as Float
    }

    /**
     * One animated value drives the top language button, back, export and the upper list together.
     */
    private fun syncTopControlsAlpha(animation: ValueAnimator) {
        topLanguageButton.alpha = animation.animatedValue as Float
        backView.alpha = animation.animatedValue as Float
        moreView.alpha = animation.animatedValue as Float
        upperRecyclerView.alpha = animation.animatedValue as Float
    }


    /**
     * which is already an export type here, converted from the dialog row by the item handler.
     */
    private fun exportAfterDelay(which: Int) {
        saveToNote(buildExportText(which))

    }

    companion object {
        private const val TAG = "RealtimeTranslateFragment"
    }
}
