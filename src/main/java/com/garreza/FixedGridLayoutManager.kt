package com.garreza

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Top-level rather than in a companion: the lists subclass this as `object : ...(this, n)`, and a
// companion here would be the `this` of that constructor call.
private const val TAG = "FixedGridLayoutManager"

/**
 * GridLayoutManager whose layout pass survives the lists' range notifications: RecyclerView's
 * "Inconsistency detected" IndexOutOfBoundsException is caught and logged, and the next layout
 * pass picks up the current data.
 */
open class FixedGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, e.message, e)
        }
    }
}
