/*
 * Robolectric tests for MainActivity and CommonUtils' category helpers. They cover the category
 * grid and its sub-category dialog, the mapping from every sub-category URL back to its indices,
 * the buttons that start other screens, and the slide edge handleOnResume picks as tab and level
 * change. Every test except the mapping one builds its own MainActivity, and the mapping test
 * calls CommonUtils only.
 */
package com.lannelor.goshipping

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.Gravity
import android.transition.Slide
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun gridShowsTheCategoriesAndItsDialogOpensASubCategory() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = home.findViewById<GridView>(R.id.ship_categories_view)
        // The grid has exactly six entries. Each view's caption must equal column 1 of the
        // matching categoryData row, and each image must be set.
        assertEquals(6, grid.adapter.count)
        for (i in 0 until 6) {
            val item = grid.adapter.getView(i, null, grid)
            assertEquals(CommonUtils.categoryData[i][1], item.findViewById<TextView>(R.id.caption).text.toString())
            assertNotNull(item.findViewById<ImageView>(R.id.image).drawable)
        }

        // Clicking position 1 opens an AlertDialog listing that category's four sub-categories.
        grid.performItemClick(null, 1, 1L)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("General Cargo Vessels", "Self/Discharge", "Pallet Carriers", "Ro/Ro-Ro/Lo"), shadowOf(dialog).items.map { it.toString() })
        // The negative button dismisses the dialog. The looper is idled so the dismissal runs
        // before isShowing is read, and no activity may have started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(home).nextStartedActivity)

        grid.performItemClick(null, 1, 1L)
        // Choosing item 3 starts ShipCatalogueActivity with categoryUrl ro-ro, the URL of the
        // fourth sub-category.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ShipCatalogueActivity::class.java.name, intent.component!!.className)
        assertEquals("ro-ro", intent.getStringExtra("categoryUrl"))
    }

    @Test
    fun everySubCategoryChoiceMapsBackToItsCategory() {
        for (main in CommonUtils.categoryData.indices) {
            val names = CommonUtils.getShipSubCategoryNames(main)
            for (choice in names.indices) {
                // Column 3 of a categoryData row is the index of its first entry in
                // shipSubCategories, and its sub-categories follow in order; column 1 of an entry
                // is its URL. For a category starting at index 5, choice 2 reads
                // shipSubCategories[7][1].
                val url = CommonUtils.shipSubCategories[CommonUtils.categoryData[main][3] as Int + choice][1]
                // findCategoryInfo must map each URL back to the same main index, sub index and
                // name, and must return null for an unknown URL.
                val info = CommonUtils.findCategoryInfo(url)!!
                assertEquals(url, main, info.iMainCategory)
                assertEquals(url, choice, info.iSubCategory)
                assertEquals(names[choice], info.subCategoryName)
            }
        }
        assertNull(CommonUtils.findCategoryInfo("no-such-category"))
    }

    @Test
    fun buttonsOpenServicesContactNewsletterAndNews() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = home.window.decorView
        // Services, Contact and News each start their screen with a plain start, read from
        // nextStartedActivity.
        for ((label, screen) in listOf("Services" to ServiceListActivity::class.java, "Contact" to ContactActivity::class.java, "News" to GonewsActivity::class.java)) {
            click(root, label)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // Newsletter is started for a result, with MainActivity.INTENT_TYPE_NEWSLETTER as the
        // request code.
        click(root, "Newsletter")
        val forResult = shadowOf(home).nextStartedActivityForResult
        assertEquals(NewsletterActivity::class.java.name, forResult.intent.component!!.className)
        assertEquals(MainActivity.INTENT_TYPE_NEWSLETTER, forResult.requestCode)
    }

    @Test
    fun screenChangesSlideByTabAndLevel() {
        val window = Robolectric.buildActivity(MainActivity::class.java).create().get().window
        // Clears enterTransition, runs handleOnResume with the given tab and level, then returns
        // the Slide edge it set, or null if it set none.
        fun enterEdgeAfter(tab: Int, level: Int): Int? {
            window.enterTransition = null
            CommonUtils.handleOnResume(tab, level, window)
            return (window.enterTransition as Slide?)?.slideEdge
        }
        // lastActivityTabIndex is static and shared between calls, so it is reset to -1 to make
        // the first call below set no slide.
        CommonUtils.lastActivityTabIndex = -1
        // Trace of the calls: the first (-1 to tab 0) sets none, tab 1 slides from END, back to
        // tab 0 from START, level 2 in the same tab from END, back to level 1 from START, and
        // repeating tab 0 level 1 sets none.
        assertNull(enterEdgeAfter(0, 1))
        assertEquals(Gravity.END, enterEdgeAfter(1, 1))
        assertEquals(Gravity.START, enterEdgeAfter(0, 1))
        assertEquals(Gravity.END, enterEdgeAfter(0, 2))
        assertEquals(Gravity.START, enterEdgeAfter(0, 1))
        assertNull(enterEdgeAfter(0, 1))
    }
}
