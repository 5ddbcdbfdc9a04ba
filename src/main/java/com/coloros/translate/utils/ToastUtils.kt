package com.coloros.translate.utils

import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.coloros.translate.TranslationApplication

object ToastUtils {
    fun showToast(resId: Int) {
        Toast.makeText(TranslationApplication.getAppContext(), resId, Toast.LENGTH_SHORT).show()
    }

    /** Stops a Lottie animation and leaves it on its first frame. */
    fun stopLottie(lottie: LottieAnimationView) {
        lottie.cancelAnimation()
        lottie.progress = 0f
    }
}
