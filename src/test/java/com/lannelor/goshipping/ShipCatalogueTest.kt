/*
 * Drives the ship catalogue against the data served from stubs/data and compares what the cards
 * show with ships.json read straight from disk. setUp selects the shared server and a new cache
 * before each test. Each test opens the catalogue for a category and waits for its list to load.
 * Helpers read card titles, pick items in the latest alert dialog, and run the filter form as its
 * own activity, whose result is passed back to the catalogue by hand. To check that a choice is
 * kept, a second catalogue is built from the same intent, or the settings file is read.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShipCatalogueTest {
    private lateinit var cache: CacheUtils
    /**
     * Parsed once per test instance; the file maps each category URL to an array of ship objects.
     */
    private val ships = JSONObject(File("stubs/data/ships.json").readText())

    @Before
    fun setUp() {
        // Must run before any screen opens, so the app's base URL points at the local server.
        Stub.use()
        // Resets the CacheUtils singleton, so lists and settings cached by earlier tests cannot
        // leak into this one.
        cache = freshCache()
    }

    private fun shipsOf(categoryUrl: String): List<JSONObject> =
        ships.getJSONArray(categoryUrl).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * A card shows "-" for a missing title; the isNull check is kept because optString can turn a
     * JSON null into the text "null" rather than an empty string.
     */
    private fun titleOf(ship: JSONObject) = ship.optString("title").ifEmpty { "-" }.let { if (ship.isNull("title")) "-" else it }

    private fun titles(screen: ShipCatalogueActivity) = cards(screen).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Picks item [index], counted from 0, of the alert dialog shown most recently.
     */
    private fun chooseInDialog(index: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(index)
    }

    @Test
    fun listOpenedFromHomeShowsEachShipAndIsCached() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = home.findViewById<GridView>(R.id.ship_categories_view)
        // Tapping the fourth category tile opens a sub-category dialog, whose third item must
        // start the catalogue with categoryUrl "deck-barges".
        grid.performItemClick(grid.getChildAt(3), 3, 3L)
        chooseInDialog(2)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals("deck-barges", intent.getStringExtra("categoryUrl"))
        val screen = openCatalogue(intent)

        // The default order is by reference, which the test matches by sorting ascending on each
        // ship's "url" field.
        val given = shipsOf("deck-barges").sortedBy { it.getString("url") }
        assertEquals("3 ships in Deck Barges", text(screen, R.id.txtSummary))
        assertEquals("Reference (ascending)", text(screen, R.id.txtOrderLabel))
        assertEquals("No filters", text(screen, R.id.filters_description))
        assertEquals("Deck Barges", text(screen, R.id.navigation_bar_title))
        assertEquals(given.size, cards(screen).size)
        for ((ship, card) in given.zip(cards(screen))) {
            fun shown(id: Int) = card.findViewById<TextView>(id).text.toString()
            assertEquals(titleOf(ship), shown(R.id.title))
            assertEquals(ship.getString("description"), shown(R.id.description))
            assertEquals("Floating Equipment", shown(R.id.main_category_name))
            assertEquals("Deck Barges", shown(R.id.sub_category_name))
            assertEquals(ship.getString("location"), shown(R.id.location_label))
            // A null price must read "Price on request" instead of a number.
            assertEquals(if (ship.isNull("price")) "Price on request" else ship.getString("price"), shown(R.id.price_label))
            val comments = if (ship.isNull("comments")) "" else ship.getString("comments")
            // A ship without comments must have no comments group in its card at all, not an empty
            // one.
            if (comments.isEmpty()) assertNull(card.findViewById(R.id.comments_group)) else assertEquals(comments, shown(R.id.comments_label))
            // A card has a video group exactly when videoUrl is not null.
            assertEquals(ship.isNull("videoUrl"), card.findViewById<View>(R.id.video_group) == null)
        }

        // Only create() runs and nothing waits, so these titles must come from the list the first
        // screen cached.
        val again = Robolectric.buildActivity(ShipCatalogueActivity::class.java, intent).create().get()
        assertEquals(given.map { titleOf(it) }, titles(again))
    }

    @Test
    fun eachOrderSortsTheListAndIsSaved() {
        val screen = openCatalogue("deck-barges")
        val given = shipsOf("deck-barges")
        // One key serves two order items: item i uses key i / 2 and is descending when i is odd.
        // For example, item 3 sorts by yearOfBuilt descending and item 5 by length descending.
        val orders = listOf<(JSONObject) -> Comparable<*>>({ it.getString("url") }, { it.getInt("yearOfBuilt") }, { it.getDouble("length") })
        // The labels come from one resource string split on "|", in the same order as the items in
        // the order dialog.
        val labels = screen.getString(R.string.ship_catalogue__order_items).split("|")
        for (i in 0 until 6) {
            click(screen.window.decorView, "Order")
            chooseInDialog(i)
            @Suppress("UNCHECKED_CAST")
            val key = orders[i / 2] as (JSONObject) -> Comparable<Any>
            val expected = given.sortedBy(key).let { if (i % 2 == 1) it.reversed() else it }.map { titleOf(it) }
            assertEquals(labels[i], expected, titles(screen))
            assertEquals(labels[i], text(screen, R.id.txtOrderLabel))
        }
        // The loop's last choice was item 5, so the saved order must be "length_desc".
        val settings = JSONObject(File(cache.baseDir, "ship-settings.json").readText())
        assertEquals("length_desc", settings.getString("order"))
        val again = Robolectric.buildActivity(ShipCatalogueActivity::class.java, screen.intent).create().get()
        assertEquals(labels[5], text(again, R.id.txtOrderLabel))
    }

    /**
     * Opens the filter form, fills [fields] by view id and taps Apply or Cancel. The form's result
     * code and intent are then handed to the catalogue through receiveResult, because the two
     * activities are built on their own. Returns the intent the catalogue sent, so callers can see
     * which values the form was started with.
     */
    private fun filter(screen: ShipCatalogueActivity, apply: Boolean, vararg fields: Pair<Int, String>): Intent {
        click(screen.window.decorView, "Filter")
        val asked = shadowOf(screen).nextStartedActivityForResult
        val form = Robolectric.buildActivity(ShipCatalogueFiltersActivity::class.java, asked.intent).setup().get()
        for ((id, value) in fields) form.findViewById<EditText>(id).setText(value)
        click(form.window.decorView, if (apply) "Apply" else "Cancel")
        assertTrue(form.isFinishing)
        shadowOf(screen).receiveResult(asked.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        return asked.intent
    }

    @Test
    fun filtersApplyCancelClearAndAreSaved() {
        val screen = openCatalogue("deck-barges")
        val given = shipsOf("deck-barges").sortedBy { it.getString("url") }

        val first = filter(screen, true, R.id.length_from to "60", R.id.length_to to "80")
        // The first form starts with no length_from extra, which reads here as an empty string.
        assertEquals("", first.getStringExtra("length_from"))
        assertEquals("Length 60.0 to 80.0 (2 of 3)", text(screen, R.id.filters_description))
        // The inclusive range 60.0..80.0 keeps 2 of the 3 ships, which matches "(2 of 3)" in the
        // description.
        assertEquals(given.filter { it.getDouble("length") in 60.0..80.0 }.map { titleOf(it) }, titles(screen))

        // After Cancel the filter must stay as it was. This second intent carries the applied 60.0
        // and 80.0, so applied values are passed back into the form.
        val second = filter(screen, false, R.id.length_from to "1")
        assertEquals("60.0", second.getStringExtra("length_from"))
        assertEquals("80.0", second.getStringExtra("length_to"))
        assertEquals("Length 60.0 to 80.0 (2 of 3)", text(screen, R.id.filters_description))

        // Emptying both length fields and setting only bhp_from must give a description with one
        // bound.
        filter(screen, true, R.id.length_from to "", R.id.length_to to "", R.id.bhp_from to "1000")
        assertEquals("BHP from 1000 (1 of 3)", text(screen, R.id.filters_description))
        // The expected ships are those with a non-null bhp. The "(1 of 3)" count shows that
        // exactly one such ship passes bhp from 1000.
        assertEquals(given.filter { !it.isNull("bhp") }.map { titleOf(it) }, titles(screen))

        val again = Robolectric.buildActivity(ShipCatalogueActivity::class.java, screen.intent).create().get()
        // A new screen built from the same intent shows the applied filter, so the filter was
        // saved.
        assertEquals("BHP from 1000 (1 of 3)", text(again, R.id.filters_description))

        // "Clear" must bring back "No filters" and all 3 ships.
        click(screen.window.decorView, "Clear")
        assertEquals("No filters", text(screen, R.id.filters_description))
        assertEquals(3, cards(screen).size)
    }

    @Test
    fun categoryDialogOpensAnotherSubCategory() {
        val screen = openCatalogue("deck-barges")
        click(screen.window.decorView, "Category")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog must list the sub-category names of main category 3, the same index as the
        // home tile tapped in the first test.
        assertEquals(CommonUtils.getShipSubCategoryNames(3).toList(), shadowOf(dialog).items.toList())
        chooseInDialog(0)
        assertEquals("Ship Hopper Barges", text(screen, R.id.navigation_bar_title))
        // The title changes at once, but the new list arrives over the network, so the summary is
        // polled.
        waitUntil { text(screen, R.id.txtSummary) == "2 ships in Ship Hopper Barges" }
        // Both sides are sorted, so only the set of titles is checked here, not the screen's
        // order.
        assertEquals(shipsOf("split-hopper-barges").map { titleOf(it) }.sorted(), titles(screen).sorted())
    }

    @Test
    fun videoAndRequestDetailsOpenTheirApps() {
        val screen = openCatalogue("Tanker-Vsls")
        // Under the default order, the first card is the ship with the smallest url.
        val ship = shipsOf("Tanker-Vsls").minByOrNull { it.getString("url") }!!
        click(cards(screen)[0], "Video")
        val video = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        // The video intent's data must be the watch URL with the ship's videoUrl appended.
        assertEquals("https://www.youtube.com/watch?v=" + ship.getString("videoUrl"), video.dataString)

        click(cards(screen)[0], "Request details")
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val subject = screen.getString(R.string.ship_catalogue__requestDetails_email_subject).format(ship.getString("title"))
        val body = screen.getString(R.string.ship_catalogue__requestDetails_email_body).format(ship.getString("title"))
        // Subject and body templates are formatted with the ship title, and each is Uri-encoded
        // into the mailto query.
        assertEquals("mailto:details@vendor.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body), mail.dataString)
    }
}
