package manager

import com.coloros.translate.utils.PreferenceHelper
import voice.VoiceEngineManager

/**
 * Whether real-time translation may run: ready once the engine has initialised, enabled as the
 * user's setting stores it (on unless turned off).
 */
class TranslationDataManager private constructor() {

    fun isReady(): Boolean = VoiceEngineManager.getInstance().isInitialized()

    fun getEnabled(): Boolean? = PreferenceHelper.get(KEY_ENABLED, true)

    companion object {
        private const val KEY_ENABLED = "realtime_translation_enabled"
        private val instance = TranslationDataManager()

        fun getInstance(): TranslationDataManager = instance
    }
}
