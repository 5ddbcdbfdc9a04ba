package com.coloros.translate.ui.dialoguetranslation

import android.animation.Animator

/**
 * 动画结束回调，在[Animator.AnimatorListener.onAnimationEnd]时调用[callback]
 */
class AnimatorEndCallback3(private val callback: (Animator) -> Unit) : Animator.AnimatorListener {
    /**
     * A cancel is ignored here; Android still calls onAnimationEnd after onAnimationCancel, so the
     * callback runs then too.
     */
    override fun onAnimationEnd(animation: Animator) {
        callback(animation)
    }

    override fun onAnimationStart(animation: Animator) {
        // 空实现
    }

    override fun onAnimationCancel(animation: Animator) {
        // 空实现
    }

    override fun onAnimationRepeat(animation: Animator) {
        // 空实现
    }

}
