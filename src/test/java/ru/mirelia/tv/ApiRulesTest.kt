package ru.mirelia.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** A tiny server on 127.0.0.1 giving each request answer's (status, body); the app points at it during block. */
internal fun <T> scriptedServer(answer: (HttpExchange) -> Pair<Int, Any>, block: (String) -> T): T {
    // Port 0 lets the system choose a free port, which is read back into base below.
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { x ->
        val (code, body) = answer(x)
        // ByteArray bodies are sent unchanged; anything else is sent as the bytes of its toString.
        val b = body as? ByteArray ?: body.toString().toByteArray()
        // An empty body is sent with length -1, which HttpServer treats as no body at all. Any
        // other body is sent with its exact length.
        x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        x.responseBody.use { it.write(b) }
    }
    s.start()
    val base = "http://127.0.0.1:${s.address.port}"
    // Set before block runs, so every Api call inside it reaches this server.
    System.setProperty("mirelia.base", base)
    // The finally clause stops the server and resets the base even if block throws.
    return try { block(base) } finally { s.stop(0); System.setProperty("mirelia.base", Stand.start()) }
}

private fun unreachable() = System.setProperty("mirelia.base", "http://127.0.0.1:1")

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @Before fun use() { Stand.use() }

    /** Sign-in: device limit only on 428 with that error, else the message or the status; no connection. */
    @Test fun loginOutcomes() {
        // Only user a gets a 428 with error device_limit. User b gets a 428 with a different
        // error, and c gets the limit body with status 200; both must fail instead.
        val limit = """{"error":"device_limit","devices":[{"sid":"s","device":"TV","created_at":7}]}"""
        scriptedServer({ x ->
            when (JSONObject(x.requestBody.reader().readText()).getString("username")) {
                "a" -> 428 to limit
                "b" -> 428 to """{"error":"busy","message":"Занято"}"""
                "c" -> 200 to limit
                else -> 500 to "oops"
            }
        }) {
            runBlocking {
                assertEquals(LoginResult.DeviceLimit(listOf(Device("s", "TV", 7, false))), Api.login("a", "p"))
                // A message in the body is used when present. Otherwise the status goes into the
                // text, as with c's 200 and d's 500.
                assertEquals(listOf("Занято", "Ошибка входа (200)", "Ошибка входа (500)"),
                    listOf("b", "c", "d").map { (Api.login(it, "p") as LoginResult.Fail).message })
                // From here on no server answers, so the result is the fixed no-connection
                // failure.
                unreachable()
                assertEquals(LoginResult.Fail("Нет связи с сервером"), Api.login("a", "p"))
            }
        }
    }

    /** Device lists: login's device limit reads created_at, devices() reads createdAt. */
    @Test fun deviceDates() = runBlocking {
        // Three raw logins add sessions, and then Api.login reports three devices, none current
        // and all created after t0. Signing in with the first sid succeeds, after which devices()
        // lists three with exactly one current.
        val name = Stand.signUp()
        val t0 = System.currentTimeMillis()
        Api.logout()
        val creds = JSONObject().put("username", name).put("password", "secret1")
        repeat(3) { Stand.call("POST", "/api/app/login", creds) }
        val limit = Api.login(name, "secret1") as LoginResult.DeviceLimit
        assertTrue(limit.devices.size == 3 && limit.devices.all { it.createdAt >= t0 && !it.current })
        assertTrue(Api.login(name, "secret1", limit.devices[0].sid) is LoginResult.Ok)
        val devs = Api.devices()
        assertTrue(devs.size == 3 && devs.count { it.current } == 1 && devs.all { it.createdAt >= t0 })
    }

    /** Watch outcomes in order: ok, no_player, auth, subscription, error; no connection. */
    @Test fun watchOrder() {
        // Entry i answers watch(i), chosen by the last path segment. Expected rules: ok with a url
        // gives Ok despite an error field, and no_player wins even on a 401. A 401 or an
        // auth_required error gives AuthRequired. A subscription_required error or a 402 gives
        // SubscriptionRequired. Anything else gives the message, or the status when there is no
        // message.
        val answers = listOf(200 to """{"ok":true,"url":"u","error":"no_player"}""", 401 to """{"error":"no_player"}""",
            402 to """{"error":"auth_required"}""", 401 to """{"error":"subscription_required"}""",
            200 to """{"error":"subscription_required"}""", 402 to "[]", 500 to """{"message":"Сбой"}""", 503 to "")
        scriptedServer({ answers[it.requestURI.path.substringAfterLast('/').toInt()] }) {
            runBlocking {
                assertEquals(listOf(WatchResult.Ok("u"), WatchResult.NoPlayer, WatchResult.AuthRequired,
                    WatchResult.AuthRequired, WatchResult.SubscriptionRequired, WatchResult.SubscriptionRequired,
                    WatchResult.Error("Сбой"), WatchResult.Error("Ошибка (503)")), answers.indices.map { Api.watch(it) })
                unreachable()
                assertEquals(WatchResult.Error("Нет связи с сервером"), Api.watch(0))
            }
        }
    }

    /** Stream and resolve give null on ok false, a non-200, a partial answer or no connection. */
    @Test fun streamNulls() {
        // Id 1 adds a top-level file, so both stream and resolve find one. Id 2 answers 201, id 3
        // sends ok false, and id 4 lacks the stream object.
        val ok = """{"ok":true,"tree":{},"stream":{"file":"f"}}"""
        scriptedServer({ x ->
            when (x.requestURI.path.removePrefix("/api/app/stream/")) {
                "1", "1/resolve" -> 200 to ok.replace("\"tree\"", "\"file\":\"f\",\"tree\"")
                "2", "2/resolve" -> 201 to ok
                "3", "3/resolve" -> 200 to ok.replace("true", "false")
                else -> 200 to """{"ok":true,"tree":{}}"""
            }
        }) {
            runBlocking {
                assertEquals("f" to "f", Api.stream(1)!!.stream.file to Api.streamResolve(1, null, null, 0)!!.file)
                // Stream calls for ids 2 to 4 and resolve calls for ids 2 and 3 must all give
                // null.
                assertEquals(List(5) { null }, (2..4).map { Api.stream(it) } + (2..3).map { Api.streamResolve(it, 1, 2, 0) })
                unreachable()
                assertEquals(null to null, Api.stream(1) to Api.streamResolve(1, null, null, 0))
            }
        }
    }

    /** Library toggle: signed out gives null (401); signed in gives true, then false. */
    @Test fun libraryToggle() = runBlocking {
        // Signed out, the call is unauthorised and gives null. After sign-up, two toggles return
        // true and then false.
        val card = CardItem(1, "movie", null, "Т", null, null, null, null, null, null)
        assertNull(Api.toggleLibrary("favorite", card))
        Stand.signUp()
        assertEquals(listOf(true, false), List(2) { Api.toggleLibrary("favorite", card) })
    }

    /** Genres: empty slugs and zero or missing counts are dropped; the name falls back to the slug. */
    @Test fun genres() = scriptedServer({
        // Expected: a is kept with its name; the blank slug, the zero count and the missing count
        // are dropped. b is kept with its slug as its name, and in categories the negative count
        // is dropped.
        200 to """{"genres":[{"slug":"a","name":"А","cnt":2},{"slug":"","name":"Пусто","cnt":3},{"slug":"z","cnt":0},
            {"slug":"m"},{"slug":"b","cnt":1}],"categories":[{"slug":"c","cnt":-1},{"slug":"d","name":"Д","cnt":4}]}"""
    }) {
        assertEquals(Genres(listOf(GenreItem("a", "А", 2), GenreItem("b", "b", 1)), listOf(GenreItem("d", "Д", 4))),
            runBlocking { Api.genres() })
    }

    /** Catalog query: page always, filters only when set; totalPages defaults to 1. */
    @Test fun catalogQuery() {
        // The first call sends only page. The second shows the fixed order page, type, genre,
        // category, year, sort, whatever order the arguments come in. got holds the second result,
        // whose totalPages defaults to 1.
        val seen = mutableListOf<String>()
        val got = scriptedServer({ seen += it.requestURI.toString(); 200 to """{"items":[{"id":4}]}""" }) {
            runBlocking { Api.catalog(null, null, null, null, 1); Api.catalog("movie", "drama", 2020, "new", 2, "anime") }
        }
        assertEquals(listOf(4) to 1, got.first.map { it.id } to got.second)
        assertEquals(listOf("/api/app/catalog?page=1",
            "/api/app/catalog?page=2&type=movie&genre=drama&category=anime&year=2020&sort=new"), seen)
    }

    /** Home rows: trending sorts by votes, latest by new; more gives the row's type or category. */
    @Test fun homeMapping() {
        // Runs against Stand's home data and compares the more fields of four rows, looked up by
        // key.
        val rows = runBlocking { Api.home() }.rows.associate { it.key to listOf(it.moreType, it.moreSort, it.moreCategory) }
        assertEquals(listOf(listOf(null, "votes", null), listOf(null, "new", null), listOf("tv", null, null),
            listOf(null, null, "anime")), listOf("trending", "latest", "tv", "anime").map { rows[it] })
    }

    /** Session cookie: stored from Set-Cookie, sent back, cleared on sign-out. */
    @Test fun cookie() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mirelia_session", 0)
        // Serves one Api.me() from a scripted server and returns the Cookie header it received.
        // The initial "none" tells a missing request apart from a request that carried no cookie.
        fun sent(): String? {
            var h: String? = "none"
            scriptedServer({ h = it.requestHeaders.getFirst("Cookie"); 200 to "{}" }) { runBlocking { Api.me() } }
            return h
        }
        // Signed out: nothing is stored and nothing is sent.
        assertNull(prefs.getString("cookie", null) ?: sent())
        val name = Stand.signUp()
        val c = prefs.getString("cookie", null)!!
        assertTrue(c, c.matches(Regex("connect\\.sid=\\w+")))
        assertEquals(name to c, runBlocking { Api.me() }.user!!.username to sent())
        runBlocking { Api.logout() }
        // After logout the stored cookie, the username and the sent header are all empty. The old
        // cookie no longer authenticates against Stand.
        assertNull(prefs.getString("cookie", null) ?: Api.username ?: sent())
        assertTrue(Stand.call("GET", "/api/app/me", cookie = c).second.isNull("user"))
    }

    /** Card progress and strOrNull (Models.kt). */
    @Test fun models() {
        // progress is position over duration, capped at 1, and 0 for a negative position or a zero
        // or missing duration. For example, 1800/3600 gives 0.5 and 5000/3600 gives 1.
        fun p(pos: Int, dur: Int?) = JSONObject().put("id", 1).put("position", pos).put("duration", dur).toCard().progress
        assertEquals(listOf(0.5f, 1f, 0f, 0f, 0f), listOf(p(1800, 3600), p(5000, 3600), p(-5, 3600), p(9, 0), p(9, null)))
        val j = JSONObject("""{"a":null,"b":"","c":"  ","d":"null","e":"x","f":5}""")
        // Keys -, a to f: a missing key, JSON null, an empty string, a blank string and the
        // literal "null" all give null. A number comes back as text.
        assertEquals(listOf(null, null, null, null, null, "x", "5"), "-abcdef".map { j.strOrNull(it.toString()) })
    }
}
