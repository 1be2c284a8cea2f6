package com.lannelor.goshipping

import kotlin.comparisons.compareValues

class ShipCatalogueActivityLoadMainContentCompareBy2<T> : Comparator<T> {
    /**
     * Sorts by length, ascending. Any non-SortableShipData element fails the cast.
     */
    override fun compare(a: T, b: T): Int {
        val sdA = a as ShipCatalogueActivity.SortableShipData
        val sdB = b as ShipCatalogueActivity.SortableShipData
        return compareValues(sdA.length, sdB.length)
    }
}
