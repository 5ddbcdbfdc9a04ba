/*
 * Checks that the settings screen's two rows each open their page. The activity is built with
 * isFloatActivity false. Each row is clicked in turn, and nextStartedActivity, which takes the
 * newest recorded intent off Robolectric's queue, must name the expected class.
 */
package com.coloros.translate.ui.setting

import android.content.Intent
import android.view.View
import com.coloros.translate.R
import com.coloros.translate.ui.setting.protectionpolicy.ProtectionPolicyActivity
import com.coloros.translate.ui.setting.thirdInfo.ThirdPartyInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Test
    fun rowsOpenPolicyAndThirdPartyPages() {
        val intent = Intent().putExtra("isFloatActivity", false)
        val activity = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        val rows = listOf(R.id.setting_protection_policy to ProtectionPolicyActivity::class.java, R.id.setting_third_party_info to ThirdPartyInfoActivity::class.java)
        for ((row, page) in rows) {
            activity.findViewById<View>(row).performClick()
            assertEquals(page.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
