/*
 * Opens every screen that shows the bottom navigation_bar and taps its three items in turn. For
 * each tap it checks which activity starts and that the screen's own item stays checked.
 * Stub.use() and freshCache() run first so screens that load data can start.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * By position, item 0 opens MainActivity, item 1 BunkerPricesActivity and item 2
     * DemolitionMarketActivity.
     */
    private val targets = listOf(MainActivity::class.java, BunkerPricesActivity::class.java, DemolitionMarketActivity::class.java)

    @Test
    fun everyScreenWithTheBarOpensHomeBunkerPricesAndDemolitionMarket() {
        Stub.use()
        freshCache()
        // Each screen is paired with the index of its own bar item, and screens outside the three
        // targets are paired with 0.
        val screens = listOf(
            MainActivity::class.java to 0, BunkerPricesActivity::class.java to 1, DemolitionMarketActivity::class.java to 2,
            GonewsActivity::class.java to 0, ContactActivity::class.java to 0, ServiceListActivity::class.java to 0,
            ServiceSalePurchaseActivity::class.java to 0, ServiceCharteringActivity::class.java to 0,
            ServiceShipDeliveriesActivity::class.java to 0, ShipCatalogueActivity::class.java to 0)
        for ((screen, current) in screens) {
            // Every intent carries categoryUrl yachts, so the same intent also serves
            // ShipCatalogueActivity.
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("categoryUrl", "yachts")
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(screen as Class<Activity>, intent).setup().get()
            val bar = activity.findViewById<BottomNavigationView>(R.id.navigation_bar)
            // The bar's first child holds the three item views.
            val items = bar.getChildAt(0) as ViewGroup
            assertEquals(3, items.childCount)
            for (i in 0 until 3) {
                items.getChildAt(i).performClick()
                // Idling the main looper lets the click's work run before the started activity is
                // read.
                shadowOf(Looper.getMainLooper()).idle()
                val started = shadowOf(activity).nextStartedActivity
                // Tapping the screen's own item starts nothing, while any other item starts its
                // target. For example, GonewsActivity is paired with 0, so tapping Home there
                // starts nothing.
                if (i == current) assertNull(screen.simpleName, started)
                else assertEquals(screen.simpleName, targets[i].name, started.component!!.className)
                assertTrue(screen.simpleName, bar.menu.getItem(current).isChecked)
            }
        }
    }
}
