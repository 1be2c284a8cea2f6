/*
 * Robolectric tests for NewsletterActivity's subscribe form, run against the server set up by
 * Stub.use() or a FixedAnswerServer that returns one fixed JSON answer. They cover a successful
 * subscription returning to MainActivity's dialog, empty fields caught before sending, a server
 * error and a malformed answer shown in the message line, re-enabling after the screen is left
 * mid-send, disabling while offline, and cancelling. Form state is read from the name, email,
 * button_submit and message views.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewsletterTest {
    /**
     * nanoTime makes the address differ from run to run, so a match among Stub.server.subscribers
     * finds this test's own entry.
     */
    private val email = "reader." + System.nanoTime() + "@example.com"

    @Before
    fun setUp() {
        Stub.use()
    }

    /**
     * Fills the four form fields, with the company name always set to the same value.
     */
    private fun fill(form: Activity, name: String, email: String, contactNumber: String) {
        form.findViewById<EditText>(R.id.name).setText(name)
        form.findViewById<EditText>(R.id.email).setText(email)
        form.findViewById<EditText>(R.id.companyName).setText("Example Shipping")
        form.findViewById<EditText>(R.id.contactNumber).setText(contactNumber)
    }

    private fun message(form: Activity) = form.findViewById<TextView>(R.id.message).text.toString()

    /**
     * Clicks Newsletter on a fresh MainActivity and builds the form from the intent it started for
     * a result, so the form's result can be handed back to that home screen.
     */
    private fun openFromHome(): Pair<MainActivity, NewsletterActivity> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(home.window.decorView, "Newsletter")
        val asked = shadowOf(home).nextStartedActivityForResult
        return home to Robolectric.buildActivity(NewsletterActivity::class.java, asked.intent).setup().get()
    }

    @Test
    fun subscribingReturnsTheAddressToHomesDialog() {
        val (home, form) = openFromHome()
        fill(form, "Ana Reader", email, "+30 210 1234567")
        click(form.window.decorView, "Subscribe")
        // The submit button is disabled right after the click, and the form finishes once the
        // answer arrives.
        assertFalse(form.findViewById<TextView>(R.id.button_submit).isEnabled)
        waitUntil { form.isFinishing }

        assertTrue(Stub.server.subscribers.any { it["email-address"] == email && it["name"] == "Ana Reader" })
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // The result is passed to home by hand. Home must then show a dialog with the success
        // message formatted with the address.
        shadowOf(home).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(home.getString(R.string.newsletter_success_message).format(email), shadowOf(dialog).message.toString())
    }

    @Test
    fun emptyFieldsToastAndSendNothing() {
        val (_, form) = openFromHome()
        val before = Stub.server.subscribers.size
        // Each case blanks one required field, and an email of a single space also counts as
        // empty. Each case must show its own toast and leave the button enabled.
        for ((fields, toast) in listOf(
            listOf("", email, "2101234567") to R.string.newsletter_no_input_name,
            listOf("Ana", " ", "2101234567") to R.string.newsletter_no_input_email,
            listOf("Ana", email, "") to R.string.newsletter_no_input_contact_number)) {
            fill(form, fields[0], fields[1], fields[2])
            click(form.window.decorView, "Subscribe")
            assertEquals(form.getString(toast), ShadowToast.getTextOfLatestToast())
            assertTrue(form.findViewById<TextView>(R.id.button_submit).isEnabled)
        }
        // Gives any request time to reach the server before the subscriber count is compared.
        Thread.sleep(300)
        assertEquals(before, Stub.server.subscribers.size)
    }

    @Test
    fun aServerErrorShowsInTheMessageLineAndReEnablesTheForm() {
        val (_, form) = openFromHome()
        // The address passes the local checks and is rejected by the server. The server's text
        // appears in message, and the form stays open and enabled.
        fill(form, "Ana Reader", "not-an-address", "2101234567")
        click(form.window.decorView, "Subscribe")
        waitUntil { message(form).isNotEmpty() }
        assertEquals("Please enter a valid e-mail address.", message(form))
        assertTrue(form.findViewById<TextView>(R.id.email).isEnabled)
        assertTrue(form.findViewById<TextView>(R.id.button_submit).isEnabled)
        assertFalse(form.isFinishing)
    }

    @Test
    fun aMalformedAnswerShowsInTheMessageLine() {
        // The answer's errors value is a string rather than an array, so it is rejected and the
        // message names the errors parameter.
        FixedAnswerServer("""{"errors":"none","data":"received","dataSha1":"x"}""").use {
            val form = Robolectric.buildActivity(NewsletterActivity::class.java).setup().get()
            fill(form, "Ana Reader", email, "2101234567")
            click(form.window.decorView, "Subscribe")
            waitUntil { message(form).isNotEmpty() }
            assertEquals("API response invalid parameter: errors", message(form))
        }
    }

    @Test
    fun leftWhileSendingTheFormCanBeSentAgainOnReturn() {
        // The answer is held back five seconds so the activity can be paused, stopped and
        // restarted while the request is still open.
        FixedAnswerServer("""{"errors":[],"data":"received","dataSha1":"x"}""", delayMs = 5000).use { server ->
            val controller = Robolectric.buildActivity(NewsletterActivity::class.java).setup()
            val form = controller.get()
            fill(form, "Ana Reader", email, "2101234567")
            click(form.window.decorView, "Subscribe")
            // server.requests counts the requests received; waiting for 1 makes sure the send has
            // started before the lifecycle change.
            waitUntil { server.requests.get() == 1 }
            // After the restart the fields and the submit button must be enabled again, so the
            // form can be sent once more.
            controller.pause().stop().restart().start().resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(form.findViewById<TextView>(R.id.name).isEnabled)
            assertTrue(form.findViewById<TextView>(R.id.button_submit).isEnabled)
        }
    }

    @Test
    fun offlineTheFormIsDisabledUntilTheNetworkReturns() {
        val (_, form) = openFromHome()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // Removing the active network must show newsletter_no_internet and disable the fields and
        // the button. Putting the saved network back clears the message and re-enables submit.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        waitUntil { message(form) == form.getString(R.string.newsletter_no_internet) }
        assertFalse(form.findViewById<TextView>(R.id.name).isEnabled)
        assertFalse(form.findViewById<TextView>(R.id.button_submit).isEnabled)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        waitUntil { message(form).isEmpty() }
        assertTrue(form.findViewById<TextView>(R.id.button_submit).isEnabled)
    }

    @Test
    fun cancelReturnsWithoutADialog() {
        val (home, form) = openFromHome()
        // Cancel finishes with RESULT_CANCELED. After that result reaches home and 100 ms pass, no
        // dialog is shown.
        click(form.window.decorView, "Cancel")
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).resultCode)
        shadowOf(home).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
