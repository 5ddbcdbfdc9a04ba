package com.coloros.translate.utils

import android.content.res.Resources
import com.coloros.translate.TranslationApplication

object AppUtils {
    /**
     * True when the app is shown in a compat window smaller than the screen (size-compat or split
     * window): the app's smallest width is below the display's.
     */
    fun isCompatMode(): Boolean =
        TranslationApplication.getAppContext().resources.configuration.smallestScreenWidthDp <
            Resources.getSystem().configuration.smallestScreenWidthDp
}
