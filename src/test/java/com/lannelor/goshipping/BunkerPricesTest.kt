/*
 * Robolectric tests for BunkerPricesActivity, each run after Stub.use() and freshCache(). One test
 * starts the screen, waits for loading to finish, and checks the table in dataContainer cell by
 * cell against the bunker-prices JSON file, including padding and header style. The other passes
 * malformed data to loadMainContent and checks that txtIntroStatus shows the matching error code.
 */
package com.lannelor.goshipping

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BunkerPricesTest {
    @Before
    fun setUp() {
        Stub.use()
        freshCache()
    }

    @Test
    fun showsTheServersTableWithHeaderAndPaddedRows() {
        val screen = Robolectric.buildActivity(BunkerPricesActivity::class.java).setup().get()
        // The test reads txtIntroStatus turning null as the end of loading, so the table is only
        // inspected after that.
        waitUntil { screen.txtIntroStatus == null }

        val data = JSONArray(File("stubs/data/bunker-prices.json").readText()).getJSONObject(0)
        val maxCols = data.getInt("maxCols")
        val table = screen.dataContainer!!.getChildAt(0) as TableLayout
        // Only rows whose first child is a TextView count as data rows, and any other rows in the
        // table are skipped.
        val rows = (0 until table.childCount).map { table.getChildAt(it) as TableRow }.filter { it.getChildAt(0) is TextView }
        assertEquals(data.getJSONArray("rows").length(), rows.size)
        rows.forEachIndexed { r, row ->
            val given = data.getJSONArray("rows").getJSONArray(r)
            assertEquals(maxCols, row.childCount)
            for (c in 0 until maxCols) {
                // Rows shorter than maxCols are padded with single-space cells. With maxCols 4 and
                // a given row of two values, cells 2 and 3 must read " ".
                assertEquals(if (c < given.length()) given.getString(c) else " ", (row.getChildAt(c) as TextView).text.toString())
            }
        }
        // Cell 1 of the first row carries the header style, which is bold on the article_top_bg
        // color, while the same cell in the second row has no background.
        val header = rows[0].getChildAt(1) as TextView
        assertEquals(Typeface.BOLD, header.typeface.style and Typeface.BOLD)
        assertEquals(screen.resources.getColor(R.color.article_top_bg), (header.background as ColorDrawable).color)
        assertNull((rows[1].getChildAt(1) as TextView).background)
    }

    @Test
    fun invalidDataShowsItsCode() {
        val screen = Robolectric.buildActivity(BunkerPricesActivity::class.java).create().get()
        val cases = mapOf(
            "B2" to JSONObject(),
            "B3" to JSONArray("[1]"),
            "B4" to JSONArray("""[{"rows": []}]"""),
            "B5" to JSONArray("""[{"maxCols": 2}]"""))
        // Each malformed shape must put its own code into txtIntroStatus: an object where an array
        // belongs, a non-object element, rows without maxCols, and maxCols without rows.
        for ((code, data) in cases) {
            screen.loadMainContent(data)
            assertTrue(code, screen.txtIntroStatus!!.text.contains("code $code"))
        }
        // After all four failures dataContainer holds only one child, so failed loads do not add
        // views.
        assertEquals(1, screen.dataContainer!!.childCount)
    }
}
