/*
 * Displays the news item template layout by itself as a screen.
 */
package com.lannelor.goshipping

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class GonewsTemplateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_gonews_item)
    }
}
