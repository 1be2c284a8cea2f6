/*
 * Displays the ship catalogue item layout in its own activity, with no data bound.
 */
package com.lannelor.goshipping

import android.os.Bundle

class ShipCatalogueTemplateActivity : android.support.v7.app.AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_ship_catalogue_item)
    }
}
