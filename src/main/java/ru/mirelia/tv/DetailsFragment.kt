/*
 * Shows the details screen for one title in a leanback layout. onViewCreated builds a presenter
 * selector for one overview row and list rows, reads "title_id" from the activity intent and, for
 * a positive id, loads data through Api.title in the view lifecycle scope. bind fills the overview
 * row with a poster, three actions, an optional "similar" row and a backdrop cover. Action clicks
 * go through onAction, which either opens the player or passes through toggle to runToggle; that
 * calls Api.toggleLibrary, writes the result back into the shared details object and relabels the
 * matching Action. DescPresenter fills the text panel and appends a horizontal cast grid of
 * ActorPresenter items.
 */
package ru.mirelia.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.DetailsSupportFragmentBackgroundController
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.RoundedCornersTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Карточка тайтла: описание + действия (смотреть, избранное, список) + «Похоже». */
class DetailsFragment : DetailsSupportFragment() {

    /**
     * Built together with the fragment; parallax is enabled in onViewCreated, and bind later sets
     * the cover bitmap on it.
     */
    private val bg = DetailsSupportFragmentBackgroundController(this)
    /**
     * Assigned in onViewCreated; bind appends rows here, so bind must only run after
     * onViewCreated.
     */
    private lateinit var adapter: ArrayObjectAdapter
    private lateinit var rowPresenter: FullWidthDetailsOverviewRowPresenter
    /**
     * Kept so runToggle can reach the row's actions adapter and redraw a relabelled button; stays
     * null until bind runs.
     */
    private var overviewRow: DetailsOverviewRow? = null
    /**
     * Null until a load succeeds; onAction and toggle return early while it is null, so clicks
     * made before loading do nothing.
     */
    private var details: TitleDetails? = null
    /**
     * Actions are kept as fields so runToggle can change their label and icon in place after a
     * library toggle.
     */
    private var actWatch: Action? = null
    private var actFav: Action? = null
    private var actList: Action? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rowPresenter = FullWidthDetailsOverviewRowPresenter(DescPresenter()).apply {
            backgroundColor = android.graphics.Color.parseColor("#e61b2029")
            actionsBackgroundColor = android.graphics.Color.parseColor("#f2141821")
            // The overview row opens in its half state.
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
            isParticipatingEntranceTransition = false
            // Every action button on the overview row is routed to onAction.
            onActionClickedListener = OnActionClickedListener { onAction(it) }
        }

        val sel = ClassPresenterSelector()
        sel.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
        // Similar-title rows get no zoom on focus, no shadow and no select dimming.
        sel.addClassPresenter(ListRow::class.java, ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false).apply {
            shadowEnabled = false
            selectEffectEnabled = false
        })
        adapter = ArrayObjectAdapter(sel)
        setAdapter(adapter)
        bg.enableParallax()
        bg.solidColor = ContextCompat.getColor(requireContext(), R.color.bg)

        // Only CardItem clicks open another details screen, for that card's id; clicks on any
        // other item are ignored.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is CardItem) startActivity(DetailsActivity.intent(requireContext(), item.id))
        }

        // A missing extra yields 0, and the id > 0 guard then skips loading entirely.
        val id = requireActivity().intent.getIntExtra("title_id", 0)
        if (id > 0) load(id)
    }

    private fun load(id: Int) {
        // Tied to the view lifecycle, so the request is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            loadTitleDetails(id) { d ->
                details = d
                bind(d)
            }
        }
    }

    /** Загружает детали; при ошибке — тост и закрытие экрана, лоадер прячется в любом случае. */
    private suspend fun loadTitleDetails(id: Int, onLoaded: (TitleDetails) -> Unit) {
        // onLoaded, and so bind, runs inside the try, so an exception thrown while binding also
        // produces the network toast and closes the screen.
        try {
            onLoaded(Api.title(id))
        } catch (_: Exception) {
            Toast.makeText(requireContext(), R.string.error_network, Toast.LENGTH_LONG).show()
            // activity may already be detached; the safe call skips finishing in that case.
            activity?.finish()
        } finally {
            // Runs after success, failure or coroutine cancellation alike.
            activity?.let { LoaderOverlay.hide(it) }
        }
    }

    /** Фон как Bitmap или null, если его не получить. */
    private suspend fun loadBitmap(ctx: Context, url: String): Bitmap? = try {
        // Hardware bitmaps are disabled so the decoded result is an ordinary software bitmap; an
        // error result or a drawable that is not a BitmapDrawable becomes null through the safe
        // casts.
        val r = coil.Coil.imageLoader(ctx).execute(ImageRequest.Builder(ctx).data(url).allowHardware(false).build())
        ((r as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
    } catch (_: Exception) { null }

    private fun bind(d: TitleDetails) {
        val ctx = requireContext()
        // The row wraps the TitleDetails object itself, which is why DescPresenter can cast its
        // item to TitleDetails.
        val row = DetailsOverviewRow(d).also { overviewRow = it }
        // The placeholder stays visible until the Coil target below swaps in the loaded poster.
        row.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.poster_ph))

        // постер с закруглёнными углами — в строку обзора
        ImageLoader(ctx).enqueue(
            ImageRequest.Builder(ctx)
                .data(d.card.poster).size(400, 600)
                .transformations(RoundedCornersTransformation(14f * ctx.resources.displayMetrics.density))
                .target { drawable -> row.imageDrawable = drawable }
                .build()
        )

        // The watch label depends on hasPlayer, and the play icon is attached only when a player
        // exists.
        val aw = Action(ACTION_WATCH, getString(if (d.hasPlayer) R.string.watch else R.string.not_released), null,
            if (d.hasPlayer) ContextCompat.getDrawable(ctx, R.drawable.ic_tv_play) else null)
        val af = Action(ACTION_FAV, getString(if (d.inFav) R.string.favorite_del else R.string.favorite_add), null,
            actionIcon(R.drawable.ic_nav_heart, d.inFav))
        val al = Action(ACTION_LIST, getString(if (d.inList) R.string.watchlist_del else R.string.watchlist_add), null,
            actionIcon(R.drawable.ic_nav_bookmark, d.inList))
        actWatch = aw; actFav = af; actList = al
        row.addAction(aw); row.addAction(af); row.addAction(al)
        // Appended, not replaced: each call to bind adds another overview row.
        adapter.add(row)

        if (d.similar.isNotEmpty()) {
            val rel = ArrayObjectAdapter(CardPresenter()).also { it.addAll(0, d.similar) }
            // Header example: with 5 similar cards it reads the similar label followed by " · 5".
            adapter.add(ListRow(HeaderItem(getString(R.string.similar) + " · " + d.similar.size), rel))
        }

        // фон из обложки
        d.card.backdrop?.let { src -> viewLifecycleOwner.lifecycleScope.launch {
            // Decoding runs on the IO dispatcher; a null result leaves the solid background colour
            // set in onViewCreated.
            val bmp = withContext(Dispatchers.IO) { loadBitmap(ctx, src) }
            if (bmp != null) bg.setCoverBitmap(bmp)
        } }
    }

    private fun onAction(a: Action) {
        val d = details ?: return
        when (a.id) {
            // Without a player the button only shows a short toast and opens nothing.
            ACTION_WATCH -> if (d.hasPlayer) startActivity(PlayerActivity.intent(requireContext(), d.card.id))
                            else Toast.makeText(requireContext(), R.string.not_released, Toast.LENGTH_SHORT).show()
            // The lambda writes the server result back into the shared details object, so a later
            // toggle starts from the updated flag.
            ACTION_FAV -> toggle("favorite", actFav, R.drawable.ic_nav_heart, R.string.favorite_del, R.string.favorite_add, { d.inFav = it })
            ACTION_LIST -> toggle("watchlist", actList, R.drawable.ic_nav_bookmark, R.string.watchlist_del, R.string.watchlist_add, { d.inList = it })
        }
    }

    /**
     * details is read once here and that same object is passed into the launched coroutine.
     */
    private fun toggle(kind: String, action: Action?, iconRes: Int, onRes: Int, offRes: Int, save: (Boolean) -> Unit) {
        val d = details ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The fragment is passed explicitly so runToggle resolves strings, context and
            // overviewRow through it.
            runToggle(kind, d, this@DetailsFragment, save, action, onRes, offRes, iconRes)
        }
    }

    private suspend fun runToggle(kind: String, d: TitleDetails, f: DetailsFragment, save: (Boolean) -> Unit,
                                  action: Action?, onRes: Int, offRes: Int, iconRes: Int) {
        // A null result is treated as not signed in: a toast is shown and neither the saved flag
        // nor the button changes.
        val now = Api.toggleLibrary(kind, d.card)
        if (now == null) {
            Toast.makeText(f.requireContext(), "Войдите в аккаунт", Toast.LENGTH_SHORT).show()
            return
        }
        // The flag is stored before the button is touched, so it is kept even when action or
        // overviewRow is null.
        save(now)
        val a = action ?: return
        // The label names the opposite operation: when now is true the item is in the folder, so
        // onRes (the remove text) is shown.
        a.label1 = f.getString(if (now) onRes else offRes)
        a.icon = f.actionIcon(iconRes, now)
        // перерисовываем кнопку в строке обзора
        val acts = f.overviewRow?.actionsAdapter as? ArrayObjectAdapter ?: return
        // Writing the same object back at its index makes the adapter report a change so the
        // button view is rebound; if it is not found, nothing is redrawn.
        val i = acts.indexOf(a)
        if (i >= 0) acts.replace(i, a)
    }

    /** Иконка действия с цветом: красной — «в нужной папке», белой — нет. */
    private fun actionIcon(res: Int, active: Boolean): android.graphics.drawable.Drawable? {
        // A null drawable yields a null icon, which gives an action without an image.
        val d = ContextCompat.getDrawable(requireContext(), res) ?: return null
        d.setTint(if (active) 0xFFFF5252.toInt() else 0xFFFFFFFF.toInt())
        return d
    }

    /** Фото и имя актёра (увеличение при фокусе). */
    class ActorPresenter : Presenter() {
        /**
         * The view gets a 1.10 focus scale from premiumFocus before it is wrapped.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_actor, parent, false)
            v.premiumFocus(1.10f)
            return VH(v)
        }
        override fun onBindViewHolder(vh: ViewHolder, item: Any) {
            vh as VH
            val a = item as ActorItem
            vh.name.text = a.name
            val ctx = vh.photo.context
            // One placeholder drawable covers both loading and error; the corner radius is again
            // 14 dp in pixels.
            coil.Coil.imageLoader(ctx).enqueue(coil.request.ImageRequest.Builder(ctx)
                .data(a.photo).target(vh.photo).crossfade(180)
                .placeholder(R.drawable.actor_ph).error(R.drawable.actor_ph)
                .transformations(coil.transform.RoundedCornersTransformation(14f * vh.view.resources.displayMetrics.density))
                .build())
        }
        /**
         * Clearing the photo stops a recycled view from briefly showing the previous actor.
         */
        override fun onUnbindViewHolder(vh: ViewHolder) { (vh as VH).photo.setImageDrawable(null) }
        private class VH(v: View) : ViewHolder(v) {
            val photo: ImageView = v.findViewById(R.id.actorPhoto)
            val name: TextView = v.findViewById(R.id.actorName)
        }
    }

    /** Панель описания: заголовок, мета, описание с фактами, каст. */
    class DescPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            val d = item as TitleDetails
            // Line limits are set on every bind because view holders are reused.
            vh.title.maxLines = 2
            vh.subtitle.maxLines = 1
            vh.subtitle.ellipsize = TextUtils.TruncateAt.END
            vh.body.maxLines = 6
            vh.body.ellipsize = TextUtils.TruncateAt.END

            vh.title.text = d.card.title
            // Example: type "tv", year 2020, quality "Неизвестно", duration 45, rating 7.86 gives
            // Сериал, 2020, 45 мин and ★ 7.9 joined with spaced dots; the quality is dropped by
            // the case-insensitive check, and %.1f uses the default locale's decimal separator.
            vh.subtitle.text = listOfNotNull(
                if (d.card.type == "tv") "Сериал" else "Фильм",
                d.card.year?.toString(),
                d.card.season,
                d.card.quality?.takeUnless { it.equals("неизвестно", true) },
                d.duration?.let { "$it мин" },
                d.card.rating?.let { "★ %.1f".format(it) },
            ).joinToString("  ·  ")

            vh.body.maxLines = 4
            vh.body.setLineSpacing(0f, 1.15f)     // межстрочный интервал
            // The body holds the trimmed description, then a blank line and one fact per line;
            // with no description but some facts, the body starts with the two newlines.
            vh.body.text = buildString {
                append(d.description?.trim().orEmpty())
                val facts = listOfNotNull(
                    d.genres.takeIf { it.isNotEmpty() }?.let { "Жанры: ${it.joinToString(", ")}" },
                    d.countries.takeIf { it.isNotEmpty() }?.let { "Страна: ${it.joinToString(", ")}" },
                    d.episodesInfo?.takeIf { it.isNotBlank() }?.let { "В онлайне: $it" },
                    d.translations?.takeIf { it.isNotBlank() }?.let { "Озвучки: $it" },
                )
                if (facts.isNotEmpty()) append("\n\n").append(facts.joinToString("\n"))
            }

            // Горизонтальный ряд актёров под описанием (фото + имя).
            bindCast(vh, d)
        }

        /** Синхронизирует строку актёрской ленты внутри панели описания. */
        private fun bindCast(vh: ViewHolder, d: TitleDetails) {
            // Only a LinearLayout panel can host the cast grid; any other root view gets no cast.
            val panel = vh.view as? LinearLayout ?: return
            // Looked up by tag so a rebind reuses the existing grid instead of stacking another
            // one.
            var grid = panel.findViewWithTag<HorizontalGridView>(CAST_GRID_TAG)
            // A title with no actors removes any grid left from a previous bind.
            if (d.actors.isEmpty()) {
                if (grid != null) panel.removeView(grid)
                return
            }
            if (grid == null) {
                val dp = panel.resources.displayMetrics.density
                grid = HorizontalGridView(panel.context).apply {
                    tag = CAST_GRID_TAG
                    setClipChildren(false)
                    setClipToPadding(false)
                }
                // The grid is 152 dp tall with a 16 dp top margin, both converted to pixels.
                panel.addView(grid, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (152 * dp).toInt()
                ).apply { topMargin = (16 * dp).toInt() })
            }
            // A fresh adapter on each bind replaces the previous actor list completely.
            val adapter = ArrayObjectAdapter(ActorPresenter())
            adapter.addAll(0, d.actors)
            grid.adapter = ItemBridgeAdapter(adapter)
        }
    }

    companion object {
        /**
         * These ids are the values that onAction matches on.
         */
        private const val ACTION_WATCH = 1L
        private const val ACTION_FAV = 2L
        private const val ACTION_LIST = 3L
        /**
         * Tag used by bindCast to find a cast grid it added earlier.
         */
        private const val CAST_GRID_TAG = "cast_grid"
    }
}
