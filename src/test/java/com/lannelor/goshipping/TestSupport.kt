package com.lannelor.goshipping

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import stubs.ContentServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The content server stand-in, started once per test JVM, and the setting pointed at it. */
object Stub {
    val server: ContentServer by lazy { ContentServer(File("stubs/data")).start() }

    fun use(): ContentServer {
        System.setProperty("goshipping.baseUrl", server.baseUrl)
        return server
    }
}

/**
 * A server on 127.0.0.1 that answers every request with [body] after [delayMs], counting the API
 * requests: screens left open by earlier tests fetch their images from whatever server is set now.
 */
class FixedAnswerServer(body: String, delayMs: Long = 0) {
    val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path.startsWith("/api/")) requests.incrementAndGet()
            Thread.sleep(delayMs)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        start()
    }

    /** Points the app's base-URL setting at this server until [block] ends. */
    fun <T> use(block: (FixedAnswerServer) -> T): T {
        System.setProperty("goshipping.baseUrl", "http://127.0.0.1:" + server.address.port)
        try {
            return block(this)
        } finally {
            server.stop(0)
        }
    }
}

/**
 * The image cache as MainActivity sets it up, in this test's own cacheDir (Robolectric gives each
 * test a new one while keeping the CacheUtils singleton).
 */
fun freshCache(): CacheUtils {
    CacheUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return CacheUtils.getInstance(RuntimeEnvironment.getApplication().cacheDir)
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

/** Taps the view under [root] that shows [text], as a user would (a tap reaches its clickable parent). */
fun click(root: View, text: String) {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString().equals(text, ignoreCase = true) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var view = find(root) ?: throw AssertionError("no view shows \"$text\"")
    while (!view.isClickable && view !== root) view = view.parent as View
    check(view.performClick()) { "\"$text\" did nothing" }
}

/** The ship catalogue started with [intent], once its list has loaded. */
fun openCatalogue(intent: Intent): ShipCatalogueActivity {
    val screen = Robolectric.buildActivity(ShipCatalogueActivity::class.java, intent).setup().get()
    waitUntil { screen.txtIntroStatus == null }
    return screen
}

fun catalogueIntent(categoryUrl: String) =
    Intent(RuntimeEnvironment.getApplication(), ShipCatalogueActivity::class.java).putExtra("categoryUrl", categoryUrl)

fun openCatalogue(categoryUrl: String) = openCatalogue(catalogueIntent(categoryUrl))

/** The ship cards of the catalogue's list. */
fun cards(screen: ShipCatalogueActivity) = screen.dataContainer!!.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
