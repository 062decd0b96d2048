/*
 * Drives LoginActivity under Robolectric against the Stand backend. The helpers open the activity,
 * fill in fields, press submit, and read the error text only while it is shown. login covers
 * validation, a wrong password, the device-limit dialog and registration with password
 * confirmation. telegram follows the sign-in link, confirms it over HTTP and waits for polling to
 * sign the user in.
 */
package ru.mirelia.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.put(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun LoginActivity.submit(u: String, p: String) {
        put(R.id.username, u); put(R.id.password, p); findViewById<View>(R.id.submit).performClick()
    }
    /**
     * A hidden error view reads as empty, so a cleared error compares equal to "".
     */
    private fun LoginActivity.error() = findViewById<TextView>(R.id.error).let { if (it.isShown) it.text.toString() else "" }
    private fun me() = runBlocking { Api.me() }.user?.username

    /** Login: errors, sign-in past the device limit, register mode */
    @Test fun login() {
        Stand.use()
        val name = "l${System.nanoTime()}"
        val body = JSONObject().put("username", name).put("password", "pw1")
        // third holds the registration session's cookie. Two more logins make three sessions, and
        // the device dialog must list all three.
        val first = Stand.call("POST", "/api/app/register", body).third
        repeat(2) { Stand.call("POST", "/api/app/login", body) }
        var a = open()
        // An empty password fails locally, so the error is checked without waiting.
        a.submit(name, "")
        assertEquals("Введите логин и пароль", a.error())
        a.submit(name, "bad")
        Stand.waitFor("the error") { a.error() == "Неверный логин или пароль" }
        a.submit(name, "pw1")
        Stand.waitFor("the device list") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(3, d.items.size)
        // Choosing the first device signs in. Afterwards the registration cookie is refused with
        // 401.
        d.clickOnItem(0)
        Stand.waitFor("sign-in") { a.isFinishing }
        assertEquals("С возвращением, $name!", ShadowToast.getTextOfLatestToast())
        assertEquals(name, me())
        assertEquals(401, Stand.call("GET", "/api/app/devices", cookie = first).first)

        a = open()
        // Switches to register mode. Mismatched passwords fail locally before any request is sent.
        a.findViewById<View>(R.id.btnMode).performClick()
        a.put(R.id.password2, "pw2")
        a.submit(name + "r", "pw1")
        assertEquals("Пароли не совпадают", a.error())
        a.put(R.id.password2, "pw1")
        a.findViewById<View>(R.id.submit).performClick()
        Stand.waitFor("registration") { a.isFinishing }
        assertEquals(name + "r", me())
    }

    /** Telegram sign-in: panel, confirmation page, polling signs in */
    @Test fun telegram() {
        val base = Stand.use()
        val a = open()
        a.findViewById<View>(R.id.tgBtn).performClick()
        Stand.waitFor("the panel") { a.findViewById<View>(R.id.tgPanel).isShown }
        assertTrue(a.getString(R.string.tg_hint) in Stand.texts(a))
        // The panel opens the confirmation link in another activity, so its URL is read from the
        // started intent.
        val link = shadowOf(a).nextStartedActivity.dataString!!
        assertTrue(link.startsWith("$base/tg/confirm?n="))
        val tg = "tg${System.nanoTime()}"
        // Fetching the link with a name confirms it on the server, and the page shows @name.
        assertTrue(URL("$link&name=$tg").readText().contains("@$tg"))
        // Each check advances the main looper by half a second so the activity's polling can run.
        Stand.waitFor("sign-in") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); a.isFinishing }
        assertEquals("С возвращением, $tg!", ShadowToast.getTextOfLatestToast())
        assertEquals(tg, me())
    }
}
