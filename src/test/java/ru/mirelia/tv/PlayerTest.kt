/*
 * Checks the gate in front of PlayerActivity against the Stand server. With no session it sends
 * the user to LoginActivity. Without a subscription, or for title 16, it shows a dialog with the
 * matching title. Otherwise it hands off to NativePlayerActivity and finishes. A second test
 * checks that a remote arrow key shows the cursor.
 */
package ru.mirelia.tv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(id: Int): Activity = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(ctx, id)).setup().get()

    private fun next(a: Activity): String {
        // Waits because the next screen starts only after an asynchronous check. Peeking leaves
        // the intent in place for nextStartedActivity to take.
        Stand.waitFor("next screen") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component!!.className
    }

    private fun dialog(id: Int): String {
        // Clearing the recorded dialogs first ensures the title read belongs to this launch, not
        // an earlier one.
        ShadowAlertDialog.reset()
        open(id)
        Stand.waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    }

    /** Player: sign-in, subscription, not released, then the native player. */
    @Test fun watch() {
        Stand.use()
        assertEquals(LoginActivity::class.java.name, next(open(1)))
        Stand.signUp()
        assertEquals(ctx.getString(R.string.need_subscription), dialog(1))
        Stand.subscribe()
        assertEquals(ctx.getString(R.string.not_released), dialog(16))
        val a = open(1)
        assertEquals(NativePlayerActivity::class.java.name, next(a))
        assertTrue(a.isFinishing)
    }

    /** Remote keys: an arrow first shows the cursor, and it fades in to full. */
    @Test fun cursor() {
        Stand.use()
        val a = open(1)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // 300 ms of looper time lets the cursor's fade-in run, so its alpha must reach 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val c = a.findViewById<View>(R.id.cursor)
        assertEquals(View.VISIBLE to 1f, c.visibility to c.alpha)
    }
}
