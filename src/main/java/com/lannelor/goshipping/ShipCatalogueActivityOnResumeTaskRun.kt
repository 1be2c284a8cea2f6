/*
 * On the UI thread, recalculates catalogue item sizes, then clears the task's working flag.
 */
package com.lannelor.goshipping

internal class ShipCatalogueActivityOnResumeTaskRun(
        private val task: ShipCatalogueActivityOnResumeTask) : Runnable {
    override fun run() {
        task.activity.calculateDataItemSizes()
        task.working = false
    }
}
