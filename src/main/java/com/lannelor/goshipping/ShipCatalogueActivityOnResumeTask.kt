package com.lannelor.goshipping

import java.util.TimerTask

// once the scheduled viewport update time has passed, recalculates the item sizes on the UI thread
class ShipCatalogueActivityOnResumeTask(internal val activity: ShipCatalogueActivity) : TimerTask() {
    var working = false

    override fun run() {
        // A dataViewportNextUpdate of zero or less means no update is scheduled.
        if (activity.dataViewportNextUpdate > 0 && System.currentTimeMillis() >= activity.dataViewportNextUpdate && !working) {
            working = true
            // run() executes on the Timer thread, so size recalculation is posted to the UI
            // thread.
            // working is cleared by that runnable once the recalculation has run.
            activity.runOnUiThread(ShipCatalogueActivityOnResumeTaskRun(this))
        }
    }
}
