/*
 * Checks MainActivity's start. A stored crash trace is shown once in a dialog and removed from the
 * crash preferences. On a phone, the move to PhoneMainActivity waits until the dialog's positive
 * button is pressed. After a switch to TV qualifiers, a second launch shows no new dialog, starts
 * no activity and hosts MainFragment instead.
 */
package ru.mirelia.tv

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Start: the stored crash trace is shown once (on a phone before it goes to PhoneMainActivity); a TV shows the TV home. */
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    fun start() {
        Stand.use()
        val crash = RuntimeEnvironment.getApplication().getSharedPreferences("crash", Context.MODE_PRIVATE)
        crash.edit().putString("trace", "IllegalStateException: boom").commit()
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing)
        assertEquals("IllegalStateException: boom", shadowOf(d).message.toString())
        // The trace is cleared as soon as it is shown, which is why the TV launch below opens no
        // dialog.
        assertNull(crash.getString("trace", null))
        // While the dialog is up, the phone neither starts the next screen nor finishes.
        assertNull(shadowOf(phone).peekNextStartedActivity())
        assertFalse(phone.isFinishing)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PhoneMainActivity::class.java.name, shadowOf(phone).nextStartedActivity.component!!.className)
        assertTrue(phone.isFinishing)
        RuntimeEnvironment.setQualifiers("sw600dp-w1024dp-h600dp-land-television-hdpi")
        val tv = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The latest dialog is still the phone's one, so the TV launch opened none.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(tv).nextStartedActivity)
        assertTrue(tv.supportFragmentManager.findFragmentById(R.id.mainFragment) is MainFragment)
        Stand.waitFor("TV home") { tv.findViewById<android.view.View>(R.id.homeShelves) != null }
    }
}
