/*
 * Shows a fixed layout listing collected personal information; its only behaviour is closing from
 * the toolbar.
 */
package com.coloros.translate.ui.setting.collect

import android.os.Bundle
import com.coloros.translate.R
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.base.BaseActivity
import com.coui.appcompat.toolbar.COUIToolbar

/**
 * The list of personal information the app collects, opened from the protection policy.
 */
class CollectPersonalInfoActivity : BaseActivity<ActivityViewModel>() {

    override fun getLayoutId(): Int = R.layout.activity_collect_personal_info

    override fun getViewModelClass(): Class<ActivityViewModel> = ActivityViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation button finishes the activity.
        findViewById<COUIToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }
}
