/*
 * Translates typed text between two languages chosen in a language bar. The bar's switch listener
 * stores the from and to positions, which later index R.array.language_codes. The translate button
 * reads the input and hands it to the shared voice engine manager's engine, then writes the result
 * into the result view. If the manager is not initialised yet, the translation waits on an init
 * callback and runs once init finishes.
 */
package com.coloros.translate.ui.texttranslation

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.coloros.translate.R
import com.coloros.translate.base.ActivityViewModel
import com.coloros.translate.base.BaseActivity
import com.coloros.translate.widget.ChooseLanguageView
import speech.SpeechEngine
import voice.VoiceEngineManager

/**
 * Text translation: the language bar picks the pair (stored per type), and the typed text is
 * translated by the speech engine and shown below.
 */
class TextTranslationActivity : BaseActivity<ActivityViewModel>() {

    /**
     * These are positions in R.array.language_codes; the pair starts as the first and second
     * codes.
     */
    private var fromLanguageIndex = 0
    private var toLanguageIndex = 1
    private lateinit var inputText: EditText
    private lateinit var resultText: TextView

    override fun getLayoutId(): Int = R.layout.activity_text_translation

    override fun getViewModelClass(): Class<ActivityViewModel> = ActivityViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        inputText = findViewById(R.id.input_text)
        resultText = findViewById(R.id.result_text)
        findViewById<ChooseLanguageView>(R.id.choose_language).apply {
            // The first argument tells which side changed, so only that side's index is replaced.
            mLanguageSwitchListener = { fromLanguage, index, _ ->
                if (fromLanguage) fromLanguageIndex = index else toLanguageIndex = index
            }
            // The type key the bar stores its chosen pair under.
            mType = "type_text"
        }
        findViewById<View>(R.id.translate_button).setOnClickListener { translate() }
    }

    private fun translate() {
        val text = inputText.text.toString()
        // Empty input does nothing, so the engine is never started for it.
        if (text.isEmpty()) {
            return
        }
        val manager = VoiceEngineManager.getInstance()
        if (manager.isInitialized()) {
            showTranslation(text)
        } else {
            // The text is captured now, so later edits made before init finishes are not what gets
            // translated.
            manager.setInitCallback(object : SpeechEngine.InitCallback {
                override fun onInit() {
                    showTranslation(text)
                }
            })
            manager.init()
        }
    }

    private fun showTranslation(text: String) {
        val codes = resources.getStringArray(R.array.language_codes)
        // With no engine the result view is left unchanged.
        val engine = VoiceEngineManager.getInstance().getEngine() ?: return
        resultText.text = engine.translate(text, codes[fromLanguageIndex], codes[toLanguageIndex])
    }
}
