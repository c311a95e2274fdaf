/*
 * Inflates the category layout and ties each of its three buttons to the HomeActivity method that
 * adds the matching list fragment; the fragment keeps no state of its own.
 */
package com.garreza.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.garreza.R
import com.garreza.activity.HomeActivity

/**
 * The category tab: three entries that open the genre, platform and game mode lists in the
 * hosting HomeActivity.
 */
class CategoriaFragment : Fragment() {

    companion object {
        fun getInstance() = CategoriaFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // False for attachToRoot, since the fragment manager attaches the returned view to
        // container itself.
        val view = inflater.inflate(R.layout.fragment_categoria, container, false)

        // Each click casts the host, so a host other than HomeActivity throws ClassCastException.
        view.findViewById<Button>(R.id.btnGenres).setOnClickListener {
            (activity as HomeActivity).addGenreFragment()
        }
        view.findViewById<Button>(R.id.btnPlatforms).setOnClickListener {
            (activity as HomeActivity).addPlatformFragment()
        }
        view.findViewById<Button>(R.id.btnGameModes).setOnClickListener {
            (activity as HomeActivity).addGameModeFragment()
        }

        return view
    }
}
