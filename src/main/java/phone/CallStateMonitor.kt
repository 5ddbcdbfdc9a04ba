/*
 * Tells whether the phone has a call ringing or under way, using the telephony service's call
 * state.
 */
package phone

import android.content.Context
import android.telephony.TelephonyManager
import com.coloros.translate.TranslationApplication

object CallStateMonitor {
    /** True while a call rings or is off the hook. */
    @Suppress("DEPRECATION")
    fun isInCall(): Boolean {
        val telephonyManager = TranslationApplication.getAppContext()
            .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return false
        // Reading the call state can throw SecurityException without phone-state permission; that
        // case and a missing service both count as no call.
        return try {
            telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE
        } catch (e: SecurityException) {
            false
        }
    }
}
