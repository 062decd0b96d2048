/*
 * Runs the profile and partner screens against the Stand server and checks each change both on
 * screen and through direct server calls. The profile test logs the same user in a second time so
 * two devices are listed. It then ends the other session, redeems a promo code and signs out. The
 * partner test creates, disables and deletes promo codes, comparing the counters with the server's
 * statistics.
 */
package ru.mirelia.tv

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Child views in layout order, used to search the device and promo rows.
     */
    private fun LinearLayout.rows() = (0 until childCount).map(::getChildAt)
    private fun View.txt(id: Int) = findViewById<TextView>(id).text.toString()

    /** Profile: user, counts, devices, ending a session, promo code, sign out */
    @Test fun profile() {
        Stand.use()
        val name = Stand.signUp()
        // The sign-up session's cookie; later calls with it show whether this session is still
        // alive.
        val mine = Api.cookie
        Stand.call("POST", "/api/library", JSONObject().put("kind", "favorite").put("title_id", 1), mine)
        // A second login for the same user adds another device, which is why the list waits for
        // two rows.
        Stand.call("POST", "/api/app/login", JSONObject().put("username", name).put("password", "secret1"))
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val box = a.findViewById<LinearLayout>(R.id.devices)
        Stand.waitFor("the devices") { box.childCount == 2 }
        val t = Stand.texts(a)
        assertTrue(t.toString(), name in t && "Избранное  ·  1" in t && "Смотреть позже  ·  0" in t)
        assertTrue("Подписка не активна — оформить на videoportal.example" in t)
        // Exactly one row is marked as this device. The single row with a visible end-session
        // button is the other one, so pressing it leaves one row on screen and one device on the
        // server.
        assertEquals(1, t.count { it.endsWith("  ·  это устройство") })
        box.rows().single { it.findViewById<View>(R.id.devKick).isShown }.findViewById<View>(R.id.devKick).performClick()
        Stand.waitFor("the row removed") { box.childCount == 1 }
        assertEquals(1, Stand.call("GET", "/api/app/devices", cookie = mine).second.getJSONArray("devices").length())

        // The partner makes a 30-day single-use code. Redeeming it on screen must produce the
        // 30-day history line, toast and subscription status checked below.
        val code = Stand.call("POST", "/api/app/partner/promos", JSONObject().put("days", 30).put("count", 1)
            .put("maxUses", 1), Stand.partner()).second.getJSONArray("codes").getString(0)
        a.findViewById<EditText>(R.id.pinInput).setText(code)
        a.findViewById<View>(R.id.btnPin).performClick()
        Stand.waitFor("the code's history") { Stand.texts(a).any { it.startsWith("$code   ·   +30 дн.") } }
        assertEquals("Подписка продлена на 30 дн.", ShadowToast.getTextOfLatestToast())
        assertTrue("Подписка активна · осталось 30 дн." in Stand.texts(a))

        a.findViewById<View>(R.id.btnLogout).performClick()
        Stand.waitFor("sign-out") { a.isFinishing }
        assertNull(runBlocking { Api.me() }.user)
        // Signing out must also end the server session, so the old cookie now gets 401.
        assertEquals(401, Stand.call("GET", "/api/app/devices", cookie = mine).first)
    }

    /** Partner cabinet: statistics, creating, switching off and deleting codes */
    @Test fun partner() {
        Stand.use()
        assertTrue(runBlocking { Api.login(Stand.PARTNER, Stand.PARTNER_PASSWORD) } is LoginResult.Ok)
        val a = Robolectric.buildActivity(PartnerActivity::class.java).setup().get()
        val root = a.window.decorView
        // Reads the partner summary with the app's own session; these values are the expected
        // counters.
        fun stand() = Stand.call("GET", "/api/app/partner", cookie = Api.cookie).second
        val box = a.findViewById<LinearLayout>(R.id.promoBox)
        fun row(c: String) = box.rows().find { it.txt(R.id.promoCode) == c }
        Stand.waitFor("the statistics") { !a.findViewById<View>(R.id.progress).isShown }
        val st = stand().getJSONObject("stat")
        val ids = listOf(R.id.statCodes, R.id.statUses, R.id.statRefs, R.id.statRefsSub)
        // The four stat views must show the server's values in this order, and the promo list must
        // have one row per code.
        assertEquals(listOf("codes", "uses", "refs", "refsSub").map { st.getInt(it).toString() }, ids.map { root.txt(it) })
        assertEquals(st.getInt("codes"), box.childCount)

        a.findViewById<EditText>(R.id.inCount).setText("2")
        a.findViewById<EditText>(R.id.inNote).setText("весна")
        a.findViewById<View>(R.id.btnCreate).performClick()
        val created = a.findViewById<TextView>(R.id.createdCodes)
        // Waits until each line of the created-codes field has a row of its own; with count 2
        // there are two lines.
        Stand.waitFor("the new codes") { created.isShown && created.text.lines().all { row(it) != null } }
        val (c1, c2) = created.text.lines()
        assertEquals("+30 дн.  ·  0/1 акт.  ·  весна", row(c1)!!.txt(R.id.promoInfo))
        // The codes counter rises by the two codes just created.
        assertEquals("${st.getInt("codes") + 2}", root.txt(R.id.statCodes))

        row(c1)!!.findViewById<View>(R.id.promoToggle).performClick()
        Stand.waitFor("switched off") { row(c1)?.txt(R.id.promoToggle) == "Включить" }
        row(c2)!!.findViewById<View>(R.id.promoDelete).performClick()
        Stand.waitFor("deleted") { row(c2) == null && row(c1) != null }
        val ps = stand().getJSONArray("promos").let { p -> (0 until p.length()).map(p::getJSONObject) }
        // Only c1 is left on the server after the deletion, and it is disabled.
        assertEquals(listOf(false), ps.filter { it.getString("code") in listOf(c1, c2) }.map { it.getBoolean("enabled") })
    }
}
