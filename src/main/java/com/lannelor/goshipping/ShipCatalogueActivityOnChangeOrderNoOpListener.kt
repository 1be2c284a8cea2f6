package com.lannelor.goshipping

import android.content.DialogInterface

/**
 * Dialog click listener that does nothing, whichever button or index is clicked.
 */
internal object ShipCatalogueActivityOnChangeOrderNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
}
