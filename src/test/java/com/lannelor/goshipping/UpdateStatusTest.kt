/*
 * Robolectric tests that open the Bunker prices screen and check its "Last update" line, its
 * cached content and how Reload reports failures. Each test starts with Stub.use() and a fresh
 * cache folder. Some tests seed that folder through writeCache with a chosen age. Others point the
 * goshipping.baseUrl property at a ContentServer or FixedAnswerServer that gives a fixed or
 * failing answer.
 */
package com.lannelor.goshipping

import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ContentServer
import java.io.File

/** The "last update" line and Reload that every Communicator screen has, seen on Bunker prices. */
@RunWith(RobolectricTestRunner::class)
class UpdateStatusTest {
    /**
     * Serves as the ContentServer's data folder in the failure tests. It starts empty, so
     * bunker-prices gets the "No data for bunker-prices" error with null data until a file is
     * copied in.
     */
    @get:Rule
    val emptyData = TemporaryFolder()

    private lateinit var cache: CacheUtils

    @Before
    fun setUp() {
        Stub.use()
        cache = freshCache()
    }

    private fun open() = Robolectric.buildActivity(BunkerPricesActivity::class.java).setup()

    private fun statusOf(screen: Communicator) = screen.txtLastUpdateStatus!!.text.toString()

    /**
     * Writes a cache file stamped ageSeconds ago, with updateLastTime in Unix seconds and the
     * stub's data, so the screen opens with content of a known age.
     */
    private fun writeCache(ageSeconds: Long) {
        val data = JSONArray(File("stubs/data/bunker-prices.json").readText())
        val doc = JSONObject().put("data", data).put("dataSha1", "old")
            .put("updateLastTime", System.currentTimeMillis() / 1000 - ageSeconds)
        File(cache.baseDir, "bunker-prices.json").writeText(doc.toString())
    }

    @Test
    fun showsTheAgeAndTheCachedContentAtOnceOnReopen() {
        val first = open()
        waitUntil { statusOf(first.get()) == "Last update: just now" }
        first.pause().stop().destroy()

        val again = open().get()
        assertNull(again.txtIntroStatus)
        assertEquals("Rotterdam", texts(again.dataContainer!!)[5])
    }

    @Test
    fun ageTextsCountUnits() {
        // 7500 s is 2 h 5 min and is expected as "2 hours ago". The later 90 s is expected as "1
        // minute ago", so partial units are not shown.
        writeCache(7500)
        val hours = open().get()
        waitUntil { statusOf(hours) == "Last update: 2 hours ago" }

        writeCache(90)
        val minute = open().get()
        waitUntil { statusOf(minute) == "Last update: 1 minute ago" }
    }

    @Test
    fun aSlowFirstLoadIsAskedForOnce() {
        val data = JSONArray(File("stubs/data/bunker-prices.json").readText())
        val answer = JSONObject().put("errors", JSONArray()).put("data", data).put("dataSha1", "slow").toString()
        // The answer is held back for 2500 ms, and the counter checks that only one request
        // reached the server while the first load was still pending.
        FixedAnswerServer(answer, delayMs = 2500).use { server ->
            val screen = open().get()
            waitUntil { screen.txtIntroStatus == null }
            assertEquals(1, server.requests.get())
        }
    }

    @Test
    fun theAnswerIsCachedAfterTheCacheFolderWasCleared() {
        cache.baseDir!!.deleteRecursively()
        val screen = open().get()
        waitUntil { screen.txtIntroStatus == null }
        assertTrue(File(cache.baseDir, "bunker-prices.json").exists())
    }

    @Test
    fun malformedErrorsAreToastedAsAnInvalidAnswer() {
        writeCache(60)
        // Both values are malformed: a string where an array belongs, and an array whose entry has
        // no errorMessage. Toasts add up across iterations, so the second pass waits for a count
        // of 2.
        for ((i, errors) in listOf("\"none\"", "[{}]").withIndex()) {
            FixedAnswerServer("{\"errors\":$errors,\"data\":[],\"dataSha1\":\"x\"}").use {
                val screen = open().get()
                click(screen.window.decorView, "Reload")
                waitUntil { ShadowToast.shownToastCount() == i + 1 }
                assertEquals("API response invalid parameter: errors", ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun reloadWhileOfflineToasts() {
        val screen = open().get()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network makes the connectivity service report no connection when
        // Reload is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(screen.window.decorView, "Reload")
        assertEquals(screen.getString(R.string.you_are_offline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedManualReloadToastsTheServersError() {
        writeCache(60)
        val broken = ContentServer(emptyData.root).start()
        try {
            // Reload is pressed by hand, so the server's error message is expected as a toast and
            // the status line switches to the generic error text.
            System.setProperty("goshipping.baseUrl", broken.baseUrl)
            val screen = open().get()
            click(screen.window.decorView, "Reload")
            waitUntil { ShadowToast.getTextOfLatestToast() == "No data for bunker-prices" }
            assertEquals(screen.getString(R.string.communicator_updateInfo_genericError), statusOf(screen))
        } finally {
            broken.stop()
        }
    }

    @Test
    fun failedAutomaticReloadRetriesQuietly() {
        val server = ContentServer(emptyData.root).start()
        try {
            System.setProperty("goshipping.baseUrl", server.baseUrl)
            val screen = open().get()
            // The load that starts when the screen opens fails here, and the test expects only the
            // status text to change, with no toast.
            waitUntil { statusOf(screen) == screen.getString(R.string.communicator_updateInfo_genericError) }
            assertNull(ShadowToast.getLatestToast())

            // ContentServer reads the data file on every request, so once the file is in place a
            // later automatic retry succeeds without a Reload press.
            File("stubs/data/bunker-prices.json").copyTo(File(emptyData.root, "bunker-prices.json"))
            waitUntil { screen.txtIntroStatus == null }
            assertEquals("Rotterdam", texts(screen.dataContainer!!)[5])
        } finally {
            server.stop()
        }
    }
}
