/*
 * Holds the app-wide constants (API query and JSON field names, cache and update settings, links)
 * and the static tables of ship categories, services and contact rows, plus helpers that use them.
 * Each categoryData row points at a contiguous run of shipSubCategories through its start index
 * and length: getShipSubCategoryNames reads a run forward, and findCategoryInfo maps a subcategory
 * url back to its row. Screen transitions share the mutable lastActivityTabIndex and
 * lastActivityLevel: handleOnResume records them, and setUpBottomNavigation reads them to pick a
 * slide direction. makeApiUrl builds request URLs, while internetIsAvailable and openWebsite only
 * work once the global activity holds a Context.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.design.widget.BottomNavigationView
import android.transition.Slide
import android.view.Gravity
import android.view.Window
import android.widget.Toast

import java.net.URLEncoder

// gives access to several common utilities used by the whole app
object CommonUtils {
    // ************************************** CUSTOM DATA TYPES **************************************
    // a result type for the findCategoryInfo
    data class FindCategoryInfo(
            val iMainCategory: Int,
            val mainCategoryName: String,
            val iSubCategory: Int,
            val subCategoryName: String
    )

    // ************************************** CONSTANTS **************************************
    // for logging
    const val LOG_TAG = "BrokerageLogTag"

    // app data
    const val APP_NAME = "BrokerageAndroidApp"

    // cached data folder
    const val CACHE_BASE_DIR = "api-1.0-contents"
    /**
     * 100 * 1000 * 1000 = 100,000,000 bytes (decimal megabytes), which still fits in an Int.
     */
    const val CACHE_FILE_SIZE_LIMIT = 100 * 1000 * 1000   // 100MB
    /**
     * Field names inside cached records; DATA and DATASHA1 use the same strings as
     * API_FIELD_NAME__DATA and API_FIELD_NAME__DATASHA1.
     */
    const val CACHE_FIELD_NAME__UPDATE_LAST_TIME = "updateLastTime"
    const val CACHE_FIELD_NAME__DATA = "data"
    const val CACHE_FIELD_NAME__DATASHA1 = "dataSha1"

    // api calls
    const val BASE_URL = "https://www.brokerage.example"
    /**
     * The content server: BASE_URL unless the system property goshipping.baseUrl names another
     * (runs and tests point it at the stand-in in stubs/). Read on each use.
     */
    val contentBaseUrl: String
        get() = System.getProperty("goshipping.baseUrl") ?: BASE_URL
    val API_URL: String
        get() = contentBaseUrl + "/api/content/1.0/"
    /**
     * Query parameter names; makeApiUrl appends DATE, AGENT_NAME and AGENT_VERSION to every call,
     * and CMD takes one of the command values that follow.
     */
    const val API_CALL_URL__DATE = "date"
    const val API_CALL_URL__AGENT_NAME = "agentName"
    const val API_CALL_URL__AGENT_VERSION = "agentVersion"
    const val API_CALL_URL__CMD = "cmd"
    const val API_CALL_URL__CMD__DEMOLITION_MARKET = "demolition-market"
    const val API_CALL_URL__CMD__BUNKER_PRICES = "bunker-prices"
    const val API_CALL_URL__CMD__GOSHIP_NEWS = "go-shipping-news-list"
    const val API_CALL_URL__CMD__SHIP_LIST = "ship-list"
    const val API_CALL_URL__CMD__NEWSLETTER_SUBSCRIBE = "newsletter-subscribe"
    const val API_CALL_URL__NEWSLETTER__NAME = "name"
    const val API_CALL_URL__NEWSLETTER__EMAIL_ADDRESS = "email-address"
    const val API_CALL_URL__NEWSLETTER__COMPANY_NAME = "company-name"
    const val API_CALL_URL__NEWSLETTER__CONTACT_NUMBER = "contact-number"
    const val API_CALL_URL__SHIP_LIST__CATEGORY_URL = "category-url"
    /**
     * JSON field names read from API responses; the ARTICLE, GONEWS, SHIP_LIST and IMAGESETS
     * groups each name the keys of one kind of object.
     */
    const val API_FIELD_NAME__DATA = "data"
    const val API_FIELD_NAME__DATASHA1 = "dataSha1"
    const val API_FIELD_NAME__ARTICLE__TYPE = "type"
    const val API_FIELD_NAME__ARTICLE__TYPE__DEMOLITION_MARKET_HISTORY = "demolition-market-history"
    const val API_FIELD_NAME__ARTICLE__TYPE__DEMOLITION_MARKET_OVERVIEW = "demolition-market-overview"
    const val API_FIELD_NAME__ARTICLE__TYPE__TEXT = "text"
    const val API_FIELD_NAME__ARTICLE__TITLE = "title"
    const val API_FIELD_NAME__ARTICLE__SUB_GROUPS = "sub_groups"
    const val API_FIELD_NAME__ARTICLE__CONTENT = "content"
    const val API_FIELD_NAME__ARTICLE__ROWS = "rows"
    const val API_FIELD_NAME__ARTICLE__MAX_COLS = "maxCols"
    const val API_FIELD_VALUE__NEWSLETTER_SUBSCRIBE__DATA__SUCCESS = "received"
    const val API_FIELD_NAME__GONEWS__TITLE = "title"
    const val API_FIELD_NAME__GONEWS__MAIN_TEXT = "main"
    const val API_FIELD_NAME__GONEWS__MDATE = "mdate"
    const val API_FIELD_NAME__GONEWS__IMAGE_PATH = "imagePath"
    const val API_FIELD_NAME__GONEWS__IMAGE_SIZE = "imageSize"
    const val API_FIELD_NAME__GONEWS__IMAGE_DATE = "imageDate"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__URL = "url"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__TITLE = "title"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__MDATE = "mdate"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__HCODE = "hcode"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__DESCRIPTION = "description"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__COMMENTS = "comments"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__PRICE = "price"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__YEAROFBUILT= "yearOfBuilt"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__LOCATION = "location"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__LENGTH = "length"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__BHP = "bhp"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__DWT = "dwt"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__VIDEOURL = "videoUrl"
    const val API_FIELD_NAME__SHIP_LIST__DATA__SHIP__IMAGESETS = "imageSets"
    /**
     * Keys of the size classes inside an image set; each maps to an image object keyed by the
     * PATH, SIZE and MDATE names below.
     */
    const val API_FIELD_NAME__IMAGESETS__SIZE_CLASS__1400 = "w1400"
    const val API_FIELD_NAME__IMAGESETS__SIZE_CLASS__840 = "w840"
    const val API_FIELD_NAME__IMAGESETS__SIZE_CLASS__LARGE = "wLarge"
    const val API_FIELD_NAME__IMAGESETS__SIZE_CLASS__480 = "w480"
    const val API_FIELD_NAME__IMAGESETS__IMAGE__PATH = "path"
    const val API_FIELD_NAME__IMAGESETS__IMAGE__SIZE = "size"
    const val API_FIELD_NAME__IMAGESETS__IMAGE__MDATE = "mdate"

    // links
    const val WIMA_LINK = "http://www.wima.gr/en/profile/"
    const val BIMCO_LINK = "https://www.bimco.org/"
    const val LINKEDIN_LINK = "https://www.linkedin.com/company/example/"
    const val YOUTUBE_LINK = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"
    /**
     * Format pattern with one %s placeholder, filled through String.format.
     */
    const val YOUTUBE_URL_PATTERN = "https://www.youtube.com/watch?v=%s"

    // email address for messages
    const val EMAIL_RECIPIENT_ADDRESS = "snp@brokerage.example"

    // update intervals gentle strategy
    const val SECS_IN_MINUTE = 60L
    /**
     * 24 * 60 * 60 = 86400 seconds; UPDATE_INTERVAL_GRACEFUL_RELOAD reuses it.
     */
    const val SECS_IN_DAY = 86400L
    const val UPDATE_INTERVAL_ERROR_SHORT_RELOAD = 5L
    const val UPDATE_INTERVAL_ERROR_LONG_RELOAD = 600L
    const val UPDATE_INTERVAL_GRACEFUL_RELOAD = SECS_IN_DAY // just once a day
    const val UPDATE_ERROR_THROTTLING_COUNT = 3
    const val UPDATE_ERROR_THROTTLING_DURATION = 60

    // main update status
    const val UPDATE_STATUS_STANDBY = 0
    /**
     * Two distinct loading codes, so callers can tell a system-started load from a user-started
     * one, and both differ from STANDBY (0).
     */
    const val UPDATE_STATUS_SYSTEM_LOADING = 101
    const val UPDATE_STATUS_USER_LOADING = 102

    // main cat data
    val categoryData: Array<Array<Any>> = arrayOf(
            // photo, title, url, starting index and length in subcats (inclusive)
            arrayOf(R.drawable.category_wet_tonnage, "Wet Tonnage", "wet-tonnage", 0, 3),
            arrayOf(R.drawable.category_dry_tonnage, "Dry Tonnage", "dry-tonnage", 3, 4),
            arrayOf(R.drawable.category_ropax_ferries, "RoPax Ferries", "ro-pax-ferries", 7, 8),
            arrayOf(R.drawable.category_floating_equipment, "Floating Equipment", "floating-equipment", 15, 8),
            arrayOf(R.drawable.category_offshore_vessels, "Offshore Vessels", "offshore-vessels", 23, 5),
            arrayOf(R.drawable.category_misc, "Misc", "misc", 28, 2)
    )

    // subcategory data
    val shipSubCategories = arrayOf(
            // title, url
            arrayOf("Tanker Vsls", "Tanker-Vsls"),
            arrayOf("Tanker Barges", "tanker-barges"),
            arrayOf("LPG/LNG Carriers", "LPG-LNG-Carriers"),
            arrayOf("General Cargo Vessels", "general-cargo-vsls"),
            arrayOf("Self/Discharge", "self-discharge"),
            arrayOf("Pallet Carriers", "pallet-carriers"),
            arrayOf("Ro/Ro-Ro/Lo", "ro-ro"),
            arrayOf("Landing Crafts", "landing-crafts"),
            arrayOf("Double Ended Ferries", "double-end-ferries"),
            arrayOf("Day RoPax Ferries", "day-ro-pax-ferries"),
            arrayOf("Night RoPax Ferries", "night-ro-pax-ferries"),
            arrayOf("Day Pax Boats", "day-pax-boats"),
            arrayOf("Catamarans", "catamaran"),
            arrayOf("Hydrofoils", "hydrofoils"),
            arrayOf("Cruisers", "cruisers"),
            arrayOf("Ship Hopper Barges", "split-hopper-barges"),
            arrayOf("Bottom Door Barges", "bottom-door-barges"),
            arrayOf("Deck Barges", "deck-barges"),
            arrayOf("Jack-Up Barges", "jack-up-barges"),
            arrayOf("Dredgers", "dredgers"),
            arrayOf("Floating Cranes", "floating-cranes"),
            arrayOf("Accommodation Barges", "accommodation-barges"),
            arrayOf("Floating Docs", "floating-docks"),
            arrayOf("Tug Boats", "tugboats"),
            arrayOf("AHTS/AHT", "aht-ahts"),
            arrayOf("Supply/Crew/Utility", "supply-crew-utility"),
            arrayOf("Work/Patrol Boats", "work-patrol-boats"),
            arrayOf("Research Vsls", "research-vsls"),
            arrayOf("Fishing Boats", "fishing-boats"),
            arrayOf("Yachts", "yachts")
    )

    // subcategory data column indexes
    const val SHIP_SUB_CATEGORIES_COL_TITLE = 0
    const val SHIP_SUB_CATEGORIES_COL_URL = 1

    // category column indexes
    const val CATEGORY_DATA_COL_IMAGE = 0
    /**
     * Column indexes into categoryData rows. Subcategory runs are start to start + length - 1:
     * 0–2, 3–6, 7–14, 15–22, 23–27 and 28–29, which together cover all 30 shipSubCategories
     * entries with no gap or overlap.
     */
    const val CATEGORY_DATA_COL_TITLE = 1
    const val CATEGORY_DATA_COL_URL = 2
    /**
     * SUB_START values must rise from row to row, because findCategoryInfo takes the last row
     * whose start is at or below the subcategory index.
     */
    const val CATEGORY_DATA_COL_SUB_START = 3
    const val CATEGORY_DATA_COL_SUB_LENGTH = 4


    // main services data
    val servicesData: Array<Array<Any>> = arrayOf(
            // photo, title
            arrayOf(R.drawable.servicelist_sale_purchase, "Sale & Purchase"),
            arrayOf(R.drawable.servicelist_chartering, "Chartering"),
            arrayOf(R.drawable.servicelist_ship_deliveries, "Ship Deliveries")
    )

    // services column indexes
    const val SERVICES_DATA_COL_IMAGE = 0
    /**
     * Column indexes into servicesData rows; the ROW constants below give each service's row
     * position.
     */
    const val SERVICES_DATA_COL_TITLE = 1

    // services row indexes
    const val SERVICES_DATA_ROW_SALE_PURCHASE = 0
    const val SERVICES_DATA_ROW_CHARTERING = 1
    const val SERVICES_DATA_ROW_SHIP_DELIVERIES = 2


    // main contact info
    val contactData: Array<Array<Any>> = arrayOf(
            // photo, title, subtitle, data
            arrayOf(R.drawable.contact_telephone, "+30 210 00 00 000", "Call now", "+30-2100000000"),
            arrayOf(R.drawable.contact_email, "info@brokerage.example", "Send email", "info@brokerage.example"),
            arrayOf(R.drawable.contact_address, "1 Example Str, Port City", "Visit our offices", "google.navigation:q=0.0,0.0&mode=d"),
            arrayOf(R.drawable.contact_website, "www.brokerage.example", "Visit our website", BASE_URL)
    )

    // contact data column indexes
    const val CONTACT_DATA_COL_IMAGE = 0
    /**
     * Column indexes into contactData; TITLE is display text, while DATA holds the value to act on
     * (a dialable number, an email address, a google.navigation query, or BASE_URL rather than
     * contentBaseUrl).
     */
    const val CONTACT_DATA_COL_TITLE = 1
    const val CONTACT_DATA_COL_SUBTITLE = 2
    const val CONTACT_DATA_COL_DATA = 3

    // contact data row indexes
    const val CONTACT_DATA_ROW_TELEPHONE = 0
    const val CONTACT_DATA_ROW_EMAIL = 1
    const val CONTACT_DATA_ROW_ADDRESS = 2
    const val CONTACT_DATA_ROW_WEBSITE = 3


    // ************************************** GLOBALS **************************************
    var activity: Any? = null
    /**
     * Empty until set elsewhere; makeApiUrl sends it as agentVersion, so while it is empty
     * requests carry "agentVersion=".
     */
    var appVersion: String = ""

    // last activity info for transitions
    var lastActivityTabIndex = -1
    /**
     * -1 means no screen has been recorded yet; handleOnResume skips the enter transition until
     * both values are 0 or more.
     */
    var lastActivityLevel = -1



    // ************************************** COMMON FUNCTIONS **************************************

    // returns the category data with some malleable info
    fun findCategoryInfo(categoryUrl: String): FindCategoryInfo? {
        // find the ship category
        var subCategoryName: String = ""
        // -1 marks "not found"; subCategoryName stays empty in that case, but the function returns
        // null before using it.
        var iFoundSubCategory = -1
        // Linear search that stops at the first url match, so if urls were duplicated the earlier
        // entry would win.
        for (i in shipSubCategories.indices) {
            if (shipSubCategories[i][SHIP_SUB_CATEGORIES_COL_URL] == categoryUrl) {
                iFoundSubCategory = i
                subCategoryName = shipSubCategories[i][SHIP_SUB_CATEGORIES_COL_TITLE]
                break
            }
        }

        // if not found return null
        if (iFoundSubCategory == -1) return null

        // loop to find the main category
        var iFoundCategory = -1
        // No break: the loop keeps the last row whose start is at or below the index. Example
        // "dredgers" is index 19; rows start at 0, 3, 7 and 15 (all ≤ 19), and 23 is not, so row 3
        // (Floating Equipment) is chosen.
        for (i in categoryData.indices) {
            // Row 0 starts at 0, so with this table any subcategory found above matches at least
            // one row.
            if (categoryData[i][CATEGORY_DATA_COL_SUB_START] as Int <= iFoundSubCategory) {
                iFoundCategory = i
            }
        }

        // if not found return null
        if (iFoundCategory == -1) return null

        // calculate the modified sub cat index
        val iAdjustedFoundSubCategory = iFoundSubCategory - (categoryData[iFoundCategory][CATEGORY_DATA_COL_SUB_START] as Int)

        // return the result
        val mainCategoryName = categoryData[iFoundCategory][CATEGORY_DATA_COL_TITLE] as String
        // iSubCategory is relative to the main category (19 - 15 = 4 for "dredgers"), matching
        // positions in the array from getShipSubCategoryNames for the same main category.
        return FindCategoryInfo(iFoundCategory, mainCategoryName, iAdjustedFoundSubCategory, subCategoryName)
    }

    // return a list with the sub categories for dialog
    fun getShipSubCategoryNames(iMainCategory: Int): Array<CharSequence> {
        // make the required structures
        val result: MutableList<CharSequence> = mutableListOf()

        // iterate and add
        val categoryInfo = categoryData[iMainCategory]
        // iMainCategory must be 0 to 5, or categoryData indexing throws; row 2, for example,
        // yields the 8 titles at indexes 7 through 14.
        val startingIndex = categoryInfo[CATEGORY_DATA_COL_SUB_START] as Int
        val length = categoryInfo[CATEGORY_DATA_COL_SUB_LENGTH] as Int
        for (i in 0 until length) {
            result.add(shipSubCategories[startingIndex + i][SHIP_SUB_CATEGORIES_COL_TITLE])
        }

        // return the result
        return result.toTypedArray()
    }

    /**
     * selectedIdx is a menu position, while navHome, navBunkerPrices and navDemolitionMarket are
     * item ids compared with item.itemId. Tab indexes 0, 1 and 2 are hard-wired here, and
     * handleOnResume must be given the same numbering.
     */
    fun setUpBottomNavigation(window: Window, activity: Activity, navigation: BottomNavigationView, selectedIdx: Int, navHome: Int, navBunkerPrices: Int, navDemolitionMarket: Int) {
        // check the initial item
        navigation.menu.getItem(selectedIdx).isChecked = true

        // implement the handler
        navigation.setOnNavigationItemSelectedListener { item ->
            // check if not already selected
            if (item.itemId != navigation.selectedItemId) {
                // An item id that matches none of the three leaves intent null, and nothing is
                // started.
                var intent: Intent? = null
                var activityTabIndex = -1
                when (item.itemId) {
                    navHome -> {
                        activityTabIndex = 0
                        intent = Intent(navigation.context, MainActivity::class.java)
                    }
                    navBunkerPrices -> {
                        activityTabIndex = 1
                        intent = Intent(navigation.context, BunkerPricesActivity::class.java)
                    }
                    navDemolitionMarket -> {
                        activityTabIndex = 2
                        intent = Intent(navigation.context, DemolitionMarketActivity::class.java)
                    }
                }

                // start new activity
                if (intent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // set the transition
                        val slide = Slide()
                        // A move to a higher tab than the last recorded one slides out through the
                        // START edge, otherwise through END; the value comes from handleOnResume.
                        slide.slideEdge = if (activityTabIndex > lastActivityTabIndex) Gravity.START else Gravity.END
                        window.exitTransition = slide

                        // do the transition
                        val options = ActivityOptions.makeSceneTransitionAnimation(activity)
                        // The options are built from the passed activity, while the start goes
                        // through the navigation view's context.
                        navigation.context.startActivity(intent, options.toBundle())
                    } else {
                        navigation.context.startActivity(intent)
                    }
                }
            }
            // Returning false tells BottomNavigationView not to show the tapped item as selected,
            // so the current screen keeps its checked item while the new activity opens.
            false
        }
    }

    /**
     * Picks the enter slide by comparing this screen with the last recorded one: a different tab
     * decides by tab index alone, and only on the same tab does activityLevel count. Example: last
     * tab 0 and now tab 2 gives direction 2, so the slide edge is END.
     */
    fun handleOnResume(activityTabIndex: Int, activityLevel: Int, window: Window) {
        // init transition stuff
        var transitionDirection = 0 // 0 = no action, 1 = left-to-right, 2 = right-to-left

        // if has data to work
        if (lastActivityTabIndex > -1 && lastActivityLevel > -1) {
            // if different tab
            if (activityTabIndex != lastActivityTabIndex) {
                // Higher index means direction 2 (from END); lower means 1 (from START); equal tab
                // and level leave 0, so no transition is set.
                if (activityTabIndex > lastActivityTabIndex) { // higher tab index
                    transitionDirection = 2
                } else { // lower tab index
                    transitionDirection = 1
                }
            } else {
                // check different level
                if (activityLevel != lastActivityLevel) {
                    if (activityLevel > lastActivityLevel) { // higher level index
                        transitionDirection = 2
                    } else { // lower level index
                        transitionDirection = 1
                    }
                }
            }
        }

        // perform the transition if requested
        if (transitionDirection != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val slide = Slide()
            // Direction 1 slides in from START, and 2 from END.
            slide.slideEdge = if (transitionDirection == 1) Gravity.START else Gravity.END
            window.enterTransition = slide
        }

        // save last data
        lastActivityTabIndex = activityTabIndex
        // Saved even when no transition was set, so the next call, and setUpBottomNavigation,
        // compare against this screen.
        lastActivityLevel = activityLevel
    }

    /**
     * Width in pixels as reported by the default display's getSize.
     */
    fun getScreenWidth(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    fun getLargeScreenDimension(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Returns the larger side whatever the orientation: 1080 x 1920 gives 1920 in portrait and
        // in landscape.
        return if (size.x >= size.y) size.x else size.y
    }

    /**
     * kv alternates names and values and must have an even count; an odd count shifts the pairs
     * and makes the final tmpKv[i + 1] throw IndexOutOfBoundsException.
     */
    fun makeApiUrl(vararg kv: String): String {
        // add more parameters
        var tmpKv = kv.toMutableList()
        tmpKv.add(CommonUtils.API_CALL_URL__DATE)
        // Current time in milliseconds, so the date value changes from call to call.
        tmpKv.add(System.currentTimeMillis().toString())
        tmpKv.add(CommonUtils.API_CALL_URL__AGENT_NAME)
        tmpKv.add(CommonUtils.APP_NAME)
        tmpKv.add(CommonUtils.API_CALL_URL__AGENT_VERSION)
        tmpKv.add(CommonUtils.appVersion)

        // create the tmp url
        var tmpUrl = CommonUtils.API_URL
        // Walks pairs: makeApiUrl("cmd", "ship-list") gives API_URL +
        // "?cmd=ship-list&date=<ms>&agentName=BrokerageAndroidApp&agentVersion=<appVersion>".
        // URLEncoder writes spaces as "+" and escapes "&" and "=", so values cannot break the
        // query.
        for (i in tmpKv.indices step 2) {
            // append variable separator
            tmpUrl += if (i == 0) "?" else "&"

            // append variable name
            tmpUrl += URLEncoder.encode(tmpKv[i], "UTF-8")

            // append var and value separator
            tmpUrl += "="

            // append value
            tmpUrl += URLEncoder.encode(tmpKv[i + 1], "UTF-8")
        }

        return tmpUrl
    }

    /**
     * activity must be null or a Context: null returns false without a toast, and any other type
     * makes the cast throw ClassCastException.
     */
    fun internetIsAvailable(showError: Boolean = true) : Boolean {
        // test parameters
        val c = (activity ?: return false) as Context

        // check the network
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network must be both available and connected; a null activeNetworkInfo makes either
        // check false.
        if (cm.activeNetworkInfo?.isAvailable == true && cm.activeNetworkInfo?.isConnected == true) {
            return true
        } else if (showError) {
            // The toast is shown only when showError is true; callers that pass false get just the
            // false result.
            Toast.makeText(c, "You are offline.\nPlease connect to the internet and retry.", Toast.LENGTH_LONG).show()
        }

        return false
    }

    fun openWebsite(urlStr: String) {
        // When offline, the user sees the toast from internetIsAvailable and no intent is sent.
        if (internetIsAvailable()) {
            val c = activity as Context?
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
            // The !! holds here, because internetIsAvailable returns true only when activity was
            // non-null; if no app handles ACTION_VIEW for the URI, startActivity throws
            // ActivityNotFoundException.
            c!!.startActivity(intent)
        }
    }

}
