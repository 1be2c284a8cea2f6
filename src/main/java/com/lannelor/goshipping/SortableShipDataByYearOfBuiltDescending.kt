package com.lannelor.goshipping

class SortableShipDataByYearOfBuiltDescending : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Arguments are swapped, so this sorts by yearOfBuilt descending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(b.yearOfBuilt, a.yearOfBuilt)
    }
}
