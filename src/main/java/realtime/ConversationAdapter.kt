package realtime

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.coloros.translate.R
import com.coloros.translate.repository.local.Conversation

/**
 * One pane of real-time translation: each conversation's side in this pane's language ("en" or
 * "zh"), that is its source text when it was spoken in it, else its translation. The active pane
 * (the one listening) is highlighted.
 */
class ConversationAdapter : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {
    private lateinit var context: Context
    private var language = "en"
    private var data: MutableList<Conversation> = mutableListOf()
    private var active = false

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setContext(context: Context) {
        this.context = context
    }

    fun setLanguage(language: String) {
        this.language = language
    }

    fun setData(data: MutableList<Conversation>) {
        this.data = data
    }

    fun getData(): MutableList<Conversation> = data

    fun setActive(active: Boolean) {
        if (this.active != active) {
            this.active = active
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_realtime_conversation, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = data[position]
        holder.textView.text = if (conversation.fromLanguage == language) conversation.fromText else conversation.toText
        holder.textView.setTextColor(context.getColor(if (active) R.color.active_text_color else R.color.bubble_text_color))
    }
}
