/*
 * Login screen shown as a back-stack entry. The close icon only pops it, while the login button
 * pops it and then runs the callback passed to getInstance.
 */
package com.garreza.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.garreza.R

class LoginFragment : Fragment() {

    private val TAG = "LoginFrag"
    /**
     * Set only through getInstance. While it is null, the login button only closes the screen.
     */
    private var callback: (() -> Unit)? = null

    companion object {
        fun getInstance(callback: () -> Unit): LoginFragment {
            val instance = LoginFragment()
            instance.callback = callback
            return instance
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        view.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            fragmentManager!!.popBackStack()
        }
        view.findViewById<Button>(R.id.btnLogar).setOnClickListener {
            fragmentManager!!.popBackStack()
            callback?.invoke()
        }
        return view
    }
}
