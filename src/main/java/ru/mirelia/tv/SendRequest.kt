/*
 * Sends a request to an API path with the given method and optional JSON body, and returns the
 * HTTP status with the parsed response. A blank or non-JSON body becomes an empty JSONObject, so
 * callers must check the status code.
 */
package ru.mirelia.tv

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun sendRequest(path: String, body: JSONObject?, method: String): Pair<Int, JSONObject> {
    val b = Request.Builder().url("https://media-portal.example$path")
        .header("User-Agent", "MireLiaTV/1.0 (Android)")
    if (body != null) b.method(method, body.toString().toRequestBody("application/json".toMediaType()))
    else b.method(method, null)
    Api.client.newCall(b.build()).execute().use { resp ->
        val s = resp.body?.string().orEmpty()
        val j = try { JSONObject(s) } catch (e: Exception) { JSONObject() }
        return resp.code to j
    }
}
