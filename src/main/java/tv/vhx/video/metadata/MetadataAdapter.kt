/*
 * Lists cast and crew credits in a RecyclerView, with each section headed by a title, and passes
 * taps on a credit to the given action.
 */
package tv.vhx.video.metadata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.extension.setTextOrHide

/**
 * The cast, then the crew, each under its title; a tap on a person goes to the action.
 */
class MetadataAdapter(cast: List<Video.Credit>?,
                      crew: List<Video.Credit>?,
                      private val action: (Video.Credit) -> Unit) : RecyclerView.Adapter<MetadataAdapter.ViewHolder>() {

    // Titles are string ids, people are credits.
    private val items = ArrayList<Any>().apply {
        // An empty or null section is left out together with its title: two cast credits and no
        // crew give [cast title, credit, credit], three items.
        if (!cast.isNullOrEmpty()) addAll(listOf(R.string.video_metadata_cast_title) + cast)
        if (!crew.isNullOrEmpty()) addAll(listOf(R.string.video_metadata_crew_title) + crew)
    }

    fun clear() {
        items.clear()
        // Reports a full change, because every row is gone.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val roleView = holder.itemView.findViewById<TextView>(android.R.id.text2)
        // Rows are told apart by type: a credit shows its name and role, and anything else is a
        // title string id.
        if (item is Video.Credit) {
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = item.name
            roleView.setTextOrHide(item.role)
            holder.itemView.setOnClickListener { action(item) }
        } else {
            holder.itemView.findViewById<TextView>(android.R.id.text1).setText(item as Int)
            roleView.setTextOrHide(null)
            // Rows are recycled, so a title row must drop any listener that a credit row left
            // behind.
            holder.itemView.setOnClickListener(null)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
