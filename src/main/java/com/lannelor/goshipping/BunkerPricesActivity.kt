/*
 * Shows a bunker-price table received as JSON, rendering it as a grid of text cells. onCreate sets
 * up the bottom navigation and passes an endpoint name, an API URL and a JSON file name to the
 * inherited initCommunicator. The overridden loadMainContent receives the parsed data and checks
 * its shape. It then removes the intro status text and rebuilds dataContainer as a TableLayout.
 * That table has a bold header row, then data rows with a bold first column, separated by thin
 * lines.
 */
package com.lannelor.goshipping

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class BunkerPricesActivity : Communicator() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bunker_prices)

        CommonUtils.setUpBottomNavigation(
            window, this, findViewById<BottomNavigationView>(R.id.navigation_bar),
            1, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices,
            R.id.navigation_menuitem_demolition_market
        )

        initCommunicator(
            "bunker-prices",
            CommonUtils.makeApiUrl("cmd", "bunker-prices"),
            "bunker-prices.json"
        )
    }

    override fun onResume() {
        super.onResume()

        // Reassigned on every resume, so CommonUtils refers to whichever screen resumed last.
        CommonUtils.activity = this
        CommonUtils.handleOnResume(1, 1, window)
    }

    @Throws(org.json.JSONException::class)
    override fun loadMainContent(jsonData: Any) {
        // Expected shape is [{"maxCols": n, "rows": [[...], ...]}]. Each failed check shows its
        // own code (B1 to B5) in the status text, logs, and returns without touching
        // dataContainer, so any earlier table stays visible. Once txtIntroStatus is null, the
        // status update is a no-op.
        if (dataContainer == null) {
            txtIntroStatus?.text = String.format(getString(R.string.communicator_introStatus_invalidData), "B1")
            Log.e("GoShippingLogTag", "$localClassName::loadMainContent() - Did not find element rows")
            return
        } else if (jsonData !is JSONArray) {
            txtIntroStatus?.text = String.format(getString(R.string.communicator_introStatus_invalidData), "B2")
            Log.e("GoShippingLogTag", "$localClassName::loadMainContent() - Initial element expected to be a JSONArray")
            return
        } else if (jsonData[0] !is JSONObject) {
            txtIntroStatus?.text = String.format(getString(R.string.communicator_introStatus_invalidData), "B3")
            Log.e("GoShippingLogTag", "$localClassName::loadMainContent() - First element expected to be a JSONObject")
            return
        } else if (!jsonData.getJSONObject(0).has("maxCols")) {
            txtIntroStatus?.text = String.format(getString(R.string.communicator_introStatus_invalidData), "B4")
            Log.e("GoShippingLogTag", "$localClassName::loadMainContent() - Did not find element maxCols")
            return
        } else if (!jsonData.getJSONObject(0).has("rows")) {
            txtIntroStatus?.text = String.format(getString(R.string.communicator_introStatus_invalidData), "B5")
            Log.e("GoShippingLogTag", "$localClassName::loadMainContent() - Did not find element rows")
            return
        }
        // Runs only on the first successful load. Afterwards the field is null, so later loads
        // skip this block.
        if (txtIntroStatus != null) {
            (txtIntroStatus?.parent as ViewGroup).removeView(txtIntroStatus)
            txtIntroStatus = null
        }

        val jsonMeta = jsonData[0] as JSONObject
        val maxCols = jsonMeta.getInt("maxCols")

        val rows = jsonMeta.getJSONArray("rows")

        // Clearing first makes a reload replace the previous table rather than append to it.
        dataContainer!!.removeAllViews()
        val mainTable = TableLayout(this)
        dataContainer!!.addView(mainTable)

        val numberOfRows = rows.length()
        var rowIndex = 0
        var colIndex: Int
        // Row 0 is the header, and every later row is preceded by a separator row.
        while (rowIndex < numberOfRows) {
            if (rowIndex > 0) {
                val separatorRow = TableRow(this)
                mainTable.addView(
                    separatorRow,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                val separatorTextView = View(this)
                separatorTextView.setBackgroundResource(R.color.article_separator_bg)

                val separatorRowLayoutParams = TableRow.LayoutParams()
                // A 2-pixel line that spans every column. For example, maxCols 4 gives one cell as
                // wide as four data cells.
                separatorRowLayoutParams.height = 2
                separatorRowLayoutParams.span = maxCols

                separatorRow.addView(separatorTextView, separatorRowLayoutParams)
            }

            // Each row must itself be a JSONArray, otherwise this cast throws ClassCastException.
            val row = rows[rowIndex] as JSONArray
            val newRow = TableRow(this)
            mainTable.addView(
                newRow,
                TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
            )

            colIndex = 0
            // Always emits exactly maxCols cells. Short rows are padded with single-space cells,
            // and entries past maxCols are dropped. For example, maxCols 3 with ["Port","500"]
            // gives the cells Port, 500 and a blank.
            while (colIndex < maxCols) {
                // Header cells are bold on the header background, and every header column after
                // the first is centered.
                if (rowIndex == 0) {
                    val textView = TextView(this)
                    // getString also turns numeric entries into their text form.
                    textView.text = if (colIndex < row.length()) row.getString(colIndex) else " "
                    textView.setPadding(10, 20, 10, 20)
                    textView.typeface = Typeface.DEFAULT_BOLD
                    textView.setBackgroundResource(R.color.article_top_bg)
                    if (colIndex > 0) textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    newRow.addView(textView)
                } else if (colIndex == 0) {
                    val textView = TextView(this)
                    textView.text = if (colIndex < row.length()) row.getString(colIndex) else " "
                    textView.setPadding(10, 20, 10, 20)
                    textView.typeface = Typeface.DEFAULT_BOLD
                    newRow.addView(textView)
                } else {
                    val textView = TextView(this)
                    textView.text = if (colIndex < row.length()) row.getString(colIndex) else " "
                    textView.setPadding(10, 20, 10, 20)
                    textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    newRow.addView(textView)
                }
                colIndex++
            }
            rowIndex++
        }
    }
}
