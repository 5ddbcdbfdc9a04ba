/* Stand-in for the maker's COUI widget library: its list is the AndroidX RecyclerView. */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet

open class COUIRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/* Stand-in for the maker's COUI widget library: the AndroidX LinearLayoutManager. */
class COUILinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)
