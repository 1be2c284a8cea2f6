/*
 * Shows the layout R.layout.template_contact_list_item as the activity's whole screen, with no
 * further logic.
 */
package com.lannelor.goshipping

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class ContactListTemplateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_contact_list_item)
    }

}
