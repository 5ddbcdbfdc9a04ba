package com.coloros.translate.utils

import android.content.Context
import com.coloros.translate.TranslationApplication

/**
 * The app's settings in SharedPreferences; get returns the stored value, or the default when
 * the key is absent. The default's type picks how the value is read.
 */
object PreferenceHelper {
    private const val NAME = "translate_preferences"

    private val preferences
        get() = TranslationApplication.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T {
        val prefs = preferences
        return when (default) {
            is Int -> prefs.getInt(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default as String?)
        } as T
    }

    fun put(key: String, value: Any?) {
        val editor = preferences.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value?.toString())
        }
        editor.apply()
    }
}
