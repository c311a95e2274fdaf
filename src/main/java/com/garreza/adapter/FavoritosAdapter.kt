/*
 * Lists GameFavorite entries in a RecyclerView, each row inflated from inflater_favoritos and
 * showing the game's label and its 320-size image. Binding reads the game wrapped by the favorite
 * at the given position and has Picasso load the image, showing the launcher placeholder until it
 * arrives.
 */
package com.garreza.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garreza.R
import com.garreza.model.GameFavorite
import com.garreza.model.Image
import com.squareup.picasso.Picasso

class FavoritosAdapter(context: Context, var favorites: List<GameFavorite>) :
    RecyclerView.Adapter<FavoritosAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgGame: ImageView = view.findViewById(R.id.imgGame)
        val txtGameName: TextView = view.findViewById(R.id.txtGameName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.inflater_favoritos, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = favorites.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val favorite = favorites[position]
        holder.txtGameName.text = favorite.game.gameLabel

        // Unlike the Dev list, the image view is never hidden here; the value from getImage goes
        // straight to Picasso.
        Picasso.get()
            .load(favorite.game.getImage(Image.SIZE_320))
            .placeholder(R.drawable.ic_base_louncher_icon)
            .into(holder.imgGame)
    }
}
