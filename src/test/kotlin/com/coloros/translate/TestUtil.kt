package com.coloros.translate

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Under Robolectric the activity's window is never marked visible; tell its ViewRootImpl that the
 * app is visible, as the window manager would.
 */
fun Activity.makeWindowVisible() {
    ReflectionHelpers.callInstanceMethod<Any>(window.decorView.viewRootImpl, "handleAppVisibility",
        ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    idleMain()
}

fun idleMain() {
    shadowOf(Looper.getMainLooper()).idle()
}

/** Idles the main looper until [cond] holds (for work that finishes later or on other threads). */
fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
    return true
}

/** Texts of the TextViews below [root] that are shown, in layout order. */
fun visibleTexts(root: View): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}
