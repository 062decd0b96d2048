/*
 * Opens DetailsActivity for title 1 under TV qualifiers as a new signed-up user. It checks the
 * facts text, the similar row and the Favourite action against the Stand server. find walks the
 * view tree depth first and returns the first TextView whose whole text matches, or null.
 */
package ru.mirelia.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvDetailsTest {
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** TV details: facts, similar row, Favourite toggles on the stand-in and relabels. */
    @Test fun details() {
        Stand.use()
        Stand.signUp()
        val ctx = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(DetailsActivity::class.java, DetailsActivity.intent(ctx, 1)).setup().get()
        Stand.waitFor("details") { "Северный ветер" in Stand.texts(a) }
        val t = Stand.texts(a)
        assertTrue(t.toString(), t.any { it.startsWith("Фильм  ·  2021") } && t.any { "Жанры: " in it && "Озвучки: Оригинал" in it })
        (a.supportFragmentManager.findFragmentById(R.id.detailsFragment) as DetailsFragment).setSelectedPosition(1, false)
        Stand.waitFor("similar row") { Stand.texts(a).any { it.startsWith(ctx.getString(R.string.similar) + " · 10") } }
        find(a.window.decorView, ctx.getString(R.string.favorite_add))!!.performClick()
        // The label flips only after the server accepts the change.
        Stand.waitFor("label") { find(a.window.decorView, ctx.getString(R.string.favorite_del)) != null }
        // The server's favourite list must then hold exactly one item, title 1.
        val fav = Stand.call("GET", "/api/app/library?kind=favorite", cookie = Api.cookie).second.getJSONArray("items")
        assertTrue(fav.length() == 1 && fav.getJSONObject(0).getInt("id") == 1)
    }
}
