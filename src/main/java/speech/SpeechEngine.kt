package speech

import com.oplus.aiunit.speech.AISpeechService

/**
 * The app's speech engine: recognition, translation, speaking and real-time recognition, all run
 * by the device's AI speech service. Languages are codes such as "zh" and "en".
 */
class SpeechEngine {

    interface InitCallback {
        fun onInit()
    }

    /** Starts the service; [callback] hears once it is ready. */
    fun init(callback: InitCallback) {
        AISpeechService.init { ready ->
            if (ready) {
                callback.onInit()
            }
        }
    }

    fun isReady(): Boolean = AISpeechService.isInitialized()

    fun recognize(language: String, listener: AISpeechService.RecognitionListener) {
        AISpeechService.recognize(language, listener)
    }

    fun translate(text: String, fromLanguage: String, toLanguage: String): String =
        AISpeechService.translate(text, fromLanguage, toLanguage)

    fun speak(text: String, language: String, listener: AISpeechService.SpeakListener) {
        AISpeechService.speak(text, language, listener)
    }

    fun stopSpeaking() {
        AISpeechService.stopSpeaking()
    }

    fun startRealtime(language: String, listener: AISpeechService.RealtimeListener) {
        AISpeechService.startRealtime(language, listener)
    }

    fun stopRealtime() {
        AISpeechService.stopRealtime()
    }

    fun release() {
        AISpeechService.release()
    }
}
