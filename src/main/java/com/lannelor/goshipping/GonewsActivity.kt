/*
 * Fills a scrolling news list from a JSON array that the Communicator base class downloads,
 * turning each element into an inflated item with a title, a date, HTML body text and an optional
 * image. Images already in the on-disk cache are shown at once; the rest are queued in
 * pendingImages. On each communicator timer tick, when no request is running, the head of that
 * queue is downloaded, and loadResource saves it, shows it and removes it. Because of this, only
 * one image request runs at a time, and each response always belongs to pendingImages[0].
 */
package com.lannelor.goshipping

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class GonewsActivity : Communicator() {
    // ======================================================================================================
    // Properties
    // ======================================================================================================
    private val pendingImages = ArrayList<PendingImage>()
    /**
     * Height applied to a main image once it is shown, whether from the cache or after a download;
     * it is computed once in onCreate from the screen width.
     */
    var preferredImageHeight = 0

    // ======================================================================================================
    // onCreate()
    // ======================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        //-------- Basic initialization
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gonews)

        //-------- Initialize bottom navigation
        CommonUtils.setUpBottomNavigation(this.window, this, this.findViewById(R.id.navigation_bar),
                0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)

        //-------- Depending on screen-width, set some things up
        val imgWidth = CommonUtils.getScreenWidth(this) - (2 * 20)
        // A screen width of 1080 gives imgWidth 1040 (1080 minus 20 on each side), and 1040 * 0.62
        // = 644.8, which toInt truncates to 644.
        preferredImageHeight = (imgWidth * 0.62).toInt()

        //-------- Start downloading news with the communicator
        initCommunicator("go-shipping-news-list", CommonUtils.makeApiUrl("cmd", "go-shipping-news-list"), "go-shipping-news-list.json")
    }

    // ======================================================================================================
    // onResume()
    // ======================================================================================================
    override fun onResume() {
        super.onResume()
        CommonUtils.activity = this
        // Registers this screen as the current activity before handing CommonUtils its level and
        // window.
        CommonUtils.handleOnResume(0, 2, this.window)
    }

    // ======================================================================================================
    // onBtnBackClick()
    // ======================================================================================================
    fun onBtnBackClick(v: View) {
        // The transition-aware finish is used only on Lollipop or later and only when
        // lastActivityLevel is above -1; otherwise the plain finish runs.
        if ((CommonUtils.lastActivityLevel > -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            finishAfterTransition()
        }
        else {
            finish()
        }
    }

    // ======================================================================================================
    // onCommunicatorTimer()
    // ======================================================================================================
    override fun onCommunicatorTimer() {
        super.onCommunicatorTimer()
        if (updateLastTimeUts > 0) {
            if (updateStatus == CommonUtils.UPDATE_STATUS_STANDBY) {
                // A request starts only when images are queued, no other call is in flight and the
                // network is available, so image downloads never overlap with each other or with
                // another apiCallTask.
                if ((pendingImages.count() > 0) && (apiCallTask == null) && internetIsAvailable()) {
                    apiCallTask = APICallTask(false, this)
                    // Always fetches the head of the queue, which loadResource assumes the
                    // response belongs to, so the queue must not be reordered while a request is
                    // running.
                    val url = CommonUtils.contentBaseUrl + pendingImages[0].imagePath
                    apiCallTask!!.execute(url)
                }
            }
        }
    }

    // ======================================================================================================
    // loadMainContent()
    // ======================================================================================================
    override fun loadMainContent(jsonData: Any) {
        //-------- Abort if the data container is missing
        if (dataContainer == null) {
            if (txtIntroStatus != null) {
                // "N1" marks a missing container, while "N2" below marks data that is not an
                // array, so the two failures can be told apart on screen.
                txtIntroStatus!!.text = String.format(getString(R.string.communicator_introStatus_invalidData), "N1")
            }
            Log.e("NewsAppLogTag", localClassName + "::loadMainContent() - Did not find element " + "rows")
            return
        }

        //-------- Iterate over JSON data and add each news entry to the data container
        if (jsonData is JSONArray) {
            //-------- Remove introductory "txtIntroStatus" (waiting-for-data label) if it exists
            if (txtIntroStatus != null) {
                (txtIntroStatus!!.parent as ViewGroup).removeView(txtIntroStatus!!)
                // Cleared so that later checks, including the error paths, skip the removed label.
                txtIntroStatus = null
            }

            //-------- Initialize image cache
            val imageCache = CacheUtils.getInstance(this.cacheDir)

            //-------- Read each entry and add to container
            dataContainer!!.removeAllViews()
            // An empty array gives an empty range, so the container is left empty.
            for (i in 0..jsonData.length() - 1) {
                val newsItem: JSONObject = jsonData.getJSONObject(i)

                //-------- Create new wrapper for entry and inflate template into it
                val entryWrapper = FrameLayout(this)
                dataContainer!!.addView(entryWrapper, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                val newsView = layoutInflater.inflate(R.layout.template_gonews_item, entryWrapper, true)

                //-------- Initialize image-view
                val imagePath = if (newsItem.isNull("imagePath")) "" else newsItem.getString("imagePath")
                // A null or empty imagePath skips all image handling, so both image views stay as
                // the template defines them.
                if (imagePath.isNotEmpty()) {
                    val imageViewMain = newsView.findViewById<ImageView>(R.id.image_main)
                    val imageViewHelper = newsView.findViewById<ImageView>(R.id.image_helper)
                    var imageWasLoaded = false
                    if (imageCache.initialized) {
                        val imgFilename = imageCache.getRelativeFilename_GoShippingNews(imagePath)
                        // When the cache is not initialized, this stays false and the image is
                        // queued for download.
                        imageWasLoaded = imageCache.loadImage(imgFilename, imageViewMain)
                    }
                    if (imageWasLoaded) {
                        imageViewMain.layoutParams.height = preferredImageHeight
                        imageViewHelper.visibility = ImageView.INVISIBLE
                    }
                    else {
                        // Keeps the views so that loadResource can fill them in after the
                        // download.
                        pendingImages.add(PendingImage(imagePath, imageViewMain, imageViewHelper))
                    }
                }

                //-------- Populate entry with title
                val titleView = newsView.findViewById<TextView>(R.id.title)
                var titleText = if (newsItem.isNull("title")) "" else newsItem.getString("title")
                // Both a null title and an empty one show "-".
                if (titleText.length == 0) {
                    titleText = "-"
                }
                titleView.text = titleText

                //-------- Populate entry with date
                val dateView = newsView.findViewById<TextView>(R.id.date)
                val strDateText = if (newsItem.isNull("mdate")) "" else newsItem.getString("mdate")
                // "-" stays if the field is missing or parsing throws, because the exception is
                // swallowed.
                dateView.text = "-"
                if (strDateText.isNotEmpty()) {
                    try {
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
                        // " UTC" is appended so the trailing "z" in the pattern can parse. The
                        // stored time is read as UTC and shown as a medium date in the device's
                        // default locale and time zone.
                        val postDate = formatter.parse(strDateText + " UTC")
                        dateView.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(postDate)
                    }
                    catch (ex: Exception) {}
                }

                //-------- Populate entry's main text
                val mainTextView = newsView.findViewById<TextView>(R.id.main_text)
                val mainText = if (newsItem.isNull("main")) "" else newsItem.getString("main")
                mainTextView.text = "-"
                if (mainText.isNotEmpty()) {
                    // FROM_HTML_MODE_LEGACY needs API 24 (N); older devices use the one-argument
                    // form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        mainTextView.text = Html.fromHtml(mainText, Html.FROM_HTML_MODE_LEGACY)
                    else
                        @Suppress("DEPRECATION") mainTextView.text = Html.fromHtml(mainText)
                }
            }

        } else {
            if (txtIntroStatus != null) {
                txtIntroStatus!!.text = String.format(getString(R.string.communicator_introStatus_invalidData), "N2")
            }
            Log.e("NewsAppLogTag", localClassName + "::loadMainContent() - Initial element expected to be a JSONArray")
            return
        }
    }

    // ======================================================================================================
    // loadResource()
    // ======================================================================================================
    override fun loadResource(response: APICallResponse, error: String) {
        // Cleared first, even on failure, so the next timer tick can start another request.
        apiCallTask = null
        if (!response.success) {
            Log.e("NewsAppLogTag", localClassName + "::loadResource() - Communication error: " + response.messageString)
            // On failure the image stays at the head of the queue, so the next timer tick retries
            // the same path.
            return
        }
        val imageCache = CacheUtils.getInstance(this.cacheDir)
        // If the cache is not ready, nothing is saved or shown, but the entry is still removed
        // below and is not retried.
        if (imageCache.initialized) {
            val pendingImg = pendingImages[0]
            val imgFilename = imageCache.getRelativeFilename_GoShippingNews(pendingImg.imagePath)
            // The raw response bytes are written under the same relative filename that
            // loadMainContent checks, so the next list load finds this image in the cache.
            imageCache.saveImage(imgFilename, pendingImg.imageViewMain, response.messageBytes!!)
            pendingImg.imageViewMain.layoutParams.height = preferredImageHeight
            // The helper view is hidden once the main image has its size, as in the cache-hit
            // path.
            pendingImg.imageViewHelper.visibility = ImageView.INVISIBLE
        }
        pendingImages.removeAt(0)
    }


    // ======================================================================================================
    // class PendingImage
    // ======================================================================================================
    class PendingImage {
        /**
         * Ties one queued download path to the two views that must change when its bytes arrive.
         */
        val imagePath: String
        val imageViewMain: ImageView
        val imageViewHelper: ImageView

        constructor(imagePath: String, imageViewMain: ImageView, imageViewHelper: ImageView) {
            this.imagePath = imagePath
            this.imageViewMain = imageViewMain
            this.imageViewHelper = imageViewHelper
        }
    }
}
