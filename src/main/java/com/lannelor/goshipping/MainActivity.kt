/*
 * Home screen that fills a grid with ship categories from CommonUtils.categoryData, sizes the grid
 * from display width and rotation, and on a tap offers that category's sub-categories in a dialog
 * before opening ShipCatalogueActivity with the chosen sub-category URL. The remaining click
 * handlers open other screens, using a slide-out exit transition on Lollipop and later. The
 * newsletter screen is started for a result, and a confirmation dialog is shown from the returned
 * email address. onCreate also stores the app version in CommonUtils and initializes CacheUtils,
 * while onResume registers this activity in CommonUtils before calling handleOnResume.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.SimpleAdapter

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code passed by onNewsletterClick and matched again in onActivityResult to show
         * the confirmation dialog.
         */
        const val INTENT_TYPE_NEWSLETTER = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        CommonUtils.setUpBottomNavigation(window, this, findViewById<BottomNavigationView>(R.id.navigation_bar), 0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)

        // Initialize and populate the category list in the ship catalogue view
        val shipCategoriesView = findViewById<GridView>(R.id.ship_categories_view)
        // One map per category, keyed by the names in mappingFrom; the image resource id is stored
        // as a string because SimpleAdapter resolves a string bound to an ImageView as a resource
        // id.
        val shipCategoriesData = ArrayList<HashMap<String, String>>()
        for (categoryItem in CommonUtils.categoryData) {
            val mapEntry = HashMap<String, String>()
            mapEntry["image"] = (categoryItem[CommonUtils.CATEGORY_DATA_COL_IMAGE] as Int).toString()
            mapEntry["caption"] = (categoryItem[CommonUtils.CATEGORY_DATA_COL_TITLE] as String)
            shipCategoriesData.add(mapEntry)
        }
        val mappingFrom = arrayOf("image", "caption")
        // Paired by index with mappingFrom, so "image" fills R.id.image and "caption" fills
        // R.id.caption in each item of template_ship_category_item.
        val mappingTo = intArrayOf(R.id.image, R.id.caption)
        val shipCategoriesAdapter = SimpleAdapter(this, shipCategoriesData, R.layout.template_ship_category_item, mappingFrom, mappingTo)
        shipCategoriesView.adapter = shipCategoriesAdapter

        // The grid position equals the categoryData index because the adapter rows were added in
        // that same order.
        shipCategoriesView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, v: View?, position: Int, id: Long) {

                // Add click support to the category buttons
                val alertDialogBuilder = android.app.AlertDialog.Builder(this@MainActivity)
                alertDialogBuilder.setTitle(getString(R.string.ship_catalogue__select_sub_category))

                // Add a list between the title and the buttons
                alertDialogBuilder.setItems(CommonUtils.getShipSubCategoryNames(position) ) { dialog, choice ->
                    // The 'choice' argument contains the index position
                    // of the selected choice (parent's array index)
                    val firstIndexPosition: Int = CommonUtils.categoryData[position][CommonUtils.CATEGORY_DATA_COL_SUB_START] as Int
                    // A category's sub-categories sit next to each other in shipSubCategories,
                    // starting at its CATEGORY_DATA_COL_SUB_START row; with a start of 4 and
                    // choice 2, row 6 supplies the URL. This depends on
                    // getShipSubCategoryNames(position) listing names in the same order.
                    val url = CommonUtils.shipSubCategories[firstIndexPosition+choice][CommonUtils.SHIP_SUB_CATEGORIES_COL_URL]
                    val intent = Intent(this@MainActivity, ShipCatalogueActivity::class.java)
                    intent.putExtra("categoryUrl", url)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The Slide exit transition is set on the window before the activity is
                        // started with scene-transition options, because without those options the
                        // window transition is not run.
                        val slide = Slide()
                        slide.slideEdge = Gravity.START
                        window.exitTransition = slide
                        this@MainActivity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@MainActivity).toBundle())
                    } else {
                        this@MainActivity.startActivity(intent)
                    }
                }

                // The empty listener means Cancel only dismisses the dialog.
                alertDialogBuilder.setNegativeButton(R.string.dialog_cancel) { dialogInterface: DialogInterface, i: Int -> }

                alertDialogBuilder.create()
                alertDialogBuilder.show()

            }
        }

        val manager = windowManager
        val display = manager.defaultDisplay
        val displaySize = Point()
        display.getSize(displaySize)
        // True when the display is at rotation 0 or 180; that case gives 2 columns by 3 rows, and
        // any other rotation gives 3 columns by 2 rows.
        val isLandscapeMode = (display.rotation==Surface.ROTATION_0 || display.rotation==Surface.ROTATION_180)
        val numberOfColumns: Int = if (isLandscapeMode) 2 else 3
        val numberOfRows: Int = if (isLandscapeMode) 3 else 2
        // The cast requires the grid's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        val shipBoxSize = shipCategoriesView.layoutParams as LinearLayout.LayoutParams
        // Height is rows × (0.6 × column width + 96) pixels, and column width uses integer
        // division first. With a width of 1080, 2 columns and 3 rows, this gives 0.6×540×3 + 288 =
        // 1260.
        val layoutHeight: Int = (0.6*(displaySize.x/numberOfColumns)*numberOfRows+96*numberOfRows).toInt()
        shipBoxSize.height = layoutHeight
        shipCategoriesView.layoutParams = shipBoxSize

        try {
            // Any failure here stores a fixed fallback string in CommonUtils.appVersion and logs
            // the error, so appVersion is always set after onCreate.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            CommonUtils.appVersion = pInfo.versionName

        } catch (e: Exception) {
            CommonUtils.appVersion="999999999"
            Log.e("GoShippingLogTag", localClassName+"::onCreate() - Unable to retrieve app info")
        }

        // Called only for its effect of setting up CacheUtils with this app's cache directory; the
        // returned instance is not kept.
        CacheUtils.getInstance(this.cacheDir)
    }

    override fun onResume() {
        super.onResume()

        // Assigned on every resume, so CommonUtils.activity already holds this screen by the time
        // handleOnResume runs.
        CommonUtils.activity = this
        CommonUtils.handleOnResume(0, 1, window)
    }

    // START: Click Handlers
    fun onArticleListClick(v: View) {

        // Same slide-out pattern as the category dialog; below Lollipop the activity starts
        // without a transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val slide = Slide()
            slide.slideEdge = Gravity.START
            window.exitTransition = slide
            startActivity(Intent(this, ServiceListActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        } else {
            startActivity( Intent(this, ServiceListActivity::class.java))
        }
    }

    fun onContactClick(v: View) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var slide: Slide = Slide()
            slide.slideEdge = Gravity.START
            window.exitTransition = slide
            startActivity(Intent(this, ContactActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        } else {
            startActivity(Intent(this, ContactActivity::class.java))
        }
    }

    fun onNewsletterClick(v: View) {

        // Started for a result with no transition; onActivityResult handles the outcome under
        // INTENT_TYPE_NEWSLETTER.
        startActivityForResult(Intent(this, NewsletterActivity::class.java), MainActivity.INTENT_TYPE_NEWSLETTER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            MainActivity.INTENT_TYPE_NEWSLETTER -> {
                when(resultCode) {
                    Activity.RESULT_OK -> {
                        val mailAlertDialogBuilder = android.app.AlertDialog.Builder(this)
                        mailAlertDialogBuilder.setTitle(getString(R.string.newsletter_title))
                        mailAlertDialogBuilder.setIcon(R.drawable.ic_main_newsletter)
                        // On RESULT_OK, data must carry the "email-address" extra, because data!!
                        // throws when no intent is returned; the address fills the placeholder in
                        // newsletter_success_message.
                        val message = String.format(getString(R.string.newsletter_success_message), data!!.getStringExtra("email-address"))
                        mailAlertDialogBuilder.setMessage(message)
                        mailAlertDialogBuilder.setPositiveButton(getString(R.string.newsletter_button_ok), null)
                        mailAlertDialogBuilder.create()
                        mailAlertDialogBuilder.show()
                    }
                    // A cancelled newsletter screen is ignored, while any other result code is
                    // only logged.
                    Activity.RESULT_CANCELED -> {
                        // Nothing to do
                    }
                    else -> {
                        Log.e("GoShippingLogTag", localClassName+"::onActivityResult() - Request code: $requestCode - Unknown resultCode: $resultCode")
                    }
                }
            }
            else -> {
                Log.e("GoShippingLogTag", localClassName+"::onActivityResult() - Unknown requestCode: $requestCode")
            }
        }
    }

    fun onGoShippingNewsClick(v: View) {

        // Opens GonewsActivity with the same slide-out transition on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val slide = Slide()
            slide.slideEdge = Gravity.START
            window.exitTransition = slide
            startActivity(Intent(this, GonewsActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        } else {
            startActivity( Intent(this, GonewsActivity::class.java))
        }
    }
    // END: Click Handlers
}
