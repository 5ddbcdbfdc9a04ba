/*
 * Reports whether the device's default display has a cutout, read from the display service through
 * the application context.
 */
package com.coloros.translate.utils

import android.hardware.display.DisplayManager
import android.view.Display
import com.coloros.translate.TranslationApplication

object NotchUtils {
    /** True when the default display reports a cutout. */
    fun hasNotch(): Boolean {
        val displayManager = TranslationApplication.getAppContext()
            .getSystemService(DisplayManager::class.java) ?: return false
        // A missing default display counts as no cutout, just like a missing display service.
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.cutout != null
    }
}
