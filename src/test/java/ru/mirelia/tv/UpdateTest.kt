/*
 * Checks the phone app's update check in PhoneMainActivity. Against the default server, which
 * offers the same version, the check finishes without showing a dialog. A second server started
 * with "--offer-version 107" makes the dialog appear with its title, version and notes. Pressing
 * btnUpdate downloads the APK into cacheDir/update/update.apk, shows 100%, and starts an
 * ACTION_VIEW intent for the package installer. The base property is restored in finally.
 */
package ru.mirelia.tv

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class UpdateTest {
    /** Update offer: the same version shows nothing; a newer one is offered, downloaded and handed to the installer. */
    @Test
    fun update() {
        val base = Stand.use()
        val same = Robolectric.buildActivity(PhoneMainActivity::class.java).setup().get()
        // Waiting until the activity scope has no child jobs means the start-up checks, including
        // the update check, are finished, so a missing dialog is meaningful.
        Stand.waitFor("start checks") { same.lifecycleScope.coroutineContext.job.children.none() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val offer = Stand.start("--offer-version", "107")
        // Activities built after this point talk to the offering server.
        System.setProperty("mirelia.base", offer)
        try {
            val a = Robolectric.buildActivity(PhoneMainActivity::class.java).setup().get()
            Stand.waitFor("offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(listOf("Доступно обновление", "Версия 2.6", "Исправления и улучшения."),
                Stand.texts(d.window!!.decorView).take(3))
            d.findViewById<View>(R.id.btnUpdate).performClick()
            Stand.waitFor("installer") { shadowOf(a).peekNextStartedActivity() != null }
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            // The APK MIME type plus a content: URI and the read grant below are what the
            // installer needs to open the cached file.
            assertEquals("application/vnd.android.package-archive", i.type)
            assertEquals("content", i.data!!.scheme)
            assertEquals("100%", ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.dlgPct).text)
            // Byte equality with the served file proves that the whole download was written, not
            // just that it reached 100%.
            assertArrayEquals(URL("$offer/files/mirelia-107.apk").readBytes(), File(a.cacheDir, "update/update.apk").readBytes())
            assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            System.setProperty("mirelia.base", base)
        }
    }
}
