/* Stand-in for the maker's COUI widget library: its bottom bar is Material's BottomNavigationView. */
package com.coui.appcompat.bottomnavigation

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class COUINavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs)
