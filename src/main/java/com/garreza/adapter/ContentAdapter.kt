/*
 * Shows a list of titled sections whose bodies are rendered from HTML and can be expanded or
 * collapsed. The expanded state is kept on each Content as showContent rather than in the holder,
 * so it survives view recycling. Tapping a title flips that flag and rebinds the row, and the bind
 * swaps the arrow icon and the body's visibility.
 */
package com.garreza.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreza.R
import com.garreza.model.Content

class ContentAdapter(val context:Context, var contents:List<Content>): RecyclerView.Adapter<ContentAdapter.ViewHolder>() {

    val inflater = LayoutInflater.from(context)

    /**
     * The first entry starts expanded; an empty list has none.
     */
    init {
        contents.firstOrNull()?.showContent = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.infalter_content, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount()= contents.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = contents[position]

        holder.btnTitle.text =content.title
        val text = content.getContentText()
        // The body text is parsed as HTML, so markup in the content shows as formatted text.
        holder.txtContent.text = Html.fromHtml(text)

        content.apply {
            if (showContent) {
                context.resources.getDrawable(R.drawable.arrow_drop_down).also {
                    it.setBounds(60, 60, 60, 60)
                    holder.btnTitle.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                }
                holder.txtContent.visibility = View.VISIBLE

            } else {
                context.resources.getDrawable(R.drawable.arrow_right).also {
                    it.setBounds(60, 60, 60, 60)
                    holder.btnTitle.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                }
                // GONE removes the collapsed body from layout entirely, so the row shrinks to just
                // its title.
                holder.txtContent.visibility = View.GONE
            }
        }

        holder.btnTitle.setOnClickListener {
            content.showContent = !content.showContent
            // Uses the position captured at bind; the rebind redraws the arrow and the body
            // visibility from the flipped flag.
            notifyItemChanged(position)
        }

    }

    class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val btnTitle: Button = view.findViewById(R.id.btnTitle)
        val txtContent: TextView = view.findViewById(R.id.txtContent)
    }
}
