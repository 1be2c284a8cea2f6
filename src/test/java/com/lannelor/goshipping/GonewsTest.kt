/*
 * Robolectric tests for GonewsActivity. The list in dataContainer is checked item by item against
 * the news list JSON file: title fallback, MEDIUM-format date, stripped body text, and images
 * saved under go-shipping-news in the cache returned by freshCache(). A second activity created
 * after the first is destroyed must show the same images at once. Another test checks that when
 * image answers arrive slowly, every cached news image still matches its source byte for byte.
 */
package com.lannelor.goshipping

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class GonewsTest {
    /**
     * Holds the CacheUtils from freshCache(); its baseDir is where saved news images are looked
     * for.
     */
    private lateinit var cache: CacheUtils

    @Before
    fun setUp() {
        Stub.use()
        cache = freshCache()
    }

    @Test
    fun listsTheNewsAndKeepsTheirImages() {
        val news = JSONArray(File("stubs/data/go-shipping-news-list.json").readText())
        val first = Robolectric.buildActivity(GonewsActivity::class.java).setup()
        val screen = first.get()
        // Re-reads dataContainer's children on each call, so it sees items added after loading.
        val items = { (0 until screen.dataContainer!!.childCount).map { screen.dataContainer!!.getChildAt(it) } }
        // Indices of news entries whose imagePath is not null; only those items are expected to
        // show an image.
        val images = (0 until news.length()).filter { !news.getJSONObject(it).isNull("imagePath") }
        // Loading counts as done once txtIntroStatus is null and every image item has set its
        // image_helper view to INVISIBLE.
        waitUntil {
            screen.txtIntroStatus == null &&
                images.all { items()[it].findViewById<View>(R.id.image_helper).visibility == View.INVISIBLE }
        }

        assertEquals(news.length(), items().size)
        for (i in 0 until news.length()) {
            val item = news.getJSONObject(i)
            val view = items()[i]
            // A null title shows as "-".
            assertEquals(if (item.isNull("title")) "-" else item.getString("title"), view.findViewById<TextView>(R.id.title).text.toString())
            // mdate is parsed as UTC, and the screen must show it in the default locale's MEDIUM
            // date format.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(item.getString("mdate") + " UTC")
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date), view.findViewById<TextView>(R.id.date).text.toString())
            val text = view.findViewById<TextView>(R.id.main_text).text.toString()
            // The body must be non-blank and have no <p> tags left.
            assertTrue(text, text.isNotBlank() && !text.contains("<p>"))
            val image = view.findViewById<ImageView>(R.id.image_main).drawable
            if (i in images) {
                assertNotNull((image as BitmapDrawable).bitmap)
                // The cached file is named by the last path segment of imagePath, inside
                // go-shipping-news.
                val name = item.getString("imagePath").substringAfterLast("/")
                assertTrue(File(cache.baseDir, "go-shipping-news/$name").exists())
            } else {
                assertNull(image)
            }
        }
        // The first activity is fully torn down before the second is built, so the second cannot
        // reuse its views.
        first.pause().stop().destroy()

        // Only create() runs here, yet each image item must already hold a bitmap and have its
        // helper set to INVISIBLE.
        val again = Robolectric.buildActivity(GonewsActivity::class.java).create().get()
        for (i in images) {
            val view = again.dataContainer!!.getChildAt(i)
            assertNotNull((view.findViewById<ImageView>(R.id.image_main).drawable as BitmapDrawable).bitmap)
            assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.image_helper).visibility)
        }
    }

    @Test
    fun anImageAnswerSlowerThanATickIsNotAskedForTwice() {
        val screen = Robolectric.buildActivity(GonewsActivity::class.java).setup().get()
        waitUntil { screen.txtIntroStatus == null }
        Thread.sleep(3500) // answers wait on the main thread while the timer ticks on
        val news = File("stubs/data/images/news")
        // Waits until every file in the source news-image folder has a same-named cached copy,
        // then compares each pair byte for byte.
        waitUntil { news.list()!!.all { File(cache.baseDir, "go-shipping-news/$it").exists() } }
        for (name in news.list()!!) {
            assertTrue(name, File(news, name).readBytes().contentEquals(File(cache.baseDir, "go-shipping-news/$name").readBytes()))
        }
    }
}
