/*
 * Binds the dialogue history to rows and sends row taps to DialogueTranslationViewModel. The view
 * model must be set before the first bind, because onBindViewHolder reads its play state and
 * selection map. The list shown is the view model's own, so whoever changes it must call the
 * notify methods. Selection lives in the view model, keyed by position string. The play icon
 * follows mPlayState, and every change to it redraws all rows.
 */
package dialogue

import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.coloros.translate.R
import com.coloros.translate.repository.local.Conversation
import com.coloros.translate.ui.dialoguetranslation.VoiceTranslationActivity

/**
 * The dialogue history: each row shows the source text and its translation, on the left or the
 * right by the side that spoke. Rows can be played or edited; in select mode a tap selects them.
 */
class ConversationAdapter(private val activity: VoiceTranslationActivity) :
    RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    /**
     * Set through setViewModel; binding a row before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: DialogueTranslationViewModel
    private var conversations: MutableList<Conversation> = mutableListOf()
    private var selectMode = false
    private var touching = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bubble: LinearLayout = itemView.findViewById(R.id.conversation_bubble)
        val check: CheckBox = itemView.findViewById(R.id.conversation_check)
        val source: TextView = itemView.findViewById(R.id.conversation_source)
        val translation: TextView = itemView.findViewById(R.id.conversation_translation)
        val play: ImageView = itemView.findViewById(R.id.conversation_play)
        val edit: ImageView = itemView.findViewById(R.id.conversation_edit)
    }

    fun setViewModel(viewModel: DialogueTranslationViewModel) {
        this.viewModel = viewModel
        // Any change to the play state redraws all rows, since the row that started and the row
        // that stopped may be anywhere in the list.
        viewModel.mPlayState.observe(activity) { notifyDataSetChanged() }
    }

    fun getConversations(): MutableList<Conversation> = conversations

    /** Shows the view model's list itself, so its changes reach the rows once notified. */
    fun setConversations(list: MutableList<Conversation>) {
        conversations = list
    }

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
    }

    /** While a finger is on the list, row actions are not started. */
    fun setTouching(touching: Boolean) {
        this.touching = touching
    }

    override fun getItemCount() = conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = conversations[position]
        // Selection keys are positions as strings, e.g. row 3 is "3", matching how deleteSelected
        // in the view model parses them back.
        val key = position.toString()
        holder.bubble.gravity = if (conversation.left) Gravity.START else Gravity.END
        holder.bubble.setBackgroundResource(if (conversation.left) R.drawable.bubble_left else R.drawable.bubble_right)
        holder.source.text = conversation.fromText
        holder.translation.text = conversation.toText
        // A row counts as playing only when mPlayState names this conversation's id and its flag
        // is true; a null state means not playing.
        val playing = viewModel.mPlayState.value?.let { it.first == conversation.id && it.second } == true
        holder.play.setImageResource(if (playing) R.drawable.ic_stop else R.drawable.ic_play)
        holder.check.visibility = if (selectMode) View.VISIBLE else View.GONE
        holder.check.isChecked = viewModel.mSelectItems.containsKey(key)
        holder.play.visibility = if (selectMode) View.GONE else View.VISIBLE
        holder.edit.visibility = holder.play.visibility
        holder.itemView.setOnClickListener {
            if (!selectMode) return@setOnClickListener
            // Toggles the row: remove returns null when the key was absent, so the row is then
            // added; a key that was present is simply dropped.
            if (viewModel.mSelectItems.remove(key) == null) {
                viewModel.mSelectItems[key] = true
            }
            notifyItemChanged(position)
            // Publishing the map size lets observers update the selected count.
            viewModel.mSelectCount.value = viewModel.mSelectItems.size
        }
        holder.play.setOnClickListener {
            if (touching) return@setOnClickListener
            // playing was captured at bind time; since every play-state change rebinds the rows,
            // it matches the icon shown.
            if (playing) viewModel.stopPlay() else viewModel.play(conversation)
        }
        holder.edit.setOnClickListener {
            if (touching) return@setOnClickListener
            viewModel.setEditConversation(conversation)
            // The result arrives in the activity under REQUEST_EDIT; the view model keeps the
            // conversation so the edit can be applied to it.
            activity.startActivityForResult(
                Intent(activity, EditConversationActivity::class.java)
                    .putExtra(EditConversationActivity.EXTRA_TEXT, conversation.fromText), REQUEST_EDIT
            )
        }
    }

    companion object {
        const val REQUEST_EDIT = 1000
    }
}
