package ru.mirelia.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/** Test support: starts the API stand-in (stubs/server.py), talks to it, waits on the main looper. */
object Stand {
    private val serial = AtomicInteger()

    /** The stand-in started with these arguments, once for the JVM; its base address. */
    fun start(vararg args: String): String = synchronized(System::class.java) {
        val key = "stand.base" + args.joinToString(" ", " ")
        System.getProperty(key) ?: run {
            val p = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + args)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader()
            val port = Regex("\\d+").findAll(out.readLine()).last().value
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            "http://127.0.0.1:$port".also { System.setProperty(key, it) }
        }
    }

    /** Points the app at the stand-in and gives it a fresh, signed-out session. */
    fun use(vararg args: String): String {
        val base = start(*args)
        System.setProperty("mirelia.base", base)
        Api.init(RuntimeEnvironment.getApplication())
        runBlocking { Api.logout() }
        return base
    }

    /** A plain request to the stand-in: status, JSON answer and the session cookie it set. */
    fun call(method: String, path: String, body: JSONObject? = null, cookie: String? = null): Triple<Int, JSONObject, String?> {
        val c = URL(start() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        cookie?.let { c.setRequestProperty("Cookie", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        val set = c.getHeaderField("Set-Cookie")?.substringBefore(';')
        return Triple(c.responseCode, runCatching { JSONObject(text) }.getOrElse { JSONObject() }, set)
    }

    /** A new account on the stand-in; the app is signed in as it. */
    fun signUp(): String {
        val name = "u${System.nanoTime() % 1_000_000_000}x${serial.incrementAndGet()}"
        check(runBlocking { Api.register(name, null, "secret1") } is LoginResult.Ok)
        return name
    }

    /** The partner's session cookie (the seeded account). */
    fun partner(): String = System.getProperty("stand.partner") ?: call("POST", "/api/app/login",
        JSONObject().put("username", PARTNER).put("password", PARTNER_PASSWORD)).third!!.also { System.setProperty("stand.partner", it) }

    /** A promo code made by the partner, redeemed by the signed-in user: an active subscription. */
    fun subscribe() {
        val codes = call("POST", "/api/app/partner/promos",
            JSONObject().put("days", 30).put("count", 1).put("maxUses", 1), partner()).second.getJSONArray("codes")
        val code = codes.get(0).let { if (it is JSONObject) it.getString("code") else it.toString() }
        check(runBlocking { Api.redeemPin(code) }!!.optBoolean("ok"))
    }

    /** Runs the main looper until the condition holds (the app's network calls run on real threads). */
    fun waitFor(what: String = "condition", ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(15)
        }
    }

    /** Every text shown in the view tree, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    const val PARTNER = "partner"
    const val PARTNER_PASSWORD = "partner123"
}
