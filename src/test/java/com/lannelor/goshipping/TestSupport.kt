package com.lannelor.goshipping

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.ContentServer
import java.io.File

/** The content server stand-in, started once per test JVM, and the setting pointed at it. */
object Stub {
    val server: ContentServer by lazy { ContentServer(File("stubs/data")).start() }

    fun use(): ContentServer {
        System.setProperty("goshipping.baseUrl", server.baseUrl)
        return server
    }
}

/** Runs the main looper until [done] holds: network answers arrive from real threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Every non-blank text shown under [view], in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
