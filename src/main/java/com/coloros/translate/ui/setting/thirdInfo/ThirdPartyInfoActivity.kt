/*
 * Shows a settings screen that lists third-party information as a COUIPrivacyPolicyView inside a
 * collapsing app bar layout. onCreate sets up the toolbar and the scroll and inset behaviour
 * first, then fills the policy view with a header followed by the aux, voice, translation and
 * cloud sections. Sections appear on screen in the order they are added. Section bodies are either
 * formatted strings with a highlighted label prefix or prebuilt item objects that are given this
 * activity. The layout-related padding is worked out only after the app bar has been measured.
 */
package com.coloros.translate.ui.setting.thirdInfo

import android.os.Bundle
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.coloros.translate.R
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.base.BaseActivity
import com.coloros.translate.utils.AppLogger
import com.coui.appcompat.privacypolicy.COUIPrivacyPolicyView
import com.coui.appcompat.privacypolicy.PrivacyPolicySpanBuilder
import com.coui.appcompat.privacypolicy.body
import com.coui.appcompat.privacypolicy.section
import com.coui.appcompat.privacypolicy.spanBuilder
import com.coui.appcompat.privacypolicy.title
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout

class ThirdPartyInfoActivity : BaseActivity<ActivityViewModel>() {

    val speechSdkUrl = "https://learn.microsoft.com/en-us/azure/ai-services/speech-service/speech-sdk"
    val speechPrivacyUrl = "https://learn.microsoft.com/en-us/legal/cognitive-services/speech-service/speech-to-text/data-privacy-security"
    val translatorSdkUrl = "https://learn.microsoft.com/en-us/azure/ai-services/translator/text-sdk-overview?tabs=csharp"
    val translatorPrivacyUrl = "https://learn.microsoft.com/en-us/legal/cognitive-services/translator/data-privacy-security"

    /**
     * Gives the base activity the plain ActivityViewModel class, because this screen needs no view
     * model of its own.
     */
    override fun getViewModelClass(): Class<ActivityViewModel> {
        return ActivityViewModel::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<COUIToolbar>(R.id.toolbar)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        val scrollView = findViewById<ScrollView>(R.id.scrollview)
        // The toolbar lookup may return null, so navigation setup is skipped when the view is
        // missing; an empty title leaves the header text to the policy view.
        toolbar?.apply {
            setNavigationIcon(com.support.appcompat.R.drawable.coui_back_arrow)
            setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
            setNavigationOnClickListener { onNavigationClick(it) }
            title = ""
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Nested scrolling lets the ScrollView drive the AppBarLayout's scroll behaviour inside
        // the CoordinatorLayout.
        ViewCompat.setNestedScrollingEnabled(scrollView, true)

        // 将状态栏 View 插入到 AppBar 顶部
        val statusBarView = getStatusBarView()
        // Index 0 places the status bar view above the toolbar, and it keeps the view's own layout
        // params; the app bar lookup is used without a null check, so the layout must contain it.
        appBarLayout.addView(statusBarView, 0, statusBarView.layoutParams)

        // 在测量完成后动态计算 ScrollView 的 paddingTop
        appBarLayout.post { applyTopPadding(appBarLayout, scrollView) }

        // 处理虚拟导航栏高度，给 CoordinatorLayout 底部增加 padding
        findViewById<CoordinatorLayout>(R.id.coordinator)?.let {
            // The listener runs again whenever the window insets change, so the bottom padding
            // follows the navigation bar height.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets -> applyWindowInsets(v, insets) }
        }

        // The !! throws if the layout lacks this view. The order of the calls below is the order
        // in which the sections are rendered.
        val content = findViewById<COUIPrivacyPolicyView>(R.id.third_party_info_content)!!
        setupHeader(content)
        setupAuxSection(content)
        setupVoiceSection(content)
        setupTranslationSection(content)
        setupCloudSection(content)
    }

    private fun setupHeader(view: COUIPrivacyPolicyView) {
        // The title lambda reads from the activity's resources through getActivityString.
        view.title { getActivityString(R.string.third_party_info_title) }

        view.section {
            body {
                // Fills the update_time format string with a second string resource, giving a
                // single line.
                context.getString(
                    R.string.update_time,
                    getActivityString(R.string.third_party_info_update_time_4_2)
                )
            }
        }

        view.section {
            body {
                val text = context.getString(R.string.third_party_info_content_head)
                // Inside body the receiver is the text view, which is passed to spanBuilder as the
                // span target.
                spanBuilder(text, this)
            }
        }

    }

    /**
     * Any navigation click just finishes the activity; the clicked view is not used.
     */
    private fun onNavigationClick(view: View) {
        finish()
    }

    private fun applyTopPadding(appBarLayout: AppBarLayout, scrollView: ScrollView) {
        // measuredHeight is 0 until layout has run, which is why this is posted rather than called
        // directly. For example, an app bar measured at 180 px plus a dimension that resolves to
        // 18 px gives a top padding of 198.
        val topPadding = appBarLayout.measuredHeight + resources.getDimensionPixelOffset(R.dimen.dp_6)
        AppLogger.d(TAG, "topPadding=$topPadding")
        scrollView.setPadding(0, topPadding, 0, 0)
        // With clipping off, content is still drawn inside the padded area, so it stays visible as
        // it scrolls up beneath the app bar.
        scrollView.clipToPadding = false
    }

    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        AppLogger.d(TAG, "setupWindowInsets navigationBarHeight=$navigationBarHeight")
        // Only the bottom padding is replaced and the other three are kept. A bottom navigation
        // inset of 0 removes the extra space.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navigationBarHeight)
        // The insets are returned as they are, not consumed, so they are not marked as handled.
        return insets
    }

    private fun setupVoiceSection(view: COUIPrivacyPolicyView) {
        view.section {
            body {
                val text = context.getString(R.string.sdk_name, getActivityString(R.string.voice_sdk))
                // Formatting the same resource with an empty argument gives just the label part.
                // For example, "Name: %s" with "" gives "Name: ", which is then found at index 0
                // of "Name: Foo" and styled over characters 0 to 6.
                spanBuilder(text, this).applyHighlightSpan(this, context.getString(R.string.sdk_name, ""), 0)
            }
            body {
                val text = context.getString(R.string.third_party_company_name, getActivityString(R.string.company_name))
                spanBuilder(text, this).applyHighlightSpan(this, context.getString(R.string.third_party_company_name, ""), 0)
            }
            body {
                val text = context.getString(R.string.third_party_collect_info, getActivityString(R.string.recording_data))
                spanBuilder(text, this).applyHighlightSpan(this, context.getString(R.string.third_party_collect_info, ""), 0)
            }
            // Each item object is built with the activity and added as its own body below the
            // three formatted lines.
            body(VoiceItemD(this@ThirdPartyInfoActivity))
            body(VoiceItemE(this@ThirdPartyInfoActivity))
            body(VoiceItemF(this@ThirdPartyInfoActivity))
            body(VoiceItemG(this@ThirdPartyInfoActivity))
            body(VoiceItemH(this@ThirdPartyInfoActivity))
            body(VoiceItemI(this@ThirdPartyInfoActivity))
        }
    }

    private fun setupTranslationSection(view: COUIPrivacyPolicyView) {
        view.section {
            // The translation section is made up only of item objects, shown in the listed order.
            body(TranslationItemA(this@ThirdPartyInfoActivity))
            body(TranslationItemB(this@ThirdPartyInfoActivity))
            body(TranslationItemC(this@ThirdPartyInfoActivity))
            body(TranslationItemD(this@ThirdPartyInfoActivity))
            body(TranslationItemE(this@ThirdPartyInfoActivity))
            body(TranslationItemF(this@ThirdPartyInfoActivity))
            body(TranslationItemG(this@ThirdPartyInfoActivity))
            body(TranslationItemH(this@ThirdPartyInfoActivity))
            body(TranslationItemI(this@ThirdPartyInfoActivity))
        }
    }

    private fun setupCloudSection(view: COUIPrivacyPolicyView) {
        view.section {
            body(CloudItemB(this@ThirdPartyInfoActivity))
            body(CloudItemC(this@ThirdPartyInfoActivity))
            body(CloudItemD(this@ThirdPartyInfoActivity))
            body(CloudItemE(this@ThirdPartyInfoActivity))
            body(CloudItemF(this@ThirdPartyInfoActivity))
            body(CloudItemG(this@ThirdPartyInfoActivity))
            body(CloudItemH(this@ThirdPartyInfoActivity))
            body(CloudItemI(this@ThirdPartyInfoActivity))
            body(CloudItemJ(this@ThirdPartyInfoActivity))
            // Rendering follows call order, not letter order, so CloudItemA appears last.
            body(CloudItemA(this@ThirdPartyInfoActivity))
        }
    }

    private fun setupAuxSection(view: COUIPrivacyPolicyView) {
        view.section {
            body(AuxItemD(this@ThirdPartyInfoActivity))
            body(AuxItemE(this@ThirdPartyInfoActivity))
            body(AuxItemF(this@ThirdPartyInfoActivity))
            body(AuxItemG(this@ThirdPartyInfoActivity))
            body(AuxItemH(this@ThirdPartyInfoActivity))
            body(AuxItemI(this@ThirdPartyInfoActivity))
            body(AuxItemJ(this@ThirdPartyInfoActivity))
            body(AuxItemK(this@ThirdPartyInfoActivity))
            body(AuxItemL(this@ThirdPartyInfoActivity))
            // As in the cloud section, the A to C items are shown after L.
            body(AuxItemA(this@ThirdPartyInfoActivity))
            body(AuxItemB(this@ThirdPartyInfoActivity))
            body(AuxItemC(this@ThirdPartyInfoActivity))
        }
    }


    // startIndex <= 0 时在文本中查找 target 的位置
    fun PrivacyPolicySpanBuilder.applyHighlightSpan(
        textView: TextView,
        target: String,
        startIndex: Int
    ): PrivacyPolicySpanBuilder {
        // A startIndex of 0 or less falls back to searching for target, so the callers passing 0
        // always search. A positive value is used as the start without checking it against the
        // text.
        val index = if (startIndex > 0) startIndex else indexOf(target)
        // If target is not in the text, indexOf gives -1 and the builder is returned unchanged
        // with no span.
        if (index < 0) {
            return this
        }
        // The span covers exactly target.length characters from index and is exclusive at both
        // ends, so text typed at either edge is not styled.
        setSpan(
            TextAppearanceSpan(textView.context, R.style.couiTextAppearanceButton2),
            index,
            index + target.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return this
    }

    /**
     * Resolves the string through the activity's own resources, while the body lambdas use the
     * text view's context.
     */
    private fun getActivityString(resId: Int): String {
        return resources.getString(resId)
    }

    /**
     * This layout must provide every id that onCreate looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_setting_third_party_info
    }

    companion object {
        /**
         * Tag used for the AppLogger debug lines in the padding and inset handlers.
         */
        private const val TAG = "ThirdPartyInfoNewActivity"
    }
}
