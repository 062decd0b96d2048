/*
 * Checks downloadFile against a scripted server that serves a 100001-byte array. fetch records
 * each Range header, or "all" for a request without one, and answers by mode. gone gives 404,
 * plain ignores Range, probe honours only the one-byte probe, and any other mode honours every
 * range. The tests cover the eight-part split, a failed probe leaving the old file untouched,
 * cancellation during the parts, and the plain GET fallback.
 */
package ru.mirelia.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The size is odd, so the parts cannot all be equal in size, and the byte pattern makes
     * misplaced bytes detectable.
     */
    private val data = ByteArray(100_001) { (it * 31 % 251).toByte() }
    private val dest = File.createTempFile("update", ".bin").apply { deleteOnExit() }
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    private val progress = Collections.synchronizedList(mutableListOf<Pair<Long, Long>>())

    @Before fun use() { Stand.use() }

    private fun fetch(mode: String): Boolean = scriptedServer({ x ->
        val r = x.requestHeaders.getFirst("Range")
        seen += r ?: "all"
        val m = Regex("bytes=(\\d+)-(\\d+)").find(r ?: "")
        when {
            mode == "gone" -> 404 to ""
            // No Range header, plain mode, or probe mode on anything except bytes=0-0 all get 200
            // with the whole body.
            m == null || mode == "plain" || (mode == "probe" && r != "bytes=0-0") -> 200 to data
            else -> {
                val (a, b) = m.destructured
                // Content-Range reports the full size alongside the requested span.
                x.responseHeaders.add("Content-Range", "bytes $a-$b/${data.size}")
                206 to data.copyOfRange(a.toInt(), b.toInt() + 1)
            }
        }
    }) { base -> runBlocking { downloadFile(dest, "$base/f.apk") { d, t -> progress += d to t } } }

    /** Update download in eight Range parts after a one-byte probe; a failed probe gives up. */
    @Test fun parts() {
        assertTrue(fetch("ranged"))
        assertArrayEquals(data, dest.readBytes())
        // Parts are 12501 bytes long from 0, and the last one ends at byte 100000, for example
        // bytes=87507-100000. Together with the probe that makes nine requests.
        assertEquals(setOf("bytes=0-0") + (0 until 8).map { "bytes=${it * 12501}-${minOf(100_000, it * 12501 + 12500)}" },
            seen.toSet())
        assertEquals(9, seen.size)
        // Every callback reports the full total, and the largest done value equals the size.
        assertEquals(data.size.toLong() to setOf(data.size.toLong()), progress.maxOf { it.first } to progress.map { it.second }.toSet())
        seen.clear(); dest.writeText("old")
        // After a 404 probe nothing more is requested and the old content stays.
        assertFalse(fetch("gone"))
        assertEquals(listOf("bytes=0-0") to "old", seen to dest.readText())
    }

    /** A download cancelled during its parts ends there: no plain GET follows. */
    @Test fun cancel() {
        val gate = CountDownLatch(1)
        // Every request except the probe waits on the gate. Every reply is a one-byte 206
        // reporting bytes 0-0.
        scriptedServer({ x ->
            val r = x.requestHeaders.getFirst("Range").also { seen += it ?: "all" }
            if (r != "bytes=0-0") gate.await(5, TimeUnit.SECONDS)
            x.responseHeaders.add("Content-Range", "bytes 0-0/${data.size}")
            206 to "x"
        }) { base ->
            runBlocking {
                val job = launch(Dispatchers.IO) { downloadFile(dest, "$base/f.apk", null) }
                // Waits until at least one request after the probe has arrived, then cancels
                // before releasing the gate.
                while (seen.size < 2) delay(10)
                job.cancel(); gate.countDown(); job.join()
            }
        }
        assertFalse(seen.toString(), "all" in seen)
    }

    /** Update download falls back to one plain GET when the server ignores Range, on the probe or on the parts. */
    @Test fun fallback() {
        // In plain mode the probe's 200 leads straight to one plain GET, two requests in all. In
        // probe mode the eight parts get 200 and one plain GET follows, ten requests in all.
        for ((mode, requests) in listOf("plain" to 2, "probe" to 10)) {
            seen.clear(); progress.clear()
            assertTrue(fetch(mode))
            assertArrayEquals(data, dest.readBytes())
            assertEquals(requests to "all", seen.size to seen.last())
            assertEquals(data.size.toLong() to data.size.toLong(), progress.last())
        }
    }
}
