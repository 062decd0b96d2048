/*
 * Shows a phone-only screen that lists the categories and genres returned by Api.genres(). Each
 * non-empty group is preceded by a header row that cannot be clicked. Tapping a regular row opens
 * PhoneCatalogActivity, filtered by that row's genre or category slug. On a TV device the screen
 * redirects to MainActivity instead. Loading runs in lifecycleScope, and the spinners are hidden
 * whether it succeeds or fails.
 */
package ru.mirelia.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Каталог/Жанры. */
class PhoneGenresActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() does not stop onCreate, so the return keeps the phone layout from being set up
        // on the redirect path.
        if (ProfileActivity.isTv(this)) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_phone_genres)
        LoaderOverlay.attach(this)
        Api.init(this)
        findViewById<android.widget.ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        PhoneNav.bind(this, PhoneNav.TAB_GENRES)
        PhoneNav.bindSearchBar(this)
        val list = findViewById<android.widget.ListView>(R.id.list)
        lifecycleScope.launch {
            try {
                val g = Api.genres()
                val rows = ArrayList<Row>()
                // An empty group is skipped along with its header, so if both lists are empty the
                // list stays blank with no message.
                if (g.categories.isNotEmpty()) {
                    rows.add(Row("КАТЕГОРИИ", 0, true))
                    g.categories.forEach { rows.add(Row(it.name, it.cnt, category = it.slug)) }
                }
                if (g.genres.isNotEmpty()) {
                    rows.add(Row("ЖАНРЫ", 0, true))
                    g.genres.forEach { rows.add(Row(it.name, it.cnt, genre = it.slug)) }
                }
                val inflater = LayoutInflater.from(this@PhoneGenresActivity)
                list.adapter = object : ArrayAdapter<Row>(this@PhoneGenresActivity, 0, rows) {
                    // Headers and regular rows use separate layouts, so they must not be recycled into each other.
                    override fun getViewTypeCount() = 2
                    // Type 0 is a header and type 1 is a regular row, matching the count of 2 so
                    // that cv always comes from the same layout.
                    override fun getItemViewType(position: Int) = if (rows[position].header) 0 else 1
                    override fun isEnabled(position: Int) = !rows[position].header
                    override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
                        val r = rows[pos]
                        val v = cv ?: inflater.inflate(
                            if (r.header) R.layout.item_genre_header else R.layout.item_genre_row, parent, false)
                        v.findViewById<TextView>(R.id.name).text = r.name
                        v.findViewById<TextView>(R.id.count)?.text = r.cnt.toString()
                        return v
                    }
                }
                // Header positions never reach this listener because isEnabled returns false for
                // them.
                list.setOnItemClickListener { _, _, pos, _ ->
                    val r = rows[pos]
                    startActivity(PhoneCatalogActivity.intent(this@PhoneGenresActivity, r.name,
                        genre = r.genre, category = r.category))
                }
            } catch (_: Exception) {
                Toast.makeText(this@PhoneGenresActivity, R.string.error_network, Toast.LENGTH_LONG).show()
            } finally { findViewById<android.widget.ProgressBar>(R.id.progress).visibility = View.GONE
                LoaderOverlay.hide(this@PhoneGenresActivity) }
        }
    }

    /**
     * A category row sets only category and a genre row sets only genre; headers leave both null.
     */
    private data class Row(val name: String, val cnt: Int = 0, val header: Boolean = false,
        val genre: String? = null, val category: String? = null)
}
