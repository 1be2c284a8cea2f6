/*
 * Checks the service list end to end: each row's first text must give the three labels in order,
 * then each row is clicked, the started intent must name the matching service screen, that screen
 * is built from the intent and its "Back" text tapped, and it must finish. Last, the list's own
 * "Back" must finish the list. Rows and screens are paired by index, so the two orders must agree.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Test
    fun listOpensEachServiceAndBackClosesThem() {
        val list = Robolectric.buildActivity(ServiceListActivity::class.java).setup().get()
        val view = list.findViewById<ListView>(R.id.services_view)
        val screens = listOf(ServiceSalePurchaseActivity::class.java, ServiceCharteringActivity::class.java, ServiceShipDeliveriesActivity::class.java)
        assertEquals(listOf("Sale & Purchase", "Chartering", "Ship Deliveries"), (0 until view.adapter.count).map { texts(view.adapter.getView(it, null, view))[0] })
        for ((row, screen) in screens.withIndex()) {
            view.performItemClick(null, row, row.toLong())
            val intent = shadowOf(list).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildActivity(screen as Class<Activity>, intent).setup().get()
            click(service.window.decorView, "Back")
            assertTrue(screen.simpleName, service.isFinishing)
        }
        click(list.window.decorView, "Back")
        assertTrue(list.isFinishing)
    }
}
