package ru.mirelia.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvHomeTest {
    /** J3 TV home: failed load shows retry; retry loads the stand-in's hero, shelves and "Войти". */
    @Test
    fun home() {
        val base = Stand.use()
        System.setProperty("mirelia.base", "http://127.0.0.1:1")
        val a = try {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
                Stand.waitFor("retry") { a.findViewById<View>(R.id.homeEmptyWrap)?.visibility == View.VISIBLE }
            }
        } finally {
            System.setProperty("mirelia.base", base)
        }
        assertEquals("Нет связи с сервером", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.homeRetry).performClick()
        val rv = a.findViewById<RecyclerView>(R.id.homeShelves)
        Stand.waitFor("shelves") { (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.homeEmptyWrap).visibility)
        val home = Stand.call("GET", "/api/app/home").second
        val rows = home.getJSONArray("rows")
        val t = Stand.texts(a)
        assertTrue(t.containsAll(listOf(home.getJSONObject("hero").getString("title"),
            rows.getJSONObject(0).getString("title"), rows.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("title"), "Войти")))
        assertEquals(rows.length() + 1, rv.adapter!!.itemCount)
    }
}
