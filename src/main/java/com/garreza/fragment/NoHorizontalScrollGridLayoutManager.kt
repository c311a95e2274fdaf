package com.garreza.fragment

import android.content.Context

import com.garreza.FixedGridLayoutManager

/**
 * GridLayoutManager que não permite o scroll no eixo horizontal
 * @param context
 * @param spanCount
 */
class NoHorizontalScrollGridLayoutManager(context: Context?, spanCount: Int) :
    FixedGridLayoutManager(context, spanCount) {
    /**
     * Always false, so the grid never scrolls sideways, whatever the item widths.
     */
    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
