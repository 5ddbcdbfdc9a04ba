/*
 * Drives a collapsing title header inside an AppBarLayout from the on-screen position of a list's
 * content, not from nested-scroll callbacks. onListScroll finds the first visible child of the
 * scroll container, compares its window y with a start y to get a scrolled distance, and turns
 * that distance into four clamped progress values. applyScrollProgress uses those values to set
 * the toolbar title colour, the nav button margins and alpha, the header top margin, and the main
 * title and subtitle geometry and alpha. In expandable mode each value is interpolated by
 * progress; otherwise fixed collapsed values are applied. All distances, sizes and views come from
 * BaseTitleBehavior getters.
 */
package com.coloros.translate.behavior

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.coloros.translate.R
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.roundToInt

class PrimaryTitleBehavior
constructor(context: Context, attrs: AttributeSet?) : BaseTitleBehavior(context, attrs) {

    init {
        // The primary collapse distance is installed at construction, before any scroll can be
        // processed.
        setTitleOffset(context.resources.getDimensionPixelOffset(R.dimen.title_collapse_distance_primary))
    }

    // Declining every nested scroll means title motion comes only from onListScroll.
    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return false
    }

    /**
     * 主标题滚动进度，限制在 0 到 1 之间
     */
    private fun getScrollProgress(dy: Float): Float {
        // Example: dy 60 over a title distance of 120 gives 0.5; dy 200 clamps to 1; negative dy,
        // when content sits below its start, clamps to 0.
        val result = dy / getTitleDistance()
        return when {
            result > 1 -> 1f
            result < 0 -> 0f
            else -> result
        }
    }

    /**
     * 折叠进度，按折叠距离计算，限制在 0 到 1 之间
     */
    private fun getCollapseProgress(dy: Float): Float {
        val result = dy / getCollapseDistance()
        return when {
            result > 1 -> 1f
            result < 0 -> 0f
            else -> result
        }
    }

    /**
     * 副标题进度，按副标题距离计算，限制在 0 到 1 之间
     */
    private fun getSubtitleProgress(dy: Float): Float {
        // In expandable mode, subtitle progress starts only after one subtitle distance has
        // scrolled; otherwise it starts after the collapse distance. Example: expandable, subtitle
        // distance 40, dy 60 gives (60-40)/40 = 0.5.
        val result = if (isExpandable()) {
            (dy - getSubtitleDistance()) / getSubtitleDistance()
        } else {
            (dy - getCollapseDistance()) / getSubtitleDistance()
        }
        return when {
            result > 1 -> 1f
            result < 0 -> 0f
            else -> result
        }
    }

    // The result is inverted, so it is 1 at the start and 0 once the collapse and subtitle
    // distances are both scrolled. Example: 80 + 40, dy 30 gives 1 - 0.25 = 0.75.
    private fun getFadeProgress(dy: Float): Float {
        // 小标题渐消的progress，无副标题时为0，计算公式为 1 - (dy/分母)
        if (!hasSubtitle()) {
            return 0f
        }
        val result = dy / (getCollapseDistance() + getSubtitleDistance())
        return when {
            result > 1 -> 0f
            result < 0 -> 1f
            else -> 1 - result
        }
    }

    private fun resetTitleState() {
        // All zeros lay the title out fully expanded, with the subtitle alpha at 0.
        applyScrollProgress(0.0f, 0.0f, 0.0f, 0.0f)
    }

    override fun applyExpandedState() {
        // Same as the reset, except the last argument sets the subtitle fully opaque.
        applyScrollProgress(0.0f, 0.0f, 0.0f, 1f)
    }

    fun updateScrollRange() {
        setScrollRange(getBaseHeight() + getExpandedTitleHeight() + getExpandedTitleBottomMargin())
    }

    override fun onListScroll() {
        // Cleared first so that a child picked on an earlier call is never reused.
        setScrollChild(null)

        // 1、优先取第一个可见的子View，找不到则取容器本身
        if (getScrollContainer()?.childCount ?: 0 > 0) {

            val viewGroup: ViewGroup? = getScrollContainer()
            for (i in 0 until (viewGroup?.childCount ?: 0)) {

                if (viewGroup != null && viewGroup.getChildAt(i) != null &&
                    viewGroup.getChildAt(i).visibility == View.VISIBLE
                ) {

                    setScrollChild(viewGroup.getChildAt(i))
                    break
                }
            }
        }
        // Falls back to the container itself; if the container is null, no location is read.
        if (getScrollChild() == null) {
             setScrollChild(getScrollContainer())
        }

        // 2、拿到该view在窗口中的x,y坐标
        getScrollChild()?.getLocationInWindow(getChildLocation())
        // 子View尚未加载时重置标题状态
        if (getScrollContainer()?.childCount == 0) {
            // With no children there is nothing to measure, so a posted reset runs later on the UI
            // thread, and the early return skips progress from a stale location.
            getScrollContainer()?.post { resetTitleState() }
            return
        }

        // 3、初始位置减去当前y坐标得到滚动距离，根据该值进行主副标题渐变偏移
        val scrollHeight: Float = getStartY() - getChildLocation()[1]
        // The scrolled distance grows as content moves up. The arguments map in order: title
        // progress, collapse progress as nav alpha, subtitle progress as nav margin, and fade
        // progress as subtitle alpha.
        applyScrollProgress(
            getScrollProgress(scrollHeight),
            getCollapseProgress(scrollHeight),
            getSubtitleProgress(scrollHeight),
            getFadeProgress(scrollHeight)
        )
    }

    fun applyScrollProgress(
        progress: Float,
        viewProgress: Float,
        marginProgress: Float,
        subtitleProgress: Float
    ) {
        // When the base class says to skip, no view is touched.
        if (shouldSkipUpdate()) {
            return
        }

        if (isExpandable()) {
            val toolbar: COUIToolbar? = this.getToolbar()
            // The toolbar title shows in the title colour only at exactly full collapse, while the
            // main title hides at the same point, so the two do not appear together.
            toolbar?.setTitleTextColor(if (progress == 1.0f)
                Color.argb(255, Color.red(this.getTitleColor()), Color.green(this.getTitleColor()), Color.blue(this.getTitleColor()))
            else
                Color.argb(0, 0, 0, 0))
        } else {
            val toolbar: COUIToolbar? = this.getToolbar()
            toolbar?.setTitleTextColor(Color.argb(255, Color.red(this.getTitleColor()), Color.green(this.getTitleColor()), Color.blue(this.getTitleColor())))
        }

        val navButtonView: View? = getNavButtonView()
        if (navButtonView != null) {

            // 处理侧边留白和渐变透明
            val layoutParams: LinearLayout.LayoutParams? = getNavButtonLayoutParams()
            if (layoutParams != null) {
                // The margin shrinks toward 0. Example: margin 24 and marginProgress 0.5 give 12
                // on both sides.
                layoutParams.marginStart = (getNavButtonMargin() * (1 - marginProgress)).toInt()
                layoutParams.marginEnd = layoutParams.marginStart
            }
            navButtonView.alpha = viewProgress
            navButtonView.layoutParams = this.getNavButtonLayoutParams()
        }

        val headerView: LinearLayout? = this.getHeaderView()
        if (headerView != null) {

            // 处理距顶部的偏移
            val mLayoutParams: AppBarLayout.LayoutParams? =
                headerView.layoutParams as? AppBarLayout.LayoutParams

            // A negative top margin pulls the header up. Expandable mode scales it by progress;
            // otherwise the full offset applies.
            mLayoutParams?.topMargin =
                (-if (isExpandable()) {
                    getHeaderTopMargin() * progress
                } else {
                    getHeaderTopMargin().toFloat()
                }).toInt()
            headerView.layoutParams = mLayoutParams
        }

        val titleView: TextView? = this.getMainTitleView()
        if (titleView != null) {
            // 主标题渐变偏移
            var mMainTitleLp: LinearLayout.LayoutParams? =
                null
            if (isExpandable()) {
                // Example: collapsed 20, expanded 30, progress 0.25 gives 20 + 0.75 × 10 = 27.5,
                // which rounds to 28.
                val titleSize = (getCollapsedTitleSize() +
                        (1 - progress) * (getExpandedTitleSize() - getCollapsedTitleSize())).roundToInt()
                // The paint size is written only when its integer value differs from the target.
                if (titleView.paint.textSize.toInt() != titleSize) {
                    titleView.paint.textSize = titleSize.toFloat()
                }
                titleView.alpha = if (progress == 1f) 0f else 1f

                // An unchecked cast: the title's layout params must be LinearLayout.LayoutParams,
                // or this throws.
                mMainTitleLp = titleView.layoutParams as LinearLayout.LayoutParams

                // 大标题高度渐变
                mMainTitleLp.height = (getExpandedTitleHeight() - (getExpandedTitleHeight() - getCollapsedTitleHeight()) * progress).toInt()
                // 无副标题时底部间距渐变
                mMainTitleLp.bottomMargin = if (!hasSubtitle()
                ) {
                    (getExpandedTitleBottomMargin() - (getExpandedTitleBottomMargin() - getCollapsedTitleBottomMargin()) * progress).toInt()
                } else {
                    0
                }
                // The indent grows from 0 to the full indent as the title collapses.
                mMainTitleLp.marginStart = if (isTitleIndentEnabled()) (getTitleIndent() * progress).toInt() else 0
                // The width narrows by the width delta at full collapse.
                mMainTitleLp.width = (getTitleWidth() - getTitleWidthDelta() * progress).toInt()
                titleView.layoutParams = mMainTitleLp
            } else {
                // In non-expandable mode the main title stays hidden, with fixed collapsed
                // geometry.
                titleView.alpha = 0f
                mMainTitleLp = titleView.layoutParams as LinearLayout.LayoutParams
                mMainTitleLp.height = getCollapsedTitleHeight()
                mMainTitleLp.bottomMargin = if (!hasSubtitle()) {
                    getCollapsedTitleBottomMargin()
                } else {
                    0
                }
                titleView.layoutParams = mMainTitleLp
            }
        }

        val subTitleLayer: TextView? = this.getSubtitleView()
        if (subTitleLayer != null) {

           // 副标题渐变偏移，只在有副标题的时候处理
           if (hasSubtitle()) {
               if (isExpandable()) {
                   val mSubtitleLp: LinearLayout.LayoutParams =
                       subTitleLayer.layoutParams as LinearLayout.LayoutParams
                   // Uses the same bottom-margin interpolation as the main title has when there is
                   // no subtitle.
                   mSubtitleLp.bottomMargin = (getExpandedTitleBottomMargin() - (getExpandedTitleBottomMargin() - getCollapsedTitleBottomMargin()) * progress).toInt()
                   // The subtitle moves up by its offset as progress reaches 1.
                   mSubtitleLp.topMargin = (getSubtitleOffset() * -progress).toInt()
                   subTitleLayer.layoutParams = mSubtitleLp
                   subTitleLayer.alpha = subtitleProgress
               } else {
                   val mSubtitleLp: LinearLayout.LayoutParams =
                       subTitleLayer.layoutParams as LinearLayout.LayoutParams
                   mSubtitleLp.bottomMargin = getCollapsedTitleBottomMargin()
                   mSubtitleLp.topMargin = -getSubtitleOffset()
                   subTitleLayer.layoutParams = mSubtitleLp
                   subTitleLayer.alpha = 0f
               }
           }
           // Visibility follows hasSubtitle in both modes, even when no margins were changed.
           subTitleLayer.visibility = if (!hasSubtitle()) View.GONE else View.VISIBLE
        }
    }
}
