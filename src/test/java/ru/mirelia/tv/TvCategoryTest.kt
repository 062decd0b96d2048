/*
 * Tests the TV catalog against the Stand server, comparing the first card with the title the
 * server returns for the same query. category opens the movie catalog from the sidebar, changes
 * sort and page through chips, and checks that Back closes the catalog. failedLoad points the app
 * at an unreachable port and expects exactly one error toast.
 */
package ru.mirelia.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvCategoryTest {
    /** TV category: a sidebar entry shows the sort bar and cards; sort and page reload from the stand-in; Back closes it, also after a Back from the sidebar. */
    @Test
    fun category() {
        Stand.use()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stand.waitFor("sidebar") { a.findViewById<View>(R.id.navMovies) != null }
        a.findViewById<View>(R.id.navMovies).performClick()
        // Grid row 0 holds the sort chips, row 1 the first card, and the last row the page chips.
        fun row(pos: Int) = a.findViewById<RecyclerView?>(R.id.catalogGrid)?.findViewHolderForAdapterPosition(pos)?.itemView as? ViewGroup
        fun chips(pos: Int) = row(pos)!!.let { r -> (0 until r.childCount).map { r.getChildAt(it) as TextView } }
        // Fetches the first title for the same query and waits until loading has ended and row 1
        // shows it, which proves the screen reloaded with those parameters.
        fun shows(q: String) {
            val t = Stand.call("GET", "/api/app/catalog?type=movie&$q").second.getJSONArray("items").getJSONObject(0).getString("title")
            Stand.waitFor(q) { a.findViewById<View>(R.id.catLoadBar).visibility == View.GONE && row(1)?.findViewById<TextView>(R.id.title)?.text == t }
        }
        shows("page=1")
        val grid = a.findViewById<RecyclerView>(R.id.catalogGrid)
        assertEquals(listOf("Новинки", "Рейтинг", "Популярные", "По году"), chips(0).map { it.text })
        chips(0)[1].performClick()
        shows("sort=rating&page=1")
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        Stand.waitFor("pages") { row(grid.adapter!!.itemCount - 1) != null }
        chips(grid.adapter!!.itemCount - 1).first { it.text == "2" }.performClick()
        shows("sort=rating&page=2")
        // Back must hide the catalog host and remove the grid, after which the sidebar can take
        // focus.
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.catHost).visibility)
        assertNull(a.findViewById<View>(R.id.catalogGrid))
        assertTrue(a.findViewById<View>(R.id.navSearch).requestFocus())
        // A Back pressed in the sidebar must not stop the catalog from opening again and closing
        // on the next Back.
        a.onBackPressedDispatcher.onBackPressed()
        a.findViewById<View>(R.id.navMovies).performClick()
        shows("page=1")
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.catHost).visibility)
    }

    /** Catalog: a first load that fails shows the error once and ends, with no further pages asked for. */
    @Test
    fun failedLoad() {
        val base = Stand.use()
        // Port 1 refuses connections, so the first load fails; the finally block restores the
        // server address for later tests.
        System.setProperty("mirelia.base", "http://127.0.0.1:1")
        try {
            val i = CatalogActivity.intent(RuntimeEnvironment.getApplication(), "Фильмы", type = "movie")
            val a = Robolectric.buildActivity(CatalogActivity::class.java, i).setup().get()
            Stand.waitFor("the load to end") { a.findViewById<View>(R.id.catLoadBar).visibility == View.GONE }
            // A count of 1 shows the error was not repeated by further page requests.
            assertEquals("Нет связи с сервером" to 1, ShadowToast.getTextOfLatestToast() to ShadowToast.shownToastCount())
        } finally {
            System.setProperty("mirelia.base", base)
        }
    }
}
