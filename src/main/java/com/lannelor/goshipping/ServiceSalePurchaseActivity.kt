package com.lannelor.goshipping

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * Shows the sale and purchase service screen under the shared bottom navigation and sets itself as
 * CommonUtils.activity on each resume. Back closes it with or without a transition.
 */
class ServiceSalePurchaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_sale_purchase)
        CommonUtils.setUpBottomNavigation(window, this, findViewById(R.id.navigation_bar), 0, R.id.navigation_menuitem_home, R.id.navigation_menuitem_bunker_prices, R.id.navigation_menuitem_demolition_market)
    }

    override fun onResume() {
        super.onResume()
        CommonUtils.activity = this
        CommonUtils.handleOnResume(0, 3, window)
    }

    fun onBtnBackClick(view: View) {
        // A transition close needs lastActivityLevel above -1 and API 21 or later, where
        // finishAfterTransition exists. Any other case falls back to finish.
        if (CommonUtils.lastActivityLevel > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition() else finish()
    }
}
