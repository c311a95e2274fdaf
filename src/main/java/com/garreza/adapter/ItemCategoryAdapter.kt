/*
 * Lists category items as image-and-name cards and appends one extra action row after them, so the
 * adapter has itens.size + 1 rows and an empty list still shows the action row. getItemViewType
 * and onBindViewHolder both use position < itens.size to tell the two row kinds apart. That shared
 * test keeps the casts in onBindViewHolder matched to the holders made in onCreateViewHolder.
 */
package com.garreza.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.Image
import com.garreza.model.ItemCms
import com.squareup.picasso.Picasso

class ItemCategoryAdapter(val activity: Activity, var itens: List<ItemCms>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(activity)

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){
        var imgGame: ImageView = view.findViewById(R.id.imgGame)
        var txtGameName: TextView = view.findViewById(R.id.txtGameName)

    }

    class ActionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    }

    private val TYPE_CONTENT = 1
    private val TYPE_ACTION = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_CONTENT) {
            val view = inflater.inflate(R.layout.inflater_item_category2, parent, false)
            return ViewHolder(view)
        }
        val view = inflater.inflate(R.layout.inflater_mais, parent, false)
        return ActionViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The + 1 is the trailing action row.
        return itens.size+1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < itens.size) {
            TYPE_CONTENT
        } else {
            TYPE_ACTION
        }
    }

    override fun onBindViewHolder(mHolder: RecyclerView.ViewHolder, position: Int) {
        if (position < itens.size) {
            val holder = mHolder as ViewHolder
            val cms = itens[position]
            holder.txtGameName.text = cms.gameLabel
            // The no-argument Handler uses the current thread's looper, so the image load runs
            // after this bind call returns; RGB_565 stores two bytes per pixel instead of four, at
            // the cost of transparency.
            Handler().post({
                Picasso.get().load(cms.getImage(Image.SIZE_320)).placeholder(R.drawable.ic_base_louncher_icon).config(Bitmap.Config.RGB_565).into(holder.imgGame)
            })
        } else {
            // The action row has nothing bound to it.
            val holder = mHolder as ActionViewHolder

        }

    }
}
