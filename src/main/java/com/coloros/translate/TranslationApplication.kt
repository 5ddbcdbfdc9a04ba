package com.coloros.translate

import android.app.Application
import android.content.Context

/**
 * The app's Application: keeps the one instance so helpers and singletons reach the app context.
 */
class TranslationApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: TranslationApplication

        fun getInstance(): TranslationApplication = instance

        fun getAppContext(): Context = instance.applicationContext
    }
}
