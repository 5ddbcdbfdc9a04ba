/* Stand-in for the maker's COUI widget library: Material's BottomSheetBehavior with COUI's names. */
package com.coui.appcompat.panel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class COUIBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    abstract class COUIBottomSheetCallback : BottomSheetCallback()

    fun setPanelState(state: Int) {
        this.state = state
    }

    fun setPanelPeekHeight(peekHeight: Int) {
        this.peekHeight = peekHeight
    }
}
