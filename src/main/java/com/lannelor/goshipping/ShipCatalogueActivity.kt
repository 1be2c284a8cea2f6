/*
 * Shows one ship category as a scrolling list of cards, filtered and sorted by settings kept in a
 * JSON file in the cache directory. openShipCategory resets all per-category state and asks the
 * Communicator base class for the list. The loadMainContent callback then filters, sorts and
 * inflates one card per ship, recording each card in shipDataItems. A timer started in onResume
 * runs calculateDataItemSizes, which finds the cards on screen, loads images for them and their
 * neighbours, and calls downloadNextImage. Images are fetched one at a time; each reply arrives in
 * loadResource, which stores it and starts the next download.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject


/**
 * Receives scroll callbacks from FeedbackScrollView through onScrollViewDraw. All list, filter and
 * download state lives in this instance, and openShipCategory rebuilds it whenever a category is
 * opened or reloaded.
 */
class ShipCatalogueActivity : Communicator(), FeedbackScrollView.InteractionListener
{
    // Child classes
    class SortableShipData(idx: Int, reference: String, yearOfBuilt: Int, length: Double)
    {
        /**
         * Position of the record in the JSON array given to loadMainContent, so the full record
         * can be read again after the sort.
         */
        val idx: Int
        /**
         * Sort key for both reference orders, taken from the record's url field and compared as a
         * string.
         */
        val reference: String
        val yearOfBuilt: Int
        val length: Double

        init
        {
            this.idx = idx
            this.reference = reference
            this.yearOfBuilt = yearOfBuilt
            this.length = length
        }
    }

    // Keeps the views and image manager of one inflated card. Click handlers find the clicked view
    // here by identity, and the viewport code loads or blanks this card's images through it.
    class ShipDataItem(hcode: Int, shipImageManager: ShipImageManager, containerView: View, largeImageContainer: ConstraintLayout, videoButton: Button?, videoUrl: String, requestDetailsButton: LinearLayout, requestDetailsTitle: String)
    {
        /**
         * Passed to the gallery activity to select the ship. onImageClick treats a value that is
         * not positive as no match.
         */
        val hcode: Int
        val shipImageManager: ShipImageManager
        val containerView: View
        /**
         * Hero image container; a click on it opens the gallery at index 0.
         */
        val largeImageContainer: ConstraintLayout
        /**
         * Null when the record has no videoUrl, because the video group is then removed from the
         * card.
         */
        val videoButton: Button?
        val videoUrl: String
        val requestDetailsButton: LinearLayout
        /**
         * Title as shown on the card, so it is "-" when the record has none. It is used in the
         * details email.
         */
        val requestDetailsTitle: String
        /**
         * Thumbnail containers in display order. Entry j shows image set j + 1 of
         * shipImageManager, since set 0 is the hero image.
         */
        val thumbImageContainers: ArrayList<ConstraintLayout>

        init
        {
            this.hcode = hcode
            this.shipImageManager = shipImageManager
            this.containerView = containerView
            this.largeImageContainer = largeImageContainer
            this.videoButton = videoButton
            this.videoUrl = videoUrl
            this.requestDetailsButton = requestDetailsButton
            this.requestDetailsTitle = requestDetailsTitle
            thumbImageContainers = ArrayList<ConstraintLayout>()
        }
    }

    // Constants
    companion object
    {
        // Extras key holding the category URL that onCreate opens. Without it the activity closes.
        const val BUNDLE_KEY_CATEGORY_URL = "categoryUrl"

        // Settings file name, placed in the api-1.0-contents folder of the cache directory by
        // onCreate.
        const val SHIPSETTINGS_FILE_BASENAME = "ship-settings.json"
        // The keys below are the JSON member names in the settings file. Each filter has a _set
        // flag and a value, and the value only takes effect when its flag is true.
        const val SHIPSETTINGS_ORDER_KEY = "order"
        const val SHIPSETTINGS_LENGTH_FROM_SET = "length_from_set"
        const val SHIPSETTINGS_LENGTH_FROM_VALUE = "length_from_value"
        const val SHIPSETTINGS_LENGTH_TO_SET = "length_to_set"
        const val SHIPSETTINGS_LENGTH_TO_VALUE = "length_to_value"
        const val SHIPSETTINGS_DWT_FROM_SET = "dwt_from_set"
        const val SHIPSETTINGS_DWT_FROM_VALUE = "dwt_from_value"
        const val SHIPSETTINGS_DWT_TO_SET = "dwt_to_set"
        const val SHIPSETTINGS_DWT_TO_VALUE = "dwt_to_value"
        const val SHIPSETTINGS_YEAROFBUILT_FROM_SET = "yearOfBuilt_from_set"
        const val SHIPSETTINGS_YEAROFBUILT_FROM_VALUE = "yearOfBuilt_from_value"
        const val SHIPSETTINGS_YEAROFBUILT_TO_SET = "yearOfBuilt_to_set"
        const val SHIPSETTINGS_YEAROFBUILT_TO_VALUE = "yearOfBuilt_to_value"
        const val SHIPSETTINGS_BHP_FROM_SET = "bhp_from_set"
        const val SHIPSETTINGS_BHP_FROM_VALUE = "bhp_from_value"
        const val SHIPSETTINGS_BHP_TO_SET = "bhp_to_set"
        const val SHIPSETTINGS_BHP_TO_VALUE = "bhp_to_value"

        // Values stored in the settings file for each order type (same index as the order type)
        val SHIPSETTINGS_ORDER_VALUES: List<String> = "reference_asc|reference_desc|blt_asc|blt_desc|length_asc|length_desc".split("|")

        // Request code passed to startActivityForResult for the filter screen and checked again in
        // onActivityResult.
        const val INTENT_TYPE_FILTER = 1

        // Order types are indexes into SHIPSETTINGS_ORDER_VALUES and m_orderItems, so all three
        // must list the six orders in the same sequence. For example, 3 is stored as "blt_desc"
        // and shown with the fourth label of ship_catalogue__order_items.
        const val ORDER_REFERENCE_NUMBER_ASC = 0
        const val ORDER_REFERENCE_NUMBER_DESC = 1
        const val ORDER_YEAR_OF_BLT_ASC = 2
        const val ORDER_YEAR_OF_BLT_DESC = 3
        const val ORDER_LENGTH_ASC = 4
        const val ORDER_LENGTH_DESC = 5

        // Loading drawable set in onCreate. It is held in the companion, so it can be read without
        // an instance.
        var imageMediaLoading: Drawable? = null
    }

    // Members
    private var m_largeScreenDimension: Int = 0

    // Members for thumbnails
    private lateinit var m_cacheUtils: CacheUtils
    // Default display, read on each viewport pass to get the height that ends the visible range.
    private lateinit var m_windowDisplay: Display
    // Thumbnail size in pixels, worked out in onCreate and applied to every inflated thumbnail
    // container.
    private var m_thumbWidth: Int = 0
    private var m_thumbHeight: Int = 0

    // Members for data viewport timer
    private var m_dataViewportTimer: Timer? = null
    // Scroll position at the last viewport pass. onScrollViewDraw measures movement from it, and
    // calculateDataItemSizes compares against it to tell the scroll direction.
    private var m_dataViewportLastScrollY: Int = 0
    // Zero means no pass is scheduled. The timer runs a pass once the current time reaches a
    // nonzero value, and calculateDataItemSizes sets it back to zero as its first step.
    internal var dataViewportNextUpdate: Long = 0 // Earliest UTS when screen can be updated (delay between last view scroll or change and next update, allows for screen to stay still while the user scrolls)
    // True when the last pass saw scrollY unchanged or larger. It decides which side of the
    // visible range gets two extra cards, and which side is loaded and downloaded first.
    private var dataViewportDownwardMovement: Boolean = true
    private val dataViewportNextUpdateTimerInterval: Long = 100 // Time between timer ticks in milliseconds
    private val dataViewportNextUpdateDelay: Long = 100 // Delay between last view scroll or change and next update, in milliseconds, allows for screen to stay still while the user scrolls

    // Members for activity control
    private lateinit var m_orderItems: Array<CharSequence>

    // Category currently shown. Order and filter changes reuse it to reload the same category.
    private var m_categoryUrl: String = ""
    // Cache file name of the category list. It is also passed to the gallery activity.
    private var m_shipCategoryCacheFilename: String = ""
    // Indexes and names from CommonUtils.findCategoryInfo. They stay -1 and empty when the URL
    // matches no category.
    private var m_iMainCategory: Int = -1
    private var m_mainCategoryName: String = ""
    private var m_iSubCategory: Int = -1
    private var m_subCategoryName: String = ""

    private var downloadsPending: Boolean = false // Flag indicating that there are images pending download (used as shortcut to avoid searching the collection when not needed)
    private var m_visibleFirstItemIdx: Int = -1 // Index of first item (in the shipDataItems array) that is visible in the scroll view currently
    private var m_visibleLastItemIdx: Int = -1 // Index of last item (in the shipDataItems array) that is visible in the scroll view currently
    private var m_expandedFirstItemIdx: Int = -1 // Index of first item (in the shipDataItems array) that must have the full image loaded
    private var m_expandedLastItemIdx: Int = -1 // Index of last item (in the shipDataItems array) that must have the full image loaded
    // Ship and image set being downloaded, both -1 when idle. Only one image is requested at a
    // time.
    private var downloadingShipIdx: Int = -1
    private var downloadingImageIdx: Int = -1

    // Absolute path of the settings file. It is set in onCreate before loadShipSettings reads it.
    private var m_shipSettingsFilename: String = ""
    // Current order and filter settings. loadShipSettings fills them, resetFilters clears the
    // filters, and saveShipSettings writes them all back to the file.
    private var m_shipSettingsOrderType: Int = ORDER_REFERENCE_NUMBER_ASC
    private var m_shipSettingsLengthFromSet: Boolean = false
    private var m_shipSettingsLengthFromValue: Double = 0.0
    private var m_shipSettingsLengthToSet: Boolean = false
    private var m_shipSettingsLengthToValue: Double = 0.0
    private var m_shipSettingsDwtFromSet: Boolean = false
    private var m_shipSettingsDwtFromValue: Int = 0
    private var m_shipSettingsDwtToSet: Boolean = false
    private var m_shipSettingsDwtToValue: Int = 0
    private var m_shipSettingsYearOfBuiltFromSet: Boolean = false
    private var m_shipSettingsYearOfBuiltFromValue: Int = 0
    private var m_shipSettingsYearOfBuiltToSet: Boolean = false
    private var m_shipSettingsYearOfBuiltToValue: Int = 0
    private var m_shipSettingsBhpFromSet: Boolean = false
    private var m_shipSettingsBhpFromValue: Int = 0
    private var m_shipSettingsBhpToSet: Boolean = false
    private var m_shipSettingsBhpToValue: Int = 0

    // One entry per card, in the order the cards were added to dataContainer. The viewport ranges
    // and download indexes all index into this list.
    private val shipDataItems: ArrayList<ShipDataItem> = ArrayList<ShipDataItem>()
    // Scroll view whose position drives the viewport passes.
    private lateinit var dataContainerScrollView: FeedbackScrollView

    // Sets up the screen, loads the saved settings and opens the category from the launch extras.
    // m_shipSettingsFilename must be set before loadShipSettings runs. Settings must be loaded
    // before openShipCategory, because loadMainContent applies them.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ship_catalogue)

        // Set up toolbar and menu
        CommonUtils.setUpBottomNavigation(window, this, findViewById<BottomNavigationView>(R.id.navigation_bar), 0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)

        // Create cache utils
        m_cacheUtils = CacheUtils.getInstance(cacheDir)

        // Store display info
        m_windowDisplay = windowManager.defaultDisplay

        // Store reference to loading image
        imageMediaLoading = resources.getDrawable(R.drawable.ic_media_loading)

        // Read view dimensions
        m_largeScreenDimension = CommonUtils.getLargeScreenDimension(this)
        // Thumbnails are 12% of the large dimension wide, with a 5:4 width-to-height ratio. For
        // 1080 this gives 129 by 103, as both values are truncated.
        m_thumbWidth = (m_largeScreenDimension * 0.12).toInt()
        m_thumbHeight = (m_thumbWidth * 0.8).toInt()

        // Scroll listener to update candidate visisble images
        dataContainerScrollView = findViewById<FeedbackScrollView>(R.id.dataContainerScrollView)
        // Scroll movement reaches onScrollViewDraw through this listener.
        dataContainerScrollView.setListener(this)
        // A change in the viewport bounds forces a pass on the next timer tick. If a pass is
        // already scheduled, its time is kept, so a resize during scrolling does not cut the
        // scroll delay short.
        dataContainerScrollView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener
        {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int)
            {
                // Detect if size of viewport has changed (e.g. keyboard appears on screen)
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                {
                    // If not already waiting to update screen contents
                    if (dataViewportNextUpdate == 0L)
                    {
                        dataViewportNextUpdate = System.currentTimeMillis()
                    }
                }
            }
        })

        // Initialize members
        m_shipSettingsFilename = cacheDir.getAbsolutePath() + "/api-1.0-contents/" + SHIPSETTINGS_FILE_BASENAME
        // Labels for the order dialog and the order label. Their positions must match the ORDER_
        // constants.
        m_orderItems = getString(R.string.ship_catalogue__order_items).split("|").toTypedArray<CharSequence>()

        // Load parameters, if set
        var categoryUrl = ""
        val callIntent: Bundle? = intent.getExtras()
        if (callIntent != null)
        {
            if (callIntent.containsKey(BUNDLE_KEY_CATEGORY_URL))
            {
                categoryUrl = callIntent.getString(BUNDLE_KEY_CATEGORY_URL)
            }
        }

        // Load saved order and filters
        loadShipSettings()

        // Open ship category, if set
        if (categoryUrl == "")
        {
            // Nothing can be shown without a category, so the activity tells the user and closes.
            Toast.makeText(this, "Error - Attempt to launch without category URL", Toast.LENGTH_SHORT).show()
            Log.e("VendorLogTag", localClassName + "::onCreate() - Missing category URL")
            finish()
        }
        else
        {
            // Load category data
            openShipCategory(categoryUrl)
        }
    }

    // Starts a timer whose thread only checks dataViewportNextUpdate. The timer is created anew on
    // each resume and cancelled in onPause, so passes only run while the activity is in the
    // foreground.
    override fun onResume()
    {
        super.onResume()

        try
        {
            // Start timer to update data contents
            m_dataViewportTimer = Timer(false)
            // First tick with no delay, then one every dataViewportNextUpdateTimerInterval ms.
            // Each scroll pushes the target time later, so a pass runs only after scrolling has
            // paused for at least dataViewportNextUpdateDelay.
            m_dataViewportTimer!!.scheduleAtFixedRate(object : TimerTask()
            {
                override fun run()
                {
                    // Update screen contents once the scheduled time has been reached
                    if (dataViewportNextUpdate > 0 && System.currentTimeMillis() >= dataViewportNextUpdate)
                    {
                        // Posted to the UI thread because the pass reads view positions and
                        // changes image views.
                        runOnUiThread { calculateDataItemSizes() }
                    }
                }
            }, 0, dataViewportNextUpdateTimerInterval)
        }
        catch (e: Exception)
        {
            // Ignore
        }

        // Registers this activity in CommonUtils.activity each time it returns to the foreground.
        CommonUtils.activity = this

        CommonUtils.handleOnResume(0, 2, window)
    }

    // Stops the viewport timer so no passes are posted while paused. purge drops the cancelled
    // task, and the field is nulled so onResume builds a fresh Timer.
    override fun onPause()
    {
        try
        {
            // Stop timer to update data contents
            if (m_dataViewportTimer != null)
            {
                m_dataViewportTimer!!.cancel()
                m_dataViewportTimer!!.purge()
                m_dataViewportTimer = null
            }
        }
        catch (e: Exception)
        {
            // Ignore
        }

        super.onPause()
    }

    // Runs on each tick of the base-class timer. Image downloads are retried only when
    // updateLastTimeUts is set, updateStatus is standby and downloadsPending is still true. This
    // is how a download that failed in loadResource gets requested again.
    override fun onCommunicatorTimer()
    {
        super.onCommunicatorTimer()

        // If there are any pending images to download
        if (updateLastTimeUts > 0 && updateStatus == CommonUtils.UPDATE_STATUS_STANDBY && downloadsPending)
        {
            // If image not already downloading and have internet access
            if (downloadingImageIdx == -1 && internetIsAvailable())
            {
                downloadNextImage()
            }
        }
    }

    // Uses the transition finish on API 21 and above when CommonUtils.lastActivityLevel is above
    // -1. Otherwise it does a plain finish.
    fun onBtnBackClick(view: View)
    {
        if (CommonUtils.lastActivityLevel > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            finishAfterTransition()
        }
        else
        {
            finish()
        }
    }

    // Lists the sub-categories of the current main category. The chosen position is an offset into
    // that category's block of rows in CommonUtils.shipSubCategories.
    fun onChangeCategoryClick(view: View)
    {
        // Show alert with full list of sub-categories belonging to the selected parent category
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.ship_catalogue__select_sub_category))
        builder.setItems(CommonUtils.getShipSubCategoryNames(m_iMainCategory),
                         object : DialogInterface.OnClickListener
                         {
                             // Dialog position i plus the first sub-category index of the main
                             // category gives the row. With a start of 7 and i = 2, the URL of row
                             // 9 is opened. The current order and filters are kept.
                             override fun onClick(di: DialogInterface, i: Int)
                             {
                                 // Get first item of selected type
                                 val iSubCategoryFirst: Int = CommonUtils.categoryData[m_iMainCategory][CommonUtils.CATEGORY_DATA_COL_SUB_START] as Int

                                 // Get URL of the selected sub category
                                 val categoryUrl: String = CommonUtils.shipSubCategories[iSubCategoryFirst + i][CommonUtils.SHIP_SUB_CATEGORIES_COL_URL]

                                 // Open new ship category
                                 openShipCategory(categoryUrl)
                             }
                         })
        // Nothing to do on cancel
        builder.setNegativeButton(R.string.dialog_cancel, { _, _ -> })
        builder.create()
        builder.show()
    }

    // The chosen dialog position becomes the order type directly, so m_orderItems must list the
    // orders in ORDER_ constant order. The setting is saved before the category is reloaded and
    // sorted again.
    fun onChangeOrder(view: View)
    {
        // Show alert with order options
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.ship_catalogue__select_order_type))
        builder.setItems(m_orderItems, object : DialogInterface.OnClickListener {
            // The 'which' argument contains the index position of the selected item
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Order list of elements accordingly
                m_shipSettingsOrderType = which

                // Save settings
                saveShipSettings()

                // Open ship category
                openShipCategory(m_categoryUrl)
            }
        })
        // Nothing to do on cancel
        builder.setNegativeButton(R.string.dialog_cancel, { _, _ -> })
        builder.create()
        builder.show()
    }

    // Passes each bound to the filter screen as a string, which is empty when its flag is false,
    // so the screen sees only active bounds. onActivityResult reads the same keys back.
    fun onFilterChangeClick(view: View)
    {
        val dialogIntent = Intent(this, ShipCatalogueFiltersActivity::class.java)
        dialogIntent.putExtra("length_from", if (m_shipSettingsLengthFromSet) m_shipSettingsLengthFromValue.toString() else "")
        dialogIntent.putExtra("length_to", if (m_shipSettingsLengthToSet) m_shipSettingsLengthToValue.toString() else "")
        dialogIntent.putExtra("dwt_from", if (m_shipSettingsDwtFromSet) m_shipSettingsDwtFromValue.toString() else "")
        dialogIntent.putExtra("dwt_to", if (m_shipSettingsDwtToSet) m_shipSettingsDwtToValue.toString() else "")
        dialogIntent.putExtra("yearOfBlt_from", if (m_shipSettingsYearOfBuiltFromSet) m_shipSettingsYearOfBuiltFromValue.toString() else "")
        dialogIntent.putExtra("yearOfBlt_to", if (m_shipSettingsYearOfBuiltToSet) m_shipSettingsYearOfBuiltToValue.toString() else "")
        dialogIntent.putExtra("bhp_from", if (m_shipSettingsBhpFromSet) m_shipSettingsBhpFromValue.toString() else "")
        dialogIntent.putExtra("bhp_to", if (m_shipSettingsBhpToSet) m_shipSettingsBhpToValue.toString() else "")
        startActivityForResult(dialogIntent, INTENT_TYPE_FILTER)
    }

    // Only request INTENT_TYPE_FILTER with RESULT_OK changes anything. Filters are cleared first,
    // then each non-empty extra turns its bound on, so a field left blank ends up off. Length
    // parses as Double and the others as Int, so "12.5" is accepted for length but throws
    // NumberFormatException for dwt.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == INTENT_TYPE_FILTER)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Clear existing settings
                resetFilters()

                // Set flags for applied filters
                var flagValue: String = data!!.getStringExtra("length_from")
                if (flagValue.length != 0)
                {
                    m_shipSettingsLengthFromSet = true
                    m_shipSettingsLengthFromValue = flagValue.toDouble()
                }

                flagValue = data.getStringExtra("length_to")
                if (flagValue.length != 0)
                {
                    m_shipSettingsLengthToSet = true
                    m_shipSettingsLengthToValue = flagValue.toDouble()
                }

                flagValue = data.getStringExtra("dwt_from")
                if (flagValue.length != 0)
                {
                    m_shipSettingsDwtFromSet = true
                    m_shipSettingsDwtFromValue = flagValue.toInt()
                }

                flagValue = data.getStringExtra("dwt_to")
                if (flagValue.length != 0)
                {
                    m_shipSettingsDwtToSet = true
                    m_shipSettingsDwtToValue = flagValue.toInt()
                }

                flagValue = data.getStringExtra("yearOfBlt_from")
                if (flagValue.length != 0)
                {
                    m_shipSettingsYearOfBuiltFromSet = true
                    m_shipSettingsYearOfBuiltFromValue = flagValue.toInt()
                }

                flagValue = data.getStringExtra("yearOfBlt_to")
                if (flagValue.length != 0)
                {
                    m_shipSettingsYearOfBuiltToSet = true
                    m_shipSettingsYearOfBuiltToValue = flagValue.toInt()
                }

                flagValue = data.getStringExtra("bhp_from")
                if (flagValue.length != 0)
                {
                    m_shipSettingsBhpFromSet = true
                    m_shipSettingsBhpFromValue = flagValue.toInt()
                }

                flagValue = data.getStringExtra("bhp_to")
                if (flagValue.length != 0)
                {
                    m_shipSettingsBhpToSet = true
                    m_shipSettingsBhpToValue = flagValue.toInt()
                }

                // Save settings
                saveShipSettings()

                // Re-open category with updated filters
                openShipCategory(m_categoryUrl)
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // No action required
            }
            else
            {
                Log.e("VendorLogTag", localClassName + "::onActivityResult() - Request code: " + requestCode + " - Unknown resultCode: " + resultCode)
            }
        }
        else
        {
            Log.e("VendorLogTag", localClassName + "::onActivityResult() - Unknown requestCode: " + requestCode)
        }
    }

    // Clears every filter but keeps the order type, then saves and reloads the category.
    fun onFilterClearClick(view: View)
    {
        resetFilters()

        // Save settings
        saveShipSettings()

        // Re-open category with updated filters
        openShipCategory(m_categoryUrl)
    }

    // Finds the card that owns the clicked view by identity. The hero image maps to gallery index
    // 0 and thumbnail j to j + 1, matching the image set indexes. hcode also serves as the found
    // marker, so the search stops once it is positive.
    fun onImageClick(view: View)
    {
        var hcode: Int = -1
        var galleryIdx: Int = -1

        // Look for clicked image
        for (i in 0 until shipDataItems.size)
        {
            if (shipDataItems[i].largeImageContainer === view)
            {
                galleryIdx = 0
                hcode = shipDataItems[i].hcode
                break
            }

            // The break inside this loop ends only this loop. The hcode check below ends the outer
            // one.
            for (j in 0 until shipDataItems[i].thumbImageContainers.size)
            {
                if (shipDataItems[i].thumbImageContainers[j] === view)
                {
                    galleryIdx = j + 1
                    hcode = shipDataItems[i].hcode
                    break
                }
            }

            if (hcode > 0)
            {
                // (Found)
                break
            }
        }

        if (hcode > 0)
        {
            // Open gallery
            val galleryIntent = Intent(this, ShipCatalogueGalleryActivity::class.java)
            galleryIntent.putExtra("shipCategoryCacheFilename", m_shipCategoryCacheFilename)
            galleryIntent.putExtra("hcode", hcode)
            galleryIntent.putExtra("galleryIdx", galleryIdx)

            startActivity(galleryIntent)
        }
    }

    // Matches the clicked button by identity. Cards without a video have a null videoButton and
    // never match. The stored videoUrl is inserted as the v parameter of the URL, and a view
    // intent lets the system pick the app that opens it.
    fun onVideoClick(view: View)
    {
        val n: Int = shipDataItems.size
        var found: Boolean = false

        for (i: Int in 0..(n - 1))
        {
            if (shipDataItems[i].videoButton === view)
            {
                found = true

                val url: String = String.format("https://www.youtube.com/watch?v=%s", shipDataItems[i].videoUrl)

                // Launch action to open the video
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                break
            }
        }

        if (!found)
        {
            Toast.makeText(this, "Error - Video URL not found", Toast.LENGTH_SHORT).show()
            Log.e("VendorLogTag", localClassName + "::onVideoClick() - Video URL not found")
        }
    }

    // Builds a mailto link for the clicked card. The subject and body string resources are each
    // formatted with the card's displayed title, and ACTION_SENDTO is used so only apps that
    // handle mailto links respond.
    @Throws(UnsupportedEncodingException::class)
    fun onRequestDetailsClick(view: View)
    {
        val n: Int = shipDataItems.size
        var found: Boolean = false

        for (i: Int in 0..(n - 1))
        {
            if (shipDataItems[i].requestDetailsButton === view)
            {
                found = true

                // Get details
                val shipTitle: String = shipDataItems[i].requestDetailsTitle
                val subject: String = String.format(getString(R.string.ship_catalogue__requestDetails_email_subject), shipTitle)
                val body: String = String.format(getString(R.string.ship_catalogue__requestDetails_email_body), shipTitle)

                // Extra URL encoding to avoid spaces getting turned into +
                val mailtoLink: String = String.format("mailto:%s?subject=%s&body=%s", "details@vendor.example", URLEncoder.encode(subject, "UTF-8").replace("+", "%20"), URLEncoder.encode(body, "UTF-8").replace("+", "%20"))

                // Send mail message
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                // A literal + in the title is already %2B after URL encoding, so the replace above
                // only affects spaces. For example, "A + B" becomes "A%20%2B%20B".
                emailIntent.setData(Uri.parse(mailtoLink))
                startActivity(emailIntent)
                break
            }
        }

        if (!found)
        {
            Toast.makeText(this, "Error - Request details information not found", Toast.LENGTH_SHORT).show()
            Log.e("VendorLogTag", localClassName + "::onRequestDetailsClick() - View not found")
        }
    }

    // Ignores movement of less than 40 pixels from the position of the last pass. Larger movement
    // pushes the next pass 100 ms into the future each time, so continuous scrolling keeps
    // delaying it. From a last pass at 100, a draw at 130 is ignored and one at 150 schedules a
    // pass. The reference only changes in a pass, so small steps add up.
    override fun onScrollViewDraw(scrollY: Int)
    {
        if (scrollY == m_dataViewportLastScrollY || Math.abs(scrollY - m_dataViewportLastScrollY) < 40)
        {
            return
        }

        // Schedule screen update for later
        dataViewportNextUpdate = System.currentTimeMillis() + dataViewportNextUpdateDelay
    }

    // Turns every filter off and zeroes its value, leaving the order type alone. Callers save and
    // reload themselves.
    fun resetFilters()
    {
        m_shipSettingsLengthFromSet = false
        m_shipSettingsLengthFromValue = 0.0
        m_shipSettingsLengthToSet = false
        m_shipSettingsLengthToValue = 0.0
        m_shipSettingsDwtFromSet = false
        m_shipSettingsDwtFromValue = 0
        m_shipSettingsDwtToSet = false
        m_shipSettingsDwtToValue = 0
        m_shipSettingsYearOfBuiltFromSet = false
        m_shipSettingsYearOfBuiltFromValue = 0
        m_shipSettingsYearOfBuiltToSet = false
        m_shipSettingsYearOfBuiltToValue = 0
        m_shipSettingsBhpFromSet = false
        m_shipSettingsBhpFromValue = 0
        m_shipSettingsBhpToSet = false
        m_shipSettingsBhpToValue = 0
    }

    // Starts from the defaults, then overlays whatever the file holds. Each missing key keeps its
    // default through the opt calls, and an unknown order string keeps ascending reference. A read
    // or parse failure happens before any field is assigned, so all defaults stay and the error is
    // only logged.
    fun loadShipSettings()
    {
        // Set default values
        m_shipSettingsOrderType = ORDER_REFERENCE_NUMBER_ASC
        resetFilters()

        // Try to open file
        val settingsFile = File(m_shipSettingsFilename)
        if (settingsFile.exists())
        {
            try
            {
                // Decode JSON
                val jsonObject = JSONObject(settingsFile.readText(Charsets.UTF_8))

                var valueString = jsonObject.optString(SHIPSETTINGS_ORDER_KEY, SHIPSETTINGS_ORDER_VALUES[ORDER_REFERENCE_NUMBER_ASC])
                // An empty stored order string also keeps the default order.
                if (valueString.length != 0)
                {
                    val idx = SHIPSETTINGS_ORDER_VALUES.indexOf(valueString)
                    if (idx > -1)
                    {
                        m_shipSettingsOrderType = idx
                    }
                }

                m_shipSettingsLengthFromSet = jsonObject.optBoolean(SHIPSETTINGS_LENGTH_FROM_SET,false)
                m_shipSettingsLengthFromValue = jsonObject.optDouble(SHIPSETTINGS_LENGTH_FROM_VALUE,0.0)
                m_shipSettingsLengthToSet = jsonObject.optBoolean(SHIPSETTINGS_LENGTH_TO_SET,false)
                m_shipSettingsLengthToValue = jsonObject.optDouble(SHIPSETTINGS_LENGTH_TO_VALUE,0.0)
                m_shipSettingsDwtFromSet = jsonObject.optBoolean(SHIPSETTINGS_DWT_FROM_SET,false)
                m_shipSettingsDwtFromValue = jsonObject.optInt(SHIPSETTINGS_DWT_FROM_VALUE,0)
                m_shipSettingsDwtToSet = jsonObject.optBoolean(SHIPSETTINGS_DWT_TO_SET,false)
                m_shipSettingsDwtToValue = jsonObject.optInt(SHIPSETTINGS_DWT_TO_VALUE,0)
                m_shipSettingsYearOfBuiltFromSet = jsonObject.optBoolean(SHIPSETTINGS_YEAROFBUILT_FROM_SET,false)
                m_shipSettingsYearOfBuiltFromValue = jsonObject.optInt(SHIPSETTINGS_YEAROFBUILT_FROM_VALUE,0)
                m_shipSettingsYearOfBuiltToSet = jsonObject.optBoolean(SHIPSETTINGS_YEAROFBUILT_TO_SET,false)
                m_shipSettingsYearOfBuiltToValue = jsonObject.optInt(SHIPSETTINGS_YEAROFBUILT_TO_VALUE,0)
                m_shipSettingsBhpFromSet = jsonObject.optBoolean(SHIPSETTINGS_BHP_FROM_SET,false)
                m_shipSettingsBhpFromValue = jsonObject.optInt(SHIPSETTINGS_BHP_FROM_VALUE,0)
                m_shipSettingsBhpToSet = jsonObject.optBoolean(SHIPSETTINGS_BHP_TO_SET,false)
                m_shipSettingsBhpToValue = jsonObject.optInt(SHIPSETTINGS_BHP_TO_VALUE,0)
            }
            catch (e: Exception)
            {
                Log.e("VendorLogTag", localClassName + "::loadShipSettings() - Error: " + e.message)
            }
        }
    }

    // Writes every setting to the file, replacing its whole content. The order is stored as its
    // string from SHIPSETTINGS_ORDER_VALUES, not as the index. Errors are only logged, and the
    // in-memory settings stay in effect either way.
    fun saveShipSettings()
    {
        try
        {
            // Create JSON
            val jsonObject: JSONObject = JSONObject()
            jsonObject.put(SHIPSETTINGS_ORDER_KEY, SHIPSETTINGS_ORDER_VALUES[m_shipSettingsOrderType])
            jsonObject.put(SHIPSETTINGS_LENGTH_FROM_SET, m_shipSettingsLengthFromSet)
            jsonObject.put(SHIPSETTINGS_LENGTH_FROM_VALUE, m_shipSettingsLengthFromValue)
            jsonObject.put(SHIPSETTINGS_LENGTH_TO_SET, m_shipSettingsLengthToSet)
            jsonObject.put(SHIPSETTINGS_LENGTH_TO_VALUE, m_shipSettingsLengthToValue)
            jsonObject.put(SHIPSETTINGS_DWT_FROM_SET, m_shipSettingsDwtFromSet)
            jsonObject.put(SHIPSETTINGS_DWT_FROM_VALUE, m_shipSettingsDwtFromValue)
            jsonObject.put(SHIPSETTINGS_DWT_TO_SET, m_shipSettingsDwtToSet)
            jsonObject.put(SHIPSETTINGS_DWT_TO_VALUE, m_shipSettingsDwtToValue)
            jsonObject.put(SHIPSETTINGS_YEAROFBUILT_FROM_SET, m_shipSettingsYearOfBuiltFromSet)
            jsonObject.put(SHIPSETTINGS_YEAROFBUILT_FROM_VALUE, m_shipSettingsYearOfBuiltFromValue)
            jsonObject.put(SHIPSETTINGS_YEAROFBUILT_TO_SET, m_shipSettingsYearOfBuiltToSet)
            jsonObject.put(SHIPSETTINGS_YEAROFBUILT_TO_VALUE, m_shipSettingsYearOfBuiltToValue)
            jsonObject.put(SHIPSETTINGS_BHP_FROM_SET, m_shipSettingsBhpFromSet)
            jsonObject.put(SHIPSETTINGS_BHP_FROM_VALUE, m_shipSettingsBhpFromValue)
            jsonObject.put(SHIPSETTINGS_BHP_TO_SET, m_shipSettingsBhpToSet)
            jsonObject.put(SHIPSETTINGS_BHP_TO_VALUE, m_shipSettingsBhpToValue)

            // Write data to file
            val file: File = File(m_shipSettingsFilename)
            // use closes the stream even if write throws. The text is written as UTF-8, the
            // default charset of toByteArray.
            file.outputStream().use{ it.write(jsonObject.toString().toByteArray()) }
        }
        catch (e: Exception)
        {
            Log.e("VendorLogTag", localClassName + "::saveShipSettings() - Error: " + e.message)
        }
    }

    // Clears all per-category state and views, then asks the base class to fetch the list. The
    // cards are built later, when loadMainContent is called with the data. With both download
    // indexes at -1, a reply still arriving for the old list is only logged by loadResource.
    fun openShipCategory(categoryUrl: String)
    {
        // Store category URL
        m_categoryUrl = categoryUrl

        // Clear existing category details
        m_iMainCategory = -1
        m_mainCategoryName = ""
        m_iSubCategory = -1
        m_subCategoryName = ""

        // Reset view container
        shipDataItems.clear()
        // Zero keeps the timer from running a pass on the empty list until loadMainContent
        // schedules one.
        dataViewportNextUpdate = 0L
        m_dataViewportLastScrollY = 0
        downloadingShipIdx = -1
        downloadingImageIdx = -1
        downloadsPending = false

        if (txtIntroStatus != null)
        {
            txtIntroStatus!!.setText(getString(R.string.communicator_introStatus_loading))
        }

        if (dataContainer != null)
        {
            dataContainer!!.removeAllViews()
        }

        // Find category data from selected URL
        val categoryInfo = CommonUtils.findCategoryInfo(categoryUrl)
        // If the URL matches no category, the indexes stay -1 and the names empty, so the title
        // below is blank.
        if (categoryInfo != null)
        {
            m_iMainCategory = categoryInfo.iMainCategory
            m_mainCategoryName = categoryInfo.mainCategoryName
            m_iSubCategory = categoryInfo.iSubCategory
            m_subCategoryName = categoryInfo.subCategoryName
        }

        // Update title
        val txtTitle: TextView = findViewById(R.id.navigation_bar_title)
        txtTitle.setText(m_subCategoryName)

        // Open ship category
        // The raw category URL becomes part of the cache file name, so "tankers" gives
        // "ship-list--tankers.json". onImageClick passes the same name to the gallery activity.
        m_shipCategoryCacheFilename = "ship-list--" + categoryUrl + ".json"

        // Ask Communicator class to fetch the data
        val url: String = CommonUtils.makeApiUrl("cmd", "ship-list", "category-url", categoryUrl)
        // The third argument is the same name that onImageClick later passes to the gallery.
        initCommunicator("ship-list", url, m_shipCategoryCacheFilename)
    }

    // Builds the cards from the JSON array the base class delivers. It filters each record, writes
    // the filter summary, sorts, inflates one card per remaining record and schedules a viewport
    // pass. A missing category, a missing dataContainer (code S1) and non-array data (code S2)
    // only set the status text and return.
    @Throws(JSONException::class)
    override fun loadMainContent(jsonData: Any)
    {
        // Check for errors
        if (m_categoryUrl == "")
        {
            if (txtIntroStatus != null)
            {
                txtIntroStatus!!.setText(getString(R.string.communicator_introStatus_missingShipCategory))
            }
            Log.e("VendorLogTag", localClassName + "::loadMainContent() - Missing ship category URL")
            return
        }

        else if (dataContainer == null)
        {
            if (txtIntroStatus != null)
            {
                txtIntroStatus!!.setText(String.format(getString(R.string.communicator_introStatus_invalidData), "S1"))
            }
            Log.e("VendorLogTag", localClassName + "::loadMainContent() - Did not find element rows")
            return
        }

        else if (jsonData !is JSONArray)
        {
            if (txtIntroStatus != null)
            {
                txtIntroStatus!!.setText(String.format(getString(R.string.communicator_introStatus_invalidData), "S2"))
            }
            Log.e("VendorLogTag", localClassName + "::loadMainContent() - Initial element expected to be a JSONArray")
            return
        }

        var shipDataArray: JSONArray = jsonData
        val n: Int = shipDataArray.length()

        // Build set of items to display, and sort them based on current order type
        val validItems = ArrayList<SortableShipData>()
        // Filtering keeps only light SortableShipData entries; each full record is read again by
        // its idx after sorting.
        for (i: Int in 0..(n - 1))
        {
            // The getString, getInt and getDouble calls at the end of this loop need url,
            // yearOfBuilt and length on every record that passes the filters. A record lacking one
            // makes this method throw JSONException.
            val shipData: JSONObject = shipDataArray.getJSONObject(i)

            // Apply filter for length
            if (m_shipSettingsLengthFromSet || m_shipSettingsLengthToSet)
            {
                // Bounds are inclusive. A missing or null value drops the record whenever either
                // bound on that field is set. With 100 to 200 set, 150 and 200 stay while 99.5 is
                // dropped, and a ship without length is dropped too. With no length bound set, the
                // ship stays. The other three filters follow the same rule with Int values.
                val length: Double = shipData.optDouble("length", 0.0)
                if (shipData.isNull("length") ||
                    (m_shipSettingsLengthFromSet && length < m_shipSettingsLengthFromValue) ||
                    (m_shipSettingsLengthToSet && length > m_shipSettingsLengthToValue))
                {
                    continue
                }
            }

            // Apply filter for dwt
            if (m_shipSettingsDwtFromSet || m_shipSettingsDwtToSet)
            {
                val dwt: Int = shipData.optInt("dwt", 0)
                if (shipData.isNull("dwt") ||
                    (m_shipSettingsDwtFromSet && dwt < m_shipSettingsDwtFromValue) ||
                    (m_shipSettingsDwtToSet && dwt > m_shipSettingsDwtToValue))
                {
                    continue
                }
            }

            // Apply filter for year of built
            if (m_shipSettingsYearOfBuiltFromSet || m_shipSettingsYearOfBuiltToSet)
            {
                val yearOfBuilt: Int = shipData.optInt("yearOfBuilt", 0)
                if (shipData.isNull("yearOfBuilt") ||
                    (m_shipSettingsYearOfBuiltFromSet && yearOfBuilt < m_shipSettingsYearOfBuiltFromValue) ||
                    (m_shipSettingsYearOfBuiltToSet && yearOfBuilt > m_shipSettingsYearOfBuiltToValue))
                {
                    continue
                }
            }

            // Apply filter for bhp
            if (m_shipSettingsBhpFromSet || m_shipSettingsBhpToSet)
            {
                val bhp: Int = shipData.optInt("bhp", 0)
                if (shipData.isNull("bhp") ||
                    (m_shipSettingsBhpFromSet && bhp < m_shipSettingsBhpFromValue) ||
                    (m_shipSettingsBhpToSet && bhp > m_shipSettingsBhpToValue))
                {
                    continue
                }
            }

            // Add ship to array to sort
            validItems.add(
                SortableShipData(i,
                                 shipData.getString("url"),
                                 shipData.getInt("yearOfBuilt"),
                                 shipData.getDouble("length")))
        }

        // Build description of logic applied (only of something was applied)
        val strFilterAppliedItems = ArrayList<String>()
        // Each field adds at most one phrase: the from-to form when both bounds are set, otherwise
        // the from or to form alone. The content string also gets validItems.size and n, so a
        // filtered list reads as, for example, 12 shown out of 40.
        val strValues_from_to = getString(R.string.ship_catalogue__filter_toolbar__summary_from_to)
        val strValues_from = getString(R.string.ship_catalogue__filter_toolbar__summary_from)
        val strValues_to = getString(R.string.ship_catalogue__filter_toolbar__summary_to)
        val strCategory_length = getString(R.string.ship_catalogue__filter_toolbar__summary_length_name)
        val strCategory_dwt = getString(R.string.ship_catalogue__filter_toolbar__summary_dwt_name)
        val strCategory_yearOfBuilt = getString(R.string.ship_catalogue__filter_toolbar__summary_yearOfBuilt_name)
        val strCategory_bhp = getString(R.string.ship_catalogue__filter_toolbar__summary_bhp_name)
        if (m_shipSettingsLengthFromSet && m_shipSettingsLengthToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from_to, strCategory_length, m_shipSettingsLengthFromValue.toString(), m_shipSettingsLengthToValue.toString()))
        }
        else if (m_shipSettingsLengthFromSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from, strCategory_length, m_shipSettingsLengthFromValue.toString()))
        }
        else if (m_shipSettingsLengthToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_to, strCategory_length, m_shipSettingsLengthToValue.toString()))
        }
        if (m_shipSettingsDwtFromSet && m_shipSettingsDwtToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from_to, strCategory_dwt, m_shipSettingsDwtFromValue.toString(), m_shipSettingsDwtToValue.toString()))
        }
        else if (m_shipSettingsDwtFromSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from, strCategory_dwt, m_shipSettingsDwtFromValue.toString()))
        }
        else if (m_shipSettingsDwtToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_to, strCategory_dwt, m_shipSettingsDwtToValue.toString()))
        }
        if (m_shipSettingsYearOfBuiltFromSet && m_shipSettingsYearOfBuiltToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from_to, strCategory_yearOfBuilt, m_shipSettingsYearOfBuiltFromValue.toString(), m_shipSettingsYearOfBuiltToValue.toString()))
        }
        else if (m_shipSettingsYearOfBuiltFromSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from, strCategory_yearOfBuilt, m_shipSettingsYearOfBuiltFromValue.toString()))
        }
        else if (m_shipSettingsYearOfBuiltToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_to, strCategory_yearOfBuilt, m_shipSettingsYearOfBuiltToValue.toString()))
        }
        if (m_shipSettingsBhpFromSet && m_shipSettingsBhpToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from_to, strCategory_bhp, m_shipSettingsBhpFromValue.toString(), m_shipSettingsBhpToValue.toString()))
        }
        else if (m_shipSettingsBhpFromSet)
        {
            strFilterAppliedItems.add(String.format(strValues_from, strCategory_bhp, m_shipSettingsBhpFromValue.toString()))
        }
        else if (m_shipSettingsBhpToSet)
        {
            strFilterAppliedItems.add(String.format(strValues_to, strCategory_bhp, m_shipSettingsBhpToValue.toString()))
        }
        // The no-filter text is used whenever no bound is set, even if the list is empty.
        var strFilterApplied = getString(R.string.ship_catalogue__filter_toolbar__summary_none)
        if (strFilterAppliedItems.size > 0)
        {
            strFilterApplied = String.format(
                getString(R.string.ship_catalogue__filter_toolbar__summary_content),
                strFilterAppliedItems.joinToString(", "),
                validItems.size,
                n)
        }

        // Update filter details toolbar
        val txtFiltersDescription: TextView = findViewById(R.id.filters_description)
        txtFiltersDescription.setText(strFilterApplied)

        // Sort items
        if (m_shipSettingsOrderType == ORDER_REFERENCE_NUMBER_DESC)
        {
            // sortWith is stable, so ships with equal keys keep their order from the JSON array.
            // References compare as strings, so "A10" comes before "A9".
            validItems.sortWith(compareByDescending<SortableShipData> { it.reference })
        }
        else if (m_shipSettingsOrderType == ORDER_YEAR_OF_BLT_ASC)
        {
            validItems.sortWith(compareBy<SortableShipData> { it.yearOfBuilt })
        }
        else if (m_shipSettingsOrderType == ORDER_YEAR_OF_BLT_DESC)
        {
            validItems.sortWith(compareByDescending<SortableShipData> { it.yearOfBuilt })
        }
        else if (m_shipSettingsOrderType == ORDER_LENGTH_ASC)
        {
            validItems.sortWith(compareBy<SortableShipData> { it.length })
        }
        else if (m_shipSettingsOrderType == ORDER_LENGTH_DESC)
        {
            validItems.sortWith(compareByDescending<SortableShipData> { it.length })
        }
        else // if (m_shipSettingsOrderType == ORDER_REFERENCE_NUMBER_ASC)
        {
            // Any order type other than the five above, including the default, sorts by reference
            // ascending.
            validItems.sortWith(compareBy<SortableShipData> { it.reference })
        }

        // Dismiss initial data loading text
        if (txtIntroStatus != null)
        {
            // Removed from its parent and nulled, so the null checks around later status updates
            // skip it.
            val parent: ViewGroup = txtIntroStatus!!.getParent() as ViewGroup
            parent.removeView(txtIntroStatus)
            txtIntroStatus = null
        }

        // Add summary of ships available in the category being shown
        dataContainer!!.removeAllViews()
        // The summary uses n, the total before filtering, not the number of cards shown.
        val txtSummary: TextView = findViewById(R.id.txtSummary)
        val strSummary: String = String.format(getString(R.string.ship_catalogue__summary), n, m_subCategoryName)
        txtSummary.setText(strSummary)

        // Indicate order type used with label over list
        val txtOrderLabel: TextView = findViewById(R.id.txtOrderLabel)
        // Label looked up by the order type index, which must lie within m_orderItems.
        txtOrderLabel.setText(m_orderItems[m_shipSettingsOrderType])

        // Add data to ScrollView
        for (validItem: SortableShipData in validItems)
        {
            // Reads the full record again through the index kept before sorting.
            val shipData: JSONObject = shipDataArray.getJSONObject(validItem.idx)
            val reference = shipData.getString("url")
            val hcode = shipData.getInt("hcode")

            // Build images collection
            val shipImageManager = ShipImageManager()
            // A ship without imageSets keeps an empty manager, so no hero view is assigned and no
            // thumbnails are made.
            if (shipData.has("imageSets"))
            {
                val shipImageSets: JSONArray = shipData.getJSONArray("imageSets")
                shipImageManager.loadData(reference, hcode, shipImageSets)
            }

            // Add group of UI elements for this ship
            val containerView: View = layoutInflater.inflate(R.layout.template_ship_catalogue_item, dataContainer, false)

            // Add the container view to the dataContainer for the category
            dataContainer!!.addView(containerView)

            // Container for main image
            val largeImageContainer: ConstraintLayout = containerView.findViewById(R.id.large_image_container)

            // Main image view
            shipImageManager.imageSets.getOrNull(0)?.imageViewMain = containerView.findViewById(R.id.large_image_main)

            // Helper image view
            shipImageManager.imageSets.getOrNull(0)?.imageViewHelper = containerView.findViewById(R.id.large_image_helper)

            // Title
            val txtTitle: TextView = containerView.findViewById(R.id.title)
            // An empty or null title shows "-", and that shown text is what sanitizedTitle copies
            // for the details email.
            val title: String = if (shipData.isNull("title")) "" else shipData.getString("title")
            txtTitle.setText(if (title.length == 0) "-" else title)
            val sanitizedTitle = txtTitle.getText().toString()

            // Ship Description
            val txtDescription: TextView = containerView.findViewById(R.id.description)
            val description: String = if (shipData.isNull("description")) "" else shipData.getString("description")
            txtDescription.setText(if (description.length == 0) "-" else description)

            // Category
            val txtMainCategoryName: TextView = containerView.findViewById(R.id.main_category_name)
            val txtSubCategoryName: TextView = containerView.findViewById(R.id.sub_category_name)
            // Every card shows the category names of the list being opened, not values from the
            // record.
            txtMainCategoryName.setText(m_mainCategoryName)
            txtSubCategoryName.setText(m_subCategoryName)

            // Location
            val txtLocation: TextView = containerView.findViewById(R.id.location_label)
            val location: String = if (shipData.isNull("location")) "" else shipData.getString("location")
            txtLocation.setText(if (location.length == 0) "-" else location)

            // Price
            val txtPrice: TextView = containerView.findViewById(R.id.price_label)
            val price: String = if (shipData.isNull("price")) "" else shipData.getString("price")
            // An empty price shows the price-on-request text, while the other text fields show
            // "-".
            txtPrice.setText(if (price.length == 0) getString(R.string.ship_catalogue__price_on_request) else price)

            // Comments
            val comments: String = if (shipData.isNull("comments")) "" else shipData.getString("comments")
            // An empty comments field removes the whole comments group from its parent instead of
            // leaving a blank label.
            if (comments.length == 0)
            {
                // Remove
                val commentsViewContainerGroup: ViewGroup = containerView.findViewById<RelativeLayout>(R.id.comments_group).getParent() as ViewGroup
                commentsViewContainerGroup.removeView(containerView.findViewById(R.id.comments_group))
            }
            else
            {
                // Populate
                val txtComments: TextView = containerView.findViewById(R.id.comments_label)
                txtComments.setText(comments)
            }

            // Video button
            var videoButton: Button? = null
            var videoUrl: String = if (shipData.isNull("videoUrl")) "" else shipData.getString("videoUrl")
            // With no videoUrl the group is removed and videoButton stays null, so onVideoClick
            // never matches this card.
            if (videoUrl.length == 0)
            {
                // Remove
                val videoViewContainerGroup: ViewGroup = containerView.findViewById<RelativeLayout>(R.id.video_group).getParent() as ViewGroup
                videoViewContainerGroup.removeView(containerView.findViewById(R.id.video_group))
            }
            else
            {
                // Find
                videoButton = containerView.findViewById(R.id.video_button)
            }

            // Request more details button
            val requestDetailsButton: LinearLayout = containerView.findViewById(R.id.request_details_button)

            // Create object for management of container view and its contents
            val shipDataItem = ShipDataItem(hcode, shipImageManager, containerView, largeImageContainer, videoButton, videoUrl, requestDetailsButton, sanitizedTitle)

            // Thumbnails gallery of supporting images for this ship
            val galleryContainerOuter: FrameLayout = containerView.findViewById(R.id.gallery_outer)
            val galleryContainerInner: LinearLayout = containerView.findViewById(R.id.gallery_inner)
            // With one image or none, the inner gallery is removed and only the hero image shows.
            if (shipImageManager.imageSets.size <= 1)
            {
                // Remove the entire gallery from the post, and keep just the hero image
                galleryContainerOuter.removeView(galleryContainerInner)
            }
            else
            {
                // Show thumbnails, allow a maximum of 4 images (with main image accounting for 1)
                while (shipImageManager.imageSets.size > 4)
                {
                    // Extra image sets are dropped from the manager itself, so later loading and
                    // downloading see at most 4. With 6 sets, indexes 5 and 4 are removed and
                    // thumbnails are made for sets 1 to 3.
                    shipImageManager.imageSets.removeAt(shipImageManager.imageSets.size - 1)
                }

                // Skip first image, as it is the hero image
                for (idx: Int in 1..(shipImageManager.imageSets.size - 1))
                {
                    // Add a new container view for this image
                    // The inflated view is the container that holds the corresponding image
                    val thumbImageContainer = layoutInflater.inflate(R.layout.template_ship_catalogue_thumb, galleryContainerInner, false) as ConstraintLayout

                    // Add the new thumbImageContainer to the container view, and size it to the standard size for a thumbnail
                    galleryContainerInner.addView(thumbImageContainer)
                    // Every thumbnail gets the fixed m_thumbWidth by m_thumbHeight worked out in
                    // onCreate.
                    thumbImageContainer.getLayoutParams()!!.width = m_thumbWidth
                    thumbImageContainer.getLayoutParams()!!.height = m_thumbHeight

                    // Add to referenced items in shipDataItem object
                    shipDataItem.thumbImageContainers.add(thumbImageContainer)

                    // Thumbnail image
                    shipImageManager.imageSets[idx].imageViewMain = thumbImageContainer.findViewById(R.id.image_main)
                    shipImageManager.imageSets[idx].imageViewHelper = thumbImageContainer.findViewById(R.id.image_helper)
                }
            }

            // Add reference to created object to main collection, to allow to manage the resources assigned to each item
            shipDataItems.add(shipDataItem)
        }

        // Ask for initial screen update
        dataViewportNextUpdate = System.currentTimeMillis()
    }

    // Viewport pass run on the UI thread by the timer. It finds the cards whose top lies in the
    // window and widens that into an expanded range that leans toward the scroll direction. It
    // blanks images outside that range, calls initImage for visible cards, then for cards ahead
    // and then behind, and finally starts a download. After each image it returns early if a new
    // pass has been scheduled, so work for an outdated position is dropped.
    fun calculateDataItemSizes()
    {
        // Disable further automatic screen updates for now
        dataViewportNextUpdate = 0L

        // Check direction of movement
        val scrollViewY: Int = dataContainerScrollView.getScrollY()
        // An unchanged scroll position counts as downward, so the first pass after loading leans
        // downward.
        dataViewportDownwardMovement = scrollViewY >= m_dataViewportLastScrollY
        m_dataViewportLastScrollY = scrollViewY

        // Initialize visible and expanded ranges
        m_visibleFirstItemIdx = -1
        m_visibleLastItemIdx = -1
        m_expandedFirstItemIdx = -1
        m_expandedLastItemIdx = -1

        // Do nothing if no items are available
        val idxLast: Int = shipDataItems.size - 1
        // With no cards, the ranges stay -1 and nothing is loaded or downloaded.
        if (idxLast == -1)
        {
            return
        }

        val displaySize: Point = Point()
        m_windowDisplay.getSize(displaySize)

        // Search for first and last items that are visible in the window, and cache its index
        var locationOnScreen: IntArray = IntArray(2)
        var y: Int = 0
        // A card counts as visible when its top, in window coordinates, is at or below the window
        // top and not below the display height.
        for (i: Int in 0..idxLast)
        {
            // Get Y position
            shipDataItems[i].containerView.getLocationInWindow(locationOnScreen)
            y = locationOnScreen[1]

            // If item is visible on screen
            if (y >= 0)
            {
                // If not already set
                if (m_visibleFirstItemIdx == -1)
                {
                    // Store index if first visible item
                    m_visibleFirstItemIdx = i
                    // Set here as well, so a first match that already starts below the bottom
                    // still gives a one-card range.
                    m_visibleLastItemIdx = i
                }

                // Stop if beyond the bottom of the window
                if (y > displaySize.y)
                {
                    // The loop stops at the first card whose top lies below the display height, so
                    // later cards are not examined.
                    break
                }

                // Keep track of last item for which the beginning is in view
                m_visibleLastItemIdx = i
            }
        }
        // No card has a non-negative top only when every top is above the window, so the last card
        // is taken as the one in view.
        if (m_visibleFirstItemIdx == -1)
        {
            // If nothing matched, it is assumed that we are past the end
            m_visibleFirstItemIdx = idxLast
            m_visibleLastItemIdx = idxLast
        }

        // Calculate index range for which the large image should be loaded
        m_expandedFirstItemIdx = m_visibleFirstItemIdx
        m_expandedLastItemIdx = m_visibleLastItemIdx
        // Moving down adds one card above and two below; moving up adds two above and one below.
        // Visible 3..5 going down gives 2..7, which is clamped to 2..6 when there are seven cards.
        if (dataViewportDownwardMovement)
        {
            m_expandedFirstItemIdx--
            m_expandedLastItemIdx += 2
        }
        else
        {
            m_expandedFirstItemIdx -= 2
            m_expandedLastItemIdx++
        }
        if (m_expandedFirstItemIdx < 0)
        {
            m_expandedFirstItemIdx = 0
        }
        if (m_expandedLastItemIdx > idxLast)
        {
            m_expandedLastItemIdx = idxLast
        }

        // Redraw list items outside the range of interest with blank main images and no helper image at all
        for (i: Int in 0..idxLast)
        {
            // Cards outside the expanded range lose both bitmaps, so only cards near the viewport
            // hold images. A pass scheduled in the meantime stops the blanking.
            if (i < m_expandedFirstItemIdx || i > m_expandedLastItemIdx)
            {
                val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
                for (j: Int in 0..(nImages - 1))
                {
                    shipDataItems[i].shipImageManager.imageSets[j].imageViewMain!!.setImageBitmap(null)
                    shipDataItems[i].shipImageManager.imageSets[j].imageViewHelper!!.setImageBitmap(null)
                    if (dataViewportNextUpdate > 0)
                    {
                        return
                    }
                }
            }
        }

        // Initialize all images inside visible range (changing image dimension if required)
        var i: Int = m_visibleFirstItemIdx
        while (i <= m_visibleLastItemIdx)
        {
            val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
            for (j: Int in 0..(nImages - 1))
            {
                // Hero images are requested at the large screen dimension and thumbnails at the
                // thumbnail width. Every initImage call in this method passes true as the last
                // argument.
                shipDataItems[i].shipImageManager.initImage(j, m_cacheUtils, if (j == 0) m_largeScreenDimension else m_thumbWidth, true)
                if (dataViewportNextUpdate > 0)
                {
                    return
                }
            }

            i++
        }

        // Search for items which need to have their image initialized
        var iStart: Int = m_visibleFirstItemIdx
        var iEnd: Int = m_visibleLastItemIdx
        // Cards ahead of the scroll come next: below the visible range when moving down, above it
        // when moving up, walking outward from the visible edge.
        if (dataViewportDownwardMovement)
        {
            // Scan items below the visible range (moving toward next items)
            iStart = m_visibleLastItemIdx + 1
            iEnd = m_expandedLastItemIdx
            if (iStart <= iEnd)
            {
                for (i: Int in iStart..iEnd)
                {
                    val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
                    for (j: Int in 0..(nImages - 1))
                    {
                        shipDataItems[i].shipImageManager.initImage(j, m_cacheUtils, if (j == 0) m_largeScreenDimension else m_thumbWidth, true)
                        if (dataViewportNextUpdate > 0)
                        {
                            return
                        }
                    }
                }
            }
        }
        else
        {
            // Scan items above the visible range (moving toward previous items)
            iStart = m_visibleFirstItemIdx - 1
            iEnd = m_expandedFirstItemIdx
            // downTo walks from just above the visible range toward the expanded start, nearest
            // card first.
            if (iStart >= iEnd)
            {
                for (i: Int in iStart downTo iEnd)
                {
                    val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
                    for (j: Int in 0..(nImages - 1))
                    {
                        shipDataItems[i].shipImageManager.initImage(j, m_cacheUtils, if (j == 0) m_largeScreenDimension else m_thumbWidth, true)
                        if (dataViewportNextUpdate > 0)
                        {
                            return
                        }
                    }
                }
            }
        }

        // Initialize images in the remaining side of the expanded range
        if (dataViewportDownwardMovement)
        {
            // Scan items above the visible range (moving toward previous items)
            iStart = m_visibleFirstItemIdx - 1
            iEnd = m_expandedFirstItemIdx
            // When moving down, the expanded range reaches only one card above the visible range,
            // so at most one card is handled here.
            if (iStart >= iEnd)
            {
                for (i: Int in iStart downTo iEnd)
                {
                    val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
                    for (j: Int in 0..(nImages - 1))
                    {
                        shipDataItems[i].shipImageManager.initImage(j, m_cacheUtils, if (j == 0) m_largeScreenDimension else m_thumbWidth, true)
                        if (dataViewportNextUpdate > 0)
                        {
                            return
                        }
                    }
                }
            }
        }
        else
        {
            // Scan items below the visible range (moving toward next items)
            iStart = m_visibleLastItemIdx + 1
            iEnd = m_expandedLastItemIdx
            // When moving up, the expanded range reaches only one card below the visible range, so
            // at most one card is handled here.
            if (iStart <= iEnd)
            {
                for (i: Int in iStart..iEnd)
                {
                    val nImages: Int = shipDataItems[i].shipImageManager.imageSets.size
                    for (j: Int in 0..(nImages - 1))
                    {
                        shipDataItems[i].shipImageManager.initImage(j, m_cacheUtils, if (j == 0) m_largeScreenDimension else m_thumbWidth, true)
                        if (dataViewportNextUpdate > 0)
                        {
                            return
                        }
                    }
                }
            }
        }

        // Start downloading the next missing image, if any
        downloadNextImage()
    }

    // Walks ship indexes from fromShipIdx to toShipIdx inclusive, in either direction, and records
    // the first ship and image set whose loadStatus equals checkStatus. Once an index is recorded,
    // later calls return at once, which lets downloadNextImage chain calls in priority order. From
    // 5 to 3 it visits 5, 4 and 3. Both ends must be valid indexes into shipDataItems.
    fun downloadNextImageRange(fromShipIdx: Int, toShipIdx: Int, checkStatus: Int)
    {
        // Do nothing if an image is already selected for download
        if (downloadingShipIdx > -1)
        {
            return
        }

        // Scan for first image to download
        var iStart: Int
        var iEnd: Int
        var iInc: Int
        // Both branches use the same ends; only the step direction differs.
        if (fromShipIdx <= toShipIdx)
        {
            iStart = fromShipIdx
            iEnd = toShipIdx
            iInc = 1
        }
        else
        {
            iStart = fromShipIdx
            iEnd = toShipIdx
            iInc = -1
        }
        var i = iStart

        // The end test comes after the body, so the last index is also checked. The == comparison
        // works because each step moves by one toward iEnd.
        while (true)
        {
            // Check for images with the requested load status
            val n: Int = shipDataItems[i].shipImageManager.imageSets.size
            for (imageSetIdx: Int in 0..(n - 1))
            {
                if (shipDataItems[i].shipImageManager.imageSets[imageSetIdx].loadStatus == checkStatus)
                {
                    downloadingShipIdx = i
                    downloadingImageIdx = imageSetIdx
                    return
                }
            }

            if (i == iEnd)
            {
                break
            }

            i += iInc
        }
    }

    // Picks at most one image and starts its request. The search covers visible cards first (top
    // first when moving down, bottom first when moving up), then the cards ahead, then those
    // behind. It does this first for LOAD_STATUS_PENDING and then for
    // LOAD_STATUS_LOWER_VERSION_LOAD. The first match wins, because downloadNextImageRange ignores
    // calls once an index is set.
    fun downloadNextImage()
    {
        // No nothing if an image is being downloaded currently
        if (downloadingShipIdx > -1 || downloadingImageIdx > -1)
        {
            return
        }

        // Do nothing if no connectivity
        if (!internetIsAvailable())
        {
            return
        }

        // Initialize controls for scans
        apiCallTask = null
        // Set before the search and cleared only if nothing is found, so onCommunicatorTimer keeps
        // retrying while work may remain.
        downloadsPending = true
        downloadingShipIdx = -1
        downloadingImageIdx = -1

        // Look for images with load status 0, first in the visible range and then in the expanded range
        if (dataViewportDownwardMovement)
        {
            downloadNextImageRange(m_visibleFirstItemIdx, m_visibleLastItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }
        else
        {
            downloadNextImageRange(m_visibleLastItemIdx, m_visibleFirstItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }
        // Cards ahead of the scroll: below the visible range when moving down, above it when
        // moving up.
        if (dataViewportDownwardMovement && m_visibleLastItemIdx < m_expandedLastItemIdx)
        {
            downloadNextImageRange(m_visibleLastItemIdx + 1, m_expandedLastItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }
        else if (!dataViewportDownwardMovement && m_visibleFirstItemIdx > m_expandedFirstItemIdx)
        {
            downloadNextImageRange(m_visibleFirstItemIdx - 1, m_expandedFirstItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }
        // Then the cards behind the scroll, nearest first.
        if (dataViewportDownwardMovement && m_visibleFirstItemIdx > m_expandedFirstItemIdx)
        {
            downloadNextImageRange(m_visibleFirstItemIdx - 1, m_expandedFirstItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }
        else if (!dataViewportDownwardMovement && m_visibleLastItemIdx < m_expandedLastItemIdx)
        {
            downloadNextImageRange(m_visibleLastItemIdx + 1, m_expandedLastItemIdx, ShipImageManager.LOAD_STATUS_PENDING)
        }

        // Then look for images with load status 2, in the same order
        if (dataViewportDownwardMovement)
        {
            downloadNextImageRange(m_visibleFirstItemIdx, m_visibleLastItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }
        else
        {
            downloadNextImageRange(m_visibleLastItemIdx, m_visibleFirstItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }
        if (dataViewportDownwardMovement && m_visibleLastItemIdx < m_expandedLastItemIdx)
        {
            downloadNextImageRange(m_visibleLastItemIdx + 1, m_expandedLastItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }
        else if (!dataViewportDownwardMovement && m_visibleFirstItemIdx > m_expandedFirstItemIdx)
        {
            downloadNextImageRange(m_visibleFirstItemIdx - 1, m_expandedFirstItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }
        if (dataViewportDownwardMovement && m_visibleFirstItemIdx > m_expandedFirstItemIdx)
        {
            downloadNextImageRange(m_visibleFirstItemIdx - 1, m_expandedFirstItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }
        else if (!dataViewportDownwardMovement && m_visibleLastItemIdx < m_expandedLastItemIdx)
        {
            downloadNextImageRange(m_visibleLastItemIdx + 1, m_expandedLastItemIdx, ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        }

        // Indicate that there are no more images to download yet
        if (downloadingShipIdx == -1)
        {
            // Indicate that nothing is pending download
            downloadsPending = false
        }
        else
        {
            // Download the selected image
            apiCallTask = APICallTask(false, this)
            // Requests contentBaseUrl plus the image's targetImagePath. The reply arrives in
            // loadResource with both indexes still set.
            apiCallTask!!.execute(CommonUtils.contentBaseUrl + shipDataItems[downloadingShipIdx].shipImageManager.imageSets[downloadingImageIdx].targetImagePath)
        }
    }

    // Receives the image bytes for the download started by downloadNextImage. On success it saves
    // them through CacheUtils and shows them in the main view only when the ship is still inside
    // the expanded range. It then marks the set as loaded, clears the indexes and starts the next
    // download.
    override fun loadResource(response: APICallResponse, error: String)
    {
        // Check for communication errors
        if (!response.success)
        {
            Log.e("VendorLogTag", localClassName + "::loadResource() - Communication error: " + response.messageString)
            // Cleared so that onCommunicatorTimer's next tick asks for the image again
            downloadingShipIdx = -1
            downloadingImageIdx = -1
            return
        }

        // Check for missing download indexes
        if (downloadingShipIdx == -1)
        {
            Log.e("VendorLogTag", localClassName + "::loadResource() - Downloading ship index not set")
        }
        else if (downloadingImageIdx == -1)
        {
            Log.e("VendorLogTag", localClassName + "::loadResource() - Downloading image index not set")
        }

        // Check for incomplete initialization
        else if (!m_cacheUtils.initialized)
        {
            Log.e("VendorLogTag", localClassName + "::loadResource() - CacheUtils not initialized")
        }

        // Else, request processed successfully
        else
        {
            val downloadingShip: ShipImageManager = shipDataItems[downloadingShipIdx].shipImageManager
            // A ship that has left the expanded range, for example after scrolling during the
            // download, gets its file saved with a null view, so its blanked card is not filled
            // here.
            val imageFullyVisible: Boolean = (downloadingShipIdx >= m_expandedFirstItemIdx && downloadingShipIdx <= m_expandedLastItemIdx)
            val imagePath: String = downloadingShip.imageSets[downloadingImageIdx].targetImagePath
            val relativePath: String = m_cacheUtils.getRelativeFilename_ship(imagePath)
            val targetImageView: ImageView?
            if (imageFullyVisible)
            {
                targetImageView = downloadingShip.imageSets[downloadingImageIdx].imageViewMain
            }
            else
            {
                targetImageView = null
            }

            // Save and display image
            val imageBytes: ByteArray = response.messageBytes!!
            m_cacheUtils.saveImage(relativePath, targetImageView, imageBytes)

            // Store reference to the local file as available in the download object
            downloadingShip.imageSets[downloadingImageIdx].availableImagePath = downloadingShip.imageSets[downloadingImageIdx].targetImagePath

            // Mark image as loaded
            downloadingShip.imageSets[downloadingImageIdx].loadStatus = ShipImageManager.LOAD_STATUS_SUCCESSFUL_LOAD

            // Blank helper image view
            if (imageFullyVisible)
            {
                downloadingShip.imageSets[downloadingImageIdx].imageViewHelper!!.setImageBitmap(null)
            }

            // Reset controls
            downloadingShipIdx = -1
            downloadingImageIdx = -1

            // Look for next image to download
            downloadNextImage()
        }
    }
}
