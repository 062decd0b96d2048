/*
 * Turns org.json objects into ResolvedStream and CardItem models. The nullable helpers map a
 * missing key or JSON null to Kotlin null, and toCards runs toCard over each object element of an
 * array.
 */
package ru.mirelia.tv

import org.json.JSONObject

/** JSONObject → ResolvedStream. */
fun JSONObject.toResolvedStream(): ResolvedStream {
    val va = optJSONArray("variants")
    val variants = buildList {
        if (va != null) for (i in 0 until va.length()) {
            // Entries in the array that are not objects are skipped.
            val o = va.optJSONObject(i) ?: continue
            // A missing quality becomes 0 and a missing url becomes an empty string, so the pair
            // is still added.
            add(o.optInt("quality") to o.optString("url"))
        }
    }
    return ResolvedStream(
        file = optString("file"),
        variants = variants,
        duration = optInt("duration"),
        voice = optString("voice"),
        season = intOrNull("season"),
        episode = intOrNull("episode"),
        episodeTitle = strOrNull("episodeTitle"),
    )
}

// Хелперы без дефолта: отсутствует/null/пустая/строка "null" → null.
fun JSONObject.strOrNull(k: String): String? =
    if (isNull(k)) null else optString(k).let { if (it.isBlank() || it == "null") null else it }
/**
 * A key that is present but not a number gives 0 here rather than null.
 */
fun JSONObject.intOrNull(k: String): Int? = if (isNull(k)) null else optInt(k)
fun JSONObject.dblOrNull(k: String): Double? = if (isNull(k)) null else optDouble(k)

/** JSONObject → CardItem. */
fun JSONObject.toCard(): CardItem {
    // Progress is position over duration, clamped to 0..1. For example, 30 out of 120 gives 0.25,
    // and a duration of 0 gives 0.
    val duration = optDouble("duration", 0.0)
    val position = optDouble("position", 0.0)
    // getInt throws a JSONException when id is missing, and toCards does not catch it.
    return CardItem(
        id = getInt("id"),
        type = optString("type", "movie"),
        typeLabel = strOrNull("typeLabel"),
        title = optString("title", "Без названия"),
        year = intOrNull("year"),
        season = strOrNull("season"),
        quality = strOrNull("quality"),
        rating = dblOrNull("rating"),
        poster = strOrNull("poster"),
        backdrop = strOrNull("backdrop"),
        progress = if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f,
        entryId = if (has("entryId")) optLong("entryId") else null,
    )
}

/** JSONObject → List<CardItem> из массива `key` (по умолчанию "items"). */
fun JSONObject.toCards(key: String = "items"): List<CardItem> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toCard() } }
        ?: emptyList()
