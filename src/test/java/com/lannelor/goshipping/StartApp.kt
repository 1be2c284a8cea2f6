/*
 * Starts the app from the launcher and reports the first screen; it asserts nothing. It starts the
 * local content server, lets the launcher's delay pass, builds whichever activity the launcher
 * started, prints every text on that screen and saves a PNG render to target/start-screen.png.
 * Native graphics mode lets drawing put real pixels into the bitmap.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The README's start: `mvn -B test -Dtest=StartApp` (not part of the test run). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Content server stand-in at " + Stub.use().baseUrl)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Two seconds cover the launcher delay that StartTest checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(launcher.get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // One more second lets the screen handle its first network answers before it is printed
        // and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val root = screen.window.decorView
        println("Screen: " + screen.javaClass.simpleName)
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // Quality 100 is ignored for PNG, which is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + png.absolutePath)
    }
}
