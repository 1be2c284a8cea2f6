/*
 * Compares SortableShipData entries by yearOfBuilt with compareValues, so a list sorted with it
 * starts at the lowest year.
 */
package com.lannelor.goshipping

class SortableShipDataByYearOfBuilt : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Sorts by yearOfBuilt, ascending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(a.yearOfBuilt, b.yearOfBuilt)
    }
}
