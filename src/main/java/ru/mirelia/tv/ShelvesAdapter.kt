/*
 * Shows a TV home screen as a vertical list: an optional heroes row at position 0, followed by one
 * horizontal row per shelf. setShelves and setHeroes replace the data and redraw the whole list,
 * and the item count and every shelf index are shifted by one only while heroes exist. Each shelf
 * row owns its own ShelfItemsAdapter, and all shelf rows share one RecycledViewPool. The heroes
 * row runs its own timed carousel that stops while it is focused, detached or scrolling.
 */
package ru.mirelia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

/**
 * TV home adapter: an optional heroes row followed by horizontal shelves.
 * Holds a shared RecycledViewPool so the shelves' cards recycle across rows.
 */
class ShelvesAdapter(private val onClick: (Any?) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shelf positions in the list are offset by one whenever the heroes row is present.
     */
    private val shelves = mutableListOf<Shelf>()
    private var heroes: List<CardItem> = emptyList()
    private val pool = RecyclerView.RecycledViewPool()

    fun setShelves(list: List<Shelf>) {
        shelves.clear(); shelves.addAll(list); notifyDataSetChanged()
    }

    fun setHeroes(list: List<CardItem>) {
        heroes = list; notifyDataSetChanged()
    }

    /**
     * Both getItemCount and the shelf index in onBindViewHolder depend on this, so they always
     * agree on the offset.
     */
    private fun hasHero() = heroes.isNotEmpty()

    /**
     * For example, 2 heroes and 3 shelves give 1 + 3 = 4 rows, and 0 heroes give 3.
     */
    override fun getItemCount() = (if (hasHero()) 1 else 0) + shelves.size

    override fun getItemViewType(position: Int) =
        if (hasHero() && position == 0) VIEW_HERO else VIEW_SHELF

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(if (viewType == VIEW_HERO) R.layout.item_tv_heroes else R.layout.item_tv_shelf, parent, false)
        // Only shelf rows get the shared pool, so shelf cards can be recycled from one row to
        // another.
        return if (viewType == VIEW_HERO) HeroesVH(v, onClick) else ShelfVH(v, pool, onClick)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        when (h) {
            is HeroesVH -> h.items.setItems(heroes)
            is ShelfVH -> {
                // With heroes present, position 3 maps to shelves[2], because position 0 is the
                // heroes row.
                val s = shelves[position - (if (hasHero()) 1 else 0)]
                h.title.text = s.title
                h.items.setItems(s.items)
            }
        }
    }

    /** Single backdrop card with title and a meta line. */
    class HeroVH(v: View, onClick: (Any?) -> Unit) : RecyclerView.ViewHolder(v) {
        private val poster: ImageView = v.findViewById(R.id.heroPoster)
        private val title: TextView = v.findViewById(R.id.heroTitle)
        private val meta: TextView = v.findViewById(R.id.heroMeta)
        private var bound: CardItem? = null

        /**
         * The click reports the most recently bound card, and it does nothing until bind has run.
         */
        init { v.premiumFocus(1.02f); v.setOnClickListener { bound?.let(onClick) } }

        fun bind(t: CardItem) {
            bound = t
            title.text = t.title
            // A rating of 8.1, type tv, year 2019 and a blank quality give the star with 8.1, the
            // series label and 2019, joined by a middle dot. The quality is also dropped when it
            // matches the literal, ignoring case.
            meta.text = listOfNotNull(
                t.rating?.let { "★ $it" },
                if (t.type == "tv") "Сериал" else "Фильм",
                t.year?.toString(),
                t.quality?.takeIf { it.isNotBlank() && !it.equals("неизвестно", true) },
            ).joinToString(" · ")
            // The backdrop is preferred, and the poster is used only when there is no backdrop.
            val data = t.backdrop ?: t.poster
            val imageLoader: ImageLoader = Coil.imageLoader(poster.context)
            val request = ImageRequest.Builder(poster.context)
                .data(data)
                .target(poster)
                .crossfade(450)
                .size(1280, 720)
                .placeholder(R.drawable.poster_ph)
                .error(R.drawable.poster_ph)
                .build()
            imageLoader.enqueue(request)
        }
    }

    /** Home heroes: a horizontal row of backdrop cards (see HeroesAdapter). */
    class HeroesVH(v: View, onClick: (Any?) -> Unit) : RecyclerView.ViewHolder(v) {
        val grid: RecyclerView = v.findViewById(R.id.heroesGrid)
        val items = HeroesAdapter(onClick)

        init {
            grid.layoutManager = LinearLayoutManager(v.context, LinearLayoutManager.HORIZONTAL, false)
            // The snap helper settles the row on a card after a fling or a smooth scroll.
            LinearSnapHelper().attachToRecyclerView(grid)
            grid.adapter = items

            // Autoplay: every 5.5 s, advance the carousel by one card while the row
            // is attached, idle and no card holds focus — focus on a hero freezes it,
            // moving focus away resumes it.
            val tick = object : Runnable {
                override fun run() {
                    if (grid.isAttachedToWindow && !grid.hasFocus() &&
                        grid.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        val lm = grid.layoutManager as? LinearLayoutManager
                        val count = items.itemCount
                        if (lm != null && count > 1) {
                            // If no card is fully visible, the first partly visible card is used,
                            // and -1 means there is nothing to advance from.
                            val cur = lm.findFirstCompletelyVisibleItemPosition()
                                .takeIf { it >= 0 } ?: lm.findFirstVisibleItemPosition()
                            // Wraps around: with 4 cards and card 3 current, the next target is
                            // card 0.
                            if (cur >= 0) grid.smoothScrollToPosition((cur + 1) % count)
                        }
                    }
                    // Reposts on every tick: a detached row keeps it queued until it is
                    // attached again, so autoplay resumes when the row scrolls back.
                    grid.postDelayed(this, 5500)
                }
            }
            // Each heroes holder starts its own loop, and the first advance comes 5.5 s after the
            // holder is created.
            grid.postDelayed(tick, 5500)
        }
    }

    class ShelfVH(v: View, pool: RecyclerView.RecycledViewPool, onClick: (Any?) -> Unit) :
        RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.shelfTitle)
        val grid: RecyclerView = v.findViewById(R.id.shelfGrid)
        val items = ShelfItemsAdapter(onClick)

        init {
            grid.layoutManager = LinearLayoutManager(v.context, LinearLayoutManager.HORIZONTAL, false)
            // The pool is shared by all shelf rows of this adapter, so card views move between
            // rows.
            grid.setRecycledViewPool(pool)
            grid.adapter = items
        }
    }

    /**
     * onCreateViewHolder picks the layout and the holder by these values.
     */
    companion object { private const val VIEW_HERO = 1; private const val VIEW_SHELF = 0 }
}
