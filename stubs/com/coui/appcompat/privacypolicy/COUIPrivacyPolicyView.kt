/*
 * Stand-in for the maker's COUI widget library: a privacy-policy page built as text views, in the
 * order the title, sections, section titles, small titles and bodies are added. A body's text can
 * come from a PrivacyPolicySpanBuilder, whose links open their targets when tapped.
 */
package com.coui.appcompat.privacypolicy

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.coloros.translate.R

class COUIPrivacyPolicyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    internal fun addText(parent: LinearLayout, style: Int, content: TextView.() -> CharSequence) {
        val textView = TextView(context)
        textView.setTextAppearance(style)
        parent.addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        textView.text = textView.content()
    }

    /** A group of lines below the previous one. */
    inner class Section : LinearLayout(context) {
        init {
            orientation = VERTICAL
            setPadding(0, resources.getDimensionPixelSize(R.dimen.privacy_policy_section_spacing), 0, 0)
        }

        internal fun addText(style: Int, content: TextView.() -> CharSequence) = addText(this, style, content)
    }
}

fun COUIPrivacyPolicyView.title(content: TextView.() -> CharSequence) =
    addText(this, R.style.PrivacyPolicyTitle, content)

fun COUIPrivacyPolicyView.section(content: COUIPrivacyPolicyView.Section.() -> Unit) {
    val section = Section()
    addView(section, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    section.content()
}

fun COUIPrivacyPolicyView.Section.sectionTitle(content: TextView.() -> CharSequence) =
    addText(R.style.PrivacyPolicySectionTitle, content)

fun COUIPrivacyPolicyView.Section.smallTitle(content: TextView.() -> CharSequence) =
    addText(R.style.PrivacyPolicySmallTitle, content)

fun COUIPrivacyPolicyView.Section.body(content: TextView.() -> CharSequence) =
    addText(R.style.PrivacyPolicyBody, content)

fun spanBuilder(text: CharSequence, textView: TextView): PrivacyPolicySpanBuilder = PrivacyPolicySpanBuilder(text, textView)

/** The text of one line, with styles and links set on ranges of it. */
class PrivacyPolicySpanBuilder(text: CharSequence, private val textView: TextView) : SpannableStringBuilder(text) {

    /** Makes the first [linkText] in the text a link that runs [action]. */
    fun setLink(linkText: String, action: () -> Unit): PrivacyPolicySpanBuilder {
        val start = indexOf(linkText)
        if (start >= 0) {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = action()
            }, start, start + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        return this
    }

    /** Links a web or mail address in the text to its page or a new mail. */
    fun setWebLink(setupWizardDone: Boolean, link: String): PrivacyPolicySpanBuilder = setLink(link) {
        val uri = if (link.contains("://")) Uri.parse(link) else Uri.parse("mailto:$link")
        try {
            textView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            android.util.Log.w("PrivacyPolicySpanBuilder", "no app opens $uri")
        }
    }
}
