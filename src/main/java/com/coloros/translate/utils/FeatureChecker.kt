package com.coloros.translate.utils

import android.app.Activity
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import com.coloros.translate.TranslationApplication
import engine.EngineManager

object FeatureChecker {
    private var lastClickTime: Long? = null

    fun isRtl(): Boolean = LanguageHelper.isLayoutRtl()

    /** Whether the translation engine can run; if not, the language downloads screen is offered. */
    fun isAvailable(): Boolean = !EngineManager.isUnavailable()

    /** A flexible window opens on the start side: the left one, unless the layout is mirrored. */
    fun isFlexibleLeft(): Boolean = !isRtl()

    fun isPortrait(activity: Activity?): Boolean =
        activity?.resources?.configuration?.orientation != Configuration.ORIENTATION_LANDSCAPE

    /** True for a second click within [intervalMillis] of the previous one. */
    fun isFastClick(intervalMillis: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = lastClickTime?.let { now - it < intervalMillis } == true
        if (!fast) {
            lastClickTime = now
        }
        return fast
    }

    /** In landscape, whether the top of the device (and its inset) lies at the start edge. */
    fun isInsetAtStart(): Boolean {
        val displayManager = TranslationApplication.getAppContext().getSystemService(DisplayManager::class.java)
        val rotation = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
        return (rotation == Surface.ROTATION_90) != isRtl()
    }
}
