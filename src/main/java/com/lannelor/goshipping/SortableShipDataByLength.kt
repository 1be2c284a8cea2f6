/*
 * Compares SortableShipData entries by length with compareValues, so a list sorted with it runs
 * from the smallest length up.
 */
package com.lannelor.goshipping

class SortableShipDataByLength : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Sorts by length, ascending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(a.length, b.length)
    }
}
