/*
 * Opens the privacy policy web page through a view intent.
 */
package com.coloros.translate.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The full privacy policy, a web page.
 */
object PolicyLinks {
    private const val POLICY_URL = "https://privacy.example/translate/privacy-policy"

    fun openPolicy(context: Context) {
        // Any exception from startActivity, such as when no app can view the link, reaches the
        // caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_URL)))
    }
}
