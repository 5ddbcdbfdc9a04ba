package com.coloros.translate.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.COUIRecyclerView

/** The main screen's list of translated conversations. */
class HistoryRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    COUIRecyclerView(context, attrs)
