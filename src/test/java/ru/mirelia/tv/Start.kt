package ru.mirelia.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (`mvn -q test -Dtest=Start`, see README; not part of the test run): the API stand-in
 * on a free port, then MainActivity as a phone and as a TV; prints each home screen's texts and
 * saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    fun phone() {
        Stand.use()
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent = shadowOf(launcher).nextStartedActivity
        show("phone", Robolectric.buildActivity(PhoneMainActivity::class.java, next).setup().get(), R.id.shelves)
    }

    @Test @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-television-hdpi")
    fun tv() {
        Stand.use()
        show("tv", Robolectric.buildActivity(MainActivity::class.java).setup().get(), R.id.homeShelves)
    }

    private fun show(name: String, a: android.app.Activity, shelves: Int) {
        Stand.waitFor("the home screen", 20_000) {
            (a.findViewById<RecyclerView>(shelves)?.adapter?.itemCount ?: 0) > 0
        }
        Thread.sleep(500)
        Stand.waitFor { true }
        val root: View = a.window.decorView
        println("== $name home screen:\n" + Stand.texts(root).joinToString("\n"))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File("target/start-$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
    }
}
