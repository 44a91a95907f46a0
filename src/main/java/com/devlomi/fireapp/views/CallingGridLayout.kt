package com.devlomi.fireapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout

/**
 * The remote video views of a call, keyed by uid: one column for one view, two beyond.
 */
class CallingGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GridLayout(context, attrs) {

    private val remoteViews = LinkedHashMap<Int, View>()

    /**
     * Adds the view once and shows the grid. A view still held by another parent is moved here.
     */
    fun addRemoteView(uid: Int, view: View) {
        visibility = View.VISIBLE
        if (remoteViews.containsKey(uid)) return
        (view.parent as? ViewGroup)?.removeView(view)
        remoteViews[uid] = view
        updateColumns()
        addView(view, LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f)).apply { width = 0; height = 0 })
    }

    fun removeRemoteView(uid: Int) {
        remoteViews.remove(uid)?.let { removeView(it) }
        updateColumns()
    }

    private fun updateColumns() {
        columnCount = if (remoteViews.size > 1) 2 else 1
    }
}
