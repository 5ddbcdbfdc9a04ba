package com.coloros.translate.utils

import com.coloros.translate.TranslationApplication

object DeviceUtils {
    /** A phone whose screen has a cutout at the top, which needs larger button margins. */
    fun isTopPhone(): Boolean = NotchUtils.hasNotch()

    fun isTablet(): Boolean = PadUtils.isPad(TranslationApplication.getAppContext())
}
