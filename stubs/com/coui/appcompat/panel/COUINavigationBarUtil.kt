/* Stand-in for the maker's COUI widget library: the navigation bar read from the window insets. */
package com.coui.appcompat.panel

import android.app.Activity
import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object COUINavigationBarUtil {
    fun isNavigationBarShow(context: Context): Boolean = getNavigationBarHeight(context) > 0

    fun getNavigationBarHeight(context: Context): Int {
        val decorView = (context as? Activity)?.window?.decorView ?: return 0
        return ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    }
}
