/*
 * Runs real-time translation: startTranslate opens a recognition stream with a StreamListener.
 * Each partial result rewrites the open row, and a final result closes the row, translates it and
 * may speak it. The listener field marks the live stream; other streams' results are dropped, and
 * null marks a deliberate stop. The screen watches the index LiveData to insert or refresh rows in
 * its en and zh panes. beginSession must come first, and endSession or release stop both listening
 * and speaking.
 */
package realtime

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.coloros.translate.repository.local.Conversation
import com.coloros.translate.utils.AppLogger
import com.oplus.aiunit.realtime_asr.result.AckDataType
import com.oplus.aiunit.speech.AISpeechService
import voice.VoiceEngineManager
import java.lang.ref.WeakReference

/**
 * Real-time translation: listens in one language until stopped; each utterance becomes a row
 * whose text follows the partial results and whose translation comes with the final result.
 */
class RealtimeTranslationViewModel : ViewModel() {
    private val conversationList = MutableLiveData<MutableList<Conversation>>(mutableListOf())
    private val insertIndex = MutableLiveData<Int>()
    private val enRefreshIndex = MutableLiveData<Int>()
    private val zhRefreshIndex = MutableLiveData<Int>()
    private val speaking = MutableLiveData(false)
    private val speakerEnabled = MutableLiveData(false)
    private val serviceError = MutableLiveData<Boolean>()
    private val translateEnd = MutableLiveData<Boolean>()
    private val unavailableState = MutableLiveData<Boolean>()

    private var realtimeMode = false
    private var sessionActive = false
    private var fromLanguage = "en"
    private var toLanguage = "zh"
    /**
     * Set by startTranslate and cleared by stopTranslate or by that stream's error; isTranslating
     * reads it.
     */
    private var listener: StreamListener? = null
    /**
     * The row still receiving partial results; null between utterances.
     */
    private var currentRow: Conversation? = null
    /**
     * Held weakly, so the page can be collected while this view model lives.
     */
    private var fragmentRef: WeakReference<Fragment>? = null

    fun isRealtimeMode() = realtimeMode

    fun setRealtimeMode(realtime: Boolean) {
        realtimeMode = realtime
    }

    fun getConversationList() = conversationList
    fun getInsertIndex() = insertIndex
    fun getEnRefreshIndex() = enRefreshIndex
    fun getZhRefreshIndex() = zhRefreshIndex
    fun getSpeaking() = speaking
    fun getSpeakerEnabled() = speakerEnabled
    fun getServiceError() = serviceError
    fun getTranslateEnd() = translateEnd
    fun getUnavailableState() = unavailableState

    /** The page whose lifecycle decides whether translations are spoken. */
    fun attachFragment(fragment: Fragment) {
        fragmentRef = WeakReference(fragment)
    }

    fun beginSession() {
        sessionActive = true
    }

    fun endSession() {
        sessionActive = false
        stopTranslate()
        stopSpeaking()
    }

    fun release() {
        endSession()
        fragmentRef = null
    }

    fun setLanguages(from: String, to: String) {
        fromLanguage = from
        toLanguage = to
    }

    fun isTranslating() = listener != null

    fun startTranslate() {
        // With no engine or no active session, nothing starts.
        val engine = VoiceEngineManager.getInstance().getEngine() ?: return
        if (!sessionActive) return
        // the end and the error of an earlier stream are over: observers registered anew get false
        translateEnd.value = false
        serviceError.value = false
        val streamListener = StreamListener(fromLanguage, toLanguage)
        listener = streamListener
        engine.startRealtime(fromLanguage, streamListener)
    }

    /** Stops listening; the stream's end (or nothing, if a new one started) follows. */
    fun stopTranslate() {
        // Clearing listener first means the stream's later TYPE_END is taken as a stop, while its
        // other results are ignored.
        if (listener == null) return
        listener = null
        VoiceEngineManager.getInstance().getEngine()?.stopRealtime()
    }

    /** Translates what the unfinished row heard so far, and closes it. */
    fun finishTranslate() {
        val row = currentRow ?: return
        currentRow = null
        // Only a row with heard text and no translation yet is translated; an empty row stays
        // empty.
        if (row.toText.isEmpty() && row.fromText.isNotEmpty()) {
            fillTranslation(row)
        }
    }

    fun stopSpeaking() {
        VoiceEngineManager.getInstance().getEngine()?.stopSpeaking()
        speaking.value = false
    }

    private fun fillTranslation(row: Conversation) {
        val engine = VoiceEngineManager.getInstance().getEngine() ?: return
        row.toText = engine.translate(row.fromText, row.fromLanguage, row.toLanguage)
        // Both panes refresh, since each pane shows one side and the row has gained text in the
        // other language.
        val index = conversationList.value!!.indexOf(row)
        enRefreshIndex.value = index
        zhRefreshIndex.value = index
        // Speaks only when the speaker is on and the attached page is resumed; a page that is gone
        // or paused keeps the output silent.
        if (speakerEnabled.value == true && fragmentRef?.get()?.isResumed == true) {
            engine.speak(row.toText, row.toLanguage, object : AISpeechService.SpeakListener {
                override fun onStart() {
                    speaking.value = true
                }

                override fun onEnd() {
                    speaking.value = false
                }
            })
        }
    }

    private inner class StreamListener(val from: String, val to: String) : AISpeechService.RealtimeListener {
        override fun onResult(type: AckDataType, text: String) {
            // The end is checked before ownership, because a stopped stream no longer owns
            // listener, yet its end still matters.
            if (type == AckDataType.TYPE_END) {
                // a stream stopped to start another one ends nothing
                if (listener == null) {
                    translateEnd.value = true
                }
                return
            }
            // Results from a stream that a newer one has replaced are dropped by identity.
            if (listener !== this) return
            val list = conversationList.value!!
            // The first result of an utterance opens a row; left marks rows spoken in zh, e.g.
            // from "en" gives left false.
            val row = currentRow ?: Conversation().apply {
                fromLanguage = from
                toLanguage = to
                left = from == "zh"
                list.add(this)
                currentRow = this
                insertIndex.value = list.size - 1
            }
            row.fromText = text
            // Partial text refreshes only the pane in the spoken language, since there is no
            // translation yet. Any other type is treated as final: the row closes and the next
            // result opens a new one.
            if (type == AckDataType.TYPE_INTERMEDIATE) {
                (if (from == "en") enRefreshIndex else zhRefreshIndex).value = list.indexOf(row)
            } else {
                currentRow = null
                fillTranslation(row)
            }
        }

        override fun onError(code: Int) {
            AppLogger.w(TAG, "real-time recognition failed: $code")
            // Only the live stream's error stops translation and raises serviceError.
            if (listener === this) {
                listener = null
                serviceError.value = true
            }
        }
    }

    companion object {
        private const val TAG = "RealtimeTranslationViewModel"
    }
}
