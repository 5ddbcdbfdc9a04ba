package com.coloros.translate.utils

/**
 * Runs a block on the main thread after a delay in milliseconds.
 */
object DelayUtils {
    fun postDelayed(delayMillis: Long, block: () -> Unit) {
        MainHandler.handler().postDelayed({ block() }, delayMillis)
    }
}
