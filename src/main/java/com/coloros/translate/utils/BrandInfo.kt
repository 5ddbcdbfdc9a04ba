package com.coloros.translate.utils

import android.os.Build

object BrandInfo {
    /** The device's brand, as the system reports it. */
    fun brandName(): String = Build.BRAND
}
