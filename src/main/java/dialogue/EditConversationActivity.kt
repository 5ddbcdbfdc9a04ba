/*
 * Lets the user change a conversation's source text and hands the outcome back to the activity
 * that started it.
 */
package dialogue

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.coloros.translate.R
import com.coloros.translate.ui.dialoguetranslation.VoiceTranslationActivity

/**
 * Edits a conversation's source text: confirming leaves the text in VoiceTranslationActivity.cachedText
 * and returns RESULT_EDITED; cancelling returns RESULT_CANCELLED.
 */
class EditConversationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_conversation)
        val input = findViewById<EditText>(R.id.edit_text)
        // Only on first creation: after recreation the EditText restores what the user typed,
        // which the extra would overwrite.
        if (savedInstanceState == null) {
            input.setText(intent.getStringExtra(EXTRA_TEXT))
        }
        findViewById<android.view.View>(R.id.edit_confirm).setOnClickListener {
            // The text travels in a static field, not in the result intent, so the caller reads it
            // there when it gets RESULT_EDITED.
            VoiceTranslationActivity.cachedText = input.text.toString()
            setResult(RESULT_EDITED)
            finish()
        }
        // Cancel shares the back-key path, so both return RESULT_CANCELLED.
        findViewById<android.view.View>(R.id.edit_cancel).setOnClickListener { onBackPressed() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        setResult(RESULT_CANCELLED)
        finish()
    }

    companion object {
        const val EXTRA_TEXT = "text"
        const val RESULT_EDITED = 100
        const val RESULT_CANCELLED = -100
    }
}
