/* Stand-in for the maker's COUI widget library: the framework PopupWindow. */
package com.coui.appcompat.poplist

import android.content.Context
import android.widget.PopupWindow

open class COUIPopupWindow(context: Context) : PopupWindow(context) {
    fun setDismissTouchOutside(dismiss: Boolean) {
        isOutsideTouchable = dismiss
        isFocusable = dismiss
    }
}
