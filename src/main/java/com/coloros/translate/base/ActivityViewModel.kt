package com.coloros.translate.base

import androidx.lifecycle.ViewModel

/** The view model of a BaseActivity; screens without state of their own use it as it is. */
open class ActivityViewModel : ViewModel()
