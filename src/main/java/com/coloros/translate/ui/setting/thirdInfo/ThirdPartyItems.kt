/*
 * The labelled lines of the third-party information page. Each item is one line: a label format
 * with one %s filled with the value, the label highlighted like the activity's own lines.
 */
package com.coloros.translate.ui.setting.thirdInfo

import android.widget.TextView
import com.coloros.translate.R
import com.coui.appcompat.privacypolicy.spanBuilder

/**
 * Builds one line of the page as a function from a TextView to styled text, so callers only need
 * to invoke the item on the view it will fill. The value is passed in as a string; URL items pass
 * the activity's own properties.
 */
open class ThirdPartyItem(
    private val activity: ThirdPartyInfoActivity,
    private val labelRes: Int,
    private val value: String
) : (TextView) -> CharSequence {

    /**
     * The value resource is resolved once, when the item is built, while the label is formatted
     * again on each invoke.
     */
    constructor(activity: ThirdPartyInfoActivity, labelRes: Int, valueRes: Int) :
        this(activity, labelRes, activity.getString(valueRes))

    /**
     * The full line is the label format filled with the value. The label formatted with an empty
     * value, starting at offset 0, is passed as the part to highlight. For a format like "Purpose:
     * %s" the highlighted text is "Purpose: ".
     */
    override fun invoke(textView: TextView): CharSequence = with(activity) {
        spanBuilder(getString(labelRes, value), textView).applyHighlightSpan(textView, getString(labelRes, ""), 0)
    }
}

class VoiceItemD(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_purpose, R.string.third_party_voice_purpose)
class VoiceItemE(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_method, R.string.third_party_voice_method)
class VoiceItemF(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_scenario, R.string.third_party_voice_scenario)
class VoiceItemG(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_permission, R.string.third_party_voice_permission)
/**
 * The two link values come from the activity's speechSdkUrl and speechPrivacyUrl properties, not
 * from string resources.
 */
class VoiceItemH(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_sdk_url, a.speechSdkUrl)
class VoiceItemI(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_privacy_url, a.speechPrivacyUrl)

class TranslationItemA(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_translator_sdk)
class TranslationItemB(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.company_name)
class TranslationItemC(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_translator_data)
class TranslationItemD(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_purpose, R.string.third_party_translator_purpose)
class TranslationItemE(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_method, R.string.third_party_translator_method)
class TranslationItemF(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_scenario, R.string.third_party_translator_scenario)
/**
 * This shares its value string with CloudItemH, so changing that resource changes both lines.
 */
class TranslationItemG(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_permission, R.string.third_party_network_permission)
/**
 * Like the voice links, these two read the activity's translator URL properties.
 */
class TranslationItemH(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_sdk_url, a.translatorSdkUrl)
class TranslationItemI(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_privacy_url, a.translatorPrivacyUrl)

/**
 * Cloud items start with a retention line, then follow the same order as the translation items.
 * Their links are string resources.
 */
class CloudItemA(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_retention, R.string.third_party_cloud_retention)
class CloudItemB(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_cloud_sdk)
class CloudItemC(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.third_party_cloud_company)
class CloudItemD(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_cloud_data)
class CloudItemE(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_purpose, R.string.third_party_cloud_purpose)
class CloudItemF(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_method, R.string.third_party_cloud_method)
class CloudItemG(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_scenario, R.string.third_party_cloud_scenario)
class CloudItemH(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_permission, R.string.third_party_network_permission)
class CloudItemI(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_sdk_url, R.string.third_party_cloud_sdk_url)
class CloudItemJ(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_privacy_url, R.string.third_party_cloud_privacy_url)

/**
 * Auxiliary items come in groups of three per SDK (name, company, collected data): download here,
 * then crash, statistics and update.
 */
class AuxItemA(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_download_sdk)
class AuxItemB(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.third_party_download_company)
class AuxItemC(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_download_data)
/**
 * This is the crash SDK's group.
 */
class AuxItemD(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_crash_sdk)
class AuxItemE(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.third_party_crash_company)
class AuxItemF(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_crash_data)
/**
 * This is the statistics SDK's group.
 */
class AuxItemG(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_stats_sdk)
class AuxItemH(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.third_party_stats_company)
class AuxItemI(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_stats_data)
/**
 * This is the update SDK's group.
 */
class AuxItemJ(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.sdk_name, R.string.third_party_update_sdk)
class AuxItemK(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_company_name, R.string.third_party_update_company)
class AuxItemL(a: ThirdPartyInfoActivity) : ThirdPartyItem(a, R.string.third_party_collect_info, R.string.third_party_update_data)
