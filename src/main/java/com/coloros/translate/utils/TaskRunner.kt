package com.coloros.translate.utils

import kotlin.concurrent.thread

/**
 * Runs work off the main thread and posts results back to it.
 */
object TaskRunner {
    fun runInBackground(block: () -> Unit) {
        thread(name = "TaskRunner") { block() }
    }

    fun runOnMain(block: () -> Unit) {
        MainHandler.handler().post { block() }
    }
}
