/*
 * Converts dp to pixels, rounding half up. For example, 10 dp at density 2.75 gives 27.5 + 0.5,
 * which becomes 28.
 */
package com.coloros.translate.utils

import android.content.Context

object DensityUtils {
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
