/*
 * A language bar view that shows a source and a target language, and opens a picker when either is
 * tapped: a bottom sheet dialog on phones, or an anchored popup window on pads, built fresh on
 * each show and wired by bindViews. The two selected indices live in mFromLanguageIndex and
 * mToLanguageIndex, whose setters update the labels and report to mLanguageSwitchListener. They
 * are saved in PreferenceHelper under keys built from mType, and reloaded from there when mType is
 * assigned. In both pickers, index 0 is special: a picker showing 0 is locked to that single
 * full-name entry, while any other value gives a wrapping wheel of short names over 1 to size - 1.
 * A companion list of weak references lets setLanguageSize revalidate every live instance.
 */
package com.coloros.translate.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.coloros.translate.R
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.coui.appcompat.picker.COUINumberPicker
import com.coui.appcompat.poplist.COUIPopupWindow

import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.FeatureChecker
import com.coloros.translate.utils.PadUtils
import com.coloros.translate.utils.PreferenceHelper
import com.coloros.translate.utils.ScreenUtils

import java.lang.ref.WeakReference

class ChooseLanguageView : FrameLayout {

    private lateinit var mSwitchButton: ImageView
    private var mTargetPicker: COUINumberPicker? = null
    private var mSourcePicker: COUINumberPicker? = null
    private var mDownloadView: TextView? = null
    /**
     * A one-shot flag passed as the third listener argument. Each setter notification resets it to
     * true, so clearing it just before an assignment, as validateLanguageIndexes does, marks only
     * that next notification with false.
     */
    private var mNotifyEnabled: Boolean = true
    private var mRootView: View? = null
    /**
     * Assigning mType, even to the same string, reloads both indices for that type through
     * restoreLanguages. The initial value does not run the setter.
     */
    var mType: String = "type_dialogue"
        set(value) {
            field = value
            restoreLanguages(mType)
        }
    /**
     * An equal value is ignored. An out-of-range value, such as the initial -1, is stored but
     * neither shown nor reported, and it leaves mNotifyEnabled untouched. An in-range value
     * updates the source label and calls the listener with fromLanguage = true.
     */
    var mFromLanguageIndex: Int = -1
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (value < 0 || value >= mLanguageArray.size) {
                return
            }
            mLanguageFrom.text = mLanguageArray[field]
            mLanguageSwitchListener?.let { it(true, field, mNotifyEnabled) }
            mNotifyEnabled = true
        }
    private lateinit var mLanguageTo: TextView
    /**
     * These hold the current values of the two pickers while one is open. The pickers' change
     * listeners and onSwapPickers update them, and syncPickers pushes them back onto the pickers.
     */
    var mSourcePickerIndex: Int = 0
    var mTargetPickerIndex: Int = 0
    /**
     * Called on every ACTION_DOWN that reaches this view; see dispatchTouchEvent.
     */
    var mTouchDownListener: (() -> Unit)? = null
    private var mLanguageNamesShort: Array<String>? = null
    private var mPopupWindow: COUIPopupWindow? = null
    private var mPopupView: View? = null
    var mLanguageSwitchListener: ((fromLanguage: Boolean, languageIndex: Int, notifyEnabled: Boolean) -> Unit)? =
        null
    private var mOnShowListener: OnShowListener? = null
    private var mOnDismissListener: OnDismissListener? = null
    private var mBottomSheetDialog: COUIBottomSheetDialog? = null

    /**
     * This is the same string array as mLanguageNames, loaded on first use. Its size bounds which
     * indices the two setters will show and report.
     */
    private val mLanguageArray: Array<String> by lazy {
        resources.getStringArray(R.array.languages)
    }
    private var mLanguageNames: Array<String>? = null
    private var mDialogView: View? = null

    /**
     * Mirrors the source setter for the target label, and reports with fromLanguage = false.
     */
    var mToLanguageIndex: Int = -1
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (value < 0 || value >= mLanguageArray.size) {
                return
            }
            mLanguageTo.text = mLanguageArray[field]
            mLanguageSwitchListener?.let { it(false, field, mNotifyEnabled) }
            mNotifyEnabled = true
        }
    private lateinit var mLanguageFrom: TextView

    companion object {
        /**
         * Read from preferences once, when the companion is first used, with a default of 1.
         * setLanguageSize changes it in memory only, for all instances at once.
         */
        private var supportLanguageSize =
            PreferenceHelper.get("support_language_size", 1)

        /**
         * Every instance that ran initView is held here weakly, so a collected view returns null
         * from get() and is skipped.
         */
        private val instances: MutableList<WeakReference<ChooseLanguageView>> =
            mutableListOf<WeakReference<ChooseLanguageView>>()

        fun getInstanceList(): MutableList<WeakReference<ChooseLanguageView>> {
            return instances
        }

        fun getLanguageSize(): Int {
            return supportLanguageSize
        }

        /**
         * Sets the new limit first, then revalidates each live view. For dialogue views this can
         * clamp their indices and save the result.
         */
        fun setLanguageSize(size: Int) {
            supportLanguageSize = size
            for (ref in getInstanceList()) {
                ref.get()?.validateLanguageIndexes()
            }
        }
    }

    interface OnShowListener {
        fun onShow(fromLanguage: Boolean)
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun onLanguageFromClicked(view: View) {
        show(true)
    }

    private fun onLanguageToClicked(view: View) {
        show(false)
    }

    /**
     * Swaps the committed indices when the bar's own switch button is tapped. Each assignment goes
     * through its setter, so the listener hears about the source first, while both sides briefly
     * hold the same index, and then about the target. Example: from 0 and to 3 becomes from 3 and
     * to 0. A bound source picker then gets the wheel 1..size-1 at 3, and the target picker is
     * locked to 0.
     */
    private fun onSwapLanguages(view: View) {
        val tempIndex = mFromLanguageIndex
        mFromLanguageIndex = mToLanguageIndex
        mToLanguageIndex = tempIndex
        // The pickers stay null until a picker has been shown once. After that they belong to the
        // last shown content, and they are reshaped here to match the swapped values.
        val fromIdx = mFromLanguageIndex
        if (fromIdx == 0) {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
                it.wrapSelectorWheel = false
            }
        } else {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = fromIdx
                it.wrapSelectorWheel = true
            }
        }
        val toIdx = mToLanguageIndex
        if (toIdx == 0) {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
                it.wrapSelectorWheel = false
            }
        } else {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = toIdx
                it.wrapSelectorWheel = true
            }
        }
        // The labels are also set directly here, because a setter that saw an unchanged value
        // returned without updating its label.
        mLanguageFrom.text = mLanguageArray[mFromLanguageIndex]
        mLanguageTo.text = mLanguageArray[mToLanguageIndex]
        // These keys are built from mType, the same keys that restoreLanguages reads.
        PreferenceHelper.put(mType + "_from_language", mFromLanguageIndex)
        PreferenceHelper.put(mType + "_to_language", mToLanguageIndex)
    }

    private fun onCancel() {
        dismissPicker()
    }

    /**
     * Dismissing first means the dismiss listener runs before the new indices are applied. The
     * picker values then go through the setters, so the listener hears each side that changed, and
     * the labels are written again from mLanguageNames. The pickers must already be bound by
     * bindViews; otherwise the !! throws.
     */
    private fun onConfirm() {
        dismissPicker()
        mFromLanguageIndex = mSourcePicker?.value!!
        mToLanguageIndex = mTargetPicker?.value!!
        mLanguageFrom.text = mLanguageNames!![mSourcePicker?.value!!]
        mLanguageTo.text = mLanguageNames!![mTargetPicker?.value!!]
        PreferenceHelper.put(mType + "_from_language", mFromLanguageIndex)
        PreferenceHelper.put(mType + "_to_language", mToLanguageIndex)
    }

    /**
     * Pushes mSourcePickerIndex and mTargetPickerIndex onto the pickers using the same rule as
     * elsewhere: 0 locks a picker to a single full-name entry, and any other value gives a
     * wrapping short-name wheel over 1 to size - 1. A picker that is not yet bound is left alone.
     */
    fun syncPickers() {
        if (mSourcePickerIndex == 0) {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
                it.wrapSelectorWheel = false
            }
        } else {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = mSourcePickerIndex
                it.wrapSelectorWheel = true
            }
        }

        if (mTargetPickerIndex == 0) {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
                it.wrapSelectorWheel = false
            }
        } else {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = mTargetPickerIndex
                it.wrapSelectorWheel = true
            }
        }
    }

    private fun showDialog() {
        // A new dialog and a new content view are built on every show, and bindViews then repoints
        // the picker fields at this content.
        mBottomSheetDialog = COUIBottomSheetDialog(context, R.style.Theme_Coui_BottomSheetDialog)
        mDialogView = LayoutInflater.from(context).inflate(R.layout.view_choose_language, null)
        mBottomSheetDialog?.let {
            it.setContentView(mDialogView!!)
            bindViews(mDialogView)
            it.show()
            // The drag handle is hidden after show(), once the dialog's layout exists.
            val dragView = it.dragableLinearLayout?.dragView
            dragView?.visibility = View.GONE
            // Posted to the root view's queue, so the navigation bar colour is applied after
            // show() has returned.
            mRootView?.post { applyNavigationBarColor() }
        }
    }

    private fun applyNavigationBarColor() {
        val win = mBottomSheetDialog?.window
        win?.let { it.navigationBarColor = resources.getColor(R.color.bars_gray_color_ffffff) }
    }

    /**
     * The pad variant. It builds a fresh popup of fixed width with no background drawable that
     * closes on outside touches, then binds its content and shows it anchored to this bar.
     */
    private fun showPopupWindow(fromLanguage: Boolean) {
        mPopupWindow = COUIPopupWindow(context).apply {
            width = resources.getDimensionPixelOffset(R.dimen.pad_select_language_popupwindow_width)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isOutsideTouchable = true
            isClippingEnabled = false
            setDismissTouchOutside(true)
        }
        mPopupView = LayoutInflater.from(context).inflate(R.layout.pop_choose_language, null)
        mPopupWindow!!.contentView = mPopupView
        mPopupWindow!!.setBackgroundDrawable(null)
        mPopupWindow!!.elevation =
            resources.getDimensionPixelOffset(R.dimen.pad_select_language_popupwindow_elevation)
                .toFloat()
        // The source side aligns to the start edge and the target side to the end; under RTL the
        // two are flipped.
        var alignToStart = fromLanguage
        if (FeatureChecker.isRtl()) {
            alignToStart = !alignToStart
        }
        // horizontal offset: near the start edge, or against the end edge of the screen
        val x: Int = if (alignToStart) {
            resources.getDimensionPixelOffset(R.dimen.pad_text_translation_from)
        } else {
            // Example: a screen width of 1600, an offset of 40 and a popup width of 500 give x =
            // 1600 - 40 - 500 = 1060.
            ScreenUtils.getScreenWidth(context) - resources.getDimensionPixelOffset(R.dimen.pad_text_translation_from) - resources.getDimensionPixelOffset(
                R.dimen.pad_select_language_popupwindow_width
            )
        }
        // The negative offset lifts the popup by the card height from where showAsDropDown would
        // place it, which is below the anchor.
        val y = -resources.getDimensionPixelOffset(R.dimen.pad_text_translation_card_height)
        bindViews(mPopupWindow!!.contentView)
        // Showing is posted to the root view's queue rather than done at once, after bindViews has
        // set up the pickers.
        mRootView?.post { updatePopupPosition(x, y) }
    }

    private fun updatePopupPosition(x: Int, y: Int) {
        // The popup is shown with gravity 0 and the x and y offsets; the update call then
        // re-applies the popup's own width and height against the same anchor.
        mPopupWindow?.showAsDropDown(mRootView, x, y, 0)
        mPopupWindow?.update(mRootView, mPopupWindow?.width ?: 0, mPopupWindow?.height ?: 0)
    }

    /**
     * Closes whichever container show used for this device type. The dismiss listener fires in
     * both cases, on cancel as well as on confirm.
     */
    private fun dismissPicker() {
        if (!PadUtils.isPad(context)) {
            mBottomSheetDialog?.dismiss()
        } else {
            mPopupWindow?.dismiss()
        }
        mOnDismissListener?.onDismiss()
    }

    /**
     * Looks up the picker controls in the given content and wires them. The content must contain
     * cancel_button and doneButton, since the non-null casts throw otherwise. mSwitchButton is
     * repointed from the bar's button to the picker's switch button, whose click swaps the pickers
     * rather than the committed languages; the bar's button keeps its own listener. The method
     * ends with updatePickers, so the wheels open at the committed indices.
     */
    private fun bindViews(popupView: View?) {
        val cancelButton = popupView?.findViewById<View>(R.id.cancel_button) as TextView
        val downloadViewButton = popupView.findViewById<View>(R.id.doneButton) as TextView
        mDownloadView = popupView.findViewById(R.id.download_language)
        mDownloadView?.setOnClickListener { v -> onDownloadClicked(v) }
        mSourcePicker = popupView.findViewById(R.id.fromLanguagePicker)
        mTargetPicker = popupView.findViewById(R.id.toLanguagePicker)
        mSwitchButton = popupView.findViewById(R.id.switchButton)
        mSwitchButton.setOnClickListener { v -> onSwapPickers(v) }
        mSourcePicker?.setOnValueChangedListener { picker, oldVal, newVal ->
            onSourcePickerChanged(
                picker,
                oldVal,
                newVal
            )
        }
        mTargetPicker?.setOnValueChangedListener { picker, oldVal, newVal ->
            onTargetPickerChanged(
                picker,
                oldVal,
                newVal
            )
        }
        popupView.findViewById<View>(R.id.picker_cancel)?.setOnClickListener { v -> onCancelClicked(v) }
        popupView.findViewById<View>(R.id.picker_confirm)?.setOnClickListener { v -> onConfirmClicked(v) }
        updatePickers()
    }

    /**
     * Only records the wheel value. Nothing is committed until confirm.
     */
    private fun onTargetPickerChanged(
        picker: COUINumberPicker,
        oldValue: Int,
        newValue: Int
    ) {
        mTargetPickerIndex = newValue
    }

    private fun onCancelClicked(view: View) {
        onCancel()
    }

    private fun onConfirmClicked(view: View) {
        onConfirm()
    }

    /**
     * Opens the downloads screen only when FeatureChecker.isAvailable() returns false. If starting
     * the activity fails, for example because nothing handles the action, the error is logged and
     * swallowed.
     */
    private fun onDownloadClicked(view: View) {
        if (!FeatureChecker.isAvailable()) {
            try {
                val intent = Intent("coloros.intent.action.TRANSLATE_DOWNLOADS")
                context.startActivity(intent)
            } catch (e: Throwable) {
                AppLogger.e("TextTranslationActivity", "startActivity error" + e.message)
            }
        }
    }

    /**
     * Swaps the values inside the open picker without committing them. Both pickers must be bound,
     * or the !! on their values throws. Example: source 0 and target 5 leaves the source at 5 and
     * the target locked to 0, with recorded indices 5 and 0. With source 2 and target 5, the first
     * branch moves 2 to the target, and then syncPickers sets the source to 5 and the target to 2.
     */
    private fun onSwapPickers(view: View) {
        val sourceIndex = mSourcePicker?.value

        val targetIndex = mTargetPicker?.value
        // Whichever picker is not at 0 hands its value to the other picker, and then gets locked
        // to 0 itself (both real languages are swapped by syncPickers below).
        if (sourceIndex != 0) {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = sourceIndex!!
                it.wrapSelectorWheel = true
                it.value = sourceIndex
            }
            mSourcePicker?.let {
                it.displayedValues = mLanguageNames
                it.wrapSelectorWheel = false
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
            }
        } else {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.value = targetIndex!!
                it.wrapSelectorWheel = true
                it.value = targetIndex
            }
            mTargetPicker?.let {
                it.displayedValues = mLanguageNames
                it.wrapSelectorWheel = false
                it.minValue = 0
                it.maxValue = 0
                it.value = 0
            }
        }
        // Whichever branch ran, the recorded indices always end up crossed over.
        mSourcePickerIndex = targetIndex!!
        mTargetPickerIndex = sourceIndex!!
        // With a real language on both sides, neither is locked: the pickers take the swapped pair.
        if (sourceIndex != 0 && targetIndex != 0) syncPickers()
    }

    private fun onSourcePickerChanged(
        picker: COUINumberPicker,
        oldValue: Int,
        newValue: Int
    ) {
        mSourcePickerIndex = newValue
    }

    /**
     * Shapes both wheels from the committed indices. A non-zero index is also copied into the
     * recorded picker index, while 0 leaves the recorded value as it was.
     */
    private fun updatePickers() {
        if (mFromLanguageIndex == 0) {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.wrapSelectorWheel = false
                it.value = 0
            }
        } else {
            mSourcePicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.wrapSelectorWheel = true
                it.value = mFromLanguageIndex
            }
            mSourcePickerIndex = mFromLanguageIndex
        }
        if (mToLanguageIndex == 0) {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNames
                it.minValue = 0
                it.maxValue = 0
                it.wrapSelectorWheel = false
                it.value = 0
            }
        } else {
            mTargetPicker?.let {
                it.displayedValues = mLanguageNamesShort
                it.minValue = 1
                it.maxValue = mLanguageNames!!.size - 1
                it.wrapSelectorWheel = true
                it.value = mToLanguageIndex
            }
            mTargetPickerIndex = mToLanguageIndex
        }
    }

    /**
     * All three constructors end here, so the label references, the swap listener and the instance
     * registration exist however the view is created.
     */
    private fun initView() {
        mLanguageNames = resources.getStringArray(R.array.languages)
        mLanguageNamesShort = resources.getStringArray(R.array.languages_short)
        // The layout is inflated into this view itself, so the findViewById calls below search the
        // bar's own children.
        mRootView = LayoutInflater.from(context).inflate(R.layout.choose_language, this, true)
        mLanguageFrom = findViewById(R.id.languageFrom)
        mLanguageTo = findViewById(R.id.languageTo)
        mSwitchButton = findViewById(R.id.switchButton)
        mLanguageFrom.setOnClickListener { v -> onLanguageFromClicked(v) }
        mLanguageTo.setOnClickListener { v -> onLanguageToClicked(v) }
        // On pads, extra start and end margins are applied to the two labels through their
        // ConstraintLayout parameters.
        if (PadUtils.isPad(context)) {
            val toParams = mLanguageTo.layoutParams as ConstraintLayout.LayoutParams
            val fromParams = mLanguageFrom.layoutParams as ConstraintLayout.LayoutParams
            toParams.marginStart = resources.getDimensionPixelOffset(R.dimen.line_margin_start)
            toParams.marginEnd = resources.getDimensionPixelOffset(R.dimen.line_margin_end)
            fromParams.marginEnd = resources.getDimensionPixelOffset(R.dimen.line_margin_end)
            mLanguageTo.layoutParams = toParams
            mLanguageFrom.layoutParams = fromParams
        }
        mSwitchButton.setOnClickListener { v -> onSwapLanguages(v) }
        // Registers this view so that setLanguageSize can reach it later.
        instances.add(WeakReference(this))
    }

    /**
     * For dialogue views, an index at or beyond supportLanguageSize falls back to 1 and is saved.
     * Clearing mNotifyEnabled first makes that setter report with false. Example: with a size of
     * 5, a source index of 7 becomes 1 and the listener gets (true, 1, false). Text views keep
     * their indices and just report both again with false. Other types do nothing.
     */
    fun validateLanguageIndexes() {
        if (mType == "type_dialogue") {
            if (mFromLanguageIndex >= supportLanguageSize) {
                mNotifyEnabled = false
                mFromLanguageIndex = 1
                PreferenceHelper.put(mType + "_from_language", mFromLanguageIndex)
            }
            if (mToLanguageIndex >= supportLanguageSize) {
                mNotifyEnabled = false
                mToLanguageIndex = 1
                PreferenceHelper.put(mType + "_to_language", mToLanguageIndex)
            }
        } else if (mType == "type_text") {
            mLanguageSwitchListener?.let { it(true, mFromLanguageIndex, false) }
            mLanguageSwitchListener?.let { it(false, mToLanguageIndex, false) }
        }
    }


    /**
     * Opens the picker for either side. Both sides share one picker layout, so fromLanguage only
     * affects the pad popup's position and the argument passed to the show listener.
     */
    fun show(fromLanguage: Boolean) {
        if (PadUtils.isPad(context)) {
            showPopupWindow(fromLanguage)
        } else {
            showDialog()
        }
        mOnShowListener?.onShow(fromLanguage)
    }

    /**
     * Only observes touches. The touch-down callback runs before normal dispatch, and the result
     * of super is returned unchanged, so the children still get the event.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            mTouchDownListener?.let { it() }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Runs only for views inflated from XML, and reads the type_text keys whatever mType holds.
     * Assigning mType later reloads from that type's keys.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The Int defaults read the stored values as Int: 0 for the source and 1 for the target.
        mFromLanguageIndex =
            PreferenceHelper.get("type_text_from_language", 0)
        mToLanguageIndex =
            PreferenceHelper.get("type_text_to_language", 1)
    }

    /**
     * The setters report values that changed and are in range. The explicit blocks then set the
     * labels and report again, so an in-range index is reported at least once even when it equals
     * the current index and the setter returned early. A stored value that is out of range leaves
     * its label unchanged.
     */
    fun restoreLanguages(type: String) {
        mFromLanguageIndex =
            PreferenceHelper.get(type + "_from_language", 0)
        mToLanguageIndex =
            PreferenceHelper.get(type + "_to_language", 1)
        if (mFromLanguageIndex >= 0 && mFromLanguageIndex < mLanguageArray.size) {
            mLanguageFrom.text = (mLanguageArray[mFromLanguageIndex])
            mLanguageSwitchListener?.let { it(
                true,
                mFromLanguageIndex,
                mNotifyEnabled
            ) }
            mNotifyEnabled = true
        }
        if (mToLanguageIndex >= 0 && mToLanguageIndex < mLanguageArray.size) {
            mLanguageTo.text = (mLanguageArray[mToLanguageIndex])
            mLanguageSwitchListener?.let { it(
                false,
                mToLanguageIndex,
                mNotifyEnabled
            ) }
            mNotifyEnabled = true
        }
    }

    /**
     * Passing null removes the dismiss listener.
     */
    fun setOnDismissListener(listener: OnDismissListener?) {
        mOnDismissListener = listener
    }

    /**
     * Passing null removes the show listener.
     */
    fun setOnShowListener(listener: OnShowListener?) {
        mOnShowListener = listener
    }
}
