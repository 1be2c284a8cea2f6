package com.lannelor.goshipping

import kotlin.comparisons.compareValues

class ShipCatalogueActivityLoadMainContentCompareBy1<T> : Comparator<T> {
    /**
     * Sorts by yearOfBuilt, ascending. Elements must be SortableShipData or the cast throws.
     */
    override fun compare(a: T, b: T): Int {
        val sdA = a as ShipCatalogueActivity.SortableShipData
        val sdB = b as ShipCatalogueActivity.SortableShipData
        return compareValues(sdA.yearOfBuilt, sdB.yearOfBuilt)
    }
}
