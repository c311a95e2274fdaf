/*
 * Shows each Genre's label as one text row, built the same way as the game mode list:
 * inflater_text is inflated, its root cast to TextView and held directly by the ViewHolder.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreza.R
import com.garreza.model.Genre

class GenreAdapter(context: Context, var genres: List<Genre>) :
    RecyclerView.Adapter<GenreAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = inflater.inflate(R.layout.inflater_text, parent, false)

        return ViewHolder(view as TextView)
    }

    override fun getItemCount(): Int = genres.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val genre = genres[position]

        // The holder's view is the TextView itself, so no child lookup is needed.
        holder.view.text = genre.genreLabel
    }


}
