/*
 * Stand-in for the maker's COUI widget library: Material's BottomSheetDialog whose content sits
 * below a drag bar in a DragableLinearLayout.
 */
package com.coui.appcompat.panel

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.coloros.translate.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class COUIBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {

    var dragableLinearLayout: DragableLinearLayout? = null
        private set

    override fun setContentView(view: View) {
        val layout = DragableLinearLayout(context)
        layout.addView(view)
        dragableLinearLayout = layout
        super.setContentView(layout)
    }

    class DragableLinearLayout(context: Context) : LinearLayout(context) {
        val dragView: View = View(context)

        init {
            orientation = VERTICAL
            dragView.setBackgroundResource(R.drawable.panel_drag_bar)
            val size = resources.getDimensionPixelSize(R.dimen.panel_drag_bar_height)
            addView(dragView, LayoutParams(size * 8, size).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
        }
    }
}
