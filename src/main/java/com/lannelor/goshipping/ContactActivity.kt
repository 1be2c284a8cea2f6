/*
 * Builds the contact screen: a list filled from the rows of CommonUtils.contactData, plus click
 * handlers for rows and buttons. Each row becomes a HashMap keyed by image, title and subtitle for
 * a SimpleAdapter. A row click is dispatched by its position to a phone call, an email, a map or a
 * website. Phone calls need the CALL_PHONE runtime permission: phoneCall(true) asks for it when it
 * is missing, and onRequestPermissionsResult calls phoneCall(false) once it is granted. The button
 * handlers take a View and are bound from the layout by name.
 */
package com.lannelor.goshipping

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast
import java.util.HashMap

class ContactActivity : AppCompatActivity() {

    /**
     * Request code that onRequestPermissionsResult compares against to recognise this permission
     * request.
     */
    private val PHONECALL_PERMISSION_TOKEN = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        CommonUtils.setUpBottomNavigation(window, this, findViewById(R.id.navigation_bar), 0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)

        val contactList = findViewById<ListView>(R.id.contact_list)

        // Make contact data
        val data = ArrayList<HashMap<String, String>>()
        for (s in CommonUtils.contactData) {
            val item = HashMap<String, String>()
            // The resource id is stored as text; SimpleAdapter binds a string to an ImageView by
            // reading it as a resource id when it parses as an integer.
            item["image"] = (s[CommonUtils.CONTACT_DATA_COL_IMAGE] as Int).toString()
            item["title"]    = s[CommonUtils.CONTACT_DATA_COL_TITLE] as String
            item["subtitle"] = s[CommonUtils.CONTACT_DATA_COL_SUBTITLE] as String
            data.add(item)
        }
        // The key array and the view id array are paired by index, so their order must stay
        // aligned.
        val adapter = SimpleAdapter(
            this,
            data,
            R.layout.template_contact_list_item,
            arrayOf("image", "title", "subtitle"),
            intArrayOf(R.id.image, R.id.title, R.id.subtitle)
        )
        contactList.adapter = adapter

        // Contact list - onClick
        contactList.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position is the row index into contactData, so CONTACT_DATA_COL_DATA gives that
                // row's target.
                when(position) {
                    // The ROW constants must equal each row's index in contactData; a position
                    // that matches no branch does nothing.
                    CommonUtils.CONTACT_DATA_ROW_TELEPHONE -> { // Phone
                        phoneCall(true)
                    }

                    CommonUtils.CONTACT_DATA_ROW_EMAIL -> { // Email
                        // ACTION_SENDTO with a mailto URI limits the choice to email apps.
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.data = Uri.parse("mailto:" + CommonUtils.contactData[position][CommonUtils.CONTACT_DATA_COL_DATA])
                        startActivity(intent)
                    }

                    CommonUtils.CONTACT_DATA_ROW_ADDRESS -> { // Location
                        if (CommonUtils.internetIsAvailable()) {
                            // The maps app's launch intent is turned into a VIEW intent carrying
                            // the row's URI, so that app opens the location.
                            val mapsIntent = packageManager.getLaunchIntentForPackage("com.google.android.apps.maps")!!
                            mapsIntent.action = Intent.ACTION_VIEW
                            mapsIntent.data = Uri.parse(CommonUtils.contactData[position][CommonUtils.CONTACT_DATA_COL_DATA] as String)
                            startActivity(mapsIntent)
                        }
                    }

                    CommonUtils.CONTACT_DATA_ROW_WEBSITE -> { // Website
                        CommonUtils.openWebsite(CommonUtils.contactData[position][CommonUtils.CONTACT_DATA_COL_DATA] as String)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        CommonUtils.activity = this
        // This runs on every return to the foreground, so CommonUtils.activity points at this
        // screen again after another activity has replaced it.
        CommonUtils.handleOnResume(0, 2, window)
    }

    /**
     * ACTION_CALL dials directly without a confirmation step, which is why CALL_PHONE is required.
     * When init_by_user is false, a missing permission ends silently with no prompt.
     */
    fun phoneCall(init_by_user: Boolean) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:" + CommonUtils.contactData[CommonUtils.CONTACT_DATA_ROW_TELEPHONE][CommonUtils.CONTACT_DATA_COL_DATA])
            startActivity(intent)
        } else {
            if (init_by_user) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    PHONECALL_PERMISSION_TOKEN
                )
            }
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PHONECALL_PERMISSION_TOKEN) {
            // grantResults can be empty, for example when the request is cancelled, and that case
            // is handled as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Passing false means that, if the permission is still missing at this point, no
                // new prompt is shown, so the prompts cannot loop.
                phoneCall(false)
            } else {
                val t = getString(R.string.contact_phone_calls_not_allowed)
                Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Button onClick
    fun onBtnBackClick(view: View) {
        // finishAfterTransition exists only from API 21; on older devices, or when
        // lastActivityLevel is -1 or lower, a plain finish is used.
        if (CommonUtils.lastActivityLevel > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition()
        } else {
            finish()
        }
    }

    // Social onClick
    fun onLinkedinClick(view: View) {
        // Each link handler opens its page only when internetIsAvailable(true) returns true.
        if (CommonUtils.internetIsAvailable(true)) {
            CommonUtils.openWebsite("https://www.linkedin.com/company/example-company/")
        }
    }
    fun onYoutubeClick(view: View) {
        if (CommonUtils.internetIsAvailable(true)) {
            CommonUtils.openWebsite("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
        }
    }

    // Marine links onClick
    fun onBimcoClick(view: View) {
        if (CommonUtils.internetIsAvailable(true)) {
            CommonUtils.openWebsite("https://www.bimco.org/")
        }
    }
    fun onWimaClick(view: View) {
        if (CommonUtils.internetIsAvailable(true)) {
            CommonUtils.openWebsite("http://www.wima.gr/en/profile/")
        }
    }
}
