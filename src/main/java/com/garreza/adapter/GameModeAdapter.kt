/*
 * Shows each GameMode's label as one text row in a RecyclerView. The shared inflater_text layout
 * is inflated and its root cast to TextView, so the holder keeps the row itself and binding only
 * sets its text.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreza.R
import com.garreza.model.GameMode

class GameModeAdapter(context: Context, var gameModes: List<GameMode>) :
    RecyclerView.Adapter<GameModeAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = inflater.inflate(R.layout.inflater_text, parent, false)

        // The cast requires the layout root to be a TextView; any other root throws here.
        return ViewHolder(view as TextView)
    }

    override fun getItemCount(): Int = gameModes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val gameMode = gameModes[position]

        holder.view.text = gameMode.gameModeLabel
    }


}
