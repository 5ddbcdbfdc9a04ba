/*
 * Checks which layout mode FollowTextViewLayout picks for a TextView followed by a 40-pixel icon,
 * and where it places the two views. layOut() sets the text and measures with a width of at most
 * 1000 px and an unbounded height. It then lays out at the measured size and returns the private
 * layoutMode field read by reflection. The test lengthens the text one " word" at a time and keeps
 * the first text that produces each mode, then checks the placement each mode gives.
 */
package com.coloros.translate.widget

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FollowTextViewLayoutTest {
    private val context = RuntimeEnvironment.getApplication()
    private val text = TextView(context).apply { maxWidth = 300 }
    private val icon = View(context)
    private val layout = FollowTextViewLayout(context).apply {
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(icon, LayoutParams(40, 40))
    }

    private fun layOut(content: String): Int {
        text.text = content
        layout.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        return ReflectionHelpers.getField(layout, "layoutMode")
    }

    @Test
    fun picksEachModeForShortLongAndWrappingTexts() {
        // the width is capped at the phone limit (follow_text_max_width, 300dp)
        assertEquals(FollowTextViewLayout.ICON_LAYOUT, layOut("Policy"))
        // For a short text the layout is as wide as the text plus the 40 px icon, and the icon
        // starts at the text's right edge, within 1 px.
        assertEquals(text.measuredWidth + 40, layout.measuredWidth)
        assertEquals(text.right.toFloat(), icon.left.toFloat(), 1f)

        val modes = mutableMapOf<Int, String>()
        var content = "Policy"
        // Stops once three modes are seen or the text reaches 400 characters. getOrPut keeps the
        // first text for each mode, such as "Policy word word".
        while (modes.size < 3 && content.length < 400) {
            content += " word"
            modes.getOrPut(layOut(content)) { content }
        }
        val follow = modes.getValue(FollowTextViewLayout.MULIT_LAYOUT)
        layOut(follow)
        // In follow mode the layout fills the 300 px cap, and the icon sits at the end of the last
        // line, below the top.
        assertEquals(300, layout.measuredWidth)
        assertEquals(text.layout.getLineRight(text.lineCount - 1), icon.left.toFloat(), 1f)
        assertTrue(icon.top > 0)

        val noFollow = modes.getValue(FollowTextViewLayout.MULIT_LAYOUT_NO_FOLLOW)
        layOut(noFollow)
        // In no-follow mode the icon moves to an added row at the left edge, below the text, which
        // makes the layout taller than the text.
        assertEquals(0, icon.left)
        assertTrue(icon.top >= text.bottom)
        assertTrue(layout.measuredHeight > text.measuredHeight)

        // right-to-left: the icon takes the added row at the start (right) edge
        Locale.setDefault(Locale("ar"))
        layOut(noFollow)
        assertEquals(text.right, icon.right)
        assertTrue(icon.top >= text.bottom)
        // The default locale is restored, so later tests lay out left to right again.
        Locale.setDefault(Locale.US)

        icon.visibility = View.GONE
        // With the icon gone, the same text that followed before gives the text-only mode, and the
        // width shrinks to the text's own width.
        assertEquals(FollowTextViewLayout.TEXT_ONLY_LAYOUT, layOut(follow))
        assertEquals(text.measuredWidth, layout.measuredWidth)
    }
}
