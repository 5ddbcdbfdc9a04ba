/*
 * Stand-in for the maker's COUI widget library: the AndroidX AlertDialog.Builder, which also places
 * the dialog's window (gravity, animation) when it creates it. AndroidX shows no list under a
 * message, so a dialog with both shows its message as the title above the list.
 */
package com.coui.appcompat.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

class COUIAlertDialogBuilder(context: Context, themeResId: Int) : AlertDialog.Builder(context, themeResId) {
    private var windowGravity: Int? = null
    private var windowAnimStyle: Int? = null
    private var message: CharSequence? = null
    private var hasItems = false

    override fun setMessage(messageId: Int): COUIAlertDialogBuilder = setMessage(context.getText(messageId))

    override fun setMessage(message: CharSequence?): COUIAlertDialogBuilder {
        this.message = message
        super.setMessage(message)
        return this
    }

    override fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?): COUIAlertDialogBuilder {
        hasItems = true
        super.setItems(items, listener)
        return this
    }

    override fun create(): AlertDialog {
        if (hasItems && message != null) {
            super.setMessage(null)
            setTitle(message)
        }
        return super.create()
    }

    override fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): COUIAlertDialogBuilder {
        super.setNeutralButton(text, listener)
        return this
    }

    override fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): COUIAlertDialogBuilder {
        super.setNegativeButton(text, listener)
        return this
    }

    fun setWindowGravity(gravity: Int): COUIAlertDialogBuilder {
        windowGravity = gravity
        return this
    }

    fun setWindowAnimStyle(style: Int): COUIAlertDialogBuilder {
        windowAnimStyle = style
        return this
    }

    /** [anchorView] is the view a dialog on a large screen belongs to; the window gravity places it. */
    fun create(anchorView: View?): AlertDialog {
        val dialog = create()
        dialog.window?.let { window ->
            windowGravity?.let { window.setGravity(it) }
            windowAnimStyle?.let { window.setWindowAnimations(it) }
        }
        return dialog
    }
}
