/*
 * Tests the phone screens in a portrait phone configuration, each from a fresh signed-out session
 * made by Stand.use(). Helpers open activities, follow the intent an activity just started, and
 * read PosterAdapter items from a grid. They also query the server directly, to compare what a
 * screen shows with what the server stores. Loads finish on real threads, so each check after an
 * action goes through Stand.waitFor, which idles the main looper until the condition holds. clock
 * advances looper time so debounce and retry delays run without real waiting.
 */
package ru.mirelia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class PhoneTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * With no intent given, this builds an explicit intent for the class, and setup() runs the
     * activity up to resumed.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i ?: Intent(ctx, c)).setup().get()
    /**
     * nextStartedActivity takes the recorded intent off the queue, so repeated calls return the
     * following intents and null once none remain.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Asserts the started intent targets the expected class before launching it, so a wrong
     * navigation fails here rather than in a later check.
     */
    private fun <T : Activity> follow(a: Activity, c: Class<T>): T = next(a).let {
        assertEquals(c.name, it.component!!.className); open(c, it)
    }
    private fun grid(a: Activity, id: Int = R.id.grid) = a.findViewById<RecyclerView>(id)
    private fun items(a: Activity) = (grid(a).adapter as PosterAdapter).items
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Reads a list as the server stores it for the app's current cookie, keeping only the item ids
     * in server order.
     */
    private fun ids(path: String) = Stand.call("GET", path, null, Api.cookie).second.getJSONArray("items")
        .let { j -> (0 until j.length()).map { j.getJSONObject(it).getInt("id") } }
    /**
     * Runs posts due within ms of looper time, such as the search debounce, without sleeping.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Phone home: shelves, "all" opens the row's catalog, a card opens details, the tabs. */
    @Test
    fun home() {
        Stand.use()
        val a = open(PhoneMainActivity::class.java)
        val rv = grid(a, R.id.shelves)
        Stand.waitFor("shelves") { rv.childCount > 2 }
        assertTrue(Stand.texts(a).containsAll(listOf("Популярное", "Новинки", "Фильмы")))
        // Adapter position 2 is the third shelf, and the title check below confirms it is the
        // movies shelf.
        val movies = rv.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Фильмы", movies.findViewById<TextView>(R.id.shelfTitle).text)
        movies.findViewById<View>(R.id.shelfAll).performClick()
        val cat = follow(a, PhoneCatalogActivity::class.java)
        // Twelve or more items means the first page arrived; every one must be a movie because the
        // catalog opened from this shelf is filtered by type.
        Stand.waitFor("movies") { items(cat).size >= 12 }
        assertEquals("Фильмы", text(cat, R.id.title))
        assertTrue(items(cat).all { it.type == "movie" })
        val card = movies.findViewById<RecyclerView>(R.id.shelfList).getChildAt(0)
        card.performClick()
        val d = follow(a, PhoneDetailsActivity::class.java)
        Stand.waitFor("details") { text(d, R.id.title).isNotEmpty() }
        assertEquals(card.findViewById<TextView>(R.id.title).text, text(d, R.id.title))
        // Each tab must start its own screen; next() consumes each intent, so one tab's check
        // never sees another's.
        mapOf(R.id.tabGenres to PhoneGenresActivity::class.java, R.id.tabSearch to PhoneSearchActivity::class.java,
            R.id.tabAccount to ProfileActivity::class.java, R.id.tabHome to PhoneMainActivity::class.java)
            .forEach { (tab, c) -> a.findViewById<View>(tab).performClick(); assertEquals(c.name, next(a).component!!.className) }
    }

    /** Phone catalog: the grid loads the next page on scroll. */
    @Test
    fun catalogPages() {
        Stand.use()
        val a = open(PhoneCatalogActivity::class.java, PhoneCatalogActivity.intent(ctx, "Каталог"))
        // 24 items is the first screen. Scrolling to index 23, the last one, loads the next page,
        // and 30 items with 30 distinct ids means it was appended without duplicates.
        Stand.waitFor("the first screen") { items(a).size == 24 }
        grid(a).scrollToPosition(23)
        Stand.waitFor("the last page") { items(a).size == 30 }
        assertEquals(30, items(a).map { it.id }.toSet().size)
    }

    /** Phone genres: categories and genres with counts; a row opens the filtered catalog. */
    @Test
    fun genres() {
        Stand.use()
        val a = open(PhoneGenresActivity::class.java)
        val list = a.findViewById<ListView>(R.id.list)
        Stand.waitFor("genres") { list.childCount > 5 }
        // windowed(2) pairs each text with the one after it, so the checks test that a heading is
        // directly followed by its first row and a name by its count.
        val t = Stand.texts(a).windowed(2)
        assertTrue(t.containsAll(listOf(listOf("КАТЕГОРИИ", "Мультфильмы"), listOf("Мультфильмы", "3"),
            listOf("ЖАНРЫ", "Драма"), listOf("Драма", "8"))))
        // Position 1 is the row right after the categories heading, the row whose count was
        // checked above, so the catalog it opens holds those three titles.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val cat = follow(a, PhoneCatalogActivity::class.java)
        Stand.waitFor("catalog") { items(cat).isNotEmpty() }
        assertEquals("Мультфильмы", text(cat, R.id.title))
        assertEquals(setOf(8, 9, 24), items(cat).map { it.id }.toSet())
    }

    /** Phone search: results after the debounce; the empty message after one quiet retry. */
    @Test
    fun search() {
        Stand.use()
        val a = open(PhoneSearchActivity::class.java)
        val q = a.findViewById<EditText>(R.id.query)
        q.setText("ветер")
        // Idles once so the text change is handled; no results may exist before 500 ms of looper
        // time passes the debounce.
        Stand.waitFor { true }
        assertTrue(items(a).isEmpty())
        clock(500)
        Stand.waitFor("results") { items(a).isNotEmpty() }
        assertEquals(listOf("Северный ветер"), items(a).map { it.title })
        q.setText("zzqq")
        clock(500)
        // An empty answer first shows the retry message, and only after 3500 ms more of looper
        // time does the not-found message replace it.
        Stand.waitFor("retry") { text(a, R.id.empty) == "Ищу «zzqq» на источнике…" }
        assertTrue(items(a).isEmpty())
        clock(3500)
        Stand.waitFor("empty") { text(a, R.id.empty) == "Ничего не найдено: «zzqq»" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
    }

    /** Search retry: a newer query's results outlast the older empty query's retry, which never runs. */
    @Test
    fun searchRetryYields() {
        Stand.use()
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The scripted server records every query and returns a result only for the second query.
        scriptedServer({ x ->
            val w = x.requestURI.query.removePrefix("q=").also { asked += it }
            200 to if (w == "Север") """{"items":[{"id":1,"title":"Северный ветер"}]}""" else """{"items":[]}"""
        }) {
            val a = open(PhoneSearchActivity::class.java)
            val q = a.findViewById<EditText>(R.id.query)
            q.setText("Севр")
            clock(500)
            Stand.waitFor("retry") { text(a, R.id.empty) == "Ищу «Севр» на источнике…" }
            q.setText("Север")
            clock(500)
            Stand.waitFor("results") { items(a).isNotEmpty() }
            clock(3500)
            // Gives a pending retry a second to send a third query; the timeout is expected here
            // and is swallowed.
            runCatching { Stand.waitFor(ms = 1000) { asked.size > 2 } }
            assertEquals(listOf("Северный ветер"), items(a).map { it.title })
            // Only two queries reached the server, so the older query's retry was dropped once the
            // newer one had results, and the empty message is hidden.
            assertEquals(listOf("Севр", "Север") to View.GONE, asked to a.findViewById<View>(R.id.empty).visibility)
        }
    }

    /** Phone details: facts, Watch starts the player, Favourite and Watch later toggle. */
    @Test
    fun details() {
        Stand.use(); Stand.signUp()
        val a = open(PhoneDetailsActivity::class.java, PhoneDetailsActivity.intent(ctx, 1))
        Stand.waitFor("details") { text(a, R.id.title) == "Северный ветер" }
        assertTrue(text(a, R.id.meta).startsWith("Фильм  ·  2021"))
        assertTrue(text(a, R.id.description).contains("Жанры: Драма, Приключения"))
        a.findViewById<View>(R.id.btnWatch).performClick()
        assertEquals(PlayerActivity::class.java.name, next(a).component!!.className)
        val fav = a.findViewById<TextView>(R.id.btnFav)
        val wl = a.findViewById<TextView>(R.id.btnList)
        fav.performClick()
        // Labels change only after the server confirms, and both library kinds must then list
        // title 1.
        Stand.waitFor("fav") { fav.text == a.getString(R.string.favorite_del) }
        wl.performClick()
        Stand.waitFor("list") { wl.text == a.getString(R.string.watchlist_del) }
        assertEquals(listOf(1), ids("/api/app/library?kind=favorite"))
        assertEquals(listOf(1), ids("/api/app/library?kind=watchlist"))
        fav.performClick()
        Stand.waitFor("unfav") { fav.text == a.getString(R.string.favorite_add) }
        assertEquals(listOf<Int>(), ids("/api/app/library?kind=favorite"))
    }

    /** Phone lists: a long press removes a history entry; Clear empties the history. */
    @Test
    fun history() {
        Stand.use(); Stand.signUp(); Stand.subscribe()
        // Progress saved for titles 1 and 2 through Api creates the two history entries before the
        // screen opens.
        runBlocking { Api.streamProgress(1, null, null, 60, 600); Api.streamProgress(2, null, null, 90, 600) }
        val a = open(PhoneListActivity::class.java, PhoneListActivity.intent(ctx, "История", "history"))
        Stand.waitFor("history") { grid(a).childCount == 2 }
        assertEquals(setOf(1, 2), items(a).map { it.id }.toSet())
        // Index 1 is the one kept, since the long press below removes the row at child 0.
        val keep = items(a)[1].id
        // Presses the positive button of the newest dialog, the confirmation that both removals
        // open.
        fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        grid(a).getChildAt(0).performLongClick()
        confirm()
        Stand.waitFor("removed") { items(a).size == 1 }
        assertEquals(listOf(keep), items(a).map { it.id })
        assertEquals(listOf(keep), ids("/api/app/history"))
        a.findViewById<View>(R.id.btnClear).performClick()
        confirm()
        Stand.waitFor("cleared") { items(a).isEmpty() }
        assertEquals(listOf<Int>(), ids("/api/app/history"))
    }
}
