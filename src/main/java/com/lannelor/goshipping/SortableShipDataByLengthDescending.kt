package com.lannelor.goshipping

class SortableShipDataByLengthDescending : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Arguments are swapped, so this sorts by length descending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(b.length, a.length)
    }
}
