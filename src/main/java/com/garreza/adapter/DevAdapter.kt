/*
 * Fills a RecyclerView with one row per Dev, inflating each row from inflater_devs. ViewHolder
 * finds the image and text views once per row, and onBindViewHolder fills them from devs at the
 * bound position, loading the 320-size image through Picasso.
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
import com.garreza.model.Dev
import com.garreza.model.Image
import com.squareup.picasso.Picasso

class DevAdapter(context: Context, var devs: List<Dev>) :
    RecyclerView.Adapter<DevAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

     class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        // Looked up once when the row is created, so binding only sets content.
        val imgDev: ImageView = view.findViewById(R.id.imgDev)
        val txtDev: TextView = view.findViewById(R.id.txtDev)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = inflater.inflate(R.layout.inflater_devs, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = devs.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val dev = devs[position]

        val imageInfo = dev.getImage(Image.SIZE_320)

        // Rows are recycled, so visibility is set in both branches; otherwise a row hidden for one
        // Dev would stay hidden for the next.
        if(imageInfo != null) {
            holder.imgDev.visibility = ImageView.VISIBLE
            Picasso.get()
                .load(imageInfo)
                .placeholder(R.drawable.ic_base_louncher_icon)
                .into(holder.imgDev)
        } else {
            holder.imgDev.visibility = ImageView.GONE
        }

        holder.txtDev.text = dev.devLabel
    }
}
