/*
 * Shows the settings screen. The toolbar's navigation button closes it, and each of the two rows
 * starts its own activity by an explicit intent.
 */
package com.coloros.translate.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.coloros.translate.R
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.base.BaseActivity
import com.coloros.translate.ui.setting.protectionpolicy.ProtectionPolicyActivity
import com.coloros.translate.ui.setting.thirdInfo.ThirdPartyInfoActivity
import com.coui.appcompat.toolbar.COUIToolbar

/**
 * Settings: a list of the personal information protection policy and the third-party information
 * pages; tapping a row opens its page.
 */
class SettingActivity : BaseActivity<ActivityViewModel>() {

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun getViewModelClass(): Class<ActivityViewModel> = ActivityViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation button finishes this activity, which returns to whatever screen started
        // it.
        findViewById<COUIToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // Each tap starts a new instance of the target page, even if one is already open.
        findViewById<View>(R.id.setting_protection_policy).setOnClickListener {
            startActivity(Intent(this, ProtectionPolicyActivity::class.java))
        }
        findViewById<View>(R.id.setting_third_party_info).setOnClickListener {
            startActivity(Intent(this, ThirdPartyInfoActivity::class.java))
        }
    }
}
