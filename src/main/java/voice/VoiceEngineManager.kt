package voice

import speech.SpeechEngine

/**
 * Holds the one speech engine of the process: init creates it and calls the init callback once
 * the engine is ready; release drops it.
 */
class VoiceEngineManager private constructor() {

    private var engine: SpeechEngine? = null
    private var initCallback: SpeechEngine.InitCallback? = null

    fun isInitialized(): Boolean = engine?.isReady() == true

    fun setInitCallback(callback: SpeechEngine.InitCallback?) {
        initCallback = callback
    }

    fun init() {
        val speechEngine = engine ?: SpeechEngine().also { engine = it }
        speechEngine.init(object : SpeechEngine.InitCallback {
            override fun onInit() {
                initCallback?.onInit()
            }
        })
    }

    fun getEngine(): SpeechEngine? = engine

    fun release() {
        engine?.release()
        engine = null
    }

    companion object {
        private val instance = VoiceEngineManager()

        fun getInstance(): VoiceEngineManager = instance
    }
}
