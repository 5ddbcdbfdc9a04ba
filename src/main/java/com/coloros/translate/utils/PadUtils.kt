package com.coloros.translate.utils

import android.content.Context

/**
 * Large screens (tablets, unfolded foldables) are those whose smallest width is 600dp or more.
 */
object PadUtils {
    private const val LARGE_SCREEN_SMALLEST_WIDTH_DP = 600

    fun isPad(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= LARGE_SCREEN_SMALLEST_WIDTH_DP

    fun isLargeScreen(context: Context): Boolean = isPad(context)
}
