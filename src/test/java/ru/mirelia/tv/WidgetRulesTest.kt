/*
 * Unit checks for UI rules around ShelfItemsAdapter, the catalog loading chain, LoaderOverlay and
 * TV density. The adapter helpers create and bind one holder by hand and read its row of TextView
 * chips, and the shared clicks list records what the adapter's callback receives. catalogChain
 * runs CatalogActivity against a scripted server that logs each requested type and page. That log,
 * the item count and the trailing PageNav show how many pages each chain fetched. Timed overlay
 * behaviour is driven by idling the main looper.
 */
package ru.mirelia.tv

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val clicks = mutableListOf<Any>()
    /**
     * Every chip click lands in clicks, so a test can assert the exact ActionItems and their
     * order.
     */
    private val adapter = ShelfItemsAdapter { clicks += it }

    private fun chips(item: Any) = adapter.setItems(listOf(item)).let { chips(adapter, 0) }

    private fun chips(ad: ShelfItemsAdapter, pos: Int): List<TextView> {
        // Binding without a RecyclerView is enough here because only the chip row built by the
        // view type is inspected.
        val h = ad.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), ad.getItemViewType(pos))
        ad.onBindViewHolder(h, pos)
        val row = h.itemView as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    private fun nav(p: Int, total: Int) = chips(PageNav(p, total)).joinToString(" ") {
        // Renders a pager as text: the selected page in [ ], a non-focusable (disabled) chip in (
        // ), any other chip bare.
        if (it.isSelected) "[${it.text}]" else if (!it.isFocusable) "(${it.text})" else "${it.text}"
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Pager window (two pages each side, first and last, ellipses) and sort bar of ShelfItemsAdapter. */
    @Test fun pagerAndSortBar() {
        // Example, page 5 of 12: window 3 to 7, plus page 1 and 12 with an ellipsis between each;
        // on 4 of 6 the window 2 to 6 meets 1, so no ellipsis appears.
        assertEquals(listOf("« ‹ 1 (…) 3 4 [5] 6 7 (…) 12 › »", "« ‹ 1 2 3 [4] 5 6 › »", "(«) (‹) [1] 2 3 4 › »",
            "« ‹ 1 (…) 4 5 [6] (›) (»)"), listOf(nav(5, 12), nav(4, 6), nav(1, 4), nav(6, 6)))
        // The ellipsis is clicked too, but the expected clicks hold nothing for it.
        chips(PageNav(5, 12)).filter { it.text in listOf("7", "»", "…") }.forEach { it.performClick() }
        val sort = chips(SortBar("rating", listOf(SortOpt("new", "Новинки"), SortOpt("rating", "Рейтинг"))))
        assertEquals(listOf(false, true), sort.map { it.isSelected })
        sort[0].performClick()
        assertEquals(listOf(ActionItem("page:7", "7"), ActionItem("page:12", "»"), ActionItem("sort:new", "Новинки")), clicks)
    }

    /** Category loading chain: pages load until the rows fill, at most seven from the viewed page, never past the last. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
    fun catalogChain() {
        Stand.use()
        // Synchronized because the server handler appends from its own thread while the test reads
        // and clears it.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        scriptedServer({ x ->
            val q = x.requestURI.query.split("&").associate { it.substringBefore('=') to it.substringAfter('=') }
            val p = q["page"]!!.toInt()
            seen += "${q["type"]}$p"
            // cap pages hold one item and full pages 120; other types give 121 on page 1 and 119
            // later, so two pages make 240.
            val n = when (q["type"]) { "cap" -> 1; "full" -> 120; else -> if (p == 1) 121 else 119 }
            // Ids p*1000+index stay unique across pages.
            200 to JSONObject().put("totalPages", 9).put("items", JSONArray(List(n) { JSONObject().put("id", p * 1000 + it) }))
        }) {
            lateinit var a: Activity
            fun grid(): ShelfItemsAdapter {
                // The chain is finished once catLoadBar is gone; only then are the log and count
                // stable.
                Stand.waitFor("the chain") { a.findViewById<View>(R.id.catLoadBar).visibility == View.GONE }
                return a.findViewById<RecyclerView>(R.id.catalogGrid).adapter as ShelfItemsAdapter
            }
            fun check(pages: String, count: Int, nav: Pair<Int, Int>, ad: ShelfItemsAdapter = grid()) {
                val last = ad.lastItem() as PageNav
                // distinct() ignores repeated requests for the same page; clearing afterwards
                // scopes each check to one step.
                assertEquals(Triple(pages, count, nav), Triple(seen.distinct().joinToString(), ad.itemCount, last.page to last.total))
                seen.clear()
            }
            fun open(type: String) {
                a = Robolectric.buildActivity(CatalogActivity::class.java,
                    CatalogActivity.intent(RuntimeEnvironment.getApplication(), "t", type = type)).setup().get()
            }
            fun click(chip: String) = grid().let { ad -> chips(ad, ad.itemCount - 1).first { it.text == chip }.performClick() }
            open("cap")
            // One-item pages never fill the rows, so the chain stops at seven pages, 1 to 7, and
            // the adapter holds 9 items with the pager on page 1 of 9.
            check((1..7).joinToString { "cap$it" }, 9, 1 to 9)
            click("›")
            check((2..8).joinToString { "cap$it" }, 9, 2 to 9)
            click("»")
            // From page 9 the chain can't go past the last page, so only cap9 loads, giving 3
            // items.
            check("cap9", 3, 9 to 9)
            open("full")
            check("full1", 122, 1 to 9)
            open("row")
            // 121 cards keep the chain going and 121 + 119 = 240 stop it, so the count is 242.
            check("row1, row2", 242, 1 to 9)
        }
    }

    /** Loader overlay: attach goes into contentBox or the window and replaces one; show keeps one; hide and the timer remove it. */
    @Test fun loaderOverlay() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v1 = LoaderOverlay.attach(a)!!
        // Without a contentBox the overlay goes straight into the decor view.
        assertSame(a.window.decorView, v1.parent)
        val box = FrameLayout(a).apply { id = R.id.contentBox }
        a.setContentView(box)
        val v2 = LoaderOverlay.attach(a)!!
        LoaderOverlay.show(a)
        // The second attach moves into contentBox and detaches the first view, and show adds no
        // second overlay.
        assertEquals(listOf(null, box, 1), listOf(v1.parent, v2.parent, box.childCount))
        LoaderOverlay.hide(a)
        assertSame(box, v2.parent)
        // hide leaves the view in place and removes it only after 600 ms of looper time.
        idle(600)
        assertNull(v2.parent)
        LoaderOverlay.show(a)
        val v3 = box.getChildAt(0)
        // A fresh overlay starts transparent and is fully shown within 600 ms.
        assertEquals(0f, v3.alpha)
        idle(600)
        assertEquals(1f, v3.alpha)
        // Without hide, the timer removes the overlay by 15 s.
        idle(15_000)
        assertEquals(0, box.childCount)
    }

    /** TV density: a TV (leanback or sw600dp) gets 0.85 of the density, a phone keeps it. */
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    fun tvDensity() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Density is read from a freshly built activity each time, so each feature or qualifier
        // change is applied at creation.
        fun dpi() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().resources.configuration.densityDpi
        val phone = dpi()
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val leanback = dpi()
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        RuntimeEnvironment.setQualifiers("sw600dp-w1024dp-h600dp-land-television-hdpi")
        // xxhdpi is 480 and stays on a phone; leanback gives 480 × 0.85 = 408; the sw600dp hdpi TV
        // gives 240 × 0.85 = 204.
        assertEquals(listOf(480, 408, 204), listOf(phone, leanback, dpi()))
    }
}
