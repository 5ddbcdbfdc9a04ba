/*
 * Places a TextView and one icon child so that the icon sits after the end of the text's last line
 * when there is room, and otherwise beside the text or on an extra row below it. onMeasure checks
 * the two children, measures them, rebuilds the text with StaticLayout to record the last line's
 * top, right and bottom, and picks one of four modes stored in layoutMode. onLayout reads that
 * mode and the recorded line fields, so it depends on onMeasure having run first. The extra row
 * height is measured from a sample text once and then kept.
 */
package com.coloros.translate.widget

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.coloros.translate.R
import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.FeatureChecker
import com.coloros.translate.utils.PadUtils
import kotlin.math.max
import kotlin.math.min

class FollowTextViewLayout : ViewGroup {
    companion object {
        private const val TAG = "FollowTextViewLayout"
        /**
         * Modes chosen by onMeasure and read back by onLayout to decide where each child goes.
         */
        const val ICON_LAYOUT = 1
        const val MULIT_LAYOUT = 2
        const val MULIT_LAYOUT_NO_FOLLOW = 3
        const val TEXT_ONLY_LAYOUT = 4
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, style: Int) : super(
        context,
        attrs,
        style
    )

    /**
     * onMeasure throws unless exactly this many children are present.
     */
    private val requiredChildCount = 2
    /**
     * Set by measureLastLine in pixels of the rebuilt text layout, measured from the text's own
     * top edge.
     */
    private var lastLineRight = 0f
    private var lastLineTop = 0
    private var lastLineBottom = 0
    /**
     * Zero means not measured yet, and measureLastLine only measures while it is zero, so later
     * width or font changes do not update it.
     */
    private var extraHeight = 0
    /**
     * Starts at 0, which matches no mode, so a layout pass before any measure places neither
     * child.
     */
    private var layoutMode = 0

    /**
     * Rebuilds the text with the TextView's own paint, line spacing and font padding, so line
     * positions match what the TextView draws. Alignment is always ALIGN_NORMAL. Text direction
     * and fallback line spacing are copied only on Android Q and later.
     */
    private fun getStaticLayout(resultWidth: Int, textView: TextView, text : String): StaticLayout {
        AppLogger.d(TAG, "getStaticLayout:" + textView.maxWidth)
        val paint: TextPaint = textView.paint
        val staticLayoutBuilder: StaticLayout.Builder = StaticLayout.Builder.obtain(
            text,
            0, text.length, paint, resultWidth
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(
                textView.lineSpacingExtra,
                textView.lineSpacingMultiplier
            )
            .setIncludePad(textView.includeFontPadding)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            staticLayoutBuilder.setTextDirection(textView.textDirectionHeuristic)
                .setUseLineSpacingFromFallbacks(
                    textView.isFallbackLineSpacing
                )
        }
        return staticLayoutBuilder.build()
    }

    // 需要在lastLineTop和lastLineBottom都有之后才能使用
    // 用一段示例文本测量单行高度，作为图标另起一行时的额外高度
    private fun measureExtraHeight(width: Int, textView: TextView) {
        // A string resource used only as multi-line sample text to get a typical line height.
        val sampleText = resources.getString(R.string.privacy_policy_content)
        val supportLayout = getStaticLayout(width, textView, sampleText)
        // Uses the second-to-last line. A sample with 3 lines gives index 1. A single-line sample
        // gives -1, and the text's own last line height is used instead.
        val supportLineIndex = supportLayout.lineCount - 2
        extraHeight = if (supportLineIndex >= 0) {
            supportLayout.getLineBottom(supportLineIndex) - supportLayout.getLineTop(supportLineIndex)
        } else {
            lastLineBottom - lastLineTop
        }
    }

    // 记录TextView最后一行的位置，额外高度只计算一次
    private fun measureLastLine(width: Int, textView: TextView) {
        getStaticLayout(width, textView, textView.text.toString()).also {
            val lastLineIndex = it.lineCount - 1
            lastLineTop = it.getLineTop(lastLineIndex)
            // The x where the last line's text ends inside the given width, which is where the
            // icon follows in left-to-right layouts.
            lastLineRight = it.getLineRight(lastLineIndex)
            lastLineBottom = it.getLineBottom(lastLineIndex)
        }
        if (extraHeight == 0) {
            measureExtraHeight(width, textView)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limitWidth = (if (PadUtils.isPad(context)) resources.getDimension(R.dimen.follow_text_max_width_pad)
        else resources.getDimension(R.dimen.follow_text_max_width)).toInt()
        // Caps the width at a phone or pad dimension. For example, a spec of 800 with a limit of
        // 600 gives 600.
        val availableWidth = min(MeasureSpec.getSize(widthMeasureSpec), limitWidth)

        // support 2 child
        if (childCount != requiredChildCount) {
            throw RuntimeException("FollowTextViewLayout child count must is 2")
        }
        if (getChildAt(0) !is TextView) {
            throw RuntimeException("FollowTextViewLayout first child view not a TextView")
        }
        val textView = getChildAt(0) as TextView
        val supportIcon = getChildAt(1)

        // Both children are measured against the parent's full spec, not the capped width.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        // is Icon is Gone, just do default TextView's measure
        if (supportIcon.visibility == GONE) {
            // With the icon GONE, this view takes exactly the TextView's size.
            setMeasuredDimension(textView.measuredWidth, textView.measuredHeight)
            layoutMode = TEXT_ONLY_LAYOUT
            return
        }

        // When the text already fills its maxWidth, the rebuild uses that width so its line breaks
        // match. Otherwise it uses the capped width.
        if (textView.measuredWidth == textView.maxWidth) {
            measureLastLine(textView.measuredWidth, textView)
        } else {
            measureLastLine(availableWidth, textView)
        }
        // Icon goes beside the whole text. For example, text 200 plus icon 40 fits within 300,
        // giving width 240 and height equal to the taller child.
        if (textView.measuredWidth + supportIcon.measuredWidth <= availableWidth) {
            // layout require icon laying beside text
            setMeasuredDimension(
                textView.measuredWidth + supportIcon.measuredWidth,
                max(textView.measuredHeight, supportIcon.measuredHeight)
            )
            layoutMode = ICON_LAYOUT
            return
        }
        if (getChildAt(0) is TextView) {
            // Icon layout is concatenated with the last line of the TextView. Lay out the label and icon based on the layout of the last line
            if (lastLineRight + supportIcon.measuredWidth <= availableWidth) {
                // layout require last line text aligning close to icon
                // textView的上行高度加上最后一行，如果最后一行不够高，直接拿icon的高度
                setMeasuredDimension(
                    availableWidth,
                    max(textView.measuredHeight, lastLineTop + supportIcon.measuredHeight)
                )
                layoutMode = MULIT_LAYOUT
            } else {
                // layout require last line text aligning without icon's support, icon takes an extra line
                setMeasuredDimension(availableWidth, textView.measuredHeight + extraHeight)
                layoutMode = MULIT_LAYOUT_NO_FOLLOW
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val textView = getChildAt(0) as TextView
        val supportIcon = getChildAt(1)

        // ALERT: text always layout as the start postion, rtl text will have blank
        when (layoutMode) {
            // The text is placed at the origin, so textView.bottom equals its measured height
            // below.
            ICON_LAYOUT, MULIT_LAYOUT -> {
                textView.layout(
                    0, 0, 0 + textView.measuredWidth,
                    0 + textView.measuredHeight
                )
                // icon should follow the end point of text's last line
                var posX = lastLineRight.toInt()
                // Top of the last line in this view's coordinates. For example, bottom 100,
                // lastLineTop 50 and lastLineBottom 100 give 50.
                var posY = textView.bottom + lastLineTop - lastLineBottom
                val lineHeight = lastLineBottom - lastLineTop
                // For example, lineHeight 50 and an icon of 30 move posY down by 10.
                if (supportIcon.measuredHeight < lineHeight) {
                    // 居中，lineHeight减去icon高度整除2是空出来的高度的一半，再加上posY得到居中的位置
                    posY += (lineHeight - supportIcon.measuredHeight) / 2
                }
                // In right-to-left layouts the text is laid out again, shifted right by the icon
                // width, and the icon goes at x 0 on the last line's row. posX is not used in this
                // branch.
                if (FeatureChecker.isRtl()) {
                    textView.layout(
                        0 + supportIcon.measuredWidth, 0,
                        0 + supportIcon.measuredWidth + textView.measuredWidth,
                        0 + textView.measuredHeight
                    )
                    // place at left bottom
                    supportIcon.layout(0, posY,
                        0 + supportIcon.measuredWidth,
                        posY + supportIcon.measuredHeight)
                } else {
                    supportIcon.layout(posX, posY,
                        posX + supportIcon.measuredWidth,
                        posY + supportIcon.measuredHeight)
                }
            }
            MULIT_LAYOUT_NO_FOLLOW -> {
                // Same centering offset as above, applied inside the icon's row.
                val lineHeight = lastLineBottom - lastLineTop
                var keepY = 0
                if (supportIcon.measuredHeight < lineHeight) {
                    // 居中，lineHeight减去icon高度整除2是空出来的高度的一半
                    keepY += (lineHeight - supportIcon.measuredHeight) / 2
                }
                if (FeatureChecker.isRtl()) {
                    textView.layout(0, 0,
                        0 + textView.measuredWidth,
                        0 + textView.measuredHeight)
                    // This reads the TextView's own Layout from the last layout pass, not the
                    // StaticLayout rebuilt during measure.
                    val lastIndex = textView.layout.lineCount - 1
                    val lastLineWidth: Float = textView.layout.getLineWidth(lastIndex)
                    // The icon sits just left of the last line's start. For example, 300 − 220 −
                    // 40 gives x = 40. A last line too wide for that puts the icon on the added
                    // row, at its start (right) edge.
                    val followX = (textView.measuredWidth - lastLineWidth - supportIcon.measuredWidth).toInt()
                    val posX = if (followX < 0) textView.measuredWidth - supportIcon.measuredWidth else followX
                    // If the icon fits left of the last line, it shares that line's row, which
                    // starts at the text height minus the line height. Otherwise it drops below
                    // the text.
                    val rowTop = if (followX < 0) textView.measuredHeight else textView.measuredHeight - lineHeight
                    supportIcon.layout(posX,
                        rowTop + keepY,
                        posX + supportIcon.measuredWidth,
                        rowTop + keepY + supportIcon.measuredHeight)
                } else {
                    textView.layout(0, 0,
                        0 + textView.measuredWidth,
                        0 + textView.measuredHeight)
                    // In left-to-right layouts the icon always starts a new row at x 0, just below
                    // the text.
                    supportIcon.layout(0, textView.measuredHeight + keepY,
                        supportIcon.measuredWidth,
                        textView.measuredHeight + keepY + supportIcon.measuredHeight)
                }
            }
            TEXT_ONLY_LAYOUT -> {
                // Only the text is placed. The GONE icon is left without a layout call.
                textView.layout(
                    0, 0, 0 + textView.measuredWidth,
                    0 + textView.measuredHeight
                )
            }
        }
    }
}
