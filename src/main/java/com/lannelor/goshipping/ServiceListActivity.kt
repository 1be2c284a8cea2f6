/*
 * Lists each entry of CommonUtils.servicesData by image and title, and opens the matching service
 * screen when a row is tapped. It also sets the list height from the screen width.
 */
package com.lannelor.goshipping

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter

class ServiceListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_list)
        CommonUtils.setUpBottomNavigation(window, this, findViewById(R.id.navigation_bar), 0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)

        val servicesView: ListView = findViewById(R.id.services_view)

        // Rows are added in servicesData order, so a row's position equals its index there. The
        // click handler compares that position with the SERVICES_DATA_ROW constants.
        val servicesList: ArrayList<HashMap<String, String>> = java.util.ArrayList()
        for (s in CommonUtils.servicesData) {
            val data: HashMap<String, String> = java.util.HashMap()
            // The drawable id is stored as a string because SimpleAdapter takes string values. For
            // an ImageView, it reads a numeric string as a resource id.
            data["image"] = (s[CommonUtils.SERVICES_DATA_COL_IMAGE] as Int).toString()
            data["title"] = s[CommonUtils.SERVICES_DATA_COL_TITLE] as String
            servicesList.add(data)
        }

        // The keys "image" and "title" bind, in order, to the template views R.id.image and
        // R.id.caption.
        val adapter = SimpleAdapter(this, servicesList, R.layout.template_service_list, arrayOf("image", "title"), intArrayOf(R.id.image, R.id.caption))
        servicesView.adapter = adapter
        servicesView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position that matches none of the three row constants gives null, and that tap
                // is then ignored.
                val intent: Intent? = when (position) {
                    CommonUtils.SERVICES_DATA_ROW_SALE_PURCHASE -> Intent(this@ServiceListActivity, ServiceSalePurchaseActivity::class.java)
                    CommonUtils.SERVICES_DATA_ROW_CHARTERING -> Intent(this@ServiceListActivity, ServiceCharteringActivity::class.java)
                    CommonUtils.SERVICES_DATA_ROW_SHIP_DELIVERIES -> Intent(this@ServiceListActivity, ServiceShipDeliveriesActivity::class.java)
                    else -> null
                }
                // On API 21 and up, this screen slides out toward its start edge as a scene
                // transition. Older versions start the next screen with no transition.
                if (intent != null) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val slide = Slide()
                    slide.slideEdge = Gravity.START
                    window.exitTransition = slide
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@ServiceListActivity).toBundle())
                } else startActivity(intent)
            }
        }

        // set list height to actual items height
        val servicesViewParams = servicesView.layoutParams
        // For a screen width of 1080, 1080 × 0.6 × 3 + 288 gives 2232.
        servicesViewParams.height = (CommonUtils.getScreenWidth(this) * .6 * 3 + 288).toInt()  // fixed + dynamic size based on template + constant (dp)
    }

    override fun onResume() {
        super.onResume()
        CommonUtils.activity = this
        // Passes 2 here, where the three service detail screens pass 3.
        CommonUtils.handleOnResume(0, 2, window)
    }

    fun onBtnBackClick(view: View) {
        if (CommonUtils.lastActivityLevel > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition() else finish()
    }
}
