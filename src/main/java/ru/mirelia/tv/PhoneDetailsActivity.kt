/*
 * Shows a title's details on phones. onCreate checks the device and the id extra, load fetches the
 * details in a coroutine, and bind fills the views and wires the buttons. The loaded object is
 * kept in details, which toggle reads and changes so the library button labels can be refreshed
 * without reloading. Similar titles open another instance of this same screen through the
 * companion intent helper.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.launch

/**
 * Экран деталей тайтла для телефонов.
 * Показывает фон, постер, описание, кнопки «Смотреть», избранного и списка, а также похожие тайтлы.
 */
class PhoneDetailsActivity : BaseActivity() {

    /**
     * Set at the start of bind, before the buttons get their listeners; toggle reads and changes
     * this same object.
     */
    private var details: TitleDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On TV devices the screen redirects to MainActivity. The return stops the rest of
        // onCreate from running on an activity that is finishing and has no layout.
        if (ProfileActivity.isTv(this)) {
            // На ТВ этот экран не нужен — ведём на главный экран.
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        setContentView(R.layout.activity_phone_details)
        LoaderOverlay.attach(this)
        Api.init(this)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.similar).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // A missing extra yields 0, so any id of zero or below closes the screen before any
        // request is made.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        if (id <= 0) { finish(); return }
        load(id)
    }

    private fun load(id: Int) {
        lifecycleScope.launch {
            // Any exception, whether from Api.title or from bind, shows a network error toast and
            // closes the screen. The finally block hides both the progress bar and the overlay
            // whether loading succeeded or failed.
            try {
                bind(Api.title(id))
            } catch (_: Exception) {
                Toast.makeText(this@PhoneDetailsActivity, R.string.error_network, Toast.LENGTH_LONG).show()
                finish()
            } finally {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                LoaderOverlay.hide(this@PhoneDetailsActivity)
            }
        }
    }

    private fun bind(d: TitleDetails) {
        details = d
        // The backdrop falls back to the poster when it is absent, and a failed load shows the
        // card background colour.
        findViewById<ImageView>(R.id.backdrop).load(d.card.backdrop ?: d.card.poster) { error(R.color.card_bg) }
        findViewById<ImageView>(R.id.poster).load(d.card.poster) {
            placeholder(R.drawable.poster_ph)
            error(R.drawable.poster_ph)
        }
        findViewById<TextView>(R.id.title).text = d.card.title

        // Null parts are dropped before joining. For example, a non-tv title with duration 120 and
        // rating 7.46, and nothing else set, gives "Фильм  ·  120 мин  ·  ★ 7.5".
        findViewById<TextView>(R.id.meta).text = listOfNotNull(
            if (d.card.type == "tv") "Сериал" else "Фильм",
            d.card.year?.toString(), d.card.quality,
            d.duration?.let { "$it мин" }, d.card.rating?.let { "★ %.1f".format(it) },
            d.countries.takeIf { it.isNotEmpty() }?.joinToString(", "),
        ).joinToString("  ·  ")

        findViewById<TextView>(R.id.description).text = buildString {
            append(d.description ?: "")
            if (d.genres.isNotEmpty()) append("\n\nЖанры: ").append(d.genres.joinToString(", "))
            if (!d.episodesInfo.isNullOrBlank()) append("\nВ онлайне: ").append(d.episodesInfo)
            // Only the first ten actors are listed.
            if (d.actors.isNotEmpty()) append("\nАктёры: ").append(d.actors.take(10).joinToString(", ") { it.name })
        }

        val btnWatch = findViewById<Button>(R.id.btnWatch)
        // hasPlayer decides both the label and what a click does, and the button stays clickable
        // either way.
        btnWatch.text = getString(if (d.hasPlayer) R.string.watch else R.string.not_released)
        btnWatch.setOnClickListener {
            if (d.hasPlayer) startActivity(PlayerActivity.intent(this, d.card.id))
            else Toast.makeText(this, R.string.not_released, Toast.LENGTH_SHORT).show()
        }

        val btnFav = findViewById<Button>(R.id.btnFav)
        val btnList = findViewById<Button>(R.id.btnList)
        updLibButtons(btnFav, btnList, d)
        btnFav.setOnClickListener { toggle("favorite") }
        btnList.setOnClickListener { toggle("watchlist") }

        // When there are no similar titles, the heading keeps its layout visibility and the list
        // gets no adapter.
        if (d.similar.isNotEmpty()) {
            findViewById<TextView>(R.id.similarTitle).visibility = View.VISIBLE
            val pa = PosterAdapter()
            pa.onClick = { c -> startActivity(PhoneDetailsActivity.intent(this, c.id)) }
            pa.setAll(d.similar)
            findViewById<RecyclerView>(R.id.similar).adapter = pa
        }
    }

    private fun updLibButtons(fav: Button, list: Button, d: TitleDetails) {
        fav.text = getString(if (d.inFav) R.string.favorite_del else R.string.favorite_add)
        list.text = getString(if (d.inList) R.string.watchlist_del else R.string.watchlist_add)
    }

    /**
     * kind is passed straight to Api.toggleLibrary. Only "favorite" updates inFav, and any other
     * value updates inList. A null result is treated as not signed in and leaves the state and
     * labels unchanged.
     */
    private fun toggle(kind: String) {
        val d = details ?: return
        lifecycleScope.launch {
            val now = Api.toggleLibrary(kind, d.card)
            if (now == null) {
                Toast.makeText(this@PhoneDetailsActivity, "Войдите в аккаунт", Toast.LENGTH_SHORT).show()
            } else {
                if (kind == "favorite") d.inFav = now else d.inList = now
                updLibButtons(findViewById(R.id.btnFav), findViewById(R.id.btnList), d)
            }
        }
    }

    companion object {
        private const val EXTRA_ID = "title_id"
        /**
         * The id travels as an Int extra under EXTRA_ID, which onCreate reads back.
         */
        fun intent(ctx: Context, id: Int) = Intent(ctx, PhoneDetailsActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
