package com.coloros.translate.ui.dialoguetranslation

import android.animation.Animator
import android.view.View

/**
 * 动画执行完毕后将[view]的visibility设置为Gone
 */
class HideViewOnEndListener2(private val view: View): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    /**
     * Android also calls this after a cancel, so a cancelled animation still hides the view.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
