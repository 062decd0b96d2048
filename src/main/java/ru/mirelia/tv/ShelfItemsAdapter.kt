/*
 * Shows a mixed list of movie cards, action tiles, a page navigator and a sort bar in one
 * RecyclerView, choosing the view type by each item's class. The list lives in `items`, and every
 * mutator pairs its change with the matching notify call. All clicks go through the single
 * `onClick` callback: cards and action tiles pass their bound item, while page and sort chips pass
 * a new ActionItem whose id starts with "page:" or "sort:". Card size depends on `cardWidthPx`, so
 * the owner should set it before binding, and `isSpanFull` lets a grid layout give non-card items
 * the whole row.
 */
package ru.mirelia.tv

import android.content.res.Configuration
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation

/**
 * Адаптер «ленты» с разными типами элементов: обычная карточка фильма ([CardItem], VIEW_CARD),
 * большая кнопка-действие ([ActionItem], VIEW_ACTION), кнопки постраничной навигации ([PageNav], VIEW_PAGENAV)
 * и панель сортировки ([SortBar], VIEW_SORTBAR). Все типы, кроме карточки, занимают всю ширину строки.
 */
class ShelfItemsAdapter(private val onClick: (Any) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns these codes and onCreateViewHolder switches on them to pick a layout
     * and holder class.
     */
    companion object {
        const val VIEW_CARD = 0
        const val VIEW_ACTION = 1
        const val VIEW_PAGENAV = 2
        const val VIEW_SORTBAR = 3
    }

    /**
     * Backing list shared by every mutator and by getItemViewType and onBindViewHolder.
     */
    private val items = ArrayList<Any>()
    fun setItems(list: List<Any>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    /** Дописать элементы в конец — не сбрасывая скролл. */
    fun addAll(list: List<Any>) {
        if (list.isEmpty()) return
        // The old size is captured before appending so the inserted range starts at the first new
        // index; for example, 10 items plus 5 new gives notifyItemRangeInserted(10, 5).
        val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size)
    }
    /** Последний элемент или null, если список пуст. */
    fun lastItem(): Any? = items.lastOrNull()
    /** Заменить элемент в позиции 0 на другой. */
    fun replaceFirst(item: Any) { if (items.isNotEmpty()) { items[0] = item; notifyItemChanged(0) } }
    /** Снять ПОСЛЕДНИЙ элемент. */
    fun removeLast() { if (items.isNotEmpty()) { items.removeAt(items.size - 1); notifyItemRemoved(items.size) } }
    /** Ширина колонки под карточку в пикселях; 0 — не задана. */
    var cardWidthPx: Int = 0
    /** Элемент тянется на всю ширину строки: кнопки-действия, пейджер, панель сортировки. */
    fun isSpanFull(pos: Int): Boolean {
        // getOrNull returns false for an out-of-range position instead of throwing, so a span
        // lookup past the end reports a normal-width item.
        val it = items.getOrNull(pos) ?: return false
        return it is ActionItem || it is PageNav || it is SortBar
    }

    override fun getItemCount(): Int = items.size
    /**
     * Any class other than these three maps to VIEW_CARD, so every other item must be a CardItem
     * because onBindViewHolder casts it.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ActionItem -> VIEW_ACTION
        is PageNav -> VIEW_PAGENAV
        is SortBar -> VIEW_SORTBAR
        else -> VIEW_CARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_ACTION -> ActionVH(inf.inflate(R.layout.item_tv_action, parent, false), onClick)
            VIEW_PAGENAV -> PageNavVH(inf.inflate(R.layout.item_pagination, parent, false), onClick)
            VIEW_SORTBAR -> SortBarVH(inf.inflate(R.layout.item_sortbar, parent, false), onClick)
            else -> CardVH(inf.inflate(R.layout.item_tv_card, parent, false), onClick, this)
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        // The holder class was chosen from this position's view type, so each cast matches the
        // item it was created for.
        when (h) {
            is CardVH -> h.bind(items[position] as CardItem)
            is ActionVH -> h.bind(items[position] as ActionItem)
            is PageNavVH -> h.bind(items[position] as PageNav)
            is SortBarVH -> h.bind(items[position] as SortBar)
        }
    }

    private class ActionVH(v: View, onClick: (Any) -> Unit) : RecyclerView.ViewHolder(v) {
        private val icon = v.findViewById<ImageView>(R.id.icon)
        private val label = v.findViewById<TextView>(R.id.label)
        private val sub = v.findViewById<TextView>(R.id.sub)
        private val count = v.findViewById<TextView>(R.id.count)
        /**
         * The click listener is set once in init and reads `bound`, so a recycled holder reports
         * the item it currently shows; before the first bind, a click does nothing.
         */
        private var bound: Any? = null
        init {
            v.premiumFocus(1.05f)
            v.setOnClickListener { bound?.let(onClick) }
        }
        fun bind(a: ActionItem) {
            bound = a
            label.text = a.label
            icon.setImageResource(if (a.icon != 0) a.icon else R.drawable.ic_grid)
            // Если [ActionItem.sub] — число, оно идёт в count, а под заголовком — описание.
            val n = a.sub?.trim()?.toIntOrNull()
            // A trimmed numeric sub such as " 3 " shows "3" in count with "открыть список" below,
            // and "0" gives "пока пусто"; a non-numeric sub such as "abc" hides count and shows as
            // is.
            if (n != null) {
                count.visibility = View.VISIBLE; count.text = n.toString()
                sub.text = if (n == 0) "пока пусто" else "открыть список"
            } else {
                count.visibility = View.GONE
                sub.text = a.sub ?: ""
            }
            // Hides the subtitle line when there is no text, for example when sub is null.
            sub.visibility = if (sub.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private class CardVH(v: View, onClick: (Any) -> Unit, private val adapter: ShelfItemsAdapter) : RecyclerView.ViewHolder(v) {
        private val poster = v.findViewById<ImageView>(R.id.poster)
        private val title = v.findViewById<TextView>(R.id.title)
        private val meta = v.findViewById<TextView>(R.id.meta)
        private val rating = v.findViewById<TextView>(R.id.rating)
        private val quality = v.findViewById<TextView>(R.id.quality)
        private val progress = v.findViewById<ProgressBar>(R.id.progress)
        private var bound: Any? = null
        init {
            v.premiumFocus()
            v.setOnClickListener { bound?.let(onClick) }
        }
        fun bind(t: CardItem) {
            // Плакаты должны быть РАВНЫ по размеру — задаём ширину/высоту явно (а не wrap_content),
            // иначе они разной высоты (текст под ними не выровнен).
            val mg = (6 * itemView.resources.displayMetrics.density).toInt()
            when {
                // Existing layout params are reused and fresh ones are created only when none
                // exist. Height is 1.5 times width, so cardWidthPx 300 at density 2 gives a
                // 288×432 card.
                adapter.cardWidthPx > 0 -> itemView.layoutParams = (itemView.layoutParams ?: ViewGroup.LayoutParams(0, 0))
                    .also { it.width = adapter.cardWidthPx - mg; it.height = (it.width * 3) / 2 }
                // портрет: ширина не задана — фиксированный размер карточки
                itemView.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                    // This branch runs only in portrait with no width set and uses 144×216dp, the
                    // same 2:3 ratio. In landscape with no width, the layout params are left as
                    // they are.
                    val d = itemView.resources.displayMetrics.density
                    itemView.layoutParams = (itemView.layoutParams ?: ViewGroup.LayoutParams(0, 0)).also {
                        it.width = (144 * d).toInt(); it.height = (216 * d).toInt()
                    }
                }
            }
            bound = t
            // скруглённые углы плаката задаём кодом
            val radiusPx = 12f * itemView.resources.displayMetrics.density
            title.text = t.title
            // Null year or season is dropped before joining, so a film with only a year shows
            // "Фильм · 2019". Any type other than "tv" counts as a film.
            meta.text = listOf(if (t.type == "tv") "Сериал" else "Фильм", t.year?.toString(), t.season)
                .filterNotNull().joinToString(" · ")
            // A null, zero or negative rating hides the badge, and a positive one shows with one
            // decimal, for example 8.0 shows as "★ 8.0".
            rating.visibility = if ((t.rating ?: 0.0) > 0.0) View.VISIBLE else View.GONE
            rating.text = t.rating?.let { "★ %.1f".format(it) } ?: ""
            quality.visibility = if (t.quality.isNullOrBlank()) View.GONE else View.VISIBLE
            quality.text = t.quality ?: ""
            // The progress fraction is scaled by 100, so 0.37 becomes 37. Values of 0.01 or less
            // hide the bar.
            if (t.progress > 0.01f) { progress.visibility = View.VISIBLE; progress.progress = (t.progress * 100).toInt() }
            else progress.visibility = View.GONE
            // The same drawable serves as placeholder and error image, and the rounded corners use
            // a 12dp radius.
            poster.load(t.poster) {
                crossfade(180)
                placeholder(R.drawable.tv_card_bg)
                error(R.drawable.tv_card_bg)
                transformations(RoundedCornersTransformation(radiusPx))
            }
        }
    }

    /** Постраничный пейджер: «« ‹ [1] … [4] [5] [6] … [12] › »». Номера — фокусируемые кнопки. */
    private class PageNavVH(v: View, private val onClick: (Any) -> Unit) : RecyclerView.ViewHolder(v) {
        private val row = v.findViewById<LinearLayout>(R.id.pgRow)

        fun bind(nav: PageNav) {
            // Chips are rebuilt on every bind because the holder may be reused for a different
            // page state.
            row.removeAllViews()
            val ctx = row.context
            val dp = row.resources.displayMetrics.density

            // A null target makes the chip unfocusable, dimmed and without a click listener, which
            // is how disabled arrows and ellipses are drawn.
            fun addChip(text: String, target: Int?, current: Boolean = false) {
                val tv = TextView(ctx).apply {
                    this.text = text
                    textSize = 15f
                    gravity = Gravity.CENTER
                    minWidth = (46 * dp).toInt()
                    setPadding((14 * dp).toInt(), (9 * dp).toInt(), (14 * dp).toInt(), (9 * dp).toInt())
                    isSelected = current
                    isFocusable = (target != null)
                    setTextColor(when { current -> 0xFFFFFFFF.toInt(); target != null -> 0xFFE6E9F0.toInt(); else -> 0xFF5A6274.toInt() })
                    setBackgroundResource(if (current) R.drawable.pg_chip_cur else R.drawable.pg_chip)
                }
                if (target != null) {
                    tv.premiumFocus(1.08f)
                    // The chip's own text goes out as the label, and the id carries the target
                    // page.
                    tv.setOnClickListener { onClick(ActionItem("page:$target", text)) }
                }
                val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = (7 * dp).toInt() }
                row.addView(tv, lp)
            }

            val total = nav.total; val p = nav.page
            addChip("«", if (p > 1) 1 else null)
            addChip("‹", if (p > 1) p - 1 else null)

            // Up to five page numbers around the current page are shown, clamped to 1..total. For
            // p=5 and total=12, lo=3 and hi=7, giving « ‹ 1 … 3 4 5 6 7 … 12 › ».
            val lo = (p - 2).coerceAtLeast(1); val hi = (p + 2).coerceAtMost(total)
            // An ellipsis appears only when at least one page is skipped, so lo=2 adds just "1"
            // before the window.
            if (lo > 1) { addChip("1", 1); if (lo > 2) addChip("…", null) }
            for (i in lo..hi) addChip(i.toString(), i, current = i == p)
            if (hi < total) { if (hi < total - 1) addChip("…", null); addChip(total.toString(), total) }

            addChip("›", if (p < total) p + 1 else null)
            addChip("»", if (p < total) total else null)
        }
    }

    private class SortBarVH(v: View, private val onClick: (Any) -> Unit) : RecyclerView.ViewHolder(v) {
        private val row = v.findViewById<LinearLayout>(R.id.sortRow)

        fun bind(bar: SortBar) {
            row.removeAllViews()
            val ctx = row.context
            val dp = row.resources.displayMetrics.density

            fun addChip(opt: SortOpt) {
                // Exactly the option whose key equals bar.current is drawn as selected; if none
                // matches, no chip is highlighted.
                val cur = opt.key == bar.current
                val tv = TextView(ctx).apply {
                    text = opt.label
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setPadding((16 * dp).toInt(), (9 * dp).toInt(), (16 * dp).toInt(), (9 * dp).toInt())
                    isSelected = cur
                    isFocusable = true
                    setTextColor(if (cur) 0xFFFFFFFF.toInt() else 0xFFE6E9F0.toInt())
                    setBackgroundResource(if (cur) R.drawable.pg_chip_cur else R.drawable.pg_chip)
                }
                tv.premiumFocus(1.08f)
                // The click sends the option key in a "sort:" id with the option label.
                tv.setOnClickListener { onClick(ActionItem("sort:${opt.key}", opt.label)) }
                val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = (8 * dp).toInt() }
                row.addView(tv, lp)
            }
            // Chips appear in the order of bar.options.
            bar.options.forEach(::addChip)
        }
    }
}
