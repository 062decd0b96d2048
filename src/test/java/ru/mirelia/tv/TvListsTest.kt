/*
 * Checks that the TV profile's Favourites button counts the user's favourites and opens
 * CatalogActivity listing them. The test adds the first two catalog titles as favourites over the
 * API with the signed-up user's cookie. It then reads the favourites list back from the server, so
 * the expected order is the server's. Finally it waits until the catalog grid holds exactly those
 * two titles in that order.
 */
package ru.mirelia.tv

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvListsTest {
    /** TV lists: Favourites in the profile opens CatalogActivity with the user's favourites. */
    @Test
    fun favourites() {
        Stand.use()
        Stand.signUp()
        val items = Stand.call("GET", "/api/app/catalog").second.getJSONArray("items")
        // Two favourites, so the button label must end in 2 and the grid must hold two cards.
        for (i in 0..1) Stand.call("POST", "/api/library",
            JSONObject().put("kind", "favorite").put("title_id", items.getJSONObject(i).getInt("id")), Api.cookie)
        val fav = Stand.call("GET", "/api/app/library?kind=favorite", null, Api.cookie).second.getJSONArray("items")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val btn = p.findViewById<Button>(R.id.btnFav)
        // The counts load asynchronously, so the label is polled rather than read right after
        // setup.
        Stand.waitFor("counts") { btn.text == "Избранное\n2" }
        btn.performClick()
        val i = shadowOf(p).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, i.component!!.className)
        val c = Robolectric.buildActivity(CatalogActivity::class.java, i).setup().get()
        val grid = c.findViewById<RecyclerView>(R.id.catalogGrid)
        val titles = List(2) { fav.getJSONObject(it).getString("title") }
        Stand.waitFor("favourites") {
            // Both the count and the per-position titles must match, which catches extra items as
            // well as wrong order.
            grid.adapter!!.itemCount == 2 && List(2) { grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.title)?.text } == titles
        }
    }
}
