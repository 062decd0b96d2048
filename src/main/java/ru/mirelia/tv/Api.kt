/*
 * A singleton client for a streaming service's JSON API, used by login, catalog, playback,
 * library, device and partner screens. `init` must run first, because it opens the preferences
 * that hold the session cookie and the username. Every API call goes through `req`, which sends
 * the stored cookie, replaces it from any Set-Cookie header and returns the status code with the
 * body parsed into a JSONObject. Public methods turn that JSON into model objects. Most of them
 * catch exceptions and return null, false or a failure value, while `me`, `home`, `catalog`,
 * `genres`, `search`, `title`, `listSource` and `devices` let exceptions reach the caller.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * Клиент API. Куки сессии и имя пользователя хранятся в SharedPreferences.
 * Вход по (username,password); если превышен лимит устройств — сервер
 * отдаёт device_limit со списком сессий, одну из которых можно завершить.
 */
object Api {
    /**
     * A getter rather than a stored value, so the system property is read on every access and can
     * redirect all later requests at runtime; without it the built-in host is used.
     */
    private val BASE get() = System.getProperty("mirelia.base") ?: "https://streaming.example"
    private const val PREFS = "mirelia_session"
    /**
     * Reading this before `init` throws UninitializedPropertyAccessException, and `req` writes to
     * it whenever a response carries Set-Cookie, so `init` has to come before the first request.
     */
    internal lateinit var prefs: SharedPreferences
    /**
     * Sent verbatim as the Cookie header; when it is null, requests go out with no cookie.
     */
    internal var cookie: String? = null
    /**
     * Readable everywhere but assigned only inside this object: by `init`, `login`, `register`,
     * `tgPoll` and `logout`.
     */
    var username: String? = null
        private set

    /**
     * Built once, on first access, by ApiClientProvider; `req` and `download` share this instance.
     */
    val client: OkHttpClient by lazy(ApiClientProvider)

    /**
     * Uses the application context, so the preferences handle does not keep a screen's context
     * alive.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        cookie = prefs.getString("cookie", null)
        username = prefs.getString("username", null)
    }

    internal fun abs(p: String?): String? =
        p?.let { if (it.startsWith("/")) BASE + it else it }

    /**
     * Runs on the IO dispatcher because `execute` blocks. HTTP error statuses do not throw and
     * come back as the code; only transport failures throw out of here.
     */
    private suspend fun req(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            // The path is appended to BASE as is, so callers must encode any query values
            // themselves; `search` is the only method that does.
            val rb = Request.Builder().url(BASE + path)
            cookie?.let { rb.header("Cookie", it) }
            // A null body gives a bodyless request, which suits GET; every POST caller passes at
            // least an empty JSONObject, because OkHttp rejects a POST without a body.
            rb.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            client.newCall(rb.build()).execute().use { resp ->
                // сервер выдаёт новую сессию через Set-Cookie — сохраняем её
                val setCookie = resp.headers("Set-Cookie")
                if (setCookie.isNotEmpty()) {
                    // Keeps only the name=value part of each Set-Cookie and drops the attributes.
                    // For example, "sid=a; Path=/; HttpOnly" and "t=1; Max-Age=60" become "sid=a;
                    // t=1". The whole stored cookie is replaced, so any cookie missing from this
                    // response is no longer sent.
                    cookie = setCookie.joinToString("; ") { it.substringBefore(';') }
                    // `apply` saves asynchronously, so the in-memory `cookie` is the current value
                    // and the stored copy may briefly lag behind it.
                    prefs.edit().putString("cookie", cookie).apply()
                }
                val text = resp.body?.string() ?: ""
                // An empty or non-JSON body becomes an empty object, so callers see opt-defaults
                // (false, 0, "") and must rely on the code to tell a failure apart.
                val j = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                resp.code to j
            }
        }
    private suspend fun get(path: String) = req("GET", path)
    private suspend fun post(path: String, body: JSONObject) = req("POST", path, body)
    private fun toCard(j: JSONObject): CardItem = j.toCard()
    private fun toCards(j: JSONObject, key: String): List<CardItem> = j.toCards(key)
    private fun strOrNull(j: JSONObject, k: String): String? = j.strOrNull(k)
    private fun intOrNull(j: JSONObject, k: String): Int? = j.intOrNull(k)
    private fun toResolvedStream(j: JSONObject): ResolvedStream = j.toResolvedStream()

    /**
     * Текущий пользователь, состояние подписки и счётчики библиотеки.
     */
    suspend fun me(): Me {
        // The status is ignored. An error reply gives an empty object, which produces a null user,
        // an inactive subscription and 0 days left. A user object without "id" or "username"
        // throws from getInt or getString.
        val (_, j) = get("/api/app/me")
        val u = j.optJSONObject("user")
        val sub = j.optJSONObject("subscription")
        val c = j.optJSONObject("counts")
        // The subscription counts as active only when the object exists and its "active" is true;
        // "until" is null when the object is missing.
        return Me(
            u?.let {
                User(it.getInt("id"), it.getString("username"), it.optString("role"),
                    strOrNull(it, "email"))
            },
            sub != null && sub.optBoolean("active"),
            sub?.optInt("daysLeft") ?: 0,
            sub?.optString("until"),
            c?.let {
                // Counters the server leaves out read as 0 through optInt.
                Counts(
                    fav = it.optInt("fav"),
                    wl = it.optInt("wl"),
                    hist = it.optInt("hist"),
                    prog = it.optInt("prog"),
                )
            },
        )
    }

    /**
     * POST /api/app/login. device_limit приходит с кодом 428 и списком сессий для завершения.
     */
    suspend fun login(username: String, password: String, kickSid: String? = null): LoginResult {
        // Every exception is reported as a connection failure. That includes a JSONException from
        // `getJSONObject` on a malformed success reply.
        return try {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
            // Passed on a retry after DeviceLimit so that the server ends the chosen session
            // before signing this one in.
            if (kickSid != null) body.put("kickSid", kickSid)
            val (code, j) = post("/api/app/login", body)
            // Only this exact pair, status 428 with error "device_limit", produces DeviceLimit;
            // any other 428 falls through to Fail.
            if (code == 428 && j.optString("error") == "device_limit") {
                val arr = j.optJSONArray("devices")
                // A missing array gives an empty range, so the `!!` inside the lambda is never
                // reached with null.
                val list = (0 until (arr?.length() ?: 0)).map {
                    val d = arr!!.getJSONObject(it)
                    // The timestamp is read from "created_at" here, while `devices` reads
                    // "createdAt"; `current` is always false for this list.
                    Device(d.optString("sid"), d.optString("device"), d.optLong("created_at"), false)
                }
                LoginResult.DeviceLimit(list)
            } else if (code == 200 && j.optBoolean("ok")) {
                val u = j.getJSONObject("user")
                // Qualified with `Api.` because the `username` parameter shadows the property.
                Api.username = u.getString("username")
                prefs.edit().putString("username", Api.username).apply()
                LoginResult.Ok(
                    User(u.getInt("id"), u.getString("username"), u.optString("role"),
                        strOrNull(u, "email")),
                    j.optJSONObject("subscription")?.optBoolean("active") == true,
                )
            } else {
                // The server's message is shown when present; otherwise the text includes the
                // status, for example "Ошибка входа (500)".
                LoginResult.Fail(j.optString("message", "Ошибка входа ($code)"))
            }
        } catch (e: Exception) {
            LoginResult.Fail("Нет связи с сервером")
        }
    }

    /** Вход через Telegram: nonce + ссылка. */
    suspend fun tgNew(): Pair<String, String>? = try {
        // Any status other than 200 gives null, and so does a 200 reply missing "nonce" or "link",
        // because getString throws and the exception is caught.
        val (code, j) = get("/api/tg/new")
        if (code == 200) j.getString("nonce") to j.getString("link") else null
    } catch (e: Exception) { null }

    /** Опрос авторизации через Telegram; при успехе запоминает имя пользователя. */
    suspend fun tgPoll(nonce: String): JSONObject? = try {
        // The nonce goes into the query without encoding. The status code is ignored and the
        // decision rests on the body.
        val (_, j) = get("/api/tg/poll?n=$nonce")
        // The username is stored only when the reply is ok and has a non-empty name; the raw reply
        // is returned either way, so the caller reads the rest of the state from it.
        if (j.optBoolean("ok")) {
            val name = j.optString("username")
            if (name.isNotEmpty()) {
                Api.username = name
                prefs.edit().putString("username", name).apply()
            }
        }
        j
    } catch (e: Exception) { null }

    /** Адрес QR-кода для входа через Telegram. */
    fun tgQrUrl(nonce: String): String = "$BASE/api/tg/qr?n=$nonce"

    /** Регистрация нового аккаунта. */
    suspend fun register(username: String, email: String?, password: String): LoginResult {
        return try {
            val body = JSONObject().put("username", username).put("password", password)
            // A null or whitespace-only email is left out of the body entirely.
            if (!email.isNullOrBlank()) body.put("email", email)
            val (code, j) = post("/api/app/register", body)
            if (code == 200 && j.optBoolean("ok")) {
                val u = j.getJSONObject("user")
                Api.username = u.getString("username")
                prefs.edit().putString("username", Api.username).apply()
                LoginResult.Ok(
                    User(u.getInt("id"), u.getString("username"), u.optString("role"),
                        strOrNull(u, "email")),
                    j.optJSONObject("subscription")?.optBoolean("active") == true,
                )
            } else LoginResult.Fail(j.optString("message", "Ошибка регистрации ($code)"))
        } catch (e: Exception) { LoginResult.Fail("Нет связи с сервером") }
    }

    /** Активация промо-кода. */
    suspend fun redeemPin(code: String): JSONObject? = try {
        // The status is ignored and the body is returned for the caller to read; a non-JSON reply
        // gives an empty object, not null.
        val (_, j) = post("/api/app/pin", JSONObject().put("code", code))
        j
    } catch (e: Exception) { null }

    suspend fun pinHistory(): JSONArray? = try {
        // Returns null both on a failure and when the reply has no "items" array.
        val (_, j) = get("/api/app/pins"); j.optJSONArray("items")
    } catch (e: Exception) { null }

    suspend fun logout() {
        // The server call is best effort. Local sign-out happens even when it fails, so the device
        // is always signed out locally.
        try { post("/api/app/logout", JSONObject()) } catch (e: Exception) {}
        cookie = null; username = null
        // `clear` removes every key in this preferences file, which covers both the cookie and the
        // username.
        prefs.edit().clear().apply()
    }

    /** Главная: баннер, пул баннеров и подборки. */
    suspend fun home(): Home {
        val (_, j) = get("/api/app/home")
        // A hero that is missing or not an object gives null.
        val hero = j.optJSONObject("hero")?.let { toCard(it) }
        // полный пул ротации, если сервер прислал; иначе — один герой
        val ha = j.optJSONArray("heroes")
        // Uses the "heroes" array when it is present, skipping non-object entries; otherwise the
        // list holds the single hero, or is empty when there is none.
        val heroes = if (ha != null)
            (0 until ha.length()).mapNotNull { ha.optJSONObject(it)?.let(::toCard) }
        else listOfNotNull(hero)
        // Empty strings become null, so a row without a "more" object, or with blank fields,
        // yields (null, null).
        fun moreMap(o: JSONObject?): Pair<String?, String?> {
            val m = o ?: return null to null
            val type = m.optString("type").takeIf { it.isNotEmpty() }
            val category = m.optString("category").takeIf { it.isNotEmpty() }
            return type to category
        }
        val rows = mutableListOf<HomeRow>()
        j.optJSONArray("rows")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.getJSONObject(i)
                val (type, category) = moreMap(r.optJSONObject("more"))
                // сортировка каталога: trending→votes, latest→new
                val sort = r.optString("key")
                    .let { k -> if (k == "trending") "votes" else if (k == "latest") "new" else null }
                // The same "key" value is used as the row id and as the input to the sort mapping
                // above.
                rows += HomeRow(r.optString("key"), r.optString("title"),
                    toCards(r, "items"), type, sort, category)
            }
        }
        return Home(hero, heroes, rows)
    }

    /** Каталог /api/app/catalog?page&type&genre&category&year&sort. */
    suspend fun catalog(
        type: String?,
        genre: String?,
        year: Int?,
        sort: String?,
        page: Int,
        category: String? = null,
    ): Pair<List<CardItem>, Int> {
        // `page` is always sent; each optional filter is added only when non-null, and its value
        // goes into the URL unencoded.
        val sb = StringBuilder("/api/app/catalog?page=$page")
        if (type != null) sb.append("&type=$type")
        if (genre != null) sb.append("&genre=$genre")
        if (category != null) sb.append("&category=$category")
        if (year != null) sb.append("&year=$year")
        if (sort != null) sb.append("&sort=$sort")
        val (_, j) = get(sb.toString())
        // The page count defaults to 1 when the server omits it, so a pager shows a single page.
        return toCards(j, "items") to j.optInt("totalPages", 1)
    }

    /** Жанры и категории /api/app/genres; пустые и без тайтлов отбрасываются. */
    suspend fun genres(): Genres {
        val (_, j) = get("/api/app/genres")
        fun list(key: String): List<GenreItem> {
            val a = j.optJSONArray(key) ?: return emptyList()
            // The name falls back to the slug. Entries with an empty slug, or with a count that is
            // missing or not above 0, are dropped, since optInt gives 0 for a missing count.
            return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
                GenreItem(o.optString("slug"), o.optString("name", o.optString("slug")), o.optInt("cnt"))
            } }.filter { it.slug.isNotEmpty() && it.cnt > 0 }
        }
        return Genres(list("genres"), list("categories"))
    }

    /** Поиск /api/app/search?q=. */
    suspend fun search(query: String): List<CardItem> {
        // The query is URL-encoded, so "a b&c" is sent as "a+b%26c".
        val (_, j) = get("/api/app/search?q=" + URLEncoder.encode(query, "UTF-8"))
        return toCards(j, "items")
    }

    /**
     * Полная карточка тайтла: страны, жанры, актёры, похожие.
     */
    suspend fun title(id: Int): TitleDetails {
        val (code, j) = get("/api/app/title/$id")
        // Throws on any status other than 200; other failures, such as a missing "countries" entry
        // read with getString, also reach the caller.
        if (code != 200) throw Exception("not_found")
        val genres = j.optJSONArray("genres")
        val actors = j.optJSONArray("actors")
        val cs = j.optJSONArray("countries")
        return TitleDetails(
            toCard(j),
            strOrNull(j, "origTitle"),
            strOrNull(j, "description"),
            (0 until (cs?.length() ?: 0)).map { cs!!.getString(it) },
            intOrNull(j, "duration"),
            strOrNull(j, "translations"),
            strOrNull(j, "episodesInfo"),
            j.optBoolean("hasPlayer"),
            (0 until (genres?.length() ?: 0)).mapNotNull { genres!!.optJSONObject(it)?.optString("name") },
            (0 until (actors?.length() ?: 0)).mapNotNull {
                // Each actor may be an object, whose relative photo path is made absolute through
                // `abs`, or a plain string, which gives an actor without a photo. Other entries
                // are skipped.
                val a = actors!!.optJSONObject(it)
                if (a != null) ActorItem(
                    a.optString("name"),
                    abs(strOrNull(a, "photo")),
                ) else actors.optString(it, null)?.let { n -> ActorItem(n, null) }
            },
            toCards(j, "similar"),
            j.optBoolean("inFav"),
            j.optBoolean("inList"),
        )
    }

    // /api/app/watch/<id>

    /** Проверка доступа к просмотру и ссылка на плеер. */
    suspend fun watch(id: Int): WatchResult {
        return try {
            val (code, j) = get("/api/app/watch/$id")
            when {
                // Order matters: "ok" wins first, then the error strings. A 401 or a 402 maps to
                // its case even when the body has no error field.
                j.optBoolean("ok") -> WatchResult.Ok(j.getString("url"))
                j.optString("error") == "no_player" -> WatchResult.NoPlayer
                j.optString("error") == "auth_required" || code == 401 -> WatchResult.AuthRequired
                j.optString("error") == "subscription_required" || code == 402 ->
                    WatchResult.SubscriptionRequired
                else -> WatchResult.Error(j.optString("message", "Ошибка ($code)"))
            }
        } catch (e: Exception) { WatchResult.Error("Нет связи с сервером") }
    }

    /**
     * Поток с деревом сезонов/серий/озвучек и позицией продолжения.
     * s — сезон, e — серия, v — индекс озвучки.
     */
    suspend fun stream(id: Int, s: Int? = null, e: Int? = null,
                       v: Int = 0): StreamInfo? {
        return try {
            // The voice index is always sent, 0 by default, while season and episode are added
            // only when given, as for a movie.
            var path = "/api/app/stream/$id?v=$v"
            if (s != null) path += "&s=$s"
            if (e != null) path += "&e=$e"
            val (code, j) = get(path)
            // A status other than 200, an "ok" that is false, or a reply that fails to parse all
            // collapse to null.
            if (code != 200 || !j.optBoolean("ok")) null else parseStreamInfo(j)
        } catch (ex: Exception) { null }
    }

    private fun parseStreamInfo(j: JSONObject): StreamInfo? {
        return try {
            // "tree" and "stream" are required, since getJSONObject throws on either; the catch
            // then turns the whole result into null.
            val treeJ = j.getJSONObject("tree")
            val voices = treeJ.optJSONArray("voices")
            val seasons = treeJ.optJSONArray("seasons")
            // The tree type defaults to "movie". Season and episode entries that are not objects
            // are skipped, and missing voice arrays become empty lists.
            val tree = StreamTree(
                type = treeJ.optString("type", "movie"),
                voices = (0 until (voices?.length() ?: 0)).map { voices!!.optString(it) },
                seasons = (0 until (seasons?.length() ?: 0)).mapNotNull { si ->
                    val s = seasons!!.optJSONObject(si) ?: return@mapNotNull null
                    val eps = s.optJSONArray("episodes")
                    StreamSeason(s.optInt("n"), s.optString("title"),
                        (0 until (eps?.length() ?: 0)).mapNotNull { ei ->
                            val e = eps!!.optJSONObject(ei) ?: return@mapNotNull null
                            val va = e.optJSONArray("voices")
                            StreamEpisode(e.optInt("n"), e.optString("title"),
                                (0 until (va?.length() ?: 0)).map { va!!.optString(it) })
                        })
                },
            )
            // Both objects are optional: a missing "current" gives null season and episode with
            // voice 0, and a missing "resume" gives position 0.
            val cur = j.optJSONObject("current")
            val res = j.optJSONObject("resume")
            StreamInfo(
                tree,
                cur?.let { intOrNull(it, "s") },
                cur?.let { intOrNull(it, "e") },
                cur?.optInt("v", 0) ?: 0,
                toResolvedStream(j.getJSONObject("stream")),
                res?.optInt("position") ?: 0,
                strOrNull(j, "title"),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Повторный запрос потока (POST …/resolve) для выбранных сезона, серии и озвучки.
     */
    suspend fun streamResolve(id: Int, s: Int?, e: Int?,
                              v: Int): ResolvedStream? {
        return try {
            // Season and episode are included only when non-null, the same way `stream` builds its
            // query.
            val body = JSONObject().put("v", v)
            if (s != null) body.put("s", s)
            if (e != null) body.put("e", e)
            val (code, j) = post("/api/app/stream/$id/resolve", body)
            // Returns null unless the status is 200 and "ok" is true.
            if (code == 200 && j.optBoolean("ok")) toResolvedStream(j) else null
        } catch (ex: Exception) { null }
    }

    /** Сохранение прогресса просмотра. */
    suspend fun streamProgress(id: Int, s: Int?, e: Int?,
                               positionSec: Int, durationSec: Int) {
        // Best effort: the reply is ignored and every exception is swallowed, so a lost progress
        // update is silent.
        try {
            val body = JSONObject().put("position", positionSec).put("duration", durationSec)
            if (s != null) body.put("s", s)
            if (e != null) body.put("e", e)
            post("/api/app/stream/$id/progress", body)
        } catch (ex: Exception) {}
    }

    /** Списки: избранное, «Смотреть позже», история, иначе — «Продолжить». */
    suspend fun listSource(source: String): List<CardItem> {
        // Any unrecognized source, including null-like strings, falls back to the
        // continue-watching list.
        val path = when (source) {
            "favorite" -> "/api/app/library?kind=favorite"
            "watchlist" -> "/api/app/library?kind=watchlist"
            "history" -> "/api/app/history"
            else -> "/api/app/continue"
        }
        val (_, j) = get(path)
        return toCards(j, "items")
    }

    /** Очистить всю историю просмотра аккаунта. */
    suspend fun clearHistory(): Boolean = try {
        // False on a reply without ok=true and on any exception.
        val (_, j) = post("/api/app/history/clear", JSONObject())
        j.optBoolean("ok")
    } catch (e: Exception) { false }

    /** Удалить одну запись истории. */
    suspend fun removeHistory(entryId: Long): Boolean = try {
        // Removes a single entry by its id; the result follows the same rule as `clearHistory`.
        val (_, j) = post("/api/app/history/remove", JSONObject().put("entryId", entryId))
        j.optBoolean("ok")
    } catch (e: Exception) { false }

    // Управление сессиями

    suspend fun devices(): List<Device> {
        val (_, j) = get("/api/app/devices")
        // A reply without "devices" gives an empty list. Non-object entries are skipped, but an
        // entry without "sid" throws out of this method.
        val arr = j.optJSONArray("devices") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val d = arr.optJSONObject(i) ?: return@mapNotNull null
            // A device without a name gets the label "Устройство"; `current` marks the session
            // that made this request.
            Device(
                sid = d.getString("sid"),
                device = d.optString("device", "Устройство"),
                createdAt = d.optLong("createdAt"),
                current = d.optBoolean("current"),
            )
        }
    }

    /**
     * True only when the server confirms; the ended session is chosen by its sid, as the `devices`
     * list reports it.
     */
    suspend fun kickDevice(sid: String): Boolean = try {
        val (_, j) = post("/api/app/devices/kick", JSONObject().put("sid", sid))
        j.optBoolean("ok")
    } catch (e: Exception) { false }

    // Партнёрская программа

    suspend fun partner(): JSONObject? = try {
        val (code, j) = get("/api/app/partner")
        // Any status other than 200 gives null; the raw object is returned for the caller to read.
        if (code == 200) j else null
    } catch (e: Exception) { null }

    /** Создать промо-коды партнёра. */
    suspend fun partnerPromoCreate(days: Int, count: Int, maxUses: Int, note: String?): JSONObject? = try {
        // A null note is left out, because org.json's `put` with a null value removes the key.
        val body = JSONObject().put("days", days).put("count", count).put("maxUses", maxUses).put("note", note)
        val (_, j) = post("/api/app/partner/promos", body)
        // The reply is returned only when "ok" is true.
        if (j.optBoolean("ok")) j else null
    } catch (e: Exception) { null }

    /**
     * True only when the server replies ok=true.
     */
    suspend fun partnerPromoToggle(id: Int): Boolean = try {
        val (_, j) = post("/api/app/partner/promos/$id/toggle", JSONObject()); j.optBoolean("ok")
    } catch (e: Exception) { false }

    /**
     * True only when the server replies ok=true.
     */
    suspend fun partnerPromoDelete(id: Int): Boolean = try {
        val (_, j) = post("/api/app/partner/promos/$id/delete", JSONObject()); j.optBoolean("ok")
    } catch (e: Exception) { false }

    /** Переключить ❤/📌 на карточке. Возвращает новое состояние `in`. */
    suspend fun toggleLibrary(kind: String, item: CardItem): Boolean? = try {
        // The BASE prefix is stripped from the poster, reversing `abs` so the server gets a
        // relative path. A missing rating is sent as an explicit JSON null, not left out.
        val body = JSONObject()
            .put("kind", kind).put("media_type", item.type).put("title_id", item.id)
            .put("title", item.title)
            .put("poster", (item.poster ?: "").removePrefix(BASE))
            .put("vote", item.rating ?: JSONObject.NULL)
        val (code, j) = post("/api/library", body)
        // A 401 (signed out) and exceptions give null; otherwise a missing "in" reads as false.
        if (code == 401) null else j.optBoolean("in")
    } catch (e: Exception) { null }

    /** Информация о последней версии приложения. */
    suspend fun versionInfo(): AppVersion? = try {
        // Missing fields read as 0 and "", and the URL and notes as null; the call returns null
        // only on an exception.
        val (_, j) = get("/api/app/version")
        AppVersion(
            versionCode = j.optInt("versionCode"),
            versionName = j.optString("versionName"),
            apkUrl = strOrNull(j, "apkUrl"),
            notes = strOrNull(j, "notes"),
        )
    } catch (e: Exception) { null }

    /** Скачать файл по url в dest, сообщая (скачано, всего). */
    suspend fun download(url: String, dest: File,
                         onProgress: ((Long, Long) -> Unit)? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Requests the given absolute URL directly, without BASE and without the session
                // cookie header.
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val b = resp.body
                    // Returns false from the `use` block on a non-success status or a missing
                    // body, before any file is opened.
                    if (!resp.isSuccessful || b == null) return@use false
                    // The total is -1 when the server sends no length, and that value is passed
                    // unchanged to the callback.
                    val total = b.contentLength()
                    var done = 0L
                    b.byteStream().use { input ->
                        dest.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // Called on the IO thread after every chunk of up to 8192 bytes,
                                // with the cumulative byte count.
                                onProgress?.invoke(done, total)
                            }
                        }
                    }
                    // True only after the input reaches its end and both streams have closed.
                    true
                }
            } catch (e: Exception) { false }
        }
}
