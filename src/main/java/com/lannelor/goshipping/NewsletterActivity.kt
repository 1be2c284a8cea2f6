/*
 * Shows a newsletter sign-up form, checks its fields, sends one subscription request through
 * APICallTask and reads the JSON reply. On success it returns the entered email address to the
 * calling activity. A one-second timer started in onResume polls connectivity. It switches the
 * form between an idle state and a no-internet state, which disables the inputs and shows a
 * warning. The status field is shared by the timer, the submit handler and the API callback. While
 * a request is in flight the status is SENDING, and the timer leaves the form alone until the
 * callback or onStop resets the status to idle.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NewsletterActivity : AppCompatActivity(), APICallListener {
    companion object {
        const val BUNDLE_EMAIL_ADDRESS = "email-address"

        /**
         * The timer only moves between NO_INTERNET and IDLE. SENDING is set by onSubmitClick and
         * cleared only by the API callback or onStop.
         */
        const val STATUS_NO_INTERNET = -1
        const val STATUS_IDLE = 0
        const val STATUS_SENDING = 1
    }

    lateinit var txtName: EditText
    lateinit var txtEmail: EditText
    lateinit var txtCompanyName: EditText
    lateinit var txtContactNumber: EditText
    lateinit var txtMessage: TextView
    /**
     * Taken from one line of the intro text in onCreate. showMessage restores this height whenever
     * a message is shown.
     */
    var messageHeight: Int = 0
    /**
     * Copied from the name field's top margin, so a shown message gets the same spacing as the
     * inputs.
     */
    var messageTopMargin: Int = 0

    lateinit var btnSubmit: Button
    lateinit var btnCancel: TextView

    var status: Int = STATUS_IDLE

    var timer: Timer? = null

    var connectivityManager: ConnectivityManager? = null

    var apiCallTask: APICallTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_newsletter)

        btnCancel = findViewById(R.id.button_cancel)
        btnSubmit = findViewById(R.id.button_submit)

        val txtIntro = findViewById<TextView>(R.id.txtIntro)
        txtIntro.movementMethod = LinkMovementMethod.getInstance()

        this.messageHeight = txtIntro.lineHeight

        this.txtName = findViewById(R.id.name)
        this.txtEmail = findViewById(R.id.email)
        this.txtCompanyName = findViewById(R.id.companyName)
        this.txtContactNumber = findViewById(R.id.contactNumber)
        this.txtMessage = findViewById(R.id.message)

        // The cast requires the name field's parent to be a LinearLayout. Otherwise it throws
        // ClassCastException.
        val params = this.txtName.layoutParams as LinearLayout.LayoutParams
        this.messageTopMargin = params.topMargin
    }

    override fun onResume() {
        super.onResume()

        try {
            // Any earlier timer is cancelled before a new one is made, so only one polling timer
            // runs.
            this.timer?.cancel()
            this.timer = Timer(false)
            // First run at 0 ms, then every 1000 ms. TimerTask runs on a background thread, so
            // onTimer is posted to the UI thread because it changes views.
            this.timer?.scheduleAtFixedRate(
                    object : TimerTask() {
                        override fun run() {
                            this@NewsletterActivity
                                    .runOnUiThread(java.lang.Runnable {
                                        onTimer()
                                    })
                        }
                    }
                    , 0, 1000)
        } catch (ex: Exception) {}
    }

    /**
     * Stops the polling timer and drops any request in flight, so no callback updates this screen
     * after it is stopped. The form is left idle and enabled, so it can be sent again.
     */
    override fun onStop() {
        try {
            this.timer?.cancel()
            this.timer?.purge()
            this.timer = null
        } catch (ex: Exception) {}

        if (this.apiCallTask != null) {
            try {
                this.apiCallTask!!.disconnect()
                this.apiCallTask = null
                // Without this reset the status could stay SENDING after the request is dropped.
                // The timer would then never react to connectivity again.
                this.status = STATUS_IDLE
                this.setControlsState(true)
            } catch (ex: Exception) {}
        }

        super.onStop()
    }

    /**
     * An empty message collapses the view to zero height and margin. Any other text restores the
     * saved height and margin and colours the text by success.
     */
    fun showMessage(message: String, success: Boolean) {
        this.txtMessage.text = message
        if (message.isEmpty()) {
            this.txtMessage.height = 0

            val params = this.txtMessage.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.topMargin = 0
        }
        else {
            val params = this.txtMessage.layoutParams as LinearLayout.LayoutParams
            params.height = this.messageHeight
            params.topMargin = this.messageTopMargin

            val color  = if (success) {
                resources.getColor(R.color.message_success)
            } else {
                resources.getColor(R.color.message_failure)
            }
            this.txtMessage.setTextColor(color)
        }

        // The layout params were changed in place, so the parent must be asked to lay out again
        // before the new size shows.
        this.txtName.parent.requestLayout()
    }

    /**
     * The cancel button is never disabled, so the user can always leave, even during a request.
     */
    fun setControlsState(value: Boolean) {
        this.txtName.isEnabled = value
        this.txtEmail.isEnabled = value
        this.txtCompanyName.isEnabled = value
        this.txtContactNumber.isEnabled = value
        this.btnSubmit.isEnabled = value
    }

    /**
     * Example: status IDLE and the network drops, so status becomes NO_INTERNET, the warning shows
     * and the inputs are disabled. On the next tick with network back, the message is cleared and
     * the inputs are re-enabled. During SENDING neither branch applies.
     */
    fun onTimer() {
        if ((this.status == STATUS_NO_INTERNET) && internetIsAvailable()) {
            this.status = STATUS_IDLE
            showMessage("", true)
            setControlsState(true)
        } else if ((this.status == STATUS_IDLE) && !internetIsAvailable()) {
            this.status = STATUS_NO_INTERNET
            showMessage(this.getString(R.string.newsletter_no_internet), false)
            setControlsState(false)
        }
    }

    /**
     * The manager is looked up once and cached. The result is true only when an active network
     * exists and reports both available and connected.
     */
    fun internetIsAvailable(): Boolean {
        if (this.connectivityManager == null) {
            this.connectivityManager = this
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }

        return !(this.connectivityManager?.activeNetworkInfo == null ||
                !this.connectivityManager!!.activeNetworkInfo!!.isAvailable ||
                !this.connectivityManager!!.activeNetworkInfo!!.isConnected)
    }

    fun onCancelClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.setResult(Activity.RESULT_CANCELED)
        this.finish()
    }

    /**
     * Name, email and contact number must be non-empty after trimming, while company name may be
     * empty. Each failed check shows a toast and returns without changing the status.
     */
    fun onSubmitClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val name = this.txtName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, this.getString(R.string.newsletter_no_input_name), Toast.LENGTH_SHORT).show()
            return
        }

        val email = this.txtEmail.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, this.getString(R.string.newsletter_no_input_email), Toast.LENGTH_SHORT).show()
            return
        }

        val companyName = this.txtCompanyName.text.toString().trim()

        val contactNumber = this.txtContactNumber.text.toString().trim()
        if (contactNumber.isEmpty()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.newsletter_no_input_contact_number),
                    Toast.LENGTH_SHORT).show()
            return
        }

        if (!this.internetIsAvailable()) {
            Toast.makeText(this, this.getString(R.string.you_are_offline), Toast.LENGTH_SHORT).show()
            return
        }

        // The status is set before the request starts, so a timer tick cannot re-enable the
        // controls while the request is in flight.
        this.status = STATUS_SENDING
        this.setControlsState(false)

        // Arguments are given as key/value pairs for the request URL.
        val url: String = CommonUtils.makeApiUrl(
                "cmd", "newsletter-subscribe",
                "name", name,
                "email-address", email,
                "company-name", companyName,
                "contact-number", contactNumber
        )

        // The reference is kept so onStop can disconnect the request. The callback clears it.
        this.apiCallTask = APICallTask(true, this)
        this.apiCallTask!!.execute(url)
    }

    override fun onAPICallResourceCompleted(response: APICallResponse) {
        /* Intentionally empty */
    }

    /**
     * Each check below runs only if no error was found yet, so the first failure's text is the one
     * reported.
     */
    override fun onAPICallMainContentCompleted(response: APICallResponse) {
        var errorMessage = ""

        this.status = STATUS_IDLE
        this.apiCallTask = null

        if (!response.success) {
            // On a failed call, the response text itself becomes the error message.
            errorMessage = response.messageString!!
        }

        if (errorMessage.isEmpty()) {
            try {
                response.json = JSONObject(response.messageString!!)
            } catch (ex: JSONException) {
                Log.e(
                        "GoShippingLogTag",
                        "${this.localClassName}::onAPICallMainContentCompleted() - " +
                        "Received invalid JSON. Source:\n${response.messageString!!}")
                errorMessage = "Received invalid response (JSON error)"
            }
        }

        // The reply must hold a non-null "errors" and a "data" key before the errors array is
        // read.
        if (errorMessage.isEmpty() &&
                !response.json!!.has("errors"))
        {
            errorMessage = "API response misses the parameter: errors"
        }

        if (errorMessage.isEmpty() &&
                response.json!!.isNull("errors"))
        {
            errorMessage = "API response invalid parameter: errors"
        }

        if (errorMessage.isEmpty() &&
                (!response.json!!.has("data")))
        {
            errorMessage = "API response misses the parameter: data"
        }

        // An empty array means no error. One entry gives its errorMessage. For example, two
        // entries give "2 errors occurred:" followed by "- A" and "- B" on their own lines.
        if (errorMessage.isEmpty()) {
            try {
                val errors: JSONArray = response.json!!.getJSONArray("errors")
                val errorCount: Int = errors.length()
                if (errorCount == 1) {
                    errorMessage = errors.getJSONObject(0).getString("errorMessage")
                }
                else if (errorCount > 1) {
                    // Collect all error messages in one string...
                    errorMessage = "$errorCount errors occurred:"
                    for (i in 0 until errors.length()) {
                        errorMessage += "\n- " + errors.getJSONObject(i).getString("errorMessage")
                    }
                }
            } catch (ex: JSONException) {
                // Also catches a non-array "errors" or an entry without errorMessage.
                errorMessage = "API response invalid parameter: errors"
            }
        }

        // Any "data" other than the string "received" is reported with its value.
        if (errorMessage.isEmpty()) {
            val data = response.json!!.optString("data", "")

            if (data != "received") {
                errorMessage = "Received unexpected data: $data"
            }
        }

        if (errorMessage.isEmpty()) {
            val intent = Intent()
            // The raw, untrimmed field text is returned, not the trimmed value that was sent.
            intent.putExtra(BUNDLE_EMAIL_ADDRESS, this.txtEmail.text.toString())
            this.setResult(Activity.RESULT_OK, intent)
            this.finish()
        } else {
            // While offline, no error is shown and the controls stay disabled. The status is
            // already IDLE, so the next timer tick switches to the no-internet state.
            if (this.internetIsAvailable()) {
                this.showMessage(errorMessage, false)
                this.setControlsState(true)
            }
        }
    }
}
