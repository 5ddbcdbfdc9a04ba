/*
 * Drives dialogue translation: startRecognize listens in one side's language, and the result is
 * translated into the other side's language. It is then stored through ConversationStore, appended
 * to mConversionList and spoken if the user triggered it. Most LiveData fields act as one-shot
 * signals to the screen, such as inserted, changed, removed and scroll indexes or error codes,
 * while the list itself is changed in place. A recognition counter lets only the latest
 * recognition report back. initEngine and startSession must both have run before recognition does
 * anything.
 */
package dialogue

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.coloros.translate.R
import com.coloros.translate.TranslationApplication
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.repository.local.Conversation
import com.coloros.translate.repository.local.ConversationStore
import com.coloros.translate.utils.AppLogger
import com.coloros.translate.utils.PreferenceHelper
import com.oplus.aiunit.speech.AISpeechService
import speech.SpeechEngine
import voice.VoiceEngineManager

/**
 * Dialogue translation: a tap on a side's button recognises that side's language, translates it
 * to the other side's language, adds it to the history (kept in the local store) and speaks it.
 */
class DialogueTranslationViewModel : ActivityViewModel() {
    private val store = ConversationStore(TranslationApplication.getAppContext())

    /**
     * Loaded from the store when the view model is created; later code changes this same list and
     * signals indexes instead of posting a new list.
     */
    val mConversionList = MutableLiveData<MutableList<Conversation>>(store.getAll())
    val mLeftLanguageIndex = MutableLiveData<Int>()
    val mRightLanguageIndex = MutableLiveData<Int>()
    val mLeftSpeaking = MutableLiveData<Boolean>()
    val mRightSpeaking = MutableLiveData<Boolean>()
    val mIsRecognizing = MutableLiveData(false)
    val mInsertedIndex = MutableLiveData<Int>()
    val mChangedIndex = MutableLiveData<Int>()
    val mRemovedIndex = MutableLiveData<Int>()
    val mScrollIndex = MutableLiveData<Int>()
    val mErrorCode = MutableLiveData<Int?>()
    val mIsSelectMode = MutableLiveData(false)
    val mSelectCount = MutableLiveData<Int>()
    /** Selected rows, keyed by list position ("0", "1", ...). */
    var mSelectItems = HashMap<String, Boolean>()
    /** The id of the conversation being spoken, and whether it is being spoken. */
    val mPlayState = MutableLiveData<Pair<Long, Boolean>>()

    /**
     * Replaced in attachActivity by the string array; the side indexes pick from it, defaulting to
     * 0 for the left and 1 for the right.
     */
    private var languageCodes = arrayOf("zh", "en")
    private var engine: SpeechEngine? = null
    private var sessionActive = false
    /**
     * Generation counter for recognitions; each start or stop bumps it.
     */
    private var recognition = 0
    /**
     * When true, each new conversation is spoken once added.
     */
    private var userTriggered = false
    private var scrolled = false
    private var listScrolled = false
    private var scrollPosition = 0
    private var scrollOffset = 0
    private var editConversation: Conversation? = null

    fun attachActivity(activity: Activity) {
        languageCodes = activity.resources.getStringArray(R.array.local_name)
    }

    /** Binds to the speech engine once it is ready. */
    fun initEngine(activity: Activity) {
        engine = VoiceEngineManager.getInstance().getEngine()
    }

    fun startSession() {
        sessionActive = true
    }

    fun stopSession() {
        sessionActive = false
        stopPlay()
    }

    fun setUserTriggered(triggered: Boolean) {
        userTriggered = triggered
    }

    fun isTranslating(): Boolean = mIsRecognizing.value == true

    /** Listens to the left (Chinese) or right (English) side and translates to the other. */
    fun startRecognize(left: Boolean) {
        val speechEngine = engine ?: return
        if (!sessionActive) return
        stopPlay()
        // With no index chosen, the left side uses code 0 and the right code 1; e.g. for left with
        // both unset, from is languageCodes[0] and to is languageCodes[1].
        val fromLanguage = languageCodes[(if (left) mLeftLanguageIndex else mRightLanguageIndex).value ?: 0]
        val toLanguage = languageCodes[(if (left) mRightLanguageIndex else mLeftLanguageIndex).value ?: 1]
        // Captured so that callbacks from an older recognition, after a stop or restart, are
        // ignored.
        val current = ++recognition
        mIsRecognizing.value = true
        speechEngine.recognize(fromLanguage, object : AISpeechService.RecognitionListener {
            override fun onResult(text: String) {
                if (current != recognition) return
                mIsRecognizing.value = false
                addConversation(Conversation().apply {
                    this.fromLanguage = fromLanguage
                    fromText = text
                    this.toLanguage = toLanguage
                    // Translation runs synchronously inside the result callback, before the row is
                    // added.
                    toText = speechEngine.translate(text, fromLanguage, toLanguage)
                    this.left = left
                })
            }

            override fun onError(code: Int) {
                if (current != recognition) return
                AppLogger.w(TAG, "recognition failed: $code")
                mIsRecognizing.value = false
                mErrorCode.value = code
            }
        })
    }

    fun stopRecognize() {
        // Bumping the counter makes the pending recognition's callbacks return early.
        recognition++
        mIsRecognizing.value = false
    }

    private fun addConversation(conversation: Conversation) {
        // Persisted first, then appended; mErrorCode is reset to 0 to clear any error that was
        // shown.
        store.insert(conversation)
        val list = mConversionList.value!!
        list.add(conversation)
        mErrorCode.value = 0
        mInsertedIndex.value = list.size - 1
        // Resets scrolled along with the new scroll target index.
        scrolled = false
        mScrollIndex.value = list.size - 1
        if (userTriggered) {
            play(conversation)
        }
    }

    /** Speaks the translation; the side that spoke it shows its speaking state meanwhile. */
    fun play(conversation: Conversation) {
        val speechEngine = engine ?: return
        stopPlay()
        val speaking = if (conversation.left) mLeftSpeaking else mRightSpeaking
        speechEngine.speak(conversation.toText, conversation.toLanguage, object : AISpeechService.SpeakListener {
            override fun onStart() {
                speaking.value = true
                // Keyed by conversation id so the adapter marks just that row's play icon.
                mPlayState.value = Pair(conversation.id, true)
            }

            override fun onEnd() {
                speaking.value = false
                mPlayState.value = Pair(conversation.id, false)
            }
        })
    }

    fun stopPlay() {
        engine?.stopSpeaking()
    }

    /** Stores the changed conversation after translating its source text again. */
    fun updateConversation(conversation: Conversation, speak: Boolean, scroll: Boolean) {
        val speechEngine = engine ?: return
        // The translation is recomputed from the conversation's current fromText and its stored
        // languages.
        conversation.toText = speechEngine.translate(conversation.fromText, conversation.fromLanguage, conversation.toLanguage)
        store.update(conversation)
        // Found by equality; a conversation not in the list gives -1 as the changed index.
        val index = mConversionList.value!!.indexOf(conversation)
        mChangedIndex.value = index
        if (scroll) {
            scrolled = false
            mScrollIndex.value = index
        }
        if (speak) {
            play(conversation)
        }
    }

    fun deleteAll() {
        val list = mConversionList.value!!
        // The list is cleared in place and then set again, so observers receive the same list, now
        // empty.
        store.delete(list)
        list.clear()
        mSelectItems.clear()
        mConversionList.value = list
    }

    fun deleteSelected() {
        val list = mConversionList.value!!
        // Keys become positions, and out-of-range ones are dropped. They are taken highest first,
        // so a removal does not shift those still to come; e.g. {"1","4"} removes 4 and then 1.
        val positions = mSelectItems.keys.map { it.toInt() }.filter { it < list.size }.sortedDescending()
        store.delete(positions.map { list[it] })
        for (position in positions) {
            list.removeAt(position)
            // setValue on the main thread notifies active observers at once, so each removed
            // position is signalled in turn.
            mRemovedIndex.value = position
        }
        mSelectItems.clear()
    }

    fun setEditConversation(conversation: Conversation?) {
        editConversation = conversation
    }

    fun getEditConversation(): Conversation? = editConversation

    /**
     * The guide keeps showing until setShowGuide(false) stores otherwise.
     */
    fun isShowGuide(): Boolean = PreferenceHelper.get(KEY_SHOW_GUIDE, true)

    fun setShowGuide(show: Boolean) {
        PreferenceHelper.put(KEY_SHOW_GUIDE, show)
    }

    fun isScrolled() = scrolled

    fun setScrolled(scrolled: Boolean) {
        this.scrolled = scrolled
    }

    fun isListScrolled() = listScrolled

    fun setListScrolled(scrolled: Boolean) {
        listScrolled = scrolled
    }

    fun getScrollPosition() = scrollPosition

    fun setScrollPosition(position: Int) {
        scrollPosition = position
    }

    fun getScrollOffset() = scrollOffset

    fun setScrollOffset(offset: Int) {
        scrollOffset = offset
    }

    override fun onCleared() {
        // The store is closed together with the view model, so no store call may follow onCleared.
        store.close()
    }

    companion object {
        private const val TAG = "DialogueTranslationViewModel"
        private const val KEY_SHOW_GUIDE = "show_guide"
    }
}
