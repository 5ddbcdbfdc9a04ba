package com.coloros.translate.utils

import android.os.Handler
import android.os.Looper

/**
 * One handler on the main thread for posting UI work.
 */
object MainHandler {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun handler(): Handler = mainHandler
}
