/*
 * Displays the ship category item layout in its own activity, with no data bound.
 */
package com.lannelor.goshipping

import android.os.Bundle

class ShipCategoryTemplateActivity : android.support.v7.app.AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_ship_category_item)
    }
}
