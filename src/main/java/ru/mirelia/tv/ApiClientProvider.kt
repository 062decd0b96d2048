/*
 * Builds an OkHttp client whose interceptor sends the saved session cookie with each request and
 * stores any new connect.sid from the response, both in Api.cookie and in Api.prefs, so the
 * session persists.
 */
package ru.mirelia.tv

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Провайдер OkHttp-клиента с подстановкой / сохранением сессионного cookie. */
internal object ApiClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val orig = chain.request()
                // With no saved cookie, the request is sent unchanged.
                val req = Api.cookie?.let { orig.newBuilder().header("Cookie", it).build() } ?: orig
                val resp = chain.proceed(req)
                // cookie бэкенда - это connect.sid; берём его из Set-Cookie и сохраняем
                resp.headers("Set-Cookie").forEach { h ->
                    if (h.startsWith("connect.sid=")) {
                        // Keeps only the name=value pair, so "connect.sid=abc; Path=/" becomes
                        // "connect.sid=abc".
                        Api.cookie = h.substringBefore(';')
                        Api.prefs.edit().putString("cookie", Api.cookie).apply()
                    }
                }
                resp
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        return builder.build()
    }
}
