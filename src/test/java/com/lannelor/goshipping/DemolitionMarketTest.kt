/*
 * Robolectric tests for DemolitionMarketActivity. After loading, dataContainer holds an intro
 * TextView, a FlexboxLayout of country tiles, a FrameLayout history table and a closing note, in
 * that order. The history's header row shows only as many month columns as fit, with arrow
 * ImageButtons at both ends that shift which columns show. The second test calls loadMainContent
 * directly with one over-wide column to check that paging right still reaches it.
 */
package com.lannelor.goshipping

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemolitionMarketTest {
    @Before
    fun setUp() {
        Stub.use()
        freshCache()
    }

    @Test
    fun showsTextOverviewTilesAndAScrollableHistory() {
        val screen = Robolectric.buildActivity(DemolitionMarketActivity::class.java).setup().get()
        waitUntil { screen.txtIntroStatus == null }
        val container = screen.dataContainer!!

        val intro = (container.getChildAt(0) as TextView).text.toString()
        assertTrue(intro.startsWith("Demolition market"))
        // The intro must come out as plain text with no markup characters left.
        assertFalse(intro.contains("<"))
        val tiles = container.getChildAt(1) as FlexboxLayout
        assertEquals(listOf("Bangladesh", "India", "Pakistan", "Turkey"),
            (0 until tiles.childCount).map { texts(tiles.getChildAt(it))[0] })
        assertTrue((container.getChildAt(3) as TextView).text.startsWith("Prices are indicative"))

        val history = container.getChildAt(2) as FrameLayout
        // Header, arrows and months are looked up anew on every call, so each check sees the row
        // as it stands after the latest click.
        fun header() = ((history.getChildAt(0) as TableLayout).getChildAt(0) as TableRow)
        fun arrow(right: Boolean): ImageButton {
            val row = header()
            // The left arrow is the first child of header cell 1 and the right arrow the first
            // child of the last cell. months() reads the header's texts, the first being the
            // leftmost shown month.
            val cell = row.getChildAt(if (right) row.childCount - 1 else 1) as ViewGroup
            return cell.getChildAt(0) as ImageButton
        }
        fun months() = texts(header())

        val first = months()
        assertEquals("Jun 2024", first[0])
        // At the start fewer than eight months fit and the left arrow is disabled, so only paging
        // right is possible.
        assertTrue("not all months fit", first.size < 8)
        assertFalse(arrow(right = false).isEnabled)
        assertTrue(arrow(right = true).isEnabled)

        arrow(right = true).performClick()
        assertEquals("Jul 2024", months()[0])
        assertTrue(arrow(right = false).isEnabled)

        // Clicking right until that arrow disables must end with Jan 2025 as the last shown month,
        // while the left arrow stays enabled.
        while (arrow(right = true).isEnabled) arrow(right = true).performClick()
        assertEquals("Jan 2025", months().last())
        assertTrue(arrow(right = false).isEnabled)
    }

    @Test
    fun theRightArrowReachesAColumnWiderThanTheOneItHides() {
        val screen = Robolectric.buildActivity(DemolitionMarketActivity::class.java).create().get()
        // A 250-character column is far wider than the others. With header "", A, B, wide, the
        // first view shows A and B. One click shifts to only B, because the wide column does not
        // fit beside it. The next click shows the wide column and disables the right arrow.
        val wide = "W".repeat(250)
        // maxCols is 4 and the header's first cell is empty, above the row label X.
        screen.loadMainContent(JSONArray().put(JSONObject().put("type", "demolition-market-history").put("maxCols", 4)
            .put("rows", JSONArray("""[["", "A", "B", "$wide"], ["X", "1", "2", "3"]]"""))))
        val history = screen.dataContainer!!.getChildAt(0) as FrameLayout
        fun header() = ((history.getChildAt(0) as TableLayout).getChildAt(0) as TableRow)
        fun rightArrow() = (header().getChildAt(header().childCount - 1) as ViewGroup).getChildAt(0) as ImageButton

        assertEquals(listOf("A", "B"), texts(header()))
        rightArrow().performClick()
        assertEquals(listOf("B"), texts(header()))
        rightArrow().performClick()
        assertEquals(wide, texts(header()).last())
        assertFalse(rightArrow().isEnabled)
    }
}
