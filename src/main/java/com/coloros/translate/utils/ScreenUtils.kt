/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.coloros.translate.utils

import android.content.Context

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
