/*
 * Exercises the TV SearchActivity and its SearchFragment: debounced text search, the two-step "not
 * found" flow and voice input. The local seen helper advances the main looper by a given step on
 * every poll, so debounce and retry timers fire while the test waits for a text. "ветер" gives one
 * result without the interim status line. "жжж" first shows the source-search message and then
 * "Ничего не найдено". Voice search is enabled by granting RECORD_AUDIO and registering a
 * recognition service, then feeding a recognizer result.
 */
package ru.mirelia.tv

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
class TvSearchTest {
    /** TV search: debounced results row, "nothing found" after the empty retries, voice search. */
    @Test fun search() {
        Stand.use()
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val f = a.supportFragmentManager.findFragmentById(R.id.searchFragment) as SearchFragment
        fun seen(s: String, step: Long = 0) = Stand.waitFor(s) {
            // With step 0 the looper only runs tasks that are already due, so nothing timed fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); s in Stand.texts(a)
        }
        f.setSearchQuery("ветер", false)
        // 700 ms covers the debounce; the next assert checks that a query with results never shows
        // the "Ищу" status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue("Ищу «ветер»…" !in Stand.texts(a))
        seen("Результаты: «ветер» · 1", 100)
        assertTrue("Северный ветер" in Stand.texts(a))
        f.setSearchQuery("жжж", false)
        // Larger steps let the empty retries run until the fallback message appears.
        seen("Ищу «жжж» на источнике…", 800)
        seen("Ничего не найдено: «жжж»", 500)
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val svc = ComponentName(a, "Recognizer")
        // SpeechRecognizer counts as available only if some service handles
        // RecognitionService.SERVICE_INTERFACE, so a service and its filter are registered.
        shadowOf(a.packageManager).addServiceIfNotPresent(svc)
        shadowOf(a.packageManager).addIntentFilterForService(svc, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        a.findViewById<View>(androidx.leanback.R.id.lb_search_bar_speech_orb).performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ветер")) })
        seen("Результаты: «ветер» · 1")
    }
}
