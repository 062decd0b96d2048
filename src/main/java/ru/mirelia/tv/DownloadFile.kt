/*
 * Downloads a URL into a file, preferring eight parallel byte-range requests that write into one
 * shared RandomAccessFile and falling back to a single plain GET. A one-byte range probe first
 * reads the total size. If the probe gives no size, or any part, the file open or the final length
 * check fails, the plain GET rewrites the file from scratch. Progress is reported as (bytes done,
 * total) from whichever thread is copying.
 */
package ru.mirelia.tv

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import okhttp3.Request

// multi-part скачивание: несколько HTTP Range-запросов параллельно пишут
// свои куски по offset.
internal suspend fun downloadFile(dest: File, url: String, onProgress: ((Long, Long) -> Unit)?): Boolean {
    // проба: поддерживается ли Range и каков total size
    val total: Long = try {
        // The non-local return false leaves downloadFile itself, because use is inline.
        Api.client.newCall(buildRequest(url, "bytes=0-0")).execute().use { r ->
            if (!r.isSuccessful) return false
            // For a header like "bytes 0-0/5000" this yields 5000; a missing header or a
            // non-numeric size after the slash gives -1.
            r.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
        }
    } catch (_: Exception) { return false }

    // нет total — простой single-stream
    if (total <= 0L) return fetchTo(dest, url, onProgress)

    val parts = 8
    // Ceiling division: total 1001 gives partSize 126, so part 7 covers bytes 882 to 1000.
    val partSize = (total + parts - 1) / parts
    @Suppress("BlockingMethodInNonBlockingContext")
    val raf = try {
        // A null here makes ok false, which leads to the plain GET.
        RandomAccessFile(dest, "rw")
    } catch (_: Exception) { null }
    val ok = raf?.let { file ->
        try {
            val downloaded = AtomicLong(0)
            try {
                coroutineScope {
                    val jobs = (0 until parts).map { i ->
                        async(Dispatchers.IO) {
                            val s = i * partSize
                            // The last part is clipped to the final byte index, total - 1.
                            val e = minOf(total - 1, s + partSize - 1)
                            try {
                                Api.client.newCall(buildRequest(url, "bytes=$s-$e")).execute().use { resp ->
                                    if (!resp.isSuccessful) return@use false
                                    val body = resp.body ?: return@use false
                                    val input = body.byteStream()
                                    val buf = ByteArray(64 * 1024)
                                    var off = s
                                    while (true) {
                                        val n = input.read(buf); if (n < 0) break
                                        // Seek and write must run as one step, because all parts
                                        // share the file pointer.
                                        synchronized(file) {
                                            file.seek(off); file.write(buf, 0, n)
                                        }
                                        off += n
                                        // The counter is shared by every part, so done is the sum
                                        // across parts, not this part's offset.
                                        val done = downloaded.addAndGet(n.toLong())
                                        onProgress?.invoke(done, total)
                                    }
                                    true
                                }
                            } catch (_: Exception) { false }
                        }
                    }
                    // Every part must succeed; a single false fails the whole attempt.
                    jobs.awaitAll().all { it }
                }
            } finally {
                // The file is closed even on failure or cancellation, before the length is
                // checked.
                file.close()
            }
            // итог проверяется только по размеру файла
            dest.length() == total
        } catch (e: CancellationException) { throw e } catch (_: Exception) { false }
    } ?: false

    // Covers part failures, a length mismatch, and a file that could not be opened.
    if (!ok) {
        // частичный файл удаляем и пробуем обычный GET
        try { dest.delete() } catch (_: Exception) { return false }
        return fetchTo(dest, url, onProgress)
    }
    return true
}

/**
 * Streams one plain GET into dest, overwriting any existing content.
 */
private fun fetchTo(dest: File, url: String, onProgress: ((Long, Long) -> Unit)?): Boolean {
    return try {
        Api.client.newCall(buildRequest(url)).execute().use { response ->
            if (!response.isSuccessful) return false
            val body = response.body ?: return false
            // This can be -1 when the server sends no length, so callers may get a negative total.
            val total = body.contentLength()
            val input = body.byteStream()
            input.use {
                val out = FileOutputStream(dest)
                out.use {
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        it.write(buf, 0, n); done += n
                        onProgress?.invoke(done, total)
                    }
                }
            }
            true
        }
    } catch (_: Exception) { false }
}

/**
 * Adds a Range header only when one is given.
 */
internal fun buildRequest(url: String, range: String? = null): Request {
    val b = Request.Builder().url(url)
        .header("User-Agent", "MireLiaTV/1.0 (Android)")
    if (range != null) b.header("Range", range)
    return b.build()
}
