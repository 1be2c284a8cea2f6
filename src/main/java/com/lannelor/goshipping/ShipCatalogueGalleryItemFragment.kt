/*
 * Shows one gallery page, identified by a position passed in through newInstance's arguments. The
 * fragment loads no images itself. When its view is created, it hands its two ImageViews and its
 * position to the host. It reports taps on the whole view and tells the host to drop the position
 * on detach. The host context must implement InteractionListener, or every callback is skipped and
 * an error is logged.
 */
package com.lannelor.goshipping

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class ShipCatalogueGalleryItemFragment : android.support.v4.app.Fragment() {
    private var listener: InteractionListener? = null
    /**
     * Stays -1 until onCreate reads the arguments.
     */
    private var position = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // The !! throws if the fragment was built without newInstance.
        position = args!!.getInt(BUNDLE_KEY_POSITION)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ship_catalogue_gallery_item, container, false)
        view.setOnClickListener{ _ -> listener?.onShipCatalogueGalleryItemClick() }

        val imageViewMain = view.findViewById<ImageView>(R.id.image_main)
        val imageViewHelper = view.findViewById<ImageView>(R.id.image_helper)
        // onAttach runs before this, so the listener is already set when a host is present.
        listener?.onShipCatalogueGalleryItemAdd(position, imageViewMain, imageViewHelper)

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InteractionListener)
            listener = context
        else
            Log.e("GoShippingLogTag", "ShipCatalogueGalleryItemFragment::onAttach() - Must implement InteractionListener")
    }

    override fun onDetach() {
        // Called before the listener is cleared so the host can release this position.
        listener?.onShipCatalogueGalleryItemRemove(position)
        super.onDetach()
        listener = null
    }

    interface InteractionListener {
        fun onShipCatalogueGalleryItemClick()
        fun onShipCatalogueGalleryItemAdd(position: Int, imageViewMain: ImageView, imageViewHelper: ImageView)
        fun onShipCatalogueGalleryItemRemove(position: Int)
    }

    companion object {
        private const val BUNDLE_KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(position: Int): ShipCatalogueGalleryItemFragment {
            val fragment = ShipCatalogueGalleryItemFragment()
            with(fragment) {
                // Arguments set here are kept when the system recreates the fragment, so the
                // position survives.
                arguments = Bundle()
                arguments?.putInt(BUNDLE_KEY_POSITION, position)
            }
            return fragment
        }
    }
}
