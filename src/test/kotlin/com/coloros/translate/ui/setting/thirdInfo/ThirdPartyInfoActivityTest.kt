/*
 * Checks the third-party info page. Its content must show 43 texts: 3 header texts, then sections
 * of 12, 9, 9 and 10. Section starts sit at indexes 3, 15 (3+12), 24 (15+9) and 33 (24+9), and
 * each starts with an "SDK name" line. Other picked lines include the URLs built from the
 * activity's speechSdkUrl and translatorPrivacyUrl.
 */
package com.coloros.translate.ui.setting.thirdInfo

import com.coloros.translate.R
import com.coloros.translate.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThirdPartyInfoActivityTest {
    @Test
    fun showsHeaderThenAuxVoiceTranslationAndCloudSections() {
        val activity = Robolectric.buildActivity(ThirdPartyInfoActivity::class.java).setup().get()
        val texts = visibleTexts(activity.findViewById(R.id.third_party_info_content))
        assertEquals(3 + 12 + 9 + 9 + 10, texts.size)
        assertEquals(
            listOf(
                activity.getString(R.string.third_party_info_title), "Updated: 1 June 2024",
                "SDK name: Crash reporting SDK", "SDK name: Speech SDK", "SDK website: ${activity.speechSdkUrl}",
                "SDK name: Translator text SDK", "Privacy policy: ${activity.translatorPrivacyUrl}",
                "SDK name: Cloud configuration SDK", "Retention: Request logs are deleted after 30 days"
            ),
            texts.slice(listOf(0, 1, 3, 15, 22, 24, 32, 33, 42))
        )
    }
}
