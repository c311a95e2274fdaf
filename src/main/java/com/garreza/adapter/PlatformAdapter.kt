/*
 * Shows each platform label in a row whose whole layout is a single TextView.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.Platform

class PlatformAdapter(context: Context, var platforms: List<Platform>) : RecyclerView.Adapter<PlatformAdapter.ViewHolder>() {

    val inflater = LayoutInflater.from(context)

    /**
     * Holding the TextView itself avoids a lookup on every bind.
     */
    class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The cast requires the root of inflater_text to be a TextView; any other root throws
        // ClassCastException when the first row is created.
        val view = inflater.inflate(R.layout.inflater_text, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return platforms.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val platform = platforms[position]
        holder.view.text = platform.platformLabel
    }
}
