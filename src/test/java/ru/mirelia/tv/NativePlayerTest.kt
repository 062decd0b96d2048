/*
 * Tests NativePlayerActivity against the Stand server. A subscribed user with saved progress on
 * title 18 opens the player, which must resume at that point, switch voice and episode, and save
 * the new episode on pause. Media loads on other threads, so each step polls the VideoView's URI
 * through its Robolectric shadow.
 */
package ru.mirelia.tv

import android.view.View
import android.widget.VideoView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
    /** Native player: resume point, voice and episode change, progress saved. */
    @Test fun play() {
        Stand.use()
        Stand.signUp()
        Stand.subscribe()
        val c = Api.cookie
        // Progress is saved before the player opens, so it resumes there: position 600 seconds
        // comes back as the 600_000 ms checked below.
        Stand.call("POST", "/api/app/stream/18/progress", JSONObject().put("s", 1).put("e", 2).put("position", 600).put("duration", 2700), c)
        val ctl = Robolectric.buildActivity(NativePlayerActivity::class.java,
            NativePlayerActivity.intent(RuntimeEnvironment.getApplication(), 18, null)).setup()
        val a = ctl.get()
        val video = a.findViewById<VideoView>(R.id.playerView)
        // Waits for this part in the media path. The first two numbers follow the saved s and e,
        // and the third changes with the chosen voice item.
        fun plays(part: String) = Stand.waitFor(part) { "/media/18/$part/" in (shadowOf(video).videoURIString ?: "") }
        plays("1-2-0")
        assertEquals(600_000, video.currentPosition)
        a.findViewById<View>(R.id.btnVoice).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        plays("1-2-1")
        a.findViewById<View>(R.id.btnNext).performClick()
        plays("1-3-1")
        // The pause triggers the save, so the server's current episode must become 3.
        ctl.pause()
        Stand.waitFor("progress") {
            Stand.call("GET", "/api/app/stream/18", cookie = c).second.getJSONObject("current").getInt("e") == 3
        }
    }
}
