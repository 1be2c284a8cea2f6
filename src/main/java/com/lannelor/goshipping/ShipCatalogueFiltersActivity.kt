/*
 * Lets the user edit eight range filters and returns them to the caller as an activity result. The
 * ranges are length, DWT, year of build and BHP, each with a from and a to bound. onCreate binds
 * the fields and fills them from the launching intent's extras, which must be present.
 * onApplyClick returns the trimmed text under the same companion keys with RESULT_OK, while
 * onCancelClick returns RESULT_CANCELED with no data. Because input and output share keys, a
 * caller can pass a previous result straight back in to reopen the screen with the same values.
 */
package com.lannelor.goshipping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

class ShipCatalogueFiltersActivity : android.support.v7.app.AppCompatActivity() {
    lateinit var txtLengthFrom: EditText
    lateinit var txtLengthTo: EditText
    lateinit var txtDwtFrom: EditText
    lateinit var txtDwtTo: EditText
    lateinit var txtYearOfBuiltFrom: EditText
    lateinit var txtYearOfBuiltTo: EditText
    lateinit var txtBhpFrom: EditText
    lateinit var txtBhpTo: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ship_catalogue_filters)

        txtLengthFrom = findViewById(R.id.length_from)
        txtLengthTo = findViewById(R.id.length_to)
        txtDwtFrom = findViewById(R.id.dwt_from)
        txtDwtTo = findViewById(R.id.dwt_to)
        txtYearOfBuiltFrom = findViewById(R.id.yearOfBlt_from)
        txtYearOfBuiltTo = findViewById(R.id.yearOfBlt_to)
        txtBhpFrom = findViewById(R.id.bhp_from)
        txtBhpTo = findViewById(R.id.bhp_to)

        // restore existing filter parameters
        val bundle = intent.extras
        // The !! throws if the activity is started without any extras. A missing key only makes
        // getString return null, which a TextView shows as an empty field.
        txtLengthFrom.setText(bundle!!.getString(BUNDLE_LENGTH_FROM))
        txtLengthTo.setText(bundle.getString(BUNDLE_LENGTH_TO))
        txtDwtFrom.setText(bundle.getString(BUNDLE_DWT_FROM))
        txtDwtTo.setText(bundle.getString(BUNDLE_DWT_TO))
        txtYearOfBuiltFrom.setText(bundle.getString(BUNDLE_YEAROFBLT_FROM))
        txtYearOfBuiltTo.setText(bundle.getString(BUNDLE_YEAROFBLT_TO))
        txtBhpFrom.setText(bundle.getString(BUNDLE_BHP_FROM))
        txtBhpTo.setText(bundle.getString(BUNDLE_BHP_TO))
    }

    /**
     * Finishes with RESULT_CANCELED and no intent, so any edits made on this screen are discarded.
     */
    fun onCancelClick(view: View) : Unit {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun onApplyClick(view: View) : Unit {
        val resultIntent = Intent()
        // Values go back as trimmed strings with no parsing or range check, so an empty field
        // returns an empty string and "  12 " returns "12".
        resultIntent.putExtra(BUNDLE_LENGTH_FROM, txtLengthFrom.text.toString().trim())
        resultIntent.putExtra(BUNDLE_LENGTH_TO, txtLengthTo.text.toString().trim())
        resultIntent.putExtra(BUNDLE_DWT_FROM, txtDwtFrom.text.toString().trim())
        resultIntent.putExtra(BUNDLE_DWT_TO, txtDwtTo.text.toString().trim())
        resultIntent.putExtra(BUNDLE_YEAROFBLT_FROM, txtYearOfBuiltFrom.text.toString().trim())
        resultIntent.putExtra(BUNDLE_YEAROFBLT_TO, txtYearOfBuiltTo.text.toString().trim())
        resultIntent.putExtra(BUNDLE_BHP_FROM, txtBhpFrom.text.toString().trim())
        resultIntent.putExtra(BUNDLE_BHP_TO, txtBhpTo.text.toString().trim())

        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Each key is used both to read the incoming extras and to write the returned ones.
     */
    companion object {
        const val BUNDLE_LENGTH_FROM = "length_from"
        const val BUNDLE_LENGTH_TO = "length_to"
        const val BUNDLE_DWT_FROM = "dwt_from"
        const val BUNDLE_DWT_TO = "dwt_to"
        const val BUNDLE_YEAROFBLT_FROM = "yearOfBlt_from"
        const val BUNDLE_YEAROFBLT_TO = "yearOfBlt_to"
        const val BUNDLE_BHP_FROM = "bhp_from"
        const val BUNDLE_BHP_TO = "bhp_to"
    }
}
