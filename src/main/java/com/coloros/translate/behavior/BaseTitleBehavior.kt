/*
 * Holds the shared state of a collapsing-title app bar behaviour and leaves the scroll-to-title
 * mapping to subclasses. Call bindScrollView first: it finds the toolbar, title, subtitle, header
 * and navigation button inside the app bar and attaches the scroll listener to the list. Call
 * initTitleLayout after layout: it records the title width and the list's starting height. After
 * that, every list scroll, updateLayout or refreshTitle ends in either applyExpandedState or
 * onListScroll. The dimensions and colour are read once from resources at construction, and
 * subclasses read all of this state through the protected getters.
 */
package com.coloros.translate.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.coloros.translate.R
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout

/**
 * App bar behaviour with a big title that collapses into the toolbar as a bound list scrolls.
 * It finds the toolbar, the header (the app bar's LinearLayout holding the big title and the
 * subtitle) and their sizes, and calls onListScroll whenever the list scrolls; subclasses turn
 * the scroll distance into the title's state.
 */
abstract class BaseTitleBehavior(context: Context, attrs: AttributeSet?) : AppBarLayout.Behavior(context, attrs) {

    /**
     * These values are read once in the constructor, so a configuration change only shows up in a
     * new behaviour instance. The Offset getters truncate to whole pixels; the Size getters round
     * and never give zero for a non-zero size.
     */
    private val res = context.resources
    private val collapseDistance = res.getDimensionPixelOffset(R.dimen.title_collapse_distance)
    private val subtitleDistance = res.getDimensionPixelOffset(R.dimen.title_subtitle_distance)
    private val navButtonMargin = res.getDimensionPixelOffset(R.dimen.title_nav_button_margin)
    private val headerTopMargin = res.getDimensionPixelOffset(R.dimen.title_header_top_margin)
    private val expandedTitleSize = res.getDimensionPixelSize(R.dimen.title_expanded_text_size)
    private val collapsedTitleSize = res.getDimensionPixelSize(R.dimen.title_collapsed_text_size)
    private val expandedTitleHeight = res.getDimensionPixelOffset(R.dimen.title_expanded_height)
    private val collapsedTitleHeight = res.getDimensionPixelOffset(R.dimen.title_collapsed_height)
    private val expandedTitleBottomMargin = res.getDimensionPixelOffset(R.dimen.title_expanded_bottom_margin)
    private val collapsedTitleBottomMargin = res.getDimensionPixelOffset(R.dimen.title_collapsed_bottom_margin)
    private val subtitleOffset = res.getDimensionPixelOffset(R.dimen.title_subtitle_offset)
    private val titleIndent = res.getDimensionPixelOffset(R.dimen.title_indent)
    private val titleColor = res.getColor(R.color.title_text_color, context.theme)

    /**
     * Set by subclasses through setTitleOffset and read back through getTitleDistance.
     */
    private var titleOffset = 0
    /**
     * Written only through setScrollRange.
     */
    private var scrollRange = 0
    /**
     * Toggled by applyDefaultLayout and applyAlternateLayout and read by subclasses through
     * isExpandable.
     */
    private var expandable = true
    private var subtitle = false
    private var selectMode = false
    private var scrollEnabled = true
    /**
     * Stays MATCH_PARENT until initTitleLayout copies the title's own layout width, and stays
     * MATCH_PARENT if no title view was found.
     */
    private var titleWidth = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * The window Y at which the list content starts; initTitleLayout sets it, and it stays 0 if no
     * list was bound.
     */
    private var startY = 0f
    /**
     * A single reused buffer for getLocationInWindow. Subclasses get this same array through
     * getChildLocation, so any later location call overwrites what initTitleLayout left in it.
     */
    private val childLocation = IntArray(2)

    private var appBarLayout: AppBarLayout? = null
    private var scrollContainer: ViewGroup? = null
    private var scrollChild: View? = null
    private var toolbar: COUIToolbar? = null
    private var headerView: LinearLayout? = null
    private var mainTitleView: TextView? = null
    private var subtitleView: TextView? = null
    private var navButtonView: View? = null

    /**
     * A single listener instance, so that rebinding can detach it from the previous list. Only a
     * RecyclerView gets it; any other ViewGroup never drives onListScroll by scrolling.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            onListScroll()
        }
    }

    /** Applies the state of the title for the list's current scroll position. */
    abstract fun onListScroll()

    /** Shows the expanded title. */
    abstract fun applyExpandedState()

    /**
     * The header is taken only when the title's parent is a LinearLayout, otherwise it is null.
     * The navigation button is the toolbar's first child, and only when that child's params are
     * LinearLayout.LayoutParams, because getNavButtonLayoutParams casts them that way.
     */
    fun bindScrollView(appBar: AppBarLayout, list: ViewGroup) {
        appBarLayout = appBar
        toolbar = appBar.findViewById(R.id.toolbar)
        mainTitleView = appBar.findViewById(R.id.toolbar_title)
        subtitleView = appBar.findViewById(R.id.toolbar_subtitle)
        headerView = mainTitleView?.parent as? LinearLayout
        navButtonView = toolbar?.getChildAt(0)?.takeIf { it.layoutParams is LinearLayout.LayoutParams }
        (scrollContainer as? RecyclerView)?.removeOnScrollListener(scrollListener)
        scrollContainer = list
        (list as? RecyclerView)?.addOnScrollListener(scrollListener)
    }

    /** Phones: the big title can collapse. */
    fun applyDefaultLayout() {
        expandable = true
    }

    /** Wide windows: the title stays in the toolbar. */
    fun applyAlternateLayout() {
        expandable = false
    }

    /** Measures where the list starts, so later scrolls are counted from there. */
    fun initTitleLayout() {
        // Without a bound list this returns right after the width step and startY keeps its old
        // value.
        titleWidth = mainTitleView?.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        val container = scrollContainer ?: return
        container.getLocationInWindow(childLocation)
        // The list's top in the window plus the app bar's measured height. A list at y 200 under a
        // 300 px app bar gives a startY of 500.
        startY = (childLocation[1] + getHeaderHeight()).toFloat()
    }

    /**
     * This is 0 before the app bar is bound or measured.
     */
    fun getHeaderHeight(): Int = appBarLayout?.measuredHeight ?: 0

    /** Lays the title out for the current scroll position. */
    fun updateLayout() {
        (this as? PrimaryTitleBehavior)?.updateScrollRange()
        refreshTitle()
    }

    fun refreshTitle() {
        // Select mode, no bound list, or a list with no children all force the expanded title. Any
        // other case maps the current scroll through onListScroll.
        if (selectMode || (scrollContainer?.childCount ?: 0) == 0) {
            applyExpandedState()
        } else {
            onListScroll()
        }
    }

    /**
     * The list is scrolled to the top and the title is then forced to its expanded state, whatever
     * the scroll handling does.
     */
    fun reset() {
        scrollContainer?.scrollTo(0, 0)
        applyExpandedState()
    }

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    fun setHasSubtitle(hasSubtitle: Boolean) {
        subtitle = hasSubtitle
    }

    protected fun setTitleOffset(offset: Int) {
        titleOffset = offset
    }

    protected fun setScrollRange(range: Int) {
        scrollRange = range
    }

    /** Nothing changes while the title is frozen (scrolling turned off). */
    protected fun shouldSkipUpdate(): Boolean = !scrollEnabled

    protected fun getTitleDistance(): Int = titleOffset
    protected fun getCollapseDistance(): Int = collapseDistance
    protected fun getSubtitleDistance(): Int = subtitleDistance
    protected fun isExpandable(): Boolean = expandable
    protected fun hasSubtitle(): Boolean = subtitle
    protected fun getScrollContainer(): ViewGroup? = scrollContainer
    protected fun getScrollChild(): View? = scrollChild
    protected fun setScrollChild(child: View?) {
        scrollChild = child
    }
    protected fun getChildLocation(): IntArray = childLocation
    protected fun getStartY(): Float = startY
    protected fun getToolbar(): COUIToolbar? = toolbar
    protected fun getTitleColor(): Int = titleColor
    protected fun getNavButtonView(): View? = navButtonView
    protected fun getNavButtonLayoutParams(): LinearLayout.LayoutParams? = navButtonView?.layoutParams as? LinearLayout.LayoutParams
    protected fun getNavButtonMargin(): Int = navButtonMargin
    protected fun getHeaderView(): LinearLayout? = headerView
    protected fun getHeaderTopMargin(): Int = headerTopMargin
    protected fun getMainTitleView(): TextView? = mainTitleView
    protected fun getSubtitleView(): TextView? = subtitleView
    protected fun getExpandedTitleSize(): Int = expandedTitleSize
    protected fun getCollapsedTitleSize(): Int = collapsedTitleSize
    protected fun getExpandedTitleHeight(): Int = expandedTitleHeight
    protected fun getCollapsedTitleHeight(): Int = collapsedTitleHeight
    protected fun getExpandedTitleBottomMargin(): Int = expandedTitleBottomMargin
    protected fun getCollapsedTitleBottomMargin(): Int = collapsedTitleBottomMargin
    /**
     * The indent follows select mode alone.
     */
    protected fun isTitleIndentEnabled(): Boolean = selectMode
    protected fun getTitleIndent(): Int = titleIndent
    protected fun getTitleWidth(): Int = titleWidth
    /**
     * Always 0 here.
     */
    protected fun getTitleWidthDelta(): Int = 0
    protected fun getSubtitleOffset(): Int = subtitleOffset
    /**
     * The toolbar's measured height, or 0 while it is unmeasured or unbound.
     */
    protected fun getBaseHeight(): Int = toolbar?.measuredHeight ?: 0
}
