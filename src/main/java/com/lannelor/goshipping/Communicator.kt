/*
 * An activity base class that keeps one main-content JSON payload up to date and renders it
 * through subclasses. initCommunicator restores a cached copy from the app cache directory, passes
 * its "data" to the overridable loadMainContent, and schedules the next check 24 hours after the
 * cached update time. While the activity is resumed, a one-second timer on the UI thread either
 * starts a fetch through APICallTask or refreshes the "last update" label.
 * onAPICallMainContentCompleted validates the reply, rewrites the cache file, and either
 * re-renders changed content or schedules a retry with backoff. updateStatus blocks overlapping
 * timer fetches and is reset after each completion.
 */
package com.lannelor.goshipping

import android.net.ConnectivityManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Communicator: AppCompatActivity(), APICallListener {
    var connectivityManager: ConnectivityManager? = null
    var communicatorTimer: Timer? = null
    /**
     * Pipe-separated phrases from a string resource. showLastUpdateStatus reads indices 0 to 10,
     * so the resource needs at least eleven pieces, and the even indices from 2 up have "#"
     * replaced by a count.
     */
    lateinit var dateDiffMsgs: List<String>

    var apiCallTask : APICallTask? = null

    var txtIntroStatus: TextView? = null
    var dataContainer: LinearLayout? = null
    var txtLastUpdateStatus: TextView? = null
    var btnLastUpdateReload: Button? = null

    /**
     * NONE means idle. reload sets one of the two loading values, and the timer only starts a
     * fetch while this is NONE.
     */
    var updateStatus: Int = UPDATE_STATUS_NONE
    /**
     * Seconds since the epoch of the last successful update. 0 means never, which keeps
     * onCommunicatorTimer in its intro branch.
     */
    var updateLastTimeUts: Long = 0
    /**
     * The dataSha1 of the content currently shown. It is compared with each new reply so unchanged
     * data is not rendered again.
     */
    var updateLastHash: String = ""
    /**
     * In seconds, but compared against currentTimeMillis after multiplying by 1000. When nothing
     * was ever loaded, 0 means fetch as soon as the device is online.
     */
    var updateNextTryUts: Long = 0
    var mainContentsApiCmd = ""
    var mainContentsApiUrl = ""
    var mainContentsCacheFilename = ""
    /**
     * Timestamps of recent failures. The trimming in onAPICallMainContentCompleted keeps at most
     * UPDATE_BACKOFF_THROTTLE_MAX_ITEMS entries.
     */
    val errorThrottlingUts = ArrayList<Long>()

    fun initCommunicator(mainContentsApiCmd: String, mainContentsApiUrl: String, mainContentsCacheFilename: String) {
        dateDiffMsgs = getString(R.string.communicator_updateInfo_diffMsgs).split('|')

        // Resets all update state so that a repeated call does not inherit an earlier schedule or
        // hash.
        updateStatus = UPDATE_STATUS_NONE
        updateLastTimeUts = 0
        updateLastHash = ""
        updateNextTryUts = 0

        // These lookups find the views only if the content view was set before this call.
        // Otherwise the fields stay null and every later use is skipped by the safe calls.
        txtIntroStatus = findViewById(R.id.txtIntroStatus)
        dataContainer = findViewById(R.id.dataContainer)
        txtLastUpdateStatus = findViewById(R.id.txtLastUpdateStatus)
        btnLastUpdateReload = findViewById(R.id.btnLastUpdateReload)

        this.mainContentsApiCmd = mainContentsApiCmd
        this.mainContentsApiUrl = mainContentsApiUrl
        this.mainContentsCacheFilename = mainContentsCacheFilename

        var cacheFullText : String? = null
        try {
            // Read cache file, if available...
            val cacheFile = File (cacheDir, "api-1.0-contents/" + this.mainContentsCacheFilename)
            // A missing file leaves cacheFullText null, which skips both the restore and the
            // render below.
            if (cacheFile.exists()) {
                cacheFullText =
                    cacheFile.inputStream()
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
            }
        } catch (e : Exception) {
            Log.e("GoShippingLogTag", "Communicator::initCommunicator() - Error on reading cache file: " + e.message)
        }

        var cacheJsonDoc : JSONObject? = null

        if (cacheFullText != null) {
            // cacheJsonDoc is assigned before its fields are read. Valid JSON lacking
            // updateLastTime or dataSha1 still reaches loadMainContent, but updateNextTryUts then
            // stays 0.
            try {
                // Extract data from cache file, if available...
                cacheJsonDoc = JSONObject(cacheFullText)

                // The parameter named "updateLastTime" tells when the last update occurred.
                updateLastTimeUts = cacheJsonDoc.getLong("updateLastTime")
                // For example, updateLastTime 1000 gives updateNextTryUts 1000 + 24 * 3600 =
                // 87400.
                updateLastHash = cacheJsonDoc.getString("dataSha1")

                // The next update is checked only after the cache lifetime, to give priority to the cached data.
                updateNextTryUts = updateLastTimeUts + UPDATE_CHECK_HOURS * 60 * 60
            } catch (e : Exception) {
                Log.e("GoShippingLogTag", "Communicator::initCommunicator() - Error on parsing cache file: " + e.message)
            }
        }

        if (cacheJsonDoc != null) {
            // get("data") throws when the key is absent; that case is caught and logged here.
            try {
                // With the activity already set, the contents can be loaded:
                loadMainContent(cacheJsonDoc.get("data"))
            } catch (e : Exception) {
                Log.e("GoShippingLogTag", "Communicator::initCommunicator() - Error on loading cache file: " + e.message)
            }
        }
    }

    @Throws(JSONException::class)
    open fun loadMainContent(jsonData: Any) {
        // This function must be overridden by whatever derived class,
        // in order to complete the definition of the main contents to display on the activity,
        // either they are cached or just loaded from the Services.
    }

    override fun onResume() {
        super.onResume()

        try {
            // A new timer is made on each resume and cancelled on pause, so only one runs at a
            // time. It fires immediately and then every 1000 ms. runOnUiThread is needed because
            // onCommunicatorTimer writes to views.
            communicatorTimer = Timer(false)
            communicatorTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        onCommunicatorTimer()
                    }
                }
            }, 0, 1000)
        } catch (_: Exception) {
        }
    }

    override fun onPause() {
        try {
            communicatorTimer?.cancel()
            communicatorTimer?.purge()
            communicatorTimer = null
        } catch (_: Exception) {
        }

        // Drops any in-flight request when the activity leaves the foreground.
        if (apiCallTask != null) {
            try {
                apiCallTask!!.disconnect()
                apiCallTask = null
            } catch (_: Exception) {
            }
        }

        super.onPause()
    }

    /**
     * Fetches the ConnectivityManager lazily on first use. It reports true only when an active
     * network is both available and connected; no active network gives false.
     */
    fun internetIsAvailable(): Boolean {
        if (connectivityManager == null) {
            connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }

        return if (connectivityManager!!.activeNetworkInfo != null) {
            connectivityManager!!.activeNetworkInfo.isAvailable && connectivityManager!!.activeNetworkInfo.isConnected
        } else {
            false
        }
    }

    /**
     * The View parameter fits a layout click handler. Passing true makes a failed reload show its
     * error as a toast.
     */
    fun onLastUpdateReloadClick(view: View) {
        if (internetIsAvailable()) {
            reload(true)
        } else {
            Toast.makeText(this, getString(R.string.you_are_offline), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs once per second. Before any update, it shows a waiting text while offline, or starts a
     * fetch when idle and due. For example, after a failure at ts 100, updateNextTryUts is 105, so
     * the retry starts on the first tick at or after 105 s. Once data exists, it fetches when due
     * and online; otherwise it rewrites the elapsed-time label.
     */
    open fun onCommunicatorTimer() {
        if (updateLastTimeUts == 0L) {
            // If the update never occurred...

            if (!internetIsAvailable()) {
                // if the device is offline, nothing yet happens;
                // the user is informed to wait for the internet connection to be established...
                txtIntroStatus?.text = getString(R.string.communicator_introStatus_waitingForInternet)
            } else if ((updateStatus == UPDATE_STATUS_NONE) && ((updateNextTryUts == 0L) || ((updateNextTryUts > 0) && (System.currentTimeMillis() >= (updateNextTryUts * 1000))))) {
                // if the internet connection is up, load anything;
                // the user is informed about an upcoming data loading...
                txtIntroStatus?.text = getString(R.string.communicator_introStatus_loading)

                reload(false)
            }
        } else {
            // If it's not the first run...

            if ((updateStatus == UPDATE_STATUS_NONE) && (updateNextTryUts > 0) && (System.currentTimeMillis() >= (updateNextTryUts * 1000)) && internetIsAvailable()) {
                // if the device is online, load any resources;
                // the user doesn't need to know about an automatic data loading, so this happens in background...

                reload(false)
            } else if ((updateLastTimeUts > 0) && (updateStatus == UPDATE_STATUS_NONE)) {
                // If the update was executed once or more, the data likely exists...

                // Reloading time difference and last update status.
                val diffTime = (System.currentTimeMillis() / 1000) - updateLastTimeUts
                // For example, 2.5 hours since the last update gives index 4 with "#" replaced by
                // 2.
                showLastUpdateStatus(diffTime)
            }
        }
    }

    private fun reload (disableOnFailure: Boolean) {
        // Setting the status before the task starts stops the timer from launching a second fetch.
        // The button is disabled for the same reason.
        updateStatus = if (disableOnFailure) UPDATE_STATUS_LOADING_AND_INFORMING else UPDATE_STATUS_LOADING

        showLastUpdateStatus(0)
        btnLastUpdateReload?.isEnabled = false

        // The result comes back through the APICallListener callbacks this class implements.
        apiCallTask = APICallTask(true, this)
        apiCallTask!!.execute(mainContentsApiUrl)
    }

    override fun onAPICallMainContentCompleted(response: APICallResponse) {
        // Each stage below runs only while errorMsg is empty, so the first failure found is the
        // one reported.
        var errorMsg = ""
        val ts = System.currentTimeMillis() / 1000

        var newJsonCacheDoc : JSONObject? = null

        // --- Checking for errors (part 1):

        if (!response.success) {
            errorMsg = response.messageString!!
        }

        // --- Parsing data:

        if (errorMsg.isEmpty()) {
            try {
                // The parsed object is stored back on the response, and the checks below read it
                // with !!.
                response.json = JSONObject(response.messageString!!)
            } catch (e: JSONException) {
                Log.e("GoShippingLogTag", "Communicator::onAPICallMainContentCompleted() - Received invalid JSON. Source:\n" + response.messageString!!)
                errorMsg = "Received invalid response (JSON error)"
            }
        }

        // --- Checking for errors (part 2):

        if (errorMsg.isEmpty() && ((!response.json!!.has("errors")) || response.json!!.isNull("errors"))) {
            errorMsg = if (!response.json!!.has("errors")) {
                "API response misses the parameter: errors"
            } else {
                "API response invalid parameter: errors"
            }
        }
        // Only the presence of "data" is checked, so a JSON null payload passes.
        if (errorMsg.isEmpty() && ((!response.json!!.has("data")))) {
            errorMsg = "API response misses the parameter: data"
        }

        if (errorMsg.isEmpty() && ((!response.json!!.has("dataSha1")) || response.json!!.isNull("dataSha1"))) {
            errorMsg = if (!response.json!!.has("dataSha1")) {
                "API response misses the parameter: dataSha1"
            } else {
                "API response invalid parameter: dataSha1"
            }
        }

        if (errorMsg.isEmpty()) {
            try {
                // An empty array means success. One entry becomes the message as is, while two
                // give "2 errors occurred:\n- a\n- b". An entry without errorMessage is reported
                // as an invalid errors parameter.
                val errors : JSONArray = response.json!!.getJSONArray("errors")
                val nErrors = errors.length()

                if (nErrors == 1) {
                    errorMsg = errors.getJSONObject(0).getString("errorMessage")
                } else if (nErrors > 1) {
                    errorMsg = "" + nErrors + " errors occurred:"
                    for (i in 0 until errors.length()) {
                        errorMsg += "\n- " + errors.getJSONObject(i).getString("errorMessage")
                    }
                }
            } catch (e: JSONException) {
                errorMsg = "API response invalid parameter: errors"
            }
        }

        // --- Assembling the new cache document:

        if (errorMsg.isEmpty()) {
            try {
                // Uses the same three keys that initCommunicator reads back, with the timestamp in
                // seconds.
                val doc = JSONObject()
                doc.put("data", response.json!!.get("data"))
                doc.put("dataSha1", response.json!!.getString("dataSha1"))
                doc.put("updateLastTime", ts)
                newJsonCacheDoc = doc
            } catch (e: Exception) {
                Log.e("GoShippingLogTag", "Communicator::onAPICallMainContentCompleted() - Error on assembling cache data: " + e.message)
                errorMsg = "Received incompatible data"
            }

            // --- Storing the new cache document:

            if (newJsonCacheDoc != null) {
                try {
                    val cacheFile = File (cacheDir, "api-1.0-contents/" + mainContentsCacheFilename)
                    // Creates the cache subdirectory on first write. A failed write is only
                    // logged, and the in-memory update still proceeds.
                    cacheFile.parentFile?.mkdirs()
                    cacheFile.outputStream().use { it.write(newJsonCacheDoc.toString().toByteArray()) }
                } catch (e: Exception) {
                    Log.e("GoShippingLogTag", "Communicator::onAPICallMainContentCompleted() - Error on writing cache file: " + e.message)
                }
            }
        }

        if (errorMsg.isEmpty() && newJsonCacheDoc == null) {
            errorMsg = "Missing input data"
        }

        // --- Updating the UI (no more actions)

        if (errorMsg.isEmpty()) {
            updateLastTimeUts = ts

            updateNextTryUts = ts + UPDATE_CHECK_HOURS * 60 * 60
            // This is always 0 because updateLastTimeUts was just set to ts. The label therefore
            // shows the reloading text until the next timer tick writes the elapsed time.
            val diffTime = ts - updateLastTimeUts
            showLastUpdateStatus(diffTime)

            // loadMainContent runs only when the hash differs. A fetch that returns the same data
            // as the cache updates the timestamps without re-rendering.
            if (updateLastHash != newJsonCacheDoc!!.getString("dataSha1")) {
                updateLastHash = newJsonCacheDoc.getString("dataSha1")
                loadMainContent(newJsonCacheDoc.get("data"))
            }
        } else {
            // Failures at ts 100, 110, 120 and 130 leave [110, 120, 130] after trimming. Since 130
            // − 110 < 60, the next try moves to ts + UPDATE_INTERVAL_ERROR_LONG_RELOAD instead of
            // ts + 5. This checks whether the last three failures fell within
            // UPDATE_BACKOFF_THROTTLE_SEC.
            updateNextTryUts = ts + UPDATE_BACKOFF_RETRY_SEC

            errorThrottlingUts.add(ts)
            if (errorThrottlingUts.size > UPDATE_BACKOFF_THROTTLE_MAX_ITEMS) {
                errorThrottlingUts.removeAt(0)

                if ((ts - errorThrottlingUts[0]) < UPDATE_BACKOFF_THROTTLE_SEC) {
                    updateNextTryUts = ts + CommonUtils.UPDATE_INTERVAL_ERROR_LONG_RELOAD
                }
            }

            showLastUpdateStatus(- 1)
            // Only user-started reloads get a toast; timer-driven failures change only the label.
            if (updateStatus == UPDATE_STATUS_LOADING_AND_INFORMING) {
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            }
        }

        // Reset on both outcomes, so the timer can schedule the next fetch and the button works
        // again.
        updateStatus = UPDATE_STATUS_NONE
        btnLastUpdateReload?.isEnabled = true
        apiCallTask = null
    }

    /**
     * Only the transport result is checked here. Parsing is left to loadResource, which receives
     * an empty error on success.
     */
    override fun onAPICallResourceCompleted (response: APICallResponse) {
        var errorMsg = ""

        // --- Checking for errors (part 1):

        if (!response.success) {
            errorMsg = response.messageString!!
        }

        loadResource(response, errorMsg)
    }

    open fun loadResource(response: APICallResponse, error: String) {
        // This function must be overridden by whatever derived class,
        // in order to handle the resources loaded from the Services.
    }

    /**
     * diffTime is in seconds: 0 shows the reloading text, a positive value shows an elapsed
     * phrase, and a negative value shows the generic error. The branches go from the largest
     * threshold to the smallest, so the first match wins. For example, 3 * SECS_IN_DAY picks index
     * 6 with "#" replaced by 3, while exactly one day picks index 5.
     */
    private fun showLastUpdateStatus(diffTime: Long) {
        if (diffTime == 0L) {
            txtLastUpdateStatus?.text = getString(R.string.communicator_updateInfo_reloading)
        } else if (diffTime > 0) {
            var diffTimeString = getString(R.string.communicator_updateInfo_erraticDates)

            when {
                diffTime >= 31556926L * 2L -> {
                    diffTimeString = dateDiffMsgs[10].replace("#", "" + (diffTime / 31556926L))
                }
                diffTime >= 31556926L -> {
                    diffTimeString = dateDiffMsgs[9]
                }
                diffTime >= 2629744L * 2L -> {
                    diffTimeString = dateDiffMsgs[8].replace("#", (diffTime / 2629744L).toString())
                }
                diffTime >= 2629744L -> {
                    diffTimeString = dateDiffMsgs[7]
                }
                diffTime >= CommonUtils.SECS_IN_DAY * 2L -> {
                    diffTimeString = dateDiffMsgs[6].replace("#", "" + (diffTime / CommonUtils.SECS_IN_DAY))
                }
                diffTime >= CommonUtils.SECS_IN_DAY -> {
                    diffTimeString = dateDiffMsgs[5]
                }
                diffTime >= CommonUtils.SECS_IN_MINUTE * 60L * 2L -> {
                    diffTimeString = dateDiffMsgs[4].replace("#", "" + (diffTime / (CommonUtils.SECS_IN_MINUTE * 60L)))
                }
                diffTime >= CommonUtils.SECS_IN_MINUTE * 60L -> {
                    diffTimeString = dateDiffMsgs[3]
                }
                diffTime >= CommonUtils.SECS_IN_MINUTE * 2L -> {
                    diffTimeString = dateDiffMsgs[2].replace("#", "" + (diffTime / CommonUtils.SECS_IN_MINUTE))
                }
                diffTime >= CommonUtils.SECS_IN_MINUTE -> {
                    diffTimeString = dateDiffMsgs[1]
                }
                diffTime >= 0L -> {
                    diffTimeString = dateDiffMsgs[0]
                }
            }

            // The chosen phrase is inserted into the lastUpdate resource through its format
            // placeholder.
            txtLastUpdateStatus?.text = getString(R.string.communicator_updateInfo_lastUpdate).format(diffTimeString)
        } else {
            txtLastUpdateStatus?.text = getString(R.string.communicator_updateInfo_genericError)
        }
    }

    companion object {
        // If the contents must be reloaded, an error may occur;
        // there's an error throttle mechanism to limit the requests on errors.

        // The data is kept in cache for 24 hours;
        // when this time expires, the contents get reloaded.
        private const val UPDATE_CHECK_HOURS = 24  // hours

        // In case of connection error, the next attempt will be made in 5 seconds.
        private const val UPDATE_BACKOFF_RETRY_SEC = 5 // seconds
        // If the last errors occurred within 60 seconds, the next attempt is delayed by 10 minutes.
        private const val UPDATE_BACKOFF_THROTTLE_MAX_ITEMS = 3 // items
        /**
         * Works with UPDATE_BACKOFF_THROTTLE_MAX_ITEMS: the long delay applies when that many
         * recent failures span less than this many seconds.
         */
        private const val UPDATE_BACKOFF_THROTTLE_SEC = 60 // seconds

        /**
         * These values only need to be distinct; they are compared for equality and never ordered.
         */
        private const val UPDATE_STATUS_NONE = 0
        private const val UPDATE_STATUS_LOADING = 101
        private const val UPDATE_STATUS_LOADING_AND_INFORMING = 102
    }

}
