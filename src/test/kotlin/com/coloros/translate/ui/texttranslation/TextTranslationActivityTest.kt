/*
 * Tests the text translation screen: picking a target language, keeping the pair across launches,
 * switching it, and translating. translate() types into input_text, taps translate_button, idles
 * the looper and returns result_text. pickTargetEnglish() opens the target picker dialog, sets
 * toLanguagePicker to 2, which the expected results show to be English, and confirms.
 */
package com.coloros.translate.ui.texttranslation

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.coloros.translate.R
import com.coloros.translate.idleMain
import com.coloros.translate.widget.ChooseLanguageView
import com.coui.appcompat.picker.COUINumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TextTranslationActivityTest {
    private fun launch() = Robolectric.buildActivity(TextTranslationActivity::class.java).setup().get()

    private fun TextTranslationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun TextTranslationActivity.translate(text: String): String {
        findViewById<EditText>(R.id.input_text).setText(text)
        findViewById<View>(R.id.translate_button).performClick()
        idleMain()
        return text(R.id.result_text)
    }

    private fun pickTargetEnglish(activity: TextTranslationActivity) {
        activity.findViewById<View>(R.id.languageTo).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<COUINumberPicker>(R.id.toLanguagePicker).value = 2
        dialog.findViewById<View>(R.id.picker_confirm).performClick()
    }

    @Test
    fun pickedPairTranslatesText() {
        val activity = launch()
        pickTargetEnglish(activity)
        assertEquals("[auto→en] hello", activity.translate("hello"))
    }

    @Test
    fun reopenedScreenShowsStoredPair() {
        pickTargetEnglish(launch())
        // A second launch must show the pair chosen in the first one, so the pair is stored, not
        // just held by the first activity.
        val reopened = launch()
        assertEquals("Auto detect English", reopened.text(R.id.languageFrom) + " " + reopened.text(R.id.languageTo))
    }

    @Test
    fun switchButtonExchangesPair() {
        val activity = launch()
        activity.findViewById<View>(R.id.switchButton).performClick()
        // The default pair is Auto detect → Chinese, so switching gives Chinese → Auto detect, and
        // translation then runs as zh→auto.
        assertEquals("Chinese Auto detect", activity.text(R.id.languageFrom) + " " + activity.text(R.id.languageTo))
        assertEquals("[zh→auto] hi", activity.translate("hi"))

        // with a real language on both sides, the picker's switch exchanges them too
        activity.findViewById<ChooseLanguageView>(R.id.choose_language).apply { mToLanguageIndex = 2 }
        // With Chinese on the source side and the target index set to 2, the picker's own switch
        // button turns the pair into English → Chinese.
        activity.findViewById<View>(R.id.languageTo).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.switchButton).performClick()
        dialog.findViewById<View>(R.id.picker_confirm).performClick()
        assertEquals("English Chinese", activity.text(R.id.languageFrom) + " " + activity.text(R.id.languageTo))
    }

    @Test
    fun emptyTextLeavesResultEmpty() {
        // An empty input gives an empty result text.
        assertEquals("", launch().translate(""))
    }
}
