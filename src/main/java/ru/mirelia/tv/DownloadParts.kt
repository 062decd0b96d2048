/*
 * Downloads a resource as parallel byte ranges, one coroutine per part on the IO dispatcher, each
 * writing into its own offset of a shared RandomAccessFile; a shared counter drives progress, and
 * the call returns once every part has finished.
 */
package ru.mirelia.tv

import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.downloadParts(
    parts: Int,
    partSize: Long,
    total: Long,
    url: String,
    raf: RandomAccessFile,
    onProgress: ((Long, Long) -> Unit)?,
    got: AtomicLong,
) {
    // Качаем все части параллельно; последняя часть может быть короче partSize.
    val jobs = (0 until parts).map { i ->
        val start = i * partSize
        if (start >= total) null else async(Dispatchers.IO) {
            // Example: total 250, partSize 100 and parts 4 give ranges 0-99, 100-199 and 200-249,
            // while part 3 starts at 300 and is skipped.
            val end = min(total - 1, start + partSize - 1)
            val req = buildRequest(url, "bytes=$start-$end")
            Api.client.newCall(req).execute().use { r ->
                if (r.code != 206) throw IOException("range not honored: HTTP ${r.code}")
                val inp = r.body!!.byteStream()
                val buf = ByteArray(64 * 1024)
                var off = start
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // Seek and write share one lock because every part uses the same file pointer.
                    synchronized(raf) { raf.seek(off); raf.write(buf, 0, n) }
                    off += n
                    onProgress?.invoke(got.addAndGet(n.toLong()), total)
                }
            }
        }
    }
    jobs.filterNotNull().forEach { it.await() }
}
