/*
 * Shows one text row per platform using the inflater_platforms layout, binding the platformLabel
 * of the item at each position.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.Platform

class NavPlatformAdapter(context: Context, var platforms: List<Platform>) : RecyclerView.Adapter<NavPlatformAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // findViewById yields a platform type here, so a layout without txtPlatform fails only
        // when onBindViewHolder sets its text.
        val txtPlatform = view.findViewById<TextView>(R.id.txtPlatform)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.inflater_platforms, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return platforms.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Row order follows platforms; after that var is replaced, the adapter must be notified
        // before the list shows the change.
        val platform = platforms[position]
        holder.txtPlatform.text = platform.platformLabel
    }
}
