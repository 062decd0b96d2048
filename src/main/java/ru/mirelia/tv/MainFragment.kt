/*
 * Builds a TV home screen on top of a Leanback BrowseSupportFragment. The fragment hides
 * Leanback's own title, headers and rows and lays its own content layout and a left navigation
 * sidebar over them. onViewCreated installs the Back handler and posts setupViews, which inflates
 * the shelves list and binds the sidebar items. onResume sends non-TV devices to the phone shell;
 * otherwise it posts load, which fetches the user and home data and rebuilds the shelves only when
 * their signature changes. Sidebar categories open a CatalogFragment inline in catHost with
 * animations, and Back closes it first.
 */
package ru.mirelia.tv

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.ImageRequest

import kotlinx.coroutines.launch

class MainFragment : BrowseSupportFragment() {

    // адаптер Leanback нужен только как заглушка для BrowseSupportFragment:
    // его полосы не показываются, вместо них рендерим свой контент + sidebar
    private val leanbackAdapter = ArrayObjectAdapter(
        ListRowPresenter(0, false).apply { shadowEnabled = false }
    )

    /**
     * These three views stay null until setupViews runs, so every use goes through a safe call and
     * does nothing before then.
     */
    private var shelvesView: RecyclerView? = null
    private var emptyWrap: View? = null
    private var homeEmpty: TextView? = null
    /**
     * Clicks on every card and action tile in the shelves and heroes go to onItemClick.
     */
    private val shelvesAdapter = ShelvesAdapter { item -> onItemClick(item) }

    private var accountLabel: TextView? = null
    /**
     * Filled by build and read by onAction, so an "All" tile only needs to carry the string
     * "more:<key>" to find its row's filters.
     */
    private val rowsByKey = HashMap<String, HomeRow>()
    /**
     * Keyed by the sidebar item's view id and filled by bindNavItem. showCategory and hideCategory
     * walk it to set or clear the selected state.
     */
    private val navViews = HashMap<Int, View>()
    /**
     * The last result of Api.me(). While it is null, or has no user, the account item is labelled
     * as login and a click on it opens LoginActivity.
     */
    private var me: Me? = null
    /**
     * The signature of the content last passed to build. load compares each new signature with it
     * to decide whether the shelves need rebuilding.
     */
    private var lastSig: String = ""

    /**
     * Any item that is neither a card nor an action is ignored.
     */
    private fun onItemClick(item: Any?) {
        if (item is CardItem) {
            startActivity(DetailsActivity.intent(requireContext(), item.id))
        } else if (item is ActionItem) {
            onAction(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // убираем системную шапку и полосы Leanback — вместо них свой контент
        title = null
        view.findViewById<View>(androidx.leanback.R.id.browse_title_group)?.visibility = View.GONE
        // With the headers hidden and their Back transition off, Leanback's header panel never
        // shows and never consumes Back. Back is handled by the callback below instead.
        setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN)
        setHeadersTransitionOnBackEnabled(false)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bg))

        // свой контент строим после того, как разметка Leanback уже готова
        view.post { if (isAdded) setupViews(view) }

        // Back: закрыть категорию → фокус на sidebar → системный Back
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // An open category is closed first, before any focus move or system Back.
                    if (catVisible) { hideCategory(); return }
                    // фокус не в sidebar → на «Поиск»; уже в sidebar → системный Back
                    val sidebar = view.findViewById<View>(R.id.navSidebar)
                    // If setupViews has not run yet, there is no sidebar, so Back goes straight to
                    // the system branch.
                    if (sidebar != null && !sidebar.hasFocus()) {
                        sidebar.findViewById<View>(R.id.navSearch)?.requestFocus()
                    } else {
                        // Disable this callback while re-dispatching. Otherwise the dispatcher
                        // would call this same callback again and Back would never reach the
                        // system; it is enabled again for when the activity comes back.
                        isEnabled = false
                        activity?.onBackPressedDispatcher?.onBackPressed()
                        isEnabled = true
                    }
                }
            })

        // пустая полоса для BrowseSupportFragment (не видна, заголовки скрыты)
        leanbackAdapter.add(ListRow(HeaderItem(""), ArrayObjectAdapter(CardPresenter())))
        // The one empty row only satisfies BrowseSupportFragment's need for an adapter. Its dock
        // is hidden in setupViews.
        setAdapter(leanbackAdapter)
    }

    private fun setupViews(root: View) {
        val ctx = requireContext()
        // The sidebar width becomes the content's start margin, so the shelves begin to the right
        // of the sidebar instead of under it.
        val sidebarW = resources.getDimensionPixelSize(R.dimen.nav_panel_width)
        // If the root is not a ViewGroup, nothing is built and all the nullable views stay null.
        val frame = root as? ViewGroup ?: return
        // прячем доки Leanback, поверх кладём свой контент
        frame.findViewById<View>(androidx.leanback.R.id.browse_container_dock)?.visibility = View.GONE
        frame.findViewById<View>(androidx.leanback.R.id.browse_headers_dock)?.visibility = View.GONE

        // The layout is inflated without attaching, so it can be added with explicit match-parent
        // params that carry the margin.
        val content = LayoutInflater.from(ctx).inflate(R.layout.content_home, frame, false)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            // отступ под sidebar
            marginStart = sidebarW
        }
        frame.addView(content, lp)
        // homeRoot is lateinit and is assigned only here. catHost is also set here, and
        // showCategory returns early until it is.
        homeRoot = content
        catHost = content.findViewById(R.id.catHost)

        shelvesView = content.findViewById(R.id.homeShelves)
        homeEmpty = content.findViewById(R.id.homeEmpty)
        emptyWrap = content.findViewById(R.id.homeEmptyWrap)
        content.findViewById<View>(R.id.homeRetry)?.let { retry ->
            retry.premiumFocus(1.08f)
            // Retry simply runs the whole load again.
            retry.setOnClickListener { load() }
        }
        shelvesView?.let { rv ->
            rv.layoutManager = LinearLayoutManager(ctx)
            rv.adapter = shelvesAdapter
        }

        // левый sidebar с навигацией
        val sidebar = LayoutInflater.from(ctx).inflate(R.layout.nav_sidebar, frame, false)
        // The sidebar is added after the content, so it is drawn above it.
        frame.addView(sidebar)
        // A local shorthand that binds an item of this sidebar.
        fun nav(id: Int, icon: Int, label: String, action: () -> Unit) = bindNavItem(sidebar, id, icon, label, action)

        // категории открываются inline в catHost, sidebar остаётся видимым
        nav(R.id.navSearch, R.drawable.ic_search, "Поиск") { startActivity(Intent(ctx, SearchActivity::class.java)) }
        // Each category passes exactly one filter (sort, type or category) plus its own nav id,
        // which marks it as selected.
        nav(R.id.navNew, R.drawable.ic_nav_news, "Новинки") { showCategory(R.id.navNew, sort = "new") }
        nav(R.id.navMovies, R.drawable.ic_nav_films, "Фильмы") { showCategory(R.id.navMovies, type = "movie") }
        nav(R.id.navSeries, R.drawable.ic_nav_series, "Сериалы") { showCategory(R.id.navSeries, type = "tv") }
        nav(R.id.navCartoons, R.drawable.ic_nav_new, "Мультфильмы") { showCategory(R.id.navCartoons, category = "multfilmy") }
        nav(R.id.navAnime, R.drawable.ic_nav_star, "Аниме") { showCategory(R.id.navAnime, category = "anime") }
        nav(R.id.navDoramas, R.drawable.ic_nav_heart, "Дорамы") { showCategory(R.id.navDoramas, category = "doramy") }
        nav(R.id.navTvShow, R.drawable.ic_tv_devices, "ТВ-Шоу") { showCategory(R.id.navTvShow, category = "tv-shou") }
        // авторизован → профиль, иначе вход
        nav(R.id.navAccount, R.drawable.ic_user, "Аккаунт") {
            // The field is read at click time, so the choice reflects the most recent successful
            // load.
            val me = me
            if (me?.user != null) {
                startActivity(Intent(ctx, ProfileActivity::class.java))
            } else {
                startActivity(Intent(ctx, LoginActivity::class.java))
            }
        }
        // подпись пункта аккаунта меняется после загрузки /me
        val accTab = sidebar.findViewById<View>(R.id.navAccount)
        // The label is kept so that load can relabel it. Calling updateAccountItem right away
        // shows the login label until me is loaded.
        accountLabel = accTab?.findViewById(R.id.navLabel)
        updateAccountItem()
    }

    /**
     * Иконка, подпись, цвет по фокусу и обработчик нажатия для пункта sidebar.
     */
    private fun bindNavItem(root: View, id: Int, icon: Int, label: String, onClick: () -> Unit) {
        // If the id is not found, nothing is bound and the item is not registered in navViews.
        val item = root.findViewById<View>(id) ?: return
        item.findViewById<ImageView>(R.id.navIcon)?.setImageResource(icon)
        item.findViewById<TextView>(R.id.navLabel)?.text = label
        val active = ContextCompat.getColor(root.context, R.color.white)
        val dim = ContextCompat.getColor(root.context, R.color.dim)
        // в фокусе — белый и жирный, иначе приглушённый
        item.setOnFocusChangeListener { v, f ->
            v.findViewById<ImageView>(R.id.navIcon)?.imageTintList = ColorStateList.valueOf(if (f) active else dim)
            v.findViewById<TextView>(R.id.navLabel)?.apply {
                setTextColor(if (f) active else dim)
                setTypeface(null, if (f) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            }
        }
        item.setOnClickListener { onClick() }
        // Registration here is what lets showCategory highlight this item later.
        navViews[id] = item
    }

    // категория показывается в catHost поверх полок главной
    private lateinit var homeRoot: View
    private var catHost: View? = null
    private var catVisible = false
    /**
     * Returns without doing anything until setupViews has set catHost.
     */
    private fun showCategory(navId: Int, type: String? = null, category: String? = null, sort: String? = null) {
        val host = catHost ?: return
        // Exactly one item, the one matching navId, ends up selected.
        navViews.forEach { (id, v) -> v.isSelected = (id == navId) }
        // Replacing means switching categories swaps the fragment in place.
        // commitAllowingStateLoss avoids an exception if state has already been saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.catHost, CatalogFragment.newInstance(type, category = category, sort = sort))
            .commitAllowingStateLoss()
        // главная гаснет, категория проявляется с подъёмом
        val d = resources.displayMetrics.density
        // Running animations are cancelled first, so a show that interrupts a hide does not end
        // with the two fighting over alpha.
        shelvesView?.animate()?.cancel(); emptyWrap?.animate()?.cancel()
        shelvesView?.animate()?.alpha(0f)?.setDuration(150)?.start()
        emptyWrap?.animate()?.alpha(0f)?.setDuration(150)?.start()
        host.animate().cancel()
        // The host starts invisible and 40 dp lower. For example, at density 2 it starts 80 px
        // down and rises to 0 over 300 ms.
        host.visibility = View.VISIBLE; host.alpha = 0f; host.translationY = 40 * d
        host.animate().alpha(1f).translationY(0f).setDuration(300)
            .setInterpolator(DecelerateInterpolator()).start()
        catVisible = true
    }

    /**
     * Returns if catHost was never set. The open flag then stays as it is.
     */
    private fun hideCategory() {
        val host = catHost ?: return
        navViews.forEach { (_, v) -> v.isSelected = false }
        // опускаем и гасим, затем убираем фрагмент категории
        val d = resources.displayMetrics.density
        host.animate().cancel()
        // The end action resets alpha and translation so the next showCategory starts from a known
        // state. The fragment is removed only after the fade finishes.
        host.animate().alpha(0f).translationY(36 * d).setDuration(220).withEndAction {
            host.visibility = View.GONE; host.alpha = 1f; host.translationY = 0f
            childFragmentManager.findFragmentById(R.id.catHost)?.let {
                childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }.start()
        // главная плавно возвращается
        shelvesView?.animate()?.cancel(); emptyWrap?.animate()?.cancel()
        // The 80 ms delay lets the shelves start returning while the category is still fading out.
        shelvesView?.animate()?.alpha(1f)?.setStartDelay(80)?.setDuration(260)?.start()
        emptyWrap?.animate()?.alpha(1f)?.setStartDelay(80)?.setDuration(260)?.start()
        // The flag clears immediately, so a second Back during the 220 ms fade takes the sidebar
        // branch.
        catVisible = false
    }

    /** подпись по /me: авторизован → «Аккаунт», гость → «Войти». */
    private fun updateAccountItem() {
        accountLabel?.text = if (me?.user != null) "Аккаунт" else "Войти"
    }

    override fun onResume() {
        super.onResume()
        val act = activity ?: return
        // The check runs on every resume. A non-TV device is sent to PhoneMainActivity and this
        // activity is finished.
        if (!ProfileActivity.isTv(act)) {
            // не ТВ → телефонная оболочка
            startActivity(Intent(act, PhoneMainActivity::class.java))
            act.finish()
            return
        }
        // load runs on every resume, so returning from login or profile refreshes the account
        // label and the shelves.
        view?.post { load() }
    }

    private fun load() {
        // The coroutine belongs to the view's lifecycle and is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // полки пересобираем только если содержимое или пользователь изменились
                me = Api.me()
                updateAccountItem()
                val home = Api.home()
                val sig = signature(home)
                // The rebuild is skipped only when the signature matches and shelves are already
                // shown. An empty adapter always triggers a rebuild.
                if (sig == lastSig && shelvesAdapter.itemCount > 0) {
                    // ничего не изменилось — оставляем полки как есть
                    emptyWrap?.visibility = View.GONE
                } else {
                    lastSig = sig
                    build(home)
                    prefetch(home)
                }
            } catch (e: Exception) {
                // Errors are shown only when nothing is on screen. If shelves already exist, a
                // failed refresh leaves them untouched with no message.
                if (shelvesAdapter.itemCount == 0) {
                    homeEmpty?.text = getString(R.string.error_network)
                    emptyWrap?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.homeRetry)?.requestFocus()
                    Toast.makeText(requireContext(), R.string.error_network,
                        Toast.LENGTH_LONG).show()
                }
            } finally {
                // The overlay is hidden whether the load succeeded or failed.
                activity?.let { LoaderOverlay.hide(it) }
            }
        }
    }

    /** предзагрузка фонов героев и постеров в кэш Coil */
    private fun prefetch(home: Home) {
        // Each call creates its own ImageLoader and enqueues requests without waiting for them.
        val ctx = context ?: return
        val loader = ImageLoader(ctx)
        for (h in home.heroes.take(3)) h.backdrop?.let { loader.enqueue(ImageRequest.Builder(ctx).data(it).build()) }
        // Takes up to eight posters per row, capped at 48 in total. For example, with 10 full rows
        // only the first six rows are prefetched. The lazy sequence stops at the cap.
        for (c in home.rows.asSequence().flatMap { it.items.take(8) }.take(48)) {
            c.poster?.let { loader.enqueue(ImageRequest.Builder(ctx).data(it).build()) }
        }
    }

    /** сигнатура контента и счётчиков пользователя — ключ «изменилось ли что-то» для пересборки */
    private fun signature(home: Home): String {
        val me = me
        return buildString {
            append(me?.user?.id ?: 0).append('|').append(me?.counts?.fav ?: 0).append(',').append(me?.counts?.wl ?: 0).append('|')
            for (r in home.rows) append(r.key).append('=').append(r.items.map { it.id }.joinToString(",")).append('|')
        }
    }

    private fun build(home: Home) {
        // rowsByKey нужен для действий "more:<key>"
        rowsByKey.clear()
        // Rows with no items produce no shelf and are not put into rowsByKey.
        val shelves = home.rows.mapNotNull { r ->
            if (r.items.isEmpty()) null else { rowsByKey[r.key] = r; Shelf(r.title, ArrayList<Any>(r.items).apply {
                // The "All" tile is appended only when the row has at least one filter to open a
                // catalog with.
                if (r.moreType != null || r.moreSort != null || r.moreCategory != null) add(ActionItem("more:${r.key}", "Все"))
            }) }
        }
        shelvesAdapter.setShelves(shelves)
        shelvesAdapter.setHeroes(home.heroes)
        // With no shelves the empty panel shows the loading text rather than the error text.
        emptyWrap?.visibility = if (shelves.isEmpty()) View.VISIBLE else View.GONE
        if (shelves.isEmpty()) homeEmpty?.text = getString(R.string.loading)
        // после привязки ставим фокус на первую карточку
        if (shelves.isNotEmpty()) shelvesView?.postDelayed({ ensureFocus() }, 150)
    }

    /** если видимого фокуса нет — фокус на первую карточку первой полки */
    private fun ensureFocus() {
        val v = view ?: return
        val f = v.findFocus()
        // Focus that already sits on a shown view, such as in the sidebar, is left alone.
        if (f != null && f.isShown) return
        // If the first shelf has not been laid out yet, focus is not moved.
        val vh = shelvesView?.findViewHolderForAdapterPosition(0) ?: return
        // Shelf and hero rows hand focus to the first item of their inner grid. Any other holder
        // takes focus itself.
        when (vh) {
            is ShelvesAdapter.ShelfVH -> vh.grid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            is ShelvesAdapter.HeroesVH -> vh.grid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            else -> vh.itemView.requestFocus()
        }
    }

    private fun onAction(a: ActionItem) {
        // Exact ids are checked before the prefixes. An id that matches none of them is ignored.
        when {
            a.id == "search" -> startActivity(Intent(requireContext(), SearchActivity::class.java))
            a.id == "login" -> startActivity(Intent(requireContext(), LoginActivity::class.java))
            a.id == "profile" -> startActivity(Intent(requireContext(), ProfileActivity::class.java))
            // After logout, load refreshes both the account label and the shelves, because the
            // user id in the signature changes.
            a.id == "logout" -> viewLifecycleOwner.lifecycleScope.launch { Api.logout(); load() }
            a.id.startsWith("more:") -> {
                // A key that is not in rowsByKey (for example from an earlier build) does nothing.
                val r = rowsByKey[a.id.removePrefix("more:")] ?: return
                startActivity(
                    CatalogActivity.intent(
                        requireContext(), r.title,
                        type = r.moreType, sort = r.moreSort, category = r.moreCategory,
                    )
                )
            }
            a.id.startsWith("list:") -> {
                // For the list, genre and cat prefixes, the rest of the id becomes the filter and
                // the tile's label becomes the catalog title.
                val listId = a.id.removePrefix("list:")
                startActivity(
                    CatalogActivity.intent(requireContext(), a.label, source = listId)
                )
            }
            a.id.startsWith("genre:") -> {
                val gid = a.id.removePrefix("genre:")
                startActivity(
                    CatalogActivity.intent(requireContext(), a.label, genre = gid)
                )
            }
            a.id.startsWith("cat:") -> {
                val cat = a.id.removePrefix("cat:")
                startActivity(
                    CatalogActivity.intent(requireContext(), a.label, category = cat)
                )
            }
        }
    }
}
