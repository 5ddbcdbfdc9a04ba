/*
 * Opens the user agreement by handing its fixed web address to whatever app handles an ACTION_VIEW
 * intent.
 */
package com.coloros.translate.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The user agreement, a web page.
 */
object AgreementLinks {
    private const val AGREEMENT_URL = "https://privacy.example/translate/user-agreement"

    fun openAgreement(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AGREEMENT_URL)))
    }
}
