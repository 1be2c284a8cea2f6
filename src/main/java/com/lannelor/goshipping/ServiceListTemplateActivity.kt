/*
 * Displays the service list row template layout by itself, with no data bound.
 */
package com.lannelor.goshipping

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class ServiceListTemplateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_service_list)
    }
}
