package com.lannelor.goshipping

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A ScrollView that reports each draw, with its scroll position, to the listener given with
 * setListener.
 */
class FeedbackScrollView(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    interface InteractionListener {
        fun onScrollViewDraw(scrollY: Int)
    }

    private var listener: InteractionListener? = null

    fun setListener(listener: InteractionListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        listener?.onScrollViewDraw(scrollY)
    }
}
