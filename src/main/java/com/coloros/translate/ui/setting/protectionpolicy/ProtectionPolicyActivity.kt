/*
 * Builds a scrollable personal-information protection policy page and lets the user export the
 * same wording as a plain-text file. onCreate sets up the toolbar, the padding that keeps content
 * clear of the app bar and navigation bar, and then calls the section builders in page order. Each
 * builder adds text blocks to the COUIPrivacyPolicyView and, at the same moment, appends the
 * unstyled text to contentBuffer, so the export follows the on-screen order. Export writes that
 * buffer on a background thread, either straight to downloads or through a URI returned in
 * onActivityResult. Both paths end on the main thread with a snackbar.
 */
package com.coloros.translate.ui.setting.protectionpolicy

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.coloros.translate.R
import com.coloros.translate.base.BaseActivity
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.ui.setting.collect.CollectPersonalInfoActivity
import com.coloros.translate.utils.AgreementLinks
import com.coloros.translate.utils.BrandInfo
import com.coloros.translate.utils.AppUtils
import com.coloros.translate.utils.DeviceUtils
import com.coloros.translate.utils.DocumentUtils
import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.PolicyLinks
import com.coloros.translate.utils.TaskRunner
import com.coui.appcompat.grid.COUIPercentWidthFrameLayout
import com.coui.appcompat.privacypolicy.COUIPrivacyPolicyView
import com.coui.appcompat.privacypolicy.PrivacyPolicySpanBuilder
import com.coui.appcompat.privacypolicy.body
import com.coui.appcompat.privacypolicy.sectionTitle
import com.coui.appcompat.privacypolicy.section
import com.coui.appcompat.privacypolicy.smallTitle
import com.coui.appcompat.privacypolicy.spanBuilder
import com.coui.appcompat.privacypolicy.title
import com.coui.appcompat.snackbar.COUISnackBar
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout

/**
 * Screen that renders the policy text and owns its export. Both rely on contentBuffer, which is
 * filled only while onCreate builds the sections.
 */
class ProtectionPolicyActivity : BaseActivity<ActivityViewModel>() {

    /**
     * Snackbar anchor. It is null until onCreate finds it; if it is still null, notifySaveFinished
     * shows nothing.
     */
    private var recyclerViewContainer: COUIPercentWidthFrameLayout? = null

    /**
     * Last snackbar shown. It is kept so a new save result dismisses it before showing another.
     */
    private var snackBar: COUISnackBar? = null

    /**
     * Read once, on first use in the header section. Later brand checks reuse that value.
     */
    private val brand: String by lazy { BrandInfo.brandName() }

    // Plain text of everything shown on this page, used when exporting the policy.
    private val contentBuffer: StringBuffer = StringBuffer()

    override fun getLayoutId(): Int = R.layout.activity_setting_protection_policy

    override fun getViewModelClass(): Class<ActivityViewModel> = ActivityViewModel::class.java

    /**
     * Edge-to-edge drawing is why onCreate pads the scroll view for the app bar and pads the
     * coordinator for the navigation bar itself.
     */
    override fun isEdgeToEdgeEnabled(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks to portrait except on tablets or in compat mode, where the system chooses.
        requestedOrientation =
            if (DeviceUtils.isTablet() || AppUtils.isCompatMode()) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val toolbar = findViewById<COUIToolbar>(R.id.toolbar)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        val scrollView = findViewById<ScrollView>(R.id.scrollview)
        toolbar?.setNavigationIcon(com.support.appcompat.R.drawable.coui_back_arrow)
        toolbar?.setNavigationContentDescription(
            androidx.appcompat.R.string.abc_action_bar_up_description
        )
        toolbar?.setNavigationOnClickListener(View.OnClickListener {
            finish()
        })
        toolbar?.setTitle("")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        ViewCompat.setNestedScrollingEnabled(scrollView, true)
        // getStatusBarView() comes from BaseActivity. Inserting it at index 0 puts it above the toolbar
        // inside the app bar, so the measured app bar height below includes it.
        val statusBar = getStatusBarView()
        appBarLayout.addView(statusBar, 0, statusBar.layoutParams)
        // Posted so the padding is computed after layout, once measuredHeight is real. For
        // example, a 200 px app bar plus an 18 px dp_6 gives a 218 px top padding. With
        // clipToPadding off, text can scroll up under the bar instead of being cut at the padding
        // edge.
        appBarLayout.post {
            val contentPadding = appBarLayout.measuredHeight + resources.getDimensionPixelOffset(
                R.dimen.dp_6
            )
            AppLogger.d(TAG, "topPadding=$contentPadding")
            scrollView.setPadding(0, contentPadding, 0, 0)
            scrollView.clipToPadding = false
        }
        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator)
        coordinatorLayout?.let {
            // Only the bottom padding follows the navigation bar inset; the other three sides keep
            // their current values. The insets are returned unconsumed, so child views still
            // receive them.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val navigationBarHeight = navigationBars.bottom
                AppLogger.d(TAG, "setupWindowInsets navigationBarHeight=$navigationBarHeight")
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navigationBarHeight)
                insets
            }
        }
        recyclerViewContainer = findViewById(R.id.protection_policy_recycler_view)
        val protectionPolicyContent = findViewById<COUIPrivacyPolicyView>(R.id.protection_policy_content)
        // Call order sets both the on-screen order and the order of text in contentBuffer.
        // Reordering these calls reorders the exported file too.
        addHeaderSections(protectionPolicyContent)
        addPolicyV1Section(protectionPolicyContent)
        addPolicyV2Section(protectionPolicyContent)
        addPolicyV3Section(protectionPolicyContent)
        addPolicyV4Section(protectionPolicyContent)
        addPolicyV5Section(protectionPolicyContent)
        addPolicyV6Section(protectionPolicyContent)
        addPolicyV7Section(protectionPolicyContent)
    }

    private fun addHeaderSections(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            title {
                // The title's text goes into the buffer as the first exported line.
                getStringById(R.string.translation_personal_info_protection_policys).also { contentBuffer.append(it).append("\n") }
            }

            section {
                body {
                    // The whole body is the downloads string, so the style span starts at 0.
                    // Tapping that same string starts the export.
                    val text = getStringById(R.string.downloads)
                    contentBuffer.append(text).append("\n")
                    spanBuilder(text, this).applyLinkSpan(this, context.getString(R.string.downloads), 0)
                        .setLink(getStringById(R.string.downloads)) { exportPolicyDocument() }
                }
                // Formats the effective-date sentence with the legal date string and styles both
                // the fixed wording and the date.
                appendFormattedLinkBody(R.string.effective_dates, getStringById(R.string.legal_document_effective_date))
            }

            section {
                appendStyledBody(R.string.main_bodys)
                // Case-insensitive brand checks; the first match wins. Any other brand gets the
                // default welcome text.
                if (brand.contains("realme", ignoreCase = true)) {
                    appendBody(R.string.realme_version_welcome_content)
                } else if (brand.contains("oneplus", ignoreCase = true)) {
                    appendBody(R.string.one_plus_version_welcome_content)
                } else {
                    appendBody(R.string.oppo_version_welcome_content)
                }
                appendBody(R.string.protection_policy_content_explanation)
                appendStyledBody(R.string.protection_policy_content_tip)
            }
        }
    }

    private fun addPolicyV1Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_vone)
                body {
                    // The first format argument becomes the tappable phrase and the second gets
                    // the button text style. Both are found in the formatted text by searching for
                    // their first occurrence.
                    val text = context.getString(
                        R.string.protection_policy_content_v1_1,
                        getStringById(R.string.collect_personal_info_titles),
                        getStringById(R.string.protection_policy_content_v1_3)
                    )
                    contentBuffer.append(text).append("\n")
                    spanBuilder(text, this)
                        .applyLinkSpan(this, getStringById(R.string.protection_policy_content_v1_3), 0)
                        .setLink(
                            getStringById(R.string.collect_personal_info_titles)
                        ) {
                            // Any Throwable from starting the activity is caught and logged, so a
                            // failed jump leaves the user on this page instead of crashing the tap
                            // handler.
                            try {
                                val intent = Intent(context, CollectPersonalInfoActivity::class.java)
                                context.startActivity(intent)
                            } catch (error: Throwable) {
                                AppLogger.e(TAG, "jumpToCollectPersonalInfoActivity failure ${error.message}")
                            }
                        }
                }
                appendNormalBoldBody(R.string.protection_policy_content_v1_4, R.string.protection_policy_content_v1_5)
                appendBody(R.string.protection_policy_content_v1_six)
                appendBody(R.string.protection_policy_content_v1_seven)
                appendSmallTitle(R.string.protection_policy_content_v1_eleven)
                appendStyledBody(R.string.protection_policy_content_v1_v1_1)
                appendBody(R.string.protection_policy_content_v1_v1_2)
                appendSmallTitle(R.string.protection_policy_content_v1_Vtwo)
                appendStyledBody(R.string.protection_policy_content_v1_V2_1)
                appendBody(R.string.protection_policy_content_v1_V2_2)
                appendNewlineBody(R.string.protection_policy_content_v1_V2_3)
                appendBody(R.string.protection_policy_content_v1_V2_4)
                appendSmallTitle(R.string.protection_policy_content_v1_Vthree)
                appendBody(R.string.protection_policy_content_v1_V3_1)
                // Each group starts with a newline-led line using the same lead label. It is
                // followed by five bold-led lines whose labels repeat in every group; only the
                // values differ.
                appendNewlineBoldLeadBody(R.string.protection_policy_content_v1_V3_2, R.string.protection_policy_content_v1_V3_three)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_4, R.string.protection_policy_content_v1_V3_5)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_6, R.string.protection_policy_content_v1_V3_7)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_8, R.string.protection_policy_content_v1_V3_nine)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_10, R.string.protection_policy_content_v1_V3_11)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_12, R.string.protection_policy_content_v1_V3_13)
                appendNewlineBoldLeadBody(R.string.protection_policy_content_v1_V3_2, R.string.protection_policy_content_v1_V3_fourteen)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_4, R.string.protection_policy_content_v1_V3_15)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_6, R.string.protection_policy_content_v1_V3_sixteen)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_8, R.string.protection_policy_content_v1_V3_seventeen)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_10, R.string.protection_policy_content_v1_V3_18)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_12, R.string.protection_policy_content_v1_V3_19)
                appendNewlineBoldLeadBody(R.string.protection_policy_content_v1_V3_2, R.string.protection_policy_content_v1_V3_twenty)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_4, R.string.protection_policy_content_v1_V3_21)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_6, R.string.protection_policy_content_v1_V3_22)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_8, R.string.protection_policy_content_v1_V3_seventeen)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_10, R.string.protection_policy_content_v1_V3_18)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_12, R.string.protection_policy_content_v1_V3_23)
                appendNewlineBoldLeadBody(R.string.protection_policy_content_v1_V3_2, R.string.protection_policy_content_v1_V3_24)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_4, R.string.protection_policy_content_v1_V3_twentyfive)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_6, R.string.protection_policy_content_v1_V3_26)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_8, R.string.protection_policy_content_v1_V3_17)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_10, R.string.protection_policy_content_v1_V3_18)
                appendBoldLeadBody(R.string.protection_policy_content_v1_V3_12, R.string.protection_policy_content_v1_V3_27)
            }
        }
    }

    private fun addPolicyV2Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v2)
                appendSmallTitle(R.string.protection_policy_content_v2_vone)
                appendNormalBoldBody(R.string.protection_policy_content_v2_v1_1, R.string.protection_policy_content_v2_v1_2)
                appendSmallTitle(R.string.protection_policy_content_v2_vtwo)
                appendNormalBoldBody(R.string.protection_policy_content_v2_v2_1, R.string.protection_policy_content_v2_v2_2)
            }
        }
    }

    private fun addPolicyV3Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v3)
                body {
                    val text = context.getString(
                        R.string.protection_policy_content_v3_1,
                        getStringById(R.string.protection_policy_content_v3_2)
                    )
                    contentBuffer.append(text).append("\n")
                    // The whole placeholder phrase becomes a link that opens the policy through
                    // PolicyLinks.
                    spanBuilder(text, this)
                        .setLink(
                            getStringById(R.string.protection_policy_content_v3_2)
                        ) { PolicyLinks.openPolicy(context) }
                }
            }
        }
    }

    private fun addPolicyV4Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v4)
                body {
                    val text = context.getString(
                        R.string.protection_policy_content_v4_1,
                        getStringById(R.string.protection_policy_content_v4_two),
                        getStringById(R.string.protection_policy_content_v4_three)
                    )
                    contentBuffer.append(text).append("\n")
                    // Both phrases get the button text style. No tap action is attached here.
                    spanBuilder(text, this)
                        .applyLinkSpan(this, getStringById(R.string.protection_policy_content_v4_two), 0)
                        .applyLinkSpan(this, getStringById(R.string.protection_policy_content_v4_three), 0)
                }
            }
        }
    }

    private fun addPolicyV5Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v5)
                appendNormalBoldBody(R.string.protection_policy_content_v5_1, R.string.protection_policy_content_v5_two)
                appendBulletBody(R.string.protection_policy_content_v5_3)
                appendBulletBody(R.string.protection_policy_content_v5_4)
                appendBulletBody(R.string.protection_policy_content_v5_5)
                appendBulletBody(R.string.protection_policy_content_v5_6)
            }
        }
    }

    private fun addPolicyV6Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v6)
                appendNormalBoldBody(R.string.protection_policy_content_v6_1, R.string.protection_policy_content_v6_two)
                appendNormalBoldBody(R.string.protection_policy_content_v6_3, R.string.protection_policy_content_v6_four)
                appendBody(R.string.protection_policy_content_v6_five)
            }
        }
    }

    private fun addPolicyV7Section(protectionPolicyContent: COUIPrivacyPolicyView) {
        protectionPolicyContent.run {
            section {
                appendSectionTitle(R.string.protection_policy_content_v7)
                body {
                    val text = context.resources.getString(
                        R.string.protection_policy_content_v7_1,
                        getStringById(R.string.protection_policy_content_v7_two)
                    )
                    contentBuffer.append(text).append("\n")
                    // The placeholder phrase is linked to AgreementLinks.openAgreement.
                    spanBuilder(text, this)
                        .setLink(
                            getStringById(R.string.protection_policy_content_v7_two)
                        ) { context?.let { AgreementLinks.openAgreement(it) } }
                }
                appendBody(R.string.protection_policy_content_v7_three)
                // The contact line depends on brand: two branches pass a web address with true,
                // and one passes a mail address with false. The shown text gets the bidi-wrapped
                // form, while the link target gets the bare string.
                if (brand.contains("realme", ignoreCase = true)) {
                    appendLinkBody(
                        R.string.protection_policy_content_v7_6,
                        wrapWithBidiIsolate("https://feedback-a.example/cn/privacy-feedback/"),
                        "https://feedback-a.example/cn/privacy-feedback/",
                        true
                    )
                    appendBody(R.string.protection_policy_content_v7_13)
                    appendBody(R.string.protection_policy_content_v7_14)
                    appendBody(R.string.protection_policy_content_v7_15)
                } else if (brand.contains("oneplus", ignoreCase = true)) {
                    appendLinkBody(
                        R.string.protection_policy_content_v7_5,
                        wrapWithBidiIsolate("privacy@mail-b.example"),
                        "privacy@mail-b.example",
                        false
                    )
                    appendBody(R.string.protection_policy_content_v7_10)
                    appendBody(R.string.protection_policy_content_v7_11)
                    appendBody(R.string.protection_policy_content_v7_12)
                } else {
                    appendLinkBody(
                        R.string.protection_policy_content_v7_four,
                        wrapWithBidiIsolate("https://feedback-c.example/cn/privacy-feedback/"),
                        "https://feedback-c.example/cn/privacy-feedback/",
                        true
                    )
                    appendBody(R.string.protection_policy_content_v7_7)
                    appendBody(R.string.protection_policy_content_v7_eight)
                    appendBody(R.string.protection_policy_content_v7_nine)
                }
            }
        }
    }

    /**
     * Section heading. Its text is buffered exactly as shown.
     */
    private fun COUIPrivacyPolicyView.Section.appendSectionTitle(resId: Int) {
        sectionTitle { getStringById(resId).also { contentBuffer.append(it).append("\n") } }
    }

    /**
     * The whole small-title text is styled, because applyLinkSpan finds the string at 0 within
     * itself.
     */
    private fun COUIPrivacyPolicyView.Section.appendSmallTitle(resId: Int) {
        smallTitle {
            val text = getStringById(resId)
            contentBuffer.append(text).append("\n")
            spanBuilder(text, this).applyLinkSpan(this, getStringById(resId), 0)
        }
    }

    /**
     * Body shown as plain text with no span; the buffer gets the identical string.
     */
    private fun COUIPrivacyPolicyView.Section.appendBody(resId: Int) {
        body { getStringById(resId).also { contentBuffer.append(it).append("\n") } }
    }

    /**
     * The full text gets the button text style from offset 0.
     */
    private fun COUIPrivacyPolicyView.Section.appendStyledBody(resId: Int) {
        body {
            val text = getStringById(resId)
            contentBuffer.append(text).append("\n")
            spanBuilder(text, this).applyLinkSpan(this, getStringById(resId), 0)
        }
    }

    /**
     * Only the displayed copy gets the "• " prefix; the buffer keeps the text without it.
     */
    private fun COUIPrivacyPolicyView.Section.appendBulletBody(resId: Int) {
        body {
            val text = getStringById(resId)
            contentBuffer.append(text).append("\n")
            text.addBulletPrefix()
        }
    }

    /**
     * The displayed text starts with a newline for spacing, and the buffer keeps the text without
     * it. applyLinkSpan then finds the original string at offset 1, after the newline.
     */
    private fun COUIPrivacyPolicyView.Section.appendNewlineBody(resId: Int) {
        body {
            val text = getStringById(resId)
            contentBuffer.append(text).append("\n")
            spanBuilder(text.addNewlinePrefix(), this).applyLinkSpan(this, getStringById(resId), 0)
        }
    }

    /**
     * The bold string fills the format's placeholder. The style is applied to its first occurrence
     * in the formatted text.
     */
    private fun COUIPrivacyPolicyView.Section.appendNormalBoldBody(normalResId: Int, boldResId: Int) {
        body {
            val text = context.getString(normalResId, getStringById(boldResId))
            contentBuffer.append(text).append("\n")
            val spanBuilder = spanBuilder(text, this)
            spanBuilder.applyLinkSpan(this, getStringById(boldResId), 0)
        }
    }

    /**
     * Formatting boldResId with an empty argument gives the label's fixed words. Those are
     * searched for in the full text and styled. If the placeholder sits mid-sentence, that text is
     * not a contiguous match, indexOf returns -1, and nothing is styled.
     */
    private fun COUIPrivacyPolicyView.Section.appendBoldLeadBody(boldResId: Int, normalResId: Int) {
        body {
            val text = context.getString(boldResId, getStringById(normalResId))
            contentBuffer.append(text).append("\n")
            val spanBuilder = spanBuilder(text, this)
            spanBuilder.applyLinkSpan(this, context.getString(boldResId, ""), 0)
        }
    }

    /**
     * Same as appendBoldLeadBody, but the shown text gets a leading newline. The label is
     * therefore found at offset 1, while the buffer stores the text without the newline.
     */
    private fun COUIPrivacyPolicyView.Section.appendNewlineBoldLeadBody(boldResId: Int, normalResId: Int) {
        body {
            val text = context.getString(boldResId, getStringById(normalResId))
            contentBuffer.append(text).append("\n")
            val spanBuilder = spanBuilder(text.addNewlinePrefix(), this)
            spanBuilder.applyLinkSpan(this, context.getString(boldResId, ""), 0)
        }
    }

    /**
     * Styles two ranges: the format's fixed words, found with an empty argument, and the inserted
     * linkString.
     */
    private fun COUIPrivacyPolicyView.Section.appendFormattedLinkBody(resId: Int, linkString: String) {
        body {
            val text = context.getString(resId, linkString)
            contentBuffer.append(text).append("\n")
            val spanBuilder = spanBuilder(text, this)
            spanBuilder.applyLinkSpan(this, context.getString(resId, ""), 0)
                .applyLinkSpan(this, linkString, 0)
        }
    }

    /**
     * The shown and buffered text contain formatLinkString. setWebLink receives the bare
     * linkString along with the setupWizardDone flag exactly as the caller passed it.
     */
    private fun COUIPrivacyPolicyView.Section.appendLinkBody(
        resId: Int,
        formatLinkString: String,
        linkString: String,
        setupWizardDone: Boolean
    ) {
        body {
            val text = context.resources.getString(resId, formatLinkString)
            contentBuffer.append(text).append("\n")
            spanBuilder(text, this)
                .setWebLink(setupWizardDone, linkString)
        }
    }

    /**
     * Wraps the text in Unicode LEFT-TO-RIGHT ISOLATE and POP DIRECTIONAL ISOLATE marks. An
     * address then keeps its left-to-right order inside right-to-left text. The marks also end up
     * in the exported buffer.
     */
    fun wrapWithBidiIsolate(link: String): String {
        return "\u2066$link\u2069"
    }

    /**
     * 导出隐私政策
     */
    private fun exportPolicyDocument() {
        // The file name is the policy title string plus ".txt".
        val fileName = "${getStringById(R.string.translation_personal_info_protection_policy)}.txt"

        // The file is written off the main thread. A failure is logged and handed to
        // DocumentUtils.fallbackSave without a snackbar. Success posts notifySaveFinished with no
        // URI back to the main thread.
        TaskRunner.runInBackground {
            runCatching {
                DocumentUtils.saveToDownloads(this, fileName, contentBuffer.toString())
            }.onFailure { error ->
                AppLogger.d(TAG, "write document failed: ${error.message}")
                DocumentUtils.fallbackSave(this, fileName)
            }.onSuccess {
                TaskRunner.runOnMain { notifySaveFinished() }
            }
        }
    }

    /**
     * Handles results from document flows started elsewhere. Anything other than RESULT_OK, or a
     * result without a data URI, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.d(TAG, "onActivityResult requestCode=$requestCode resultCode=$resultCode")

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            // For REQUEST_OPEN_DOCUMENT, the returned URI is passed to DocumentUtils.createDocument.
            DocumentUtils.REQUEST_OPEN_DOCUMENT -> {
                val uri = data?.data ?: return
                DocumentUtils.createDocument(this, uri)
            }

            // For REQUEST_CREATE_DOCUMENT, the whole buffer is written to the returned URI in the
            // background. The snackbar is then shown on the main thread with that URI, so its
            // action can open the file.
            DocumentUtils.REQUEST_CREATE_DOCUMENT -> {
                val uri = data?.data ?: return
                // Only the buffer reference is captured. toString runs on the background thread;
                // StringBuffer methods are synchronized, so reading it there does not race with
                // appends.
                val content = contentBuffer
                TaskRunner.runInBackground {
                    DocumentUtils.writeDocument(this, uri, content.toString())
                    TaskRunner.runOnMain { notifySaveFinished(uri) }
                }
            }

            else -> Unit
        }
    }

    /**
     * Dismisses any earlier snackbar, then shows the new one 200 ms later on the container.
     */
    private fun notifySaveFinished(uri: Uri? = null) {
        snackBar?.dismiss()
        val container = recyclerViewContainer ?: return
        container.postDelayed({
            showSaveSnackBar(container, uri)
        }, 200)
    }

    /**
     * Shows the save message for 2000 ms. The action opens the written URI when one is known;
     * otherwise it calls createDocument with null. The bar is stored so the next save can dismiss
     * it.
     */
    private fun showSaveSnackBar(container: COUIPercentWidthFrameLayout, uri: Uri?) {
        val bar = COUISnackBar.make(
            container,
            getString(R.string.toast_save_finish),
            2000
        )
        bar.setOnAction(R.string.jump_to_note) {
            if (uri != null) {
                DocumentUtils.viewDocument(this, uri)
            } else {
                DocumentUtils.createDocument(this, null)
            }
        }
        bar.show()
        snackBar = bar
    }

    /**
     * Reads a string resource with no format arguments.
     */
    private fun getStringById(resId: Int): String = resources.getString(resId)

    /**
     * Adds a bullet and a space for display only, for example "Item" becomes "• Item".
     */
    private fun String.addBulletPrefix(): String {
        return "\u2022 $this"
    }

    /**
     * Adds a leading line break, which shifts every later offset in the shown text by one.
     */
    private fun String.addNewlinePrefix(): String {
        return "\n$this"
    }

    companion object {
        private const val TAG = "ProtectionPolicyActivity"
    }

    /**
     * Styles linkString within the builder's text and returns the builder so calls can chain. An
     * index of 0 or below means the first occurrence is searched for; every call here passes 0.
     * For example, in "Download policy" with linkString "Download", start is 0 and the style
     * covers 0 to 8.
     */
    private fun PrivacyPolicySpanBuilder.applyLinkSpan(
        view: TextView,
        linkString: String,
        index: Int
    ): PrivacyPolicySpanBuilder {
        val start = if (index <= 0) {
            indexOf(linkString, 0, ignoreCase = false)
        } else {
            index
        }
        // If the string is not found, the text is returned unstyled instead of failing.
        if (start < 0) return this

        // The span covers exactly start to start plus length. EXCLUSIVE_EXCLUSIVE keeps it from
        // growing onto text inserted at either edge.
        setSpan(
            TextAppearanceSpan(view.context, R.style.couiTextAppearanceButton2),
            start,
            start + linkString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return this
    }
}
