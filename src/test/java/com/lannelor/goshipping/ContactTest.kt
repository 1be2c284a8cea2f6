/*
 * Robolectric tests for ContactActivity's contact_list rows and link buttons. Each test checks the
 * Intent the activity starts, read from the shadow's nextStartedActivity. The phone row goes
 * through a CALL_PHONE permission request, while the email, address, website and link rows start
 * their intents directly, and Back finishes the activity.
 */
package com.lannelor.goshipping

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    /**
     * Builds and fully sets up a fresh ContactActivity, then returns it together with its
     * contact_list ListView.
     */
    private fun open(): Pair<ContactActivity, ListView> {
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        return screen to screen.findViewById(R.id.contact_list)
    }

    /**
     * Simulates a tap on the row at this position, passing the position as the item id too.
     */
    private fun tapRow(list: ListView, row: Int) = list.performItemClick(null, row, row.toLong())

    @Test
    fun phoneRowAsksToCallThenCallsOrToasts() {
        val (screen, list) = open()
        // The first row's view texts are the phone number followed by the call prompt.
        assertEquals(listOf("+30 210 00 00 000", "Call now"), texts(list.adapter.getView(0, null, list)))
        tapRow(list, 0)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())

        // A denied result must show the calls-not-allowed toast.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.contact_phone_calls_not_allowed), ShadowToast.getTextOfLatestToast())

        // The shadow application only reports CALL_PHONE as held after grantPermissions, so the
        // permission is granted first and the same request code is replayed with a granted result.
        shadowOf(screen.application).grantPermissions(Manifest.permission.CALL_PHONE)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The tel: URI differs from the shown text: the number's spaces are dropped and a dash
        // follows the country code.
        assertEquals("tel:+30-2100000000", call.dataString)
    }

    @Test
    fun emailAddressAndWebsiteRowsOpenTheirApps() {
        val (screen, list) = open()
        assertEquals(4, list.adapter.count)
        tapRow(list, 1)
        shadowOf(screen).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:info@brokerage.example", it.dataString)
        }

        // The maps launcher activity is registered with the shadow package manager so the address
        // row can target it. The intent must name that component and ask for navigation to 0.0,0.0
        // with mode d.
        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(screen.packageManager).addActivityIfNotPresent(maps)
        shadowOf(screen.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tapRow(list, 2)
        shadowOf(screen).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(maps, it.component)
            assertEquals("google.navigation:q=0.0,0.0&mode=d", it.dataString)
        }

        tapRow(list, 3)
        // The website row opens CommonUtils.BASE_URL.
        assertEquals(CommonUtils.BASE_URL, shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun linkButtonsOpenTheBrowserAndBackCloses() {
        val (screen, _) = open()
        val links = mapOf(
            "LinkedIn" to "https://www.linkedin.com/company/example-company/",
            "YouTube" to "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",
            "BIMCO" to "https://www.bimco.org/",
            "WIMA" to "http://www.wima.gr/en/profile/")
        // Each label is clicked in the window's view tree and must start ACTION_VIEW with its own
        // URL, and the label also serves as the assertion message.
        for ((label, url) in links) {
            click(screen.window.decorView, label)
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(label, url, opened.dataString)
        }
        // Back ends the screen by finishing the activity.
        click(screen.window.decorView, "Back")
        assertTrue(screen.isFinishing)
    }
}
