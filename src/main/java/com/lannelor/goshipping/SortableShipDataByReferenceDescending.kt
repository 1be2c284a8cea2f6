package com.lannelor.goshipping

class SortableShipDataByReferenceDescending : Comparator<ShipCatalogueActivity.SortableShipData> {
    /**
     * Arguments are swapped, so this sorts by reference descending.
     */
    override fun compare(a: ShipCatalogueActivity.SortableShipData, b: ShipCatalogueActivity.SortableShipData): Int {
        return compareValues(b.reference, a.reference)
    }
}
