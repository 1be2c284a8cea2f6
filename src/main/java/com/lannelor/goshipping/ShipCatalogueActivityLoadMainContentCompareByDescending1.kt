package com.lannelor.goshipping

import kotlin.comparisons.compareValues

class ShipCatalogueActivityLoadMainContentCompareByDescending1<T> : Comparator<T> {
    /**
     * Arguments are swapped, so this sorts by reference descending. Any non-SortableShipData
     * element fails the cast.
     */
    override fun compare(a: T, b: T): Int {
        val sdA = a as ShipCatalogueActivity.SortableShipData
        val sdB = b as ShipCatalogueActivity.SortableShipData
        return compareValues(sdB.reference, sdA.reference)
    }
}
