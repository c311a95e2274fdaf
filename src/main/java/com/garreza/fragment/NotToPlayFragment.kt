/*
 * Notice screen that keeps appearing until the user confirms it once. show checks a private
 * SharedPreferences flag and, if it is unset, places this fragment over android.R.id.content on
 * the back stack. The confirm button saves the flag through makeOk and pops the back stack, so
 * later show calls return without doing anything.
 */
package com.garreza.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garreza.R

class NotToPlayFragment : Fragment() {

    companion object {
        private const val NOT_TO_PLAY_PREF = "notPlayPref"
        private const val NOT_PLAY_OK = "notPlayOk"

        fun getInstance() = NotToPlayFragment()

        fun show(context: Context, fragmentManager: FragmentManager) {
            if (isOk(context)) return
            val notPlayFragment = getInstance()
            with(fragmentManager) {
                val transaction = beginTransaction()
                // Replacing the activity content and adding the transaction to the back stack lets
                // popBackStack in the button bring back the previous screen.
                transaction.replace(android.R.id.content, notPlayFragment)
                transaction.addToBackStack("")
                transaction.commit()
            }
        }

        private fun isOk(context: Context): Boolean {
            val pref = context.getSharedPreferences(NOT_TO_PLAY_PREF, Context.MODE_PRIVATE)
            // A missing flag reads as false, so the notice appears on first use.
            return pref.getBoolean(NOT_PLAY_OK, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_not_to_play, container, false)

        view.findViewById<Button>(R.id.btnEndendi).setOnClickListener {
            makeOk()
            fragmentManager!!.popBackStack()
        }
        return view
    }

    /**
     * apply writes to disk in the background, but the new value is visible at once to the next
     * isOk read through SharedPreferences.
     */
    fun makeOk() {
        val pref = context!!.getSharedPreferences(NOT_TO_PLAY_PREF, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putBoolean(NOT_PLAY_OK, true)
        edit.apply()
    }
}
