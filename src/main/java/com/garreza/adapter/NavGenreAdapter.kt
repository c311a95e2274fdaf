/*
 * Shows one text row per genre label. genres is a var, and RecyclerView only shows a replaced list
 * after the adapter is notified of the change.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.Genre

class NavGenreAdapter(context: Context, var genres: List<Genre>) : RecyclerView.Adapter<NavGenreAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)


    /**
     * The holder looks up txtGenre once, when it is created, rather than on every bind.
     */
    class ViewHolder(val view : View) : RecyclerView.ViewHolder(view) {
        val txtGenre: TextView = view.findViewById(R.id.txtGenre)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.inflater_genre, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position stays within genres because getItemCount returns its size.
        val genre = genres[position]

        holder.txtGenre.text = genre.genreLabel
    }
}
