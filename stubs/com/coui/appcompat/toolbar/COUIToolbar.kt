/* Stand-in for the maker's COUI widget library: its toolbar is the AndroidX Toolbar. */
package com.coui.appcompat.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

class COUIToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)
