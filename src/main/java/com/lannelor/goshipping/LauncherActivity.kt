/*
 * Shows a splash layout and, after 2000 ms, opens MainActivity, with a scene transition on
 * Lollipop or later and a plain start before that. The delayed block runs on the main thread
 * through a Handler. The launcher then finishes itself.
 */
package com.lannelor.goshipping

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        Handler().postDelayed({
            // Left with Back during the delay: nothing more to open.
            if (isFinishing) return@postDelayed
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            else {
                val options = ActivityOptions.makeSceneTransitionAnimation(this)
                startActivity(Intent(this, MainActivity::class.java), options.toBundle())
            }
            // Finishing takes the splash screen off the back stack, so Back from MainActivity does
            // not return to it.
            finish()
        }, 2000)
    }
}
