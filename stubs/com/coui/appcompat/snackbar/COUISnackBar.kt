/* Stand-in for the maker's COUI widget library: a Material Snackbar with one action. */
package com.coui.appcompat.snackbar

import android.view.View
import com.google.android.material.snackbar.Snackbar

class COUISnackBar private constructor(val snackbar: Snackbar) {

    fun setOnAction(textResId: Int, listener: View.OnClickListener) {
        snackbar.setAction(textResId, listener)
    }

    fun show() {
        snackbar.show()
    }

    fun dismiss() {
        snackbar.dismiss()
    }

    companion object {
        fun make(view: View, text: CharSequence, durationMillis: Int): COUISnackBar =
            COUISnackBar(Snackbar.make(view, text, durationMillis))
    }
}
