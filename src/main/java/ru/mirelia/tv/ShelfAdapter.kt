/*
 * Shows home shelves, each a title, an optional "all" link and a horizontal poster list. setAll
 * drops empty rows and redraws, and each bind builds a fresh PosterAdapter for its row. onCard is
 * read at bind time, so set it before setAll; onHeader is read at tap time.
 */
package ru.mirelia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ShelfAdapter : RecyclerView.Adapter<ShelfAdapter.VH>() {
    val rows = ArrayList<HomeRow>()
    var onCard: (CardItem) -> Unit = {}
    var onHeader: (HomeRow) -> Unit = {}

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.shelfTitle)
        val all: TextView = v.findViewById(R.id.shelfAll)
        val list: RecyclerView = v.findViewById(R.id.shelfList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_shelf, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val row = rows[i]
        h.title.text = row.title
        val pa = PosterAdapter().also { it.onClick = onCard }
        pa.setAll(row.items)
        h.list.layoutManager = LinearLayoutManager(h.list.context, LinearLayoutManager.HORIZONTAL, false)
        h.list.adapter = pa
        // The link shows if any of the three more fields is set, so a row with only moreSort still
        // gets it.
        val hasMore = row.moreType != null || row.moreSort != null || row.moreCategory != null
        h.all.visibility = if (hasMore) View.VISIBLE else View.GONE
        if (hasMore) {
            h.title.setOnClickListener { onHeader(row) }
            h.all.setOnClickListener { onHeader(row) }
        } else {
            // Holders are recycled, so without clearing, a holder reused from a row with more
            // would still call onHeader for that old row.
            h.title.setOnClickListener(null); h.all.setOnClickListener(null)
        }
    }

    fun setAll(list: List<HomeRow>) {
        // Empty rows are dropped, so positions in rows can differ from positions in list.
        rows.clear(); rows.addAll(list.filter { it.items.isNotEmpty() }); notifyDataSetChanged()
    }
}
