/*
 * Shows one text row per game mode, setting the label of gamesModes[position] on each bind; the
 * list is fixed at construction because gamesModes is a val.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.GameMode

class NavGameModeAdapter(context: Context, val gamesModes : List<GameMode>) : RecyclerView.Adapter<NavGameModeAdapter.ViewHolder>() {

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        val txtGameMode: TextView = view.findViewById(R.id.txtGameMode)
    }

    /**
     * Created once from the constructor context and reused for every row.
     */
    val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.inflater_gamemode, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return gamesModes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position always lies within gamesModes because getItemCount returns its size.
        val mode = gamesModes[position]
        holder.txtGameMode.text = mode.gameModeLabel
    }
}
