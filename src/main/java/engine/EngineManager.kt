package engine

import com.oplus.aiunit.speech.AISpeechService

object EngineManager {
    /** The speech service cannot run on this device. */
    fun isUnavailable(): Boolean = !AISpeechService.available
}
