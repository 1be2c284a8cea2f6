/*
 * Builds a demolition-market screen from a JSON array that is passed to loadMainContent, an
 * override of Communicator. Each array element becomes an HTML text block, a wrapping grid of
 * titled boxes, or a history table that pages sideways. For the history, loadMainContent stores
 * the rows in historyData in row-major order and measures each column into historyColWidths. It
 * then creates the FrameLayout host and calls createHistoryTable(1). The arrow buttons call
 * createHistoryTable again with a start column shifted by one, and the table is rebuilt from those
 * cached fields. So the history fields are shared state, and they must be filled before
 * createHistoryTable first runs.
 */
package com.lannelor.goshipping

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

class DemolitionMarketActivity : Communicator() {

    /**
     * Host for the history table, set in loadMainContent just before the first createHistoryTable
     * call. createHistoryTable dereferences it with !!, so calling it earlier throws.
     */
    var historyParentView: FrameLayout? = null

    /**
     * Columns per history row, taken from maxCols and including the label column 0. Every row in
     * historyData is padded or cut to exactly this many cells.
     */
    var historyColCount: Int = 0
    var historyRowCount: Int = 0

    /**
     * First visible data column. createHistoryTable keeps it at 1 or more because column 0 is
     * always drawn as the row label.
     */
    var historyStartCol: Int = 0
    var historyEndCol: Int = 0
    /**
     * Pixel paddings for each cell. Twice the left/right value is added to every measured column
     * width, so the fit check matches the padded TextViews.
     */
    val historyCellPaddingLeftRight: Int = 10
    val historyCellPaddingTopBottom: Int = 20
    /**
     * Flat row-major cell texts: the cell at row r, column c sits at r * historyColCount + c. With
     * 4 columns, row 2 column 3 is index 11.
     */
    val historyData = ArrayList<String>()
    /**
     * One width per column: the widest measured text in that column plus both side paddings.
     * createHistoryTable uses these to decide how many columns fit.
     */
    val historyColWidths = ArrayList<Int>()
    var historyCellTextHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById lookup for the navigation bar below.
        this.setContentView(R.layout.activity_demolition_market)

        // Bottom navigation
        CommonUtils.setUpBottomNavigation(this.window, this, this.findViewById<BottomNavigationView>(R.id.navigation_bar), 2,
                R.id.navigation_menuitem_home,
                R.id.navigation_menuitem_bunker_prices,
                R.id.navigation_menuitem_demolition_market)

        // Initialize command provider
        this.initCommunicator("demolition-market", CommonUtils.makeApiUrl("cmd", "demolition-market"), "demolition-market.json")
    }

    override fun onResume() {
        super.onResume()
        CommonUtils.activity = this

        CommonUtils.handleOnResume(1,1, this.window)
    }

    /**
     * Rebuilds the history table, showing as many columns starting at selCol as fit on the screen.
     *
     * @param selCol first data column to show
     */
    private fun createHistoryTable(selCol: Int) {
        // Keeps the start column within 1..historyColCount-1. With 6 columns, a selCol of 9
        // becomes 5 and a selCol of 0 becomes 1.
        this.historyStartCol = selCol
        if (this.historyStartCol >= this.historyColCount) {
            this.historyStartCol = this.historyColCount-1
        }
        if (this.historyStartCol < 1) {
            this.historyStartCol = 1
        }

        // Calc end col
        var summedWidth: Int
        var lastCol = this.historyStartCol
        // Usable width in pixels: the screen width minus 100 dp scaled by density. The result is a
        // Float, so the Int sums below are compared as floats.
        var availableWidth = CommonUtils.getScreenWidth(this) - (100 * this.getResources().getDisplayMetrics().density)

        // The label column and the start column are counted without any fit test, so at least one
        // data column is shown even on a very narrow screen.
        summedWidth = this.historyColWidths[0] + this.historyColWidths[this.historyStartCol]
        // Adds columns to the right while they fit. lastCol ends as the last visible column.
        while (lastCol < (this.historyColCount-1)) {
            // Example: widths [80, 60, 60, 60, 60] and 250 available, starting at 1. The sum
            // starts at 140 and adding column 2 gives 200. Column 3 would make 260, so the loop
            // stops with lastCol 2.
            if (!((summedWidth + this.historyColWidths[lastCol + 1]) <= availableWidth)) {
                break
            }
            summedWidth += this.historyColWidths[lastCol + 1]
            lastCol += 1
        }
        // Once the last column is shown, fills leftover space with columns to the left, so
        // scrolling to the end never leaves a half-empty table. This can move the start column
        // left of selCol.
        while (this.historyStartCol > 1 && lastCol == this.historyColCount - 1) {
            // Example with the same widths, starting at 4: the sum is 140 and lastCol is already
            // the final column 4. Adding column 3 gives 200 and moves the start to 3. Column 2
            // would make 260, so the loop stops.
            if (!((summedWidth + this.historyColWidths[this.historyStartCol - 1]) <= availableWidth)) {
                break
            }
            summedWidth += this.historyColWidths[this.historyStartCol - 1]
            this.historyStartCol -= 1
        }

        // Visible data columns, plus the label column, plus two arrow or border cells. Start 3 and
        // lastCol 5 give 3 + 1 + 2 = 6, which the separator spans.
        var maxCellCols = (lastCol - this.historyStartCol) + 1 + 1 + 2

        // The old table is discarded, so each call, including those from the arrow buttons, builds
        // a fresh TableLayout from the cached fields.
        this.historyParentView!!.removeAllViews()
        val tl = TableLayout(this)
        historyParentView!!.addView(tl)

        val cellPadding = this.historyCellPaddingLeftRight

        // Row 0 is the header. Every later row is preceded by a 2-pixel separator row whose single
        // view spans all maxCellCols cells.
        for (ix in 0 until historyRowCount) {
            if (ix >0) {
                // Separating bar
                val sepRow = TableRow(this)
                tl.addView(sepRow, TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT))
                val tv = View(this)
                tv.setBackgroundResource(R.color.article_separator_bg)
                var lp = TableRow.LayoutParams()
                lp.height = 2
                lp.span = maxCellCols
                sepRow.addView(tv, lp)
            }

            // Table row
            val tr = TableRow(this)
            tl.addView(tr, TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT))
            for (ix2 in 0 until historyColCount) {
                // Column 0 is always rendered. Data columns outside historyStartCol..lastCol
                // produce no cell at all.
                if (((ix2 > 0) && (ix2 < this.historyStartCol)) || ((ix2 > 0) && (ix2 > lastCol))) {
                    // Table cell - Is not visible in current scroll mode - Just ignore.
                }
                else {
                    // In the header, an arrow cell is placed before the first visible column and
                    // after the last one. Data rows put blank TextViews in those same positions,
                    // so all rows have the same cell count.
                    if (ix==0) {
                        // Table cell - Not clickable
                        if (ix2 == this.historyStartCol) {
                            // Left space sign
                            var isScrollableLeft = this.historyStartCol > 1
                            // The wrapper supplies the padding and header background that the
                            // zero-padded ImageButton lacks.
                            val widgetContainer = FrameLayout(this)
                            widgetContainer.setPadding(this.historyCellPaddingLeftRight, this.historyCellPaddingTopBottom, this.historyCellPaddingLeftRight, this.historyCellPaddingTopBottom)
                            widgetContainer.setBackgroundResource(R.color.article_top_bg)
                            tr.addView(widgetContainer)

                            // Add ImageButton
                            val btnWidget = ImageButton(this)
                            btnWidget.setImageResource(if (isScrollableLeft) R.drawable.ic_arrow_left else R.drawable.ic_arrow_left_disabled)
                            btnWidget.setPadding(0, 0, 0, 0)
                            // The left arrow is active only when columns 2 or higher are hidden to
                            // the left. Otherwise it shows the disabled icon and ignores taps.
                            if (isScrollableLeft) {
                                btnWidget.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // Reads historyStartCol when the tap happens, which is the
                                        // start column set by the most recent rebuild.
                                        createHistoryTable(historyStartCol - 1)
                                    }
                                })
                            } else {
                                // No further left
                                btnWidget.isEnabled = false
                                btnWidget.isClickable = false
                            }
                            widgetContainer.addView(btnWidget)
                        }
                        val tv = TextView(this)
                        // Index of this header cell in the flat array. For the header, ix is 0, so
                        // this is simply ix2.
                        tv.setText(historyData[(ix * historyColCount) + ix2])
                        tv.setPadding(cellPadding, this.historyCellPaddingTopBottom, cellPadding, this.historyCellPaddingTopBottom)
                        tv.setTypeface(Typeface.DEFAULT_BOLD)
                        tv.setBackgroundResource(R.color.article_top_bg)
                        // Column 0 keeps the default gravity, so labels stay left-aligned while
                        // the data headings are centred.
                        if (ix2 > 0) {
                            tv.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                        }
                        tr.addView(tv)
                        if (ix2 == lastCol) {
                            // The right arrow is active only while columns remain beyond lastCol.
                            var isScrollableRight = lastCol < this.historyColCount - 1
                            val widgetContainer = FrameLayout(this)
                            widgetContainer.setPadding(this.historyCellPaddingLeftRight, this.historyCellPaddingTopBottom, this.historyCellPaddingLeftRight, this.historyCellPaddingTopBottom)
                            widgetContainer.setBackgroundResource(R.color.article_top_bg)
                            tr.addView(widgetContainer)

                            // Add ImageButton
                            val btnWidget = ImageButton(this)
                            btnWidget.setImageResource(if (isScrollableRight) R.drawable.ic_arrow_right else R.drawable.ic_arrow_right_disabled)
                            btnWidget.setPadding(0, 0, 0, 0)
                            if (isScrollableRight) {
                                btnWidget.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // Moves the window right by one. The fit loop then
                                        // recomputes lastCol, and once the end is reached the
                                        // backfill loop may move the start left again.
                                        createHistoryTable(historyStartCol + 1)
                                    }
                                })
                            } else {
                                // No further right
                                btnWidget.isEnabled = false
                                btnWidget.isClickable = false
                            }
                            widgetContainer.addView(btnWidget)
                        }
                    }
                    else {
                      // Label cells in column 0 are bold but have no header background.
                      if (ix2==0) {
                          // Table cell - Row description
                          val tv = TextView(this)
                          tv.setText(historyData[(ix*historyColCount)+ix2])
                          tv.setPadding(cellPadding, this.historyCellPaddingTopBottom, cellPadding, this.historyCellPaddingTopBottom)
                          tv.setTypeface(Typeface.DEFAULT_BOLD)
                          tr.addView(tv)
                      }
                      else {
                          // Table cell - Static data
                          if (ix2 == this.historyStartCol) {
                              // Left border (empty) cell
                              var tv = TextView(this)
                              // This blank cell sits under the left arrow of the header row.
                              tv.setText(" ")
                              tr.addView(tv)
                          }

                          val tv = TextView(this)
                          tv.setText(historyData[(ix*historyColCount)+ix2])
                          tv.setPadding(cellPadding, this.historyCellPaddingTopBottom, cellPadding, this.historyCellPaddingTopBottom)
                          tv.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                          tr.addView(tv)

                          if (ix2 == lastCol) {
                              // Right border (empty) cell
                              var tv = TextView(this)
                              // This blank cell sits under the right arrow of the header row.
                              tv.setText(" ")
                              tr.addView(tv)
                          }
                      }
                    }
                }
            }
        }
    }

    override fun loadMainContent(jsonData: Any) {
        // Without a container nothing can be shown, so the intro status reports code D1 and
        // loading stops.
        if (this.dataContainer == null) {
            if (this.txtIntroStatus != null) {
                this.txtIntroStatus!!.text = String.format(this.getString(R.string.communicator_introStatus_invalidData), "D1")
            }
            Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Did not find element rows")
            return
        }

        // The top level must be an array of sections. Any other value reports code D2 and shows
        // nothing.
        if (jsonData !is JSONArray) {
            if (this.txtIntroStatus != null) {
                this.txtIntroStatus!!.text = String.format(this.getString(R.string.communicator_introStatus_invalidData), "D2")
            }
            Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Initial element expected to be a JSONArray")
            return
        }

        // Once the data is valid, the intro status view is removed and the field is set to null.
        // Later loads therefore skip this removal, and the error branches above cannot update it.
        if (this.txtIntroStatus!=null) {
            (this.txtIntroStatus!!.parent as ViewGroup).removeView(this.txtIntroStatus)
            this.txtIntroStatus = null
        }
        // Clears the output of any earlier load so that sections are not added twice.
        this.dataContainer!!.removeAllViews()

        // Write data into view
        for (ix in 0 until jsonData.length()) {
            val elementVal: Any = jsonData.get(ix)
            // A non-object entry is logged and skipped, and the remaining sections are still
            // rendered.
            if (elementVal !is JSONObject) {
                Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Data section was expected to be a valid JSON object")
                continue
            }

            val elementObj: JSONObject = elementVal

            // A missing type yields an empty string, which matches no branch and ends in the
            // unknown-type log.
            var elType = elementObj.optString("type", "")
            if (elType == "text") {
                val content = elementObj.optString("content", "")
                val txv = TextView(this)
                this.dataContainer!!.addView(txv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24
                // (N). Older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txv.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    // into legacy fromHtml
                    txv.setText(Html.fromHtml(content))
                }
            }
            else if (elType == "demolition-market-overview") {
                // A missing or non-array sub_groups skips only this section.
                if (!elementObj.has("sub_groups")) {
                    Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Overview - Missing section sub_groups")
                    continue
                }
                val subGroupsElement: Any = elementObj.get("sub_groups")
                if (subGroupsElement !is JSONArray) {
                    Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Overview - Section sub_groups expected to be an array")
                    continue
                }
                val arrayCntView = FlexboxLayout(this)
                arrayCntView.setFlexWrap(FlexWrap.WRAP) // Break line of a group if there isn't enough space to place it horizontally.
                this.dataContainer!!.addView(arrayCntView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))

                for (ix2 in 0 until subGroupsElement.length()) {
                    // Each sub-group is cast to JSONObject. Any other value throws, which ends the
                    // whole load instead of skipping the entry.
                    val elementObj2 = subGroupsElement.get(ix2) as JSONObject
                    val title = elementObj2.optString("title", "")
                    val content = elementObj2.optString("content", "")

                    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    // The right and bottom margins keep space between boxes as the flexbox wraps
                    // them onto new lines.
                    lp.setMargins(0, 0, 20, 20)

                    val layout = LinearLayout(this)
                    layout.orientation = LinearLayout.VERTICAL
                    layout.setGravity(Gravity.CENTER_HORIZONTAL)
                    layout.setBackgroundResource(R.drawable.demolition_market_overview_style)
                    layout.setPadding(40, 30 , 40, 30)
                    arrayCntView.addView(layout, lp)

                    val lpTitle = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    lpTitle.setMargins(0,0,0,15)
                    val h3View = TextView(this)
                    // The box title uses the h1 colour and pixel size from resources.
                    h3View.setTextColor(this.getResources().getColor(R.color.h1))
                    h3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.h1_font_size))
                    layout.addView(h3View, lpTitle)

                    val contentView = TextView(this)
                    contentView.setGravity(Gravity.CENTER_HORIZONTAL)
                    layout.addView(contentView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT))

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        h3View.text = Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT)
                        contentView.text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        // into legacy fromHtml
                        h3View.text = Html.fromHtml(title)
                        contentView.text = Html.fromHtml(content)
                    }
                }
            }
            else if (elType == "demolition-market-history") {
                // Both rows and maxCols are required. Without either, this history section is
                // skipped.
                if (!elementObj.has("rows")) {
                    Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - History - Missing element rows")
                    continue
                }
                if (!elementObj.has("maxCols")) {
                    Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - History - Missing element maxCols")
                    continue
                }
                // maxCols, not the length of each row, sets the column count. Longer rows are cut
                // and shorter ones are padded.
                this.historyColCount = elementObj.getInt("maxCols")
                val rowsValue = elementObj.getJSONArray("rows")
                this.historyRowCount = rowsValue.length()

                // Drop data of a previously loaded history
                this.historyData.clear()
                this.historyColWidths.clear()

                // Parse data into cache
                for (ix2 in 0 until historyRowCount) {
                    // Each row must be a JSON array. Any other value makes the cast throw.
                    val rowArr = rowsValue.get(ix2) as JSONArray
                    for (ix3 in 0 until historyColCount) {
                        var ixVal: String = " "
                        // Cells that are missing past the row's end, or that are JSON null, become
                        // a single space.
                        if ((ix3 < rowArr.length()) && !rowArr.isNull(ix3)) {
                            ixVal = rowArr.optString(ix3, " ")
                        }
                        // The top-left corner cell is always blank, whatever the JSON holds there.
                        if ((ix2 == 0) && (ix3 == 0)) {
                            ixVal = " "
                        }
                        this.historyData.add(ixVal)
                    }
                }

                // The Paint uses a default TextView's text size, so its measurements approximate
                // how wide the cells will render.
                val txPaint = Paint()
                txPaint.setTextSize(TextView(this).getTextSize())
                val textBound = Rect()
                // Only the first character is measured, because the end index is 1. The result is
                // stored as the cell text height.
                txPaint.getTextBounds("ABC", 0, 1, textBound)
                this.historyCellTextHeight = abs(textBound.bottom - textBound.top)

                var summedLen = 0f
                var itWidth: Float
                // Each column's width is the largest measured width of its text across all rows,
                // header included. For example, widths of 42.7 and 55.2 give 55 + 2 × 10 = 75.
                for (ix2 in 0 until historyColCount) {
                    summedLen = 0f
                    for (ix3 in 0 until historyRowCount) {
                        itWidth = txPaint.measureText(historyData[(ix3*historyColCount) + ix2])
                        if (itWidth > summedLen) {
                            summedLen = itWidth
                        }
                    }
                    this.historyColWidths.add(summedLen.toInt() + (2 * this.historyCellPaddingLeftRight))
                }

                // The history host sits centred in the container. It is stored in
                // historyParentView before the first build, so later rebuilds replace only its
                // contents.
                val cntTable = FrameLayout(this)
                val tableParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                tableParams.gravity = Gravity.CENTER_HORIZONTAL
                this.historyParentView = cntTable
                this.dataContainer!!.addView(cntTable, tableParams)
                // The first build starts at data column 1, the leftmost scroll position.
                createHistoryTable(1)
            }
            else {
                // Sections of an unrecognised type are logged and skipped. Later sections still
                // load.
                Log.e("GoShippingLogTag", this.localClassName + "::loadMainContent() - Unknown section type: " + elType)
            }
        }
    }
}
