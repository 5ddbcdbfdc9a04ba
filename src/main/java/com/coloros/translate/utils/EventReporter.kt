package com.coloros.translate.utils

import android.content.Context
import com.coloros.translate.R
import com.coloros.translate.TranslationApplication

/**
 * Usage events. No analytics service is reachable here, so each event is written through the
 * logger with its key/value pairs.
 */
object EventReporter {
    private const val TAG = "EventReporter"

    fun onEvent(context: Context, event: String) {
        reportEventWithMap(context, event, emptyMap())
    }

    fun onEvent(context: Context, event: String, key: String, value: String) {
        reportEventWithMap(context, event, mapOf(key to value))
    }

    /** Languages are given as indexes into R.array.local_name (see [languageCode]). */
    fun reportLanguageEvent(context: Context, event: String, fromLanguage: Int, toLanguage: Int) {
        reportEventWithMap(
            context, event,
            mapOf("language_from" to "$fromLanguage", "language_to" to "$toLanguage")
        )
    }

    fun reportEventWithMap(context: Context, event: String, map: Map<String, String>) {
        AppLogger.d(TAG, "${context.packageName} $event $map")
    }

    /** The index of a language code ("zh", "en") in R.array.local_name, or -1 if unknown. */
    fun languageCode(language: String?): Int {
        val localNames = TranslationApplication.getAppContext().resources.getStringArray(R.array.local_name)
        return localNames.indexOf(language)
    }
}
