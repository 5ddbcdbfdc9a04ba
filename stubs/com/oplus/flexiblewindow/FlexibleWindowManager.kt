/*
 * Stand-in for the device's flexible-window service, which opens an activity in a floating
 * window. This host has no such windows: the flexible-window extras ride along in the
 * activity options and the activity opens as usual.
 */
package com.oplus.flexiblewindow

import android.app.ActivityOptions
import android.os.Bundle

class FlexibleWindowManager private constructor() {

    fun setExtraBundle(options: ActivityOptions, extras: Bundle): Bundle {
        val bundle = options.toBundle()
        bundle.putAll(extras)
        return bundle
    }

    companion object {
        private val instance = FlexibleWindowManager()

        fun getInstance(): FlexibleWindowManager = instance
    }
}
