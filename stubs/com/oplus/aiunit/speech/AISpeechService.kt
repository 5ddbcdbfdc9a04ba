/*
 * Stand-in for the device's AI speech service (speech recognition, translation, text to speech and
 * real-time recognition), which only exists on the maker's phones. It is no engine: it
 * "recognises" the utterances handed to it with handUtterances, in order (none left is silence),
 * marks a translation plainly as such with its language pair, and reports the start and end of
 * speaking. Results arrive on the main thread, as the service's callbacks do.
 */
package com.oplus.aiunit.speech

import android.os.Handler
import android.os.Looper
import com.oplus.aiunit.realtime_asr.result.AckDataType
import com.oplus.aiunit.translation.constant.ErrorCodeConstant

object AISpeechService {
    /** The recogniser heard nothing. */
    const val ERROR_SILENCE = 7898

    private const val RECOGNITION_DELAY_MS = 300L
    private const val SPEAKING_MS_PER_CHAR = 60L

    private val handler = Handler(Looper.getMainLooper())
    private val utterances = ArrayDeque<String>()
    private var initialized = false
    private var realtimeListener: RealtimeListener? = null

    /** Whether the service runs on this device; when it does not, every call fails. */
    var available = true

    interface RecognitionListener {
        fun onResult(text: String)
        fun onError(code: Int)
    }

    interface SpeakListener {
        fun onStart()
        fun onEnd()
    }

    interface RealtimeListener {
        fun onResult(type: AckDataType, text: String)
        fun onError(code: Int)
    }

    /** What the microphone hears next, one entry per utterance. */
    fun handUtterances(vararg texts: String) {
        utterances.addAll(texts)
        realtimeListener?.let { handler.post { feedRealtime() } }
    }

    fun isInitialized() = initialized

    fun init(onReady: (Boolean) -> Unit) {
        handler.post {
            initialized = available
            onReady(initialized)
        }
    }

    /** Stops everything and forgets what was handed to it. */
    fun release() {
        initialized = false
        utterances.clear()
        stopRealtime()
        handler.removeCallbacksAndMessages(null)
    }

    /** Recognises the next utterance, or reports silence when none is left. */
    fun recognize(language: String, listener: RecognitionListener) {
        handler.postDelayed({
            when {
                !initialized -> listener.onError(ErrorCodeConstant.INTERNAL_ERROR_CODE_NOT_INIT)
                utterances.isEmpty() -> listener.onError(ERROR_SILENCE)
                else -> listener.onResult(utterances.removeFirst())
            }
        }, RECOGNITION_DELAY_MS)
    }

    fun translate(text: String, from: String, to: String): String {
        check(initialized) { ErrorCodeConstant.INTERNAL_ERROR_MSG_TOOLBOX_SDK_NOT_INT }
        return "[$from→$to] $text"
    }

    /** Speaks for a time that grows with the text; the listener hears the start and the end. */
    fun speak(text: String, language: String, listener: SpeakListener) {
        stopSpeaking()
        listener.onStart()
        handler.postDelayed(SpeakEnd(listener), text.length * SPEAKING_MS_PER_CHAR)
    }

    fun stopSpeaking() {
        pendingSpeakEnd?.let {
            handler.removeCallbacks(it)
            it.run()
        }
    }

    private var pendingSpeakEnd: SpeakEnd? = null

    private class SpeakEnd(private val listener: SpeakListener) : Runnable {
        init {
            pendingSpeakEnd = this
        }

        override fun run() {
            if (pendingSpeakEnd === this) {
                pendingSpeakEnd = null
            }
            listener.onEnd()
        }
    }

    /**
     * Listens until stopRealtime: each utterance comes as an intermediate result (its first half)
     * and then as its final result; stopping reports the end of the stream.
     */
    fun startRealtime(language: String, listener: RealtimeListener) {
        if (!initialized) {
            handler.post { listener.onError(ErrorCodeConstant.INTERNAL_ERROR_CODE_NOT_INIT) }
            return
        }
        realtimeListener = listener
        handler.post { feedRealtime() }
    }

    fun stopRealtime() {
        val listener = realtimeListener ?: return
        realtimeListener = null
        handler.post { listener.onResult(AckDataType.TYPE_END, "") }
    }

    /** The service broke off the running real-time recognition with [code]. */
    fun interrupt(code: Int) {
        val listener = realtimeListener ?: return
        realtimeListener = null
        handler.post { listener.onError(code) }
    }

    private fun feedRealtime() {
        while (utterances.isNotEmpty()) {
            val listener = realtimeListener ?: return
            val text = utterances.removeFirst()
            listener.onResult(AckDataType.TYPE_INTERMEDIATE, text.substring(0, (text.length + 1) / 2))
            listener.onResult(AckDataType.TYPE_FINAL, text)
        }
    }
}
