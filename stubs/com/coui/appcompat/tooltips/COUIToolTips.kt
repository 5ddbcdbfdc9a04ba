/* Stand-in for the maker's COUI widget library: a tip bubble in a PopupWindow beside its anchor. */
package com.coui.appcompat.tooltips

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.coloros.translate.R

class COUIToolTips(context: Context) : PopupWindow(context) {
    private val contentView = TextView(context).apply { setBackgroundResource(R.drawable.tool_tips_background) }

    init {
        setContentView(contentView)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun setDismissOnTouchOutside(dismiss: Boolean) {
        isOutsideTouchable = dismiss
    }

    fun setContent(content: CharSequence) {
        contentView.text = content
    }

    /** Shows the tip at [anchor]; [direction] is the side's Gravity (128 = below the anchor). */
    fun showWithDirection(anchor: View, direction: Int) {
        showAsDropDown(anchor)
    }
}
