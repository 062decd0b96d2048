/*
 * Shows catalog cards in a grid, filled either by one Api.listSource call when a source is set or
 * page by page through Api.catalog. onViewCreated reads the filters, sizes the grid and starts the
 * first load. loadView replaces the grid with one server page plus the sort bar, then chains
 * loadMore calls until needMore says the screen is filled. refreshNav keeps a single PageNav at
 * the end of the list. The shared loading flag allows one request at a time, and clicks made
 * during a load are stored in pendingView and replayed from that load's finally block.
 */
package ru.mirelia.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/**
 * Каталог: сетка на ShelfItemsAdapter, клик по карточке открывает DetailsActivity.
 * Данные отдаёт Api.catalog (постранично) или Api.listSource (если задан source).
 *
 * Пока грузится сортировка/страница, сетка не очищается, а приглушается,
 * и показывается тонкая полоса загрузки. Первый экран — лоадер по центру.
 */
class CatalogFragment : Fragment() {

    private var type: String? = null
    private var genre: String? = null
    private var category: String? = null
    private var sort: String? = null
    private var source: String? = null

    private val itemsAdapter = ShelfItemsAdapter { onItemClick(it) }
    /**
     * Placeholder only; onViewCreated recomputes it from the screen width before the layout
     * manager is built.
     */
    private var cols = 5
    private var viewPage = 1       // страница, с которой начат показ
    private var page = 1           // следующая к загрузке
    private var totalPages = 1
    private var cardCount = 0
    private var loading = false
    private var pendingView: Int? = null
    private var didFocus = false
    private var gridDimmed = false
    private var gridView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_catalog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = requireActivity().intent
        type = arg(intent, ARG_TYPE)
        genre = arg(intent, ARG_GENRE)
        category = arg(intent, ARG_CATEGORY)
        sort = arg(intent, ARG_SORT)
        source = arg(intent, ARG_SOURCE)
        // Worked numbers: 960 dp gives (960 − 56) / 200 = 4 columns, and 1280 dp gives 1224 / 200
        // = 6. Narrow screens are raised to at least 4 columns.
        cols = ((resources.configuration.screenWidthDp - 56) / 200).coerceAtLeast(4)
        val lm = GridLayoutManager(requireContext(), cols)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Items the adapter reports as full-span take all cols cells of a row, and every other
            // item takes one cell.
            override fun getSpanSize(pos: Int) = if (itemsAdapter.isSpanFull(pos)) cols else 1
        }
        val grid = view.findViewById<RecyclerView>(R.id.catalogGrid)
        grid.layoutManager = lm
        grid.adapter = itemsAdapter
        // Без анимации: смена сетки/сортировки и стык чанков не дёргают кадры.
        grid.itemAnimator = null
        gridView = grid
        // Ширина карточки = (грид − отступы) / колонки — без дыр по краям.
        grid.post {
            val w = (grid.width - grid.paddingStart - grid.paddingEnd) / cols
            // w is 0 before the first layout. A rebind happens only when the width really changed.
            // For example, 1600 px minus 48 + 48 padding over 6 columns gives 250.
            if (w > 0 && w != itemsAdapter.cardWidthPx) {
                itemsAdapter.cardWidthPx = w
                itemsAdapter.notifyDataSetChanged()
            }
        }
        if (source != null) loadSource() else loadView(1)
    }

    /**
     * Fragment arguments take precedence. newInstance also stores nulls, so a null argument falls
     * back to the activity's intent extra.
     */
    private fun arg(i: Intent, k: String): String? =
        arguments?.getString(k) ?: i.getStringExtra(k)

    private fun onItemClick(item: Any) {
        when {
            item is CardItem -> startActivity(DetailsActivity.intent(requireContext(), item.id))
            item is ActionItem && item.id.startsWith("page:") -> {
                // A page id whose number does not parse is ignored.
                val p = item.id.removePrefix("page:").toIntOrNull() ?: return
                dimGrid(true); loadUi(true)
                // While a load runs, loadView returns at once, so the target is stored and
                // replayed when the running load finishes. Only the last click survives.
                if (loading) pendingView = p
                loadView(p)
            }
            item is ActionItem && item.id.startsWith("sort:") -> {
                val s = item.id.removePrefix("sort:")
                // Clicking the sort that is already active does nothing.
                if (s != sort) {
                    sort = s
                    // Сразу обновляем только полосу сортировки, сетку — по результату.
                    itemsAdapter.replaceFirst(SortBar(s, SORTS))
                    dimGrid(true); loadUi(true)
                    if (loading) pendingView = 1
                    loadView(1)
                }
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_GENRE = "genre"
        private const val ARG_CATEGORY = "category"
        private const val ARG_SORT = "sort"
        private const val ARG_SOURCE = "source"

        /** Варианты сортировки: Новинки/Рейтинг/Популярные/По году. */
        private val SORTS = listOf(
            SortOpt("new", "Новинки"),
            SortOpt("rating", "Рейтинг"),
            SortOpt("votes", "Популярные"),
            SortOpt("year", "По году")
        )

        fun newInstance(
            type: String? = null, genre: String? = null, category: String? = null,
            sort: String? = null, source: String? = null
        ) = CatalogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TYPE, type)
                putString(ARG_GENRE, genre)
                putString(ARG_CATEGORY, category)
                putString(ARG_SORT, sort)
                putString(ARG_SOURCE, source)
            }
        }
    }

    /** Шапка с сортировкой — только для каталога (без source). */
    private fun withChrome(cards: List<CardItem>): List<Any> {
        val out = ArrayList<Any>(cards.size + 1)
        // The bar highlights "new" when sort is null, while the API call still receives null.
        if (source == null) out += SortBar(sort ?: "new", SORTS)
        out.addAll(cards)
        return out
    }

    // ── состояния: полоса загрузки + приглушение грида ────────────────────

    /** catLoadBar — тонкая полоса загрузки, catLoading — лоадер по центру
     *  при пустой или приглушённой сетке. */
    private fun loadUi(show: Boolean) {
        view?.findViewById<View>(R.id.catLoadBar)?.visibility =
            if (show) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.catLoading)?.visibility =
            if (show && (itemsAdapter.itemCount == 0 || gridDimmed)) View.VISIBLE
            else View.GONE
    }

    private fun dimGrid(dim: Boolean) {
        // Skips the call if the grid is already in that state, so the same fade is not restarted.
        if (gridDimmed == dim) return
        gridDimmed = dim
        gridView?.animate()?.alpha(if (dim) 0.3f else 1f)?.setDuration(180)?.start()
    }

    // ── загрузка: страница сервера → сетка ─────────────────────────────────

    private fun loadSource() {
        // Runs once. Unlike the paged loads, it never reads pendingView and never chains further
        // loads.
        if (loading) return
        loading = true
        loadUi(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val cards = Api.listSource(source!!)
                cardCount = cards.size
                itemsAdapter.setItems(cards)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                loading = false
                loadUi(false)
                activity?.let { LoaderOverlay.hide(it) }
                focusFirstCard()
            }
        }
    }

    /** PageNav — последним элементом, только для каталога с несколькими страницами. */
    private fun refreshNav() {
        // Drops the old navigation row first, so at most one PageNav exists and it stays last.
        if (itemsAdapter.lastItem() is PageNav) itemsAdapter.removeLast()
        if (source == null && totalPages > 1 && cardCount > 0)
            itemsAdapter.addAll(listOf(PageNav(viewPage, totalPages)))
    }

    /** Экран недозаполнен или последний ряд неполный, и ещё есть страницы —
     *  догружаем, но не дальше 7 страниц от viewPage. */
    private fun needMore(): Boolean {
        // With 5 columns the screen target is 30 cards. 20 cards are short, and so are 32, because
        // 32 % 5 = 2 leaves a ragged last row. The page − viewPage < 7 check caps the view at
        // seven pages, from viewPage through viewPage + 6.
        val short = cardCount < cols * 6 || (cardCount % cols != 0)
        return short && (page - viewPage) < 7 && page <= totalPages
    }

    /** Один раз ставит фокус на первую карточку (после шапки сортировки, если она есть). */
    private fun focusFirstCard() {
        if (didFocus) return
        didFocus = true
        val grid = gridView ?: return
        grid.postDelayed({
            // The fragment may have been detached during the 120 ms delay.
            if (!isAdded) return@postDelayed
            // Position 0 holds the sort bar in catalog mode, so focus goes to position 1.
            val pos = if (source == null) 1 else 0
            grid.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        }, 120)
    }

    private fun loadView(p: Int) {
        // totalPages starts at 1, so the first loadView(1) passes and later page numbers are
        // checked against the last server total.
        if (source != null || loading || p < 1 || p > totalPages || !isAdded || view == null) return
        loading = true
        loadUi(true)
        viewLifecycleOwner.lifecycleScope.launch {
            var failed = false
            try {
                val (cards, total) = Api.catalog(type, genre, null, sort, p, category)
                totalPages = total
                viewPage = p
                page = p + 1
                cardCount = cards.size
                // Scrolls to the top before replacing items, so the new page is shown from its
                // start.
                gridView?.scrollToPosition(0)
                itemsAdapter.setItems(withChrome(cards))
            } catch (e: Exception) {
                failed = true
                // On failure the old cards stay visible. The toast appears only when nothing has
                // been shown yet.
                if (cardCount == 0)
                    Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                loading = false
                refreshNav()
                activity?.let { LoaderOverlay.hide(it) }
                focusFirstCard()
                // pendingView is cleared before the replay, because the replayed load reads it
                // again in its own finally block.
                val pv = pendingView; pendingView = null
                // The grid stays dimmed and the bar stays up through the replayed load.
                if (pv != null) loadView(pv)
                else {
                    dimGrid(false)
                    // Loads chain until needMore is false or a load fails. The bar is hidden only
                    // at the end, so it stays up across the whole chain.
                    if (!failed && needMore()) loadMore() else loadUi(false)
                }
            }
        }
    }

    /** Догружает следующую страницу в конец ленты. */
    private fun loadMore() {
        if (source != null || loading || page > totalPages || !isAdded || view == null) return
        loading = true
        loadUi(true)
        viewLifecycleOwner.lifecycleScope.launch {
            var failed = false
            try {
                val (cards, total) = Api.catalog(type, genre, null, sort, page, category)
                totalPages = total
                // page always points at the next unfetched server page.
                page++
                cardCount += cards.size
                // The nav row is removed before the new cards are appended, so the cards follow
                // the earlier ones directly. refreshNav then puts the nav row back at the end.
                if (itemsAdapter.lastItem() is PageNav) itemsAdapter.removeLast()
                itemsAdapter.addAll(cards)
            } catch (e: Exception) {
                failed = true
                if (cardCount == 0)
                    Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                loading = false
                refreshNav()
                activity?.let { LoaderOverlay.hide(it) }
                // Consumed the same way as in loadView. A page or sort click made during an append
                // therefore replaces the whole grid afterwards.
                val pv = pendingView; pendingView = null
                if (pv != null) loadView(pv)
                else {
                    dimGrid(false)
                    if (!failed && needMore()) loadMore() else loadUi(false)
                }
            }
        }
    }
}
