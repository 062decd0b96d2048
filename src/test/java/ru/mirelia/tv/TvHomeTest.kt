/*
 * Drives the TV MainActivity under Robolectric against a local test server whose base URL is read
 * from the mirelia.base system property. home first points that property at an address nobody
 * serves, so the first load fails and shows the retry view. It then restores the base and retries,
 * and checks the screen against the server's own /api/app/home response. moreAction signs up,
 * subscribes and records viewing progress, then checks that a shelf's trailing "Все" card opens
 * CatalogActivity with the row's title and sort, and that the catalog shows the server's first
 * page.
 */
package ru.mirelia.tv

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvHomeTest {
    /** TV home: failed load shows retry; retry loads the stand-in's hero, shelves and "Войти". */
    @Test
    fun home() {
        // Stand.use returns the current base URL, which is saved so it can be put back after the
        // failing start.
        val base = Stand.use()
        // Port 1 on loopback: the asserts below show that loading from it fails, which brings up
        // homeEmptyWrap and the toast.
        System.setProperty("mirelia.base", "http://127.0.0.1:1")
        val a = try {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
                Stand.waitFor("retry") { a.findViewById<View>(R.id.homeEmptyWrap)?.visibility == View.VISIBLE }
            }
        } finally {
            // Restored in finally so a failed wait cannot leave later tests pointed at the dead
            // address; the retry below relies on the real base being back.
            System.setProperty("mirelia.base", base)
        }
        assertEquals("Нет связи с сервером", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.homeRetry).performClick()
        val rv = a.findViewById<RecyclerView>(R.id.homeShelves)
        // childCount > 1 means more than one shelf has been laid out, not just that the adapter
        // has data.
        Stand.waitFor("shelves") { (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.homeEmptyWrap).visibility)
        // The expected titles come from the server itself, so the test follows whatever catalog it
        // serves.
        val home = Stand.call("GET", "/api/app/home").second
        val rows = home.getJSONArray("rows")
        val t = Stand.texts(a)
        assertTrue(t.containsAll(listOf(home.getJSONObject("hero").getString("title"),
            rows.getJSONObject(0).getString("title"), rows.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("title"), "Войти")))
        // The adapter holds one item more than the server's rows.
        assertEquals(rows.length() + 1, rv.adapter!!.itemCount)
    }

    /** TV home "Все": shelves with a more link end in it and open the row's catalog; others end in their last card. */
    @Test
    fun moreAction() {
        Stand.use(); Stand.signUp(); Stand.subscribe()
        // Progress for title 1 is what makes the "Продолжить просмотр" shelf appear at position 1.
        runBlocking { Api.streamProgress(1, null, null, 60, 600) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.homeShelves)
        // A null holder just means the position is not laid out yet, so the waits below keep
        // polling.
        fun shelf(pos: Int) = rv.findViewHolderForAdapterPosition(pos) as? ShelvesAdapter.ShelfVH
        Stand.waitFor("shelves") { shelf(2)?.title?.text == "Популярное" }
        assertEquals("Продолжить просмотр", shelf(1)!!.title.text)
        assertTrue(shelf(1)!!.items.lastItem() is CardItem)
        val popular = shelf(2)!!
        assertEquals(ActionItem("more:trending", "Все"), popular.items.lastItem())
        // RecyclerView creates holders only for visible positions, so the last card is scrolled
        // into view and waited for before it is clicked.
        popular.grid.scrollToPosition(popular.items.itemCount - 1)
        Stand.waitFor("the action card") { popular.grid.findViewHolderForAdapterPosition(popular.items.itemCount - 1) != null }
        popular.grid.findViewHolderForAdapterPosition(popular.items.itemCount - 1)!!.itemView.performClick()
        val i = shadowOf(a).nextStartedActivity
        // The sort comes from the row's "more:trending" action, and type and category stay unset.
        assertEquals(listOf(CatalogActivity::class.java.name, "Популярное", "votes", null, null), listOf(i.component!!.className,
            i.getStringExtra(CatalogActivity.EXTRA_TITLE), i.getStringExtra(CatalogActivity.EXTRA_SORT),
            i.getStringExtra(CatalogActivity.EXTRA_TYPE), i.getStringExtra(CatalogActivity.EXTRA_CATEGORY)))
        val c = Robolectric.buildActivity(CatalogActivity::class.java, i).setup().get()
        val page = Stand.call("GET", "/api/app/catalog?sort=votes&page=1").second.getJSONArray("items")
        val grid = c.findViewById<RecyclerView>(R.id.catalogGrid)
        Stand.waitFor("the catalog") {
            // Position 1 is compared because the grid's first server card sits there, after one
            // leading item.
            grid.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.title)?.text == page.getJSONObject(0).getString("title")
        }
    }
}
