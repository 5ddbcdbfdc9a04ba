package com.coloros.translate.utils

import android.util.Log

/**
 * The app's logger; every message goes to android.util.Log under the app's tag prefix.
 */
object AppLogger {
    private const val PREFIX = "Translate."

    fun d(tag: String, msg: String) {
        Log.d(PREFIX + tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(PREFIX + tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(PREFIX + tag, msg)
    }
}
