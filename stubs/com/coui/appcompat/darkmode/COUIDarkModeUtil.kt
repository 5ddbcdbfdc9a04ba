/* Stand-in for the maker's COUI widget library: night mode read from the configuration. */
package com.coui.appcompat.darkmode

import android.content.Context
import android.content.res.Configuration

object COUIDarkModeUtil {
    fun isNightMode(context: Context?): Boolean =
        context != null && (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
