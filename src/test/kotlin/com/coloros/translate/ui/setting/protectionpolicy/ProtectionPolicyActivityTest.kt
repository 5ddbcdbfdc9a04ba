/*
 * Checks the protection-policy page: the order of its sections, its download link, and its link to
 * the collected-information page. JUnit builds a new instance for each test, so every test gets a
 * fresh activity and fresh field values. pageText is the text a download is expected to write.
 * tap() fires the ClickableSpan that covers a link string, and saved() waits for the save-finished
 * text to show anywhere in the window.
 */
package com.coloros.translate.ui.setting.protectionpolicy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.coloros.translate.R
import com.coloros.translate.idleUntil
import com.coloros.translate.ui.setting.collect.CollectPersonalInfoActivity
import com.coloros.translate.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProtectionPolicyActivityTest {
    private val activity = Robolectric.buildActivity(ProtectionPolicyActivity::class.java).setup().get()
    private val texts = visibleTexts(activity.findViewById(R.id.protection_policy_content))
    /**
     * Each shown text loses a leading newline, then a leading "• " bullet, and gains a trailing
     * newline. "\n• Item" becomes "Item\n". The two prefixes are only removed in that order.
     */
    private val pageText = texts.joinToString("") { it.removePrefix("\n").removePrefix("\u2022 ") + "\n" }
    /**
     * The public Downloads folder in Robolectric's sandboxed file system, fresh for each test.
     */
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun tap(linkRes: Int) {
        val link = activity.getString(linkRes)
        val views = ArrayList<View>()
        activity.findViewById<View>(R.id.protection_policy_content).findViewsWithText(views, link, View.FIND_VIEWS_WITH_TEXT)
        // single() fails the test if no view or more than one view contains the link text.
        val view = views.single() as TextView
        // The span is looked up over exactly the link's characters within the TextView's text.
        val start = view.text.indexOf(link)
        (view.text as Spanned).getSpans(start, start + link.length, ClickableSpan::class.java).single().onClick(view)
    }

    /**
     * Uses idleUntil's 10 s default; returns false if the save-finished text never shows.
     */
    private fun saved() = idleUntil { activity.getString(R.string.toast_save_finish) in visibleTexts(activity.window.decorView) }

    @Test
    fun showsSectionsInOrderAndDownloadsThePageText() {
        val titles = listOf(
            R.string.translation_personal_info_protection_policys, R.string.protection_policy_content_vone,
            R.string.protection_policy_content_v2, R.string.protection_policy_content_v3, R.string.protection_policy_content_v4,
            R.string.protection_policy_content_v5, R.string.protection_policy_content_v6, R.string.protection_policy_content_v7
        ).map { activity.getString(it) }
        // Filtering keeps only the section titles, so the check covers their order and ignores the
        // body text between them.
        assertEquals(titles, texts.filter { it in titles })
        tap(R.string.downloads)
        assertTrue(saved())
        val name = activity.getString(R.string.translation_personal_info_protection_policy) + ".txt"
        // The file is named after the policy string plus ".txt", and must hold pageText exactly.
        assertEquals(pageText, File(downloads, name).readText())
    }

    @Test
    fun savesToPickedDocumentWhenDownloadsIsUnwritable() {
        // A plain file where the folder should be makes Downloads unwritable, so the page has to
        // fall back to asking for a document.
        downloads.deleteRecursively()
        downloads.writeText("a file where the folder should be")
        tap(R.string.downloads)
        val shadow = shadowOf(activity)
        assertTrue(idleUntil { shadow.peekNextStartedActivityForResult() != null })
        val request = shadow.peekNextStartedActivityForResult()
        // The fallback is an ACTION_CREATE_DOCUMENT request with request code 255.
        assertEquals(255 to Intent.ACTION_CREATE_DOCUMENT, request.requestCode to request.intent.action)
        val target = Uri.parse("content://documents/policy.txt")
        val written = ByteArrayOutputStream()
        // Whatever the page writes to the picked Uri lands in this in-memory stream.
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        assertTrue(saved())
        assertEquals(pageText, written.toString())
    }

    @Test
    fun collectedInformationLinkOpensItsPage() {
        tap(R.string.collect_personal_info_titles)
        val intent = shadowOf(activity).nextStartedActivity
        // The started intent is used to build the page, which must show just its title and
        // content, in that order.
        val page = Robolectric.buildActivity(CollectPersonalInfoActivity::class.java, intent).setup().get()
        assertEquals(
            listOf(R.string.collect_personal_info_titles, R.string.collect_personal_info_content).map { page.getString(it) },
            visibleTexts(page.window.decorView)
        )
    }
}
