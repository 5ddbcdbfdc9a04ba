package com.coloros.translate.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.coloros.translate.TranslationApplication
import java.util.Locale

object LanguageHelper {
    /** The app's resources as they read in [language] (a code such as "zh" or "en"). */
    fun getLocalizedResources(language: String): Resources {
        val context = TranslationApplication.getAppContext()
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration).resources
    }

    fun isLayoutRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** A dialog anchored to a view (large screens) is centred; otherwise it sits at the bottom. */
    fun getWindowGravity(context: Context, anchorView: View?): Int =
        if (anchorView != null) Gravity.CENTER else Gravity.BOTTOM

    fun getWindowAnimStyle(context: Context, anchorView: View?): Int =
        if (anchorView != null) android.R.style.Animation_Dialog else android.R.style.Animation_InputMethod
}
