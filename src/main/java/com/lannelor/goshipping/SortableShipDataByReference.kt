/*
 * Compares SortableShipData entries by reference with compareValues, so a list sorted with it runs
 * in ascending reference order.
 */
package com.lannelor.goshipping

class SortableShipDataByReference : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Sorts by reference, ascending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(a.reference, b.reference)
    }
}
