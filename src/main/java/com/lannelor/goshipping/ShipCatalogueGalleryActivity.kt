/*
 * Shows a full-screen, swipeable gallery of one ship's images and downloads any missing or
 * outdated ones in the background. onCreate reads a cached ship-category JSON file, finds the
 * entry whose "hcode" matches the one passed in, and hands its "imageSets" array to a
 * ShipImageManager. A ViewPager shows one fragment per image set, and each fragment reports its
 * ImageViews back through onShipCatalogueGalleryItemAdd and onShipCatalogueGalleryItemRemove.
 * While the activity is resumed, a one-second timer calls downloadNextImage, which fetches one set
 * with APICallTask. onAPICallResourceCompleted saves the bytes, marks the set loaded and starts
 * the next download, with downloadingImageIdx and downloadsPending keeping the downloads one after
 * another.
 */
package com.lannelor.goshipping

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class ShipCatalogueGalleryActivity : AppCompatActivity()
    , ShipCatalogueGalleryItemFragment.InteractionListener
    , APICallListener
{
    private lateinit var pager: ViewPager
    var shipImageManager: ShipImageManager? = null                              // ship's image data (paths, image views, loading status, etc.)
    // Set by downloadNextImage when a download starts. onTimer starts a new download only while
    // this is -1.
    var downloadingImageIdx = -1                                                // index of image set that is being downloaded, otherwise -1
    // Set in onCreate if any set is pending or needs an update, then recomputed by every
    // downloadNextImage call.
    var downloadsPending = false
    var apiCallTask: APICallTask? = null                                        // for downloading an image
    var timer: Timer? = null                                                    // update task timer
    lateinit var cacheUtils: CacheUtils
    lateinit var connectivityManager: ConnectivityManager

    companion object {
        const val BUNDLE_KEY_CACHE_FILENAME = "shipCategoryCacheFilename"
        const val BUNDLE_KEY_HCODE = "hcode"
        const val BUNDLE_KEY_GALLERY_IDX = "galleryIdx"
    }

    // Each step runs only while error is still empty, so the first failure is the one reported.
    // Every failure except the cacheUtils one falls through to the single log, toast and finish at
    // the end.
    override fun onCreate(savedInstanceState: Bundle?) {
        var error = ""
        var shipCategoryCacheFilename = ""
        var hcode = 0
        var galleryIdx = 0
        var shipCategoryJsonStr: String? = null
        var shipCategoryJson: JSONObject? = null
        var imageSetsJsonArr: JSONArray? = null

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ship_catalogue_gallery)
        
        //** Initialization:

        // get parameters:
        val extras = intent.extras
        // Only the first missing extra is reported, checked in order e1 to e4.
        if (extras == null)                                     error = "Activity initialization error [e1]"
        else if (!extras.containsKey(BUNDLE_KEY_CACHE_FILENAME))      error = "Activity initialization error [e2]"
        else if (!extras.containsKey(BUNDLE_KEY_HCODE)) error = "Activity initialization error [e3]"
        else if (!extras.containsKey(BUNDLE_KEY_GALLERY_IDX)) error = "Activity initialization error [e4]"
        if (error.isEmpty()) {
            // An empty error here means extras passed the null check above.
            shipCategoryCacheFilename = extras!!.getString(BUNDLE_KEY_CACHE_FILENAME)
            hcode = extras.getInt(BUNDLE_KEY_HCODE)
            galleryIdx = extras.getInt(BUNDLE_KEY_GALLERY_IDX)
        }

        // get cacheUtils instance:
        cacheUtils = CacheUtils.getInstance(cacheDir)
        if (!cacheUtils.initialized) {
            error  = "Error on initializing cache utilities"
            Log.e("GoShippingLogTag", "$localClassName::onCreate() - Error on initializing cacheUtils")
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // set cacheUtils to not economize on memory:
        cacheUtils.memoryEconomy = false

        // get connectivity system service:
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // read selected ship category information:
        if (error.isEmpty()) {
            try {
                // find ship category cache file:
                val file = File(cacheDir, "api-1.0-contents/$shipCategoryCacheFilename")

                // A missing file leaves shipCategoryJsonStr null, so parsing is skipped and
                // shipCategoryJson stays null. The shipCategoryJson!! below then throws, and the
                // activity ends with the "parsing ship details" error.
                if (file.exists()) {
                    shipCategoryJsonStr = file.readText()
                }
            } catch (ex: Exception) {
                error = "Error on reading cache file: ${ex.message}"
            }
        }
        if (error.isEmpty() && shipCategoryJsonStr != null) {
            try {
                shipCategoryJson = JSONObject(shipCategoryJsonStr)
            } catch (ex: Exception) {
                error = "Error on parsing cache file: ${ex.message}"
            }
        }
        if (error.isEmpty()) {
            try {
                val shipDetailsJsonArr: JSONArray = shipCategoryJson!!.getJSONArray("data")
                // The loop does not break, so if two entries share the hcode, the later entry's
                // imageSets is used.
                for (idx in 0 until shipDetailsJsonArr.length()) {
                    if ((shipDetailsJsonArr[idx] as JSONObject).getInt("hcode") == hcode) {
                        imageSetsJsonArr = (shipDetailsJsonArr[idx] as JSONObject).getJSONArray("imageSets")
                    }
                }
                if (imageSetsJsonArr == null) {
                    error = "Ship's handle code not found in ship category"
                }
            } catch (ex: Exception) {
                error = "Error on parsing ship details: ${ex.message}"
            }
        }

        // load ship's image data:
        if (error.isEmpty()) {
            try {
                shipImageManager = ShipImageManager()
                shipImageManager!!.loadData("", hcode, imageSetsJsonArr!!)
            } catch (ex: Exception) {
                error = "Error on loading image set data: ${ex.message}"
            }
        }

        // prepare ship's image data:
        if (error.isEmpty()) {
            try {
                val largeScreenDimension = CommonUtils.getLargeScreenDimension(this)
                for (idx in shipImageManager!!.imageSets.indices) {
                    // initImage sets each set's loadStatus. The flag is raised if any set is
                    // PENDING or LOWER_VERSION_LOAD.
                    shipImageManager!!.initImage(idx, cacheUtils, largeScreenDimension, false)

                    // load status 0 = next load, 2 = next update:
                    if (shipImageManager!!.imageSets[idx].loadStatus == ShipImageManager.LOAD_STATUS_PENDING
                        || shipImageManager!!.imageSets[idx].loadStatus == ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
                    {
                        downloadsPending = true
                    }
                }
            } catch (ex: Exception) {
                error = "Error on preparing image manager data: ${ex.message}"
            }
        }

        // load the view-pager adapter:
        if (error.isEmpty()) {
            try {
                pager = this.findViewById(R.id.pager)
                // The adapter reads shipImageManager for its count, so it must be set only after
                // the image data is prepared.
                val pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
                pager.adapter = pagerAdapter
            } catch (ex: Exception) {
                error = "Error on loading view-pager adapter"
            }
        }

        // move to selected gallery item:
        if (error.isEmpty()) {
            try {
                pager.setCurrentItem(galleryIdx)
            } catch (ex: Exception) {
                error = "Error on moving to selected gallery item"
            }
        }

        if (error.isNotEmpty()) {
            Log.e("GoShippingLogTag", "$localClassName::onCreate() - $error")
            Toast.makeText(this, "Unable to start gallery.\n$error", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // start update task timer:
            timer = Timer(false)
            // Starts with no delay and repeats every 1000 ms. TimerTask runs on the timer's own
            // thread, so onTimer is posted to the UI thread, where the activity's download state
            // is read and changed.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    this@ShipCatalogueGalleryActivity.runOnUiThread { onTimer() }
                }
            }, 0, 1000)
        } catch (ex: Exception) { }
    }

    override fun onPause() {

        // stop update task timer:
        try {
            // Only the timer stops here. A download already running still completes and can call
            // downloadNextImage, and so start another.
            timer?.cancel()
            timer?.purge()
            timer = null
        } catch (ex: Exception) { }

        super.onPause()
    }

    fun onTimer() {
        // if downloads pending and not downloading, then download next image:
        if (downloadsPending) {
            if (downloadingImageIdx == -1) {
                // Checked here and again in downloadNextImage before a request is made.
                if (internetIsAvailable()) {
                    downloadNextImage()
                }
            }
        }
    }

    fun internetIsAvailable(): Boolean {
        // activeNetworkInfo is read once per condition. A null result ends the check before
        // isAvailable is reached.
        return connectivityManager.activeNetworkInfo != null
            && connectivityManager.activeNetworkInfo.isAvailable
            && connectivityManager.activeNetworkInfo.isConnected
    }

    // Two passes: any PENDING set is chosen before any LOWER_VERSION_LOAD set. Example: statuses
    // [LOWER_VERSION_LOAD, PENDING] pick index 1 first, then index 0 on the next call.
    fun downloadNextImage() {
        // reset task and image index:
        apiCallTask = null
        // Cleared first, so if nothing can start, onTimer is free to try again on its next tick.
        downloadingImageIdx = -1

        // find a gallery image set needing downloading (load status 0 = next load):
        var imageIdxToDownload = -1
        for (idx in shipImageManager!!.imageSets.indices) {
            if (shipImageManager!!.imageSets[idx].loadStatus == ShipImageManager.LOAD_STATUS_PENDING) {
                imageIdxToDownload = idx
                break
            }
        }
        // otherwise, one needing an update (load status 2 = next update):
        if (imageIdxToDownload == -1) {
            for (idx in shipImageManager!!.imageSets.indices) {
                if (shipImageManager!!.imageSets[idx].loadStatus == ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD) {
                    imageIdxToDownload = idx
                    break
                }
            }
        }

        // if there is a set to download and internet is available:
        if (imageIdxToDownload != -1 && internetIsAvailable()) {
            // set downloading image index:
            downloadingImageIdx = imageIdxToDownload

            // initiate downloading:
            apiCallTask = APICallTask(false, this)
            // The URL is contentBaseUrl followed by the set's targetImagePath. The result arrives
            // in onAPICallResourceCompleted.
            apiCallTask!!.execute("${CommonUtils.contentBaseUrl}${shipImageManager!!.imageSets[downloadingImageIdx].targetImagePath}")
        }

        // Stays true while a set is left to download, even when no download could start now. Once
        // it is false, onTimer stops calling downloadNextImage.
        downloadsPending = (imageIdxToDownload > -1)
    }

    override fun onAPICallMainContentCompleted(response: APICallResponse) {
        // This is not used here for anything
    }

    // Of the four branches, only the success branch calls downloadNextImage, which chains straight
    // to the next set. The "not initialized" branch leaves downloadingImageIdx set, so onTimer
    // starts no new download after it.
    override fun onAPICallResourceCompleted(response: APICallResponse) {
        // If it's not successful:
        if (!response.success) {
            Log.e("GoShippingLogTag", "$localClassName::onAPICallResourceCompleted() - "
                    + "Communication error: ${response.messageString}")
            // cleared so that onTimer's next tick asks for the image again:
            downloadingImageIdx = -1
        }
        // If downloading image index doesn't exist:
        else if (downloadingImageIdx == -1) {
            Log.e("GoShippingLogTag", "$localClassName::onAPICallResourceCompleted() - "
                    + "Downloading image index = -1")
        }
        // If CacheUtils unavailable:
        else if (!cacheUtils.initialized) {
            Log.e("GoShippingLogTag", "$localClassName::onAPICallResourceCompleted() - "
                    + "CacheUtils not initialized")
        }
        // Else, if successful:
        else {
            // save new image (cache and view/imageView if exists):
            val relativeFilename = cacheUtils.getRelativeFilename_ship(shipImageManager!!.imageSets[downloadingImageIdx].targetImagePath)
            // imageViewMain is null when the page's fragment has been removed. It is passed as it
            // stands.
            cacheUtils.saveImage(
                relativeFilename,
                shipImageManager!!.imageSets[downloadingImageIdx].imageViewMain,
                response.messageBytes!!)

            // update state (load status 1 = ready):
            shipImageManager!!.imageSets[downloadingImageIdx].availableImagePath = shipImageManager!!.imageSets[downloadingImageIdx].targetImagePath
            // With status SUCCESSFUL_LOAD, neither search loop in downloadNextImage will pick this
            // set again.
            shipImageManager!!.imageSets[downloadingImageIdx].loadStatus = ShipImageManager.LOAD_STATUS_SUCCESSFUL_LOAD
            // The helper is reached through ?. because it is null while the page is not attached.
            shipImageManager!!.imageSets[downloadingImageIdx].imageViewHelper?.visibility = View.INVISIBLE

            // download next image:
            downloadNextImage()
        }
    }

    // position indexes imageSets directly, which matches the adapter's getCount. The views are
    // kept so a later download can write into them.
    override fun onShipCatalogueGalleryItemAdd(position: Int, imageViewMain: ImageView, imageViewHelper: ImageView) {
        // Store ImageView objects:
        shipImageManager!!.imageSets[position].imageViewMain = imageViewMain
        shipImageManager!!.imageSets[position].imageViewHelper = imageViewHelper

        // For current images (ready = 1 or next-update = 2), loadImage:
        if (shipImageManager!!.imageSets[position].loadStatus == ShipImageManager.LOAD_STATUS_SUCCESSFUL_LOAD
            || shipImageManager!!.imageSets[position].loadStatus == ShipImageManager.LOAD_STATUS_LOWER_VERSION_LOAD)
        {
            // availableImagePath is used, not targetImagePath. For a LOWER_VERSION_LOAD set, the
            // older cached image is shown until its update is saved.
            val relativeFilename = cacheUtils.getRelativeFilename_ship(shipImageManager!!.imageSets[position].availableImagePath)
            if (!cacheUtils.loadImage(relativeFilename, imageViewMain)) {
                Log.e("GoShippingLogTag", "$localClassName::onShipCatalogueGalleryItemAdd() - "
                        + "CacheUtils::loadImage() failure")
            }
        }

        // If image is not waiting for its first load (0), hide helper ImageView:
        if (shipImageManager!!.imageSets[position].loadStatus != ShipImageManager.LOAD_STATUS_PENDING) {
            imageViewHelper.visibility = View.INVISIBLE
        }
    }

    // Clearing the views means a download that finishes after the page is dropped finds null views
    // instead of the detached ones.
    override fun onShipCatalogueGalleryItemRemove(position: Int) {
        // Remove ImageView objects:
        shipImageManager!!.imageSets[position].imageViewMain = null
        shipImageManager!!.imageSets[position].imageViewHelper = null
    }

    // A tap anywhere on an item closes the gallery. Any download still running is disconnected
    // first, and errors from that are ignored.
    override fun onShipCatalogueGalleryItemClick() {
        // Disconnect any active task (exceptions are ignored):
        if (apiCallTask != null) {
            try {
                apiCallTask!!.disconnect()
            }
            catch (ex: Exception) { }
        }

        // Finish activity:
        finish()
    }

    /**
     * A simple pager adapter that represents number-of-images fragments,
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // One page per image set. FragmentStatePagerAdapter calls getItem to create a page and
            // may destroy it when it goes off-screen.
            return shipImageManager!!.imageSets.size
        }

        override fun getItem(position: Int): Fragment {
            // The fragment is given only its position and calls back with its views through
            // InteractionListener.
            return ShipCatalogueGalleryItemFragment.newInstance(position)
        }
    }
}
