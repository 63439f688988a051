/*
 * Binds a mutable list of MultiroomData entries to a RecyclerView. Each row shows the entry's
 * name, URL, port and model description, and taps and long presses go to the callbacks passed to
 * the constructor. removeItem edits the list in place and saves the whole list through GlobalData.
 * It then shows a ten-second snackbar whose Undo puts the entry back at its old position and saves
 * the list again.
 */
package br.com.ixsarix.multiroom.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData
import com.google.android.material.snackbar.Snackbar

class MainAdapter (
    private val multiroomItemList: MutableList<MultiroomData>,
    private val clickListener: (MultiroomData) -> Unit,
    private val longClickListener: (MultiroomData) -> Boolean
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only the latest removal is kept here. The Undo action reads these fields when it is tapped,
     * so after a second removal any open Undo restores the second entry.
     */
    private var removedItem: MultiroomData = MultiroomData()
    private var removedPosition: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.activity_main_list_item, parent, false)

        return MultiroomViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MultiroomViewHolder).bind(multiroomItemList[position], clickListener, longClickListener)
    }

    override fun getItemCount(): Int = multiroomItemList.size

    fun removeItem(viewHolder: RecyclerView.ViewHolder) {
        val globalData = GlobalData.appContext as GlobalData
        // The position is taken before removeAt, so removal, notification and reinsertion all use
        // the same index.
        removedPosition = viewHolder.adapterPosition
        removedItem = multiroomItemList[viewHolder.adapterPosition]
        multiroomItemList.removeAt(viewHolder.adapterPosition)
        notifyItemRemoved(viewHolder.adapterPosition)
        globalData.saveAllMultiroomListInDisk()
        // The duration is given in milliseconds, so the Undo action stays available for ten
        // seconds.
        val snackbar: Snackbar = Snackbar
            .make(
                viewHolder.itemView, "\"${removedItem.name}\" " +
                        globalData.mainActivityContext.getString(R.string.deleted) + ".", 10_000)
        snackbar.setAction(globalData.mainActivityContext.getString(R.string.undo)) {
            multiroomItemList.add(removedPosition, removedItem)
            notifyItemInserted(removedPosition)
            globalData.saveAllMultiroomListInDisk()
        }
        snackbar.show()
    }

    class MultiroomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(multiroom: MultiroomData, clickListener: (MultiroomData) -> Unit,
            longClickListener: (MultiroomData) -> Boolean
        ) {
            itemView.findViewById<TextView>(R.id.textViewName).text = multiroom.name
            itemView.findViewById<TextView>(R.id.textViewUrl).text = multiroom.url
            // Port text is chosen in this order: UDP always shows a fixed 5000, then the second
            // TCP port if it is flagged, otherwise the main port. For example, flagUdp false,
            // flagSecondPort true and secondTcpPort 8081 show "8081 (TCP)".
            if(multiroom.flagUdp) /* UDP mode */
                itemView.findViewById<TextView>(R.id.textViewPort).text = "5000 (UDP)"
            else if(multiroom.flagSecondPort) /* TCP Mode + Hidden TCP port mode */
                itemView.findViewById<TextView>(R.id.textViewPort).text = String.format("%d (TCP)", multiroom.secondTcpPort)
            else /* Just TCP Mode */
                itemView.findViewById<TextView>(R.id.textViewPort).text = String.format("%d (TCP)", multiroom.port)
            itemView.findViewById<TextView>(R.id.textViewModel).text = GlobalData.getModelDesc(multiroom.model)
            itemView.setOnClickListener {
                clickListener(multiroom)
            }
            itemView.setOnLongClickListener {
                longClickListener(multiroom)
            }
        }
    }
}
