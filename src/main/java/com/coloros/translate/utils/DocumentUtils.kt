package com.coloros.translate.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Saves a text document, in the public Downloads folder or where the user picks, and opens it.
 */
object DocumentUtils {
    private const val MIME_TYPE = "text/plain"
    const val REQUEST_CREATE_DOCUMENT = 255
    const val REQUEST_OPEN_DOCUMENT = 65535

    /** Writes [text] as [fileName] in the public Downloads folder; throws when it cannot. */
    fun saveToDownloads(activity: Activity, fileName: String, text: String) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        File(dir, fileName).writeText(text)
    }

    /** Lets the user pick where to save [fileName]; the chosen uri comes back for request 255. */
    fun fallbackSave(activity: Activity, fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME_TYPE)
            .putExtra(Intent.EXTRA_TITLE, fileName)
        activity.startActivityForResult(intent, REQUEST_CREATE_DOCUMENT)
    }

    /** Replaces the content of the document at [uri] with [text]. */
    fun writeDocument(context: Context, uri: Uri, text: String) {
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
    }

    /** Views the document at [uri]; without one, lets the user pick it first (request 65535). */
    fun createDocument(activity: Activity, uri: Uri?) {
        if (uri != null) {
            viewDocument(activity, uri)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(MIME_TYPE)
        activity.startActivityForResult(intent, REQUEST_OPEN_DOCUMENT)
    }

    fun viewDocument(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
