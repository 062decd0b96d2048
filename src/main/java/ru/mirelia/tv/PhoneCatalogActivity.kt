/*
 * Shows a phone-only, three-column poster grid of catalog results, filtered by the type, genre,
 * category and sort extras that the companion's intent() packs. onCreate reads those extras, wires
 * the grid and asks for the first page, and scrolling near the end asks for more. loadMore shares
 * page, totalPages and loading so that one request runs at a time and none go past the last page
 * count from Api.catalog.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class PhoneCatalogActivity : BaseActivity() {
    private var type: String? = null
    private var genre: String? = null
    private var category: String? = null
    private var sort: String? = null

    private val adapter = PosterAdapter()
    /**
     * page is the next page to request, and totalPages starts at 1 so the first call passes the
     * guard in loadMore.
     */
    private var page = 1
    private var totalPages = 1
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ProfileActivity.isTv(this)) {
            // Phone UI only — fall back to the TV shell.
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_phone_catalog)
        LoaderOverlay.attach(this)
        Api.init(this)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        PhoneNav.bind(this)
        PhoneNav.bindSearchBar(this)

        findViewById<TextView>(R.id.title).text = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.catalog)
        type = intent.getStringExtra(EXTRA_TYPE)
        genre = intent.getStringExtra(EXTRA_GENRE)
        category = intent.getStringExtra(EXTRA_CATEGORY)
        sort = intent.getStringExtra(EXTRA_SORT)

        val grid = findViewById<RecyclerView>(R.id.grid)
        grid.layoutManager = GridLayoutManager(this, 3)
        adapter.onClick = { c -> startActivity(PhoneDetailsActivity.intent(this, c.id)) }
        grid.adapter = adapter
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as GridLayoutManager
                // The margin of 9 is three rows at three columns: with 30 items, loading starts
                // once position 21 is visible. Repeated scroll callbacks are dropped by the
                // loading flag.
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 9) loadMore()
            }
        })
        loadMore()
    }

    private fun loadMore() {
        if (loading || page > totalPages) return
        loading = true
        lifecycleScope.launch {
            try {
                val (items, tp) = Api.catalog(type, genre, null, sort, page, category)
                // With tp = 2, page goes 1→2→3, and 3 > 2 then stops further calls. On failure
                // page is not advanced, so the next scroll retries the same page.
                totalPages = tp; page++
                adapter.append(items)
            } catch (_: Exception) {
                // The toast shows only when nothing is on screen yet, so failures on later pages
                // pass silently.
                if (adapter.itemCount == 0) Toast.makeText(this@PhoneCatalogActivity, R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                loading = false
                // The spinner is hidden after the first attempt, whether it succeeded or failed.
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                LoaderOverlay.hide(this@PhoneCatalogActivity)
            }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "c_title"
        private const val EXTRA_TYPE = "c_type"
        private const val EXTRA_GENRE = "c_genre"
        private const val EXTRA_CATEGORY = "c_category"
        private const val EXTRA_SORT = "c_sort"
        fun intent(ctx: Context, title: String, type: String? = null, sort: String? = null, genre: String? = null, category: String? = null) =
            Intent(ctx, PhoneCatalogActivity::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_SORT, sort)
                .putExtra(EXTRA_GENRE, genre).putExtra(EXTRA_CATEGORY, category)
    }
}
