/* Stand-in for the maker's COUI widget library: a plain FrameLayout. */
package com.coui.appcompat.grid

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class COUIPercentWidthFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
