/*
 * Backs a poster grid: each CardItem is bound to an item_poster view with its image loaded by
 * Coil, its title and a year/rating line, and presses are passed to onClick and onLongClick.
 * setAll, append and removeAt change the items list and send the matching RecyclerView
 * notification.
 */
package ru.mirelia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/** Сетка постеров: постер + название + год/рейтинг. */
class PosterAdapter : RecyclerView.Adapter<PosterAdapter.VH>() {

    /**
     * Public list; changes made outside the methods below need their own notify call.
     */
    val items = ArrayList<CardItem>()
    var onClick: (CardItem) -> Unit = {}
    /** Долгое нажатие: получает карточку и её позицию. */
    var onLongClick: ((CardItem, Int) -> Unit)? = null

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val title: TextView = v.findViewById(R.id.title)
        val meta: TextView = v.findViewById(R.id.meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val it = items[position]
        // The same drawable shows while loading and when loading fails.
        val loader = Coil.imageLoader(holder.poster.context)
        loader.enqueue(
            ImageRequest.Builder(holder.poster.context)
                .data(it.poster)
                .target(holder.poster)
                .placeholder(R.drawable.poster_ph)
                .error(R.drawable.poster_ph)
                .build()
        )
        holder.title.text = it.title
        // Missing parts are dropped: year 2010 with rating 8.0 gives "2010   ★ 8.0", while a year
        // alone gives "2010".
        holder.meta.text = listOfNotNull(
            it.year?.toString(),
            it.rating?.let { r -> "★ %.1f".format(r) }
        ).joinToString("   ")
        holder.itemView.setOnClickListener { _ -> onClick(it) }
        holder.itemView.setOnLongClickListener { _ ->
            val pos = items.indexOf(it)
            val cb = onLongClick
            if (pos >= 0 && cb != null) { cb(it, pos); true } else false
        }
    }

    fun setAll(list: List<CardItem>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun append(list: List<CardItem>) {
        val start = items.size
        items.addAll(list); notifyItemRangeInserted(start, list.size)
    }

    /** Убрать карточку из сетки. */
    fun removeAt(i: Int) {
        if (i in items.indices) { items.removeAt(i); notifyItemRemoved(i) }
    }
}
