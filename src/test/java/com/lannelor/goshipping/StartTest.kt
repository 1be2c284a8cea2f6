/*
 * Checks the launcher's timing and that each template screen inflates its layout. The launcher
 * test moves the paused main looper to just short of two seconds and then past it. So the home
 * screen must start between 1.9 and 2.1 seconds, and by then the launcher must be finishing. The
 * template test only looks for one view id per screen.
 */
package com.lannelor.goshipping

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensHomeAfterTwoSecondsAndFinishes() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // At 1.9 seconds nothing has started and the launcher is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertFalse(launcher.isFinishing)

        // 200 ms more brings the total to 2.1 seconds, past the launcher's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun templateScreensShowTheirLayouts() {
        val expected = mapOf(
            ContactListTemplateActivity::class.java to R.id.subtitle,
            GonewsTemplateActivity::class.java to R.id.main_text,
            ServiceListTemplateActivity::class.java to R.id.caption,
            ShipCatalogueTemplateActivity::class.java to R.id.large_image_container,
            ShipCategoryTemplateActivity::class.java to R.id.caption)
        // Each template screen is paired with one view id its layout must contain; the class name
        // labels a failing assertion.
        for ((screen, viewId) in expected) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertNotNull(screen.simpleName, activity.findViewById(viewId))
        }
    }
}
