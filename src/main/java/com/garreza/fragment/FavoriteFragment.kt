/*
 * Shows a signed-in user's favorite games in a paged grid, or a sign-in prompt when nobody is
 * signed in. Sign-in goes through a FirebaseUI intent whose result arrives in onActivityResult,
 * which registers the user with the backend through doLoginBackEnd and then loads favorites. Pages
 * of range items come from userlistService.listFavorite and are appended to favorites, the same
 * list instance the adapter renders, and scrolling to the last item asks for the next page. The
 * taskIsRunning flag allows only one backend request at a time, and the list plus total count
 * survive recreation as a serialized FavoriteHolder.
 */
package com.garreza.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreza.FixedGridLayoutManager
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.GameActivity
import com.garreza.activity.GameListActivity
import com.garreza.adapter.FavoritosAdapter
import com.garreza.model.Cms
import com.garreza.model.FavoriteHolder
import com.garreza.model.GameFavorite
import com.garreza.model.User
import com.garreza.service.OKUserListservice
import com.garreza.service.OKUserservice
import com.garreza.service.interfaces.IUserListService
import com.garreza.service.interfaces.IUserService
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import util.Events
import util.NetworkUtil
import util.OnItemTouchListener

class FavoriteFragment : Fragment() {

    companion object {

        /**
         * Bundle key written in onSaveInstanceState and read back in onCreateView.
         */
        private const val SAVED_FAVORITE = "favoriteSaved"

        fun getInstance(): FavoriteFragment {
            return FavoriteFragment()
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the sign-in result from the game screen
     * result.
     */
    private val REQUEST_LOGIN = 25
    private val REQUEST_GAME = 1
    private val TAG = "FavorteFragment"

    private var firebaseUser: FirebaseUser? = null
    /**
     * Total favorites reported by the backend; paging continues while favorites.size is below it,
     * and a smaller reply count marks the loaded list as stale.
     */
    private var maxFavorites: Int = 0
    /**
     * The adapter holds this exact list, so every change must be made in place and followed by a
     * notify call on the adapter.
     */
    private var favorites = mutableListOf<GameFavorite>()
    /**
     * Set just before a request starts and cleared in its callbacks; getFavorites returns at once
     * while it is true.
     */
    private var taskIsRunning = false
    private val range = 10
    private lateinit var adapter: FavoritosAdapter
    private lateinit var layoutManager: GridLayoutManager

    private lateinit var userService: IUserService
    private lateinit var userlistService: IUserListService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fvavorite_fragment, container, false)
        firebaseUser = FirebaseAuth.getInstance().currentUser
        userService = OKUserservice(requireContext())
        // Recuperar o Array em POJO e Preencher os favoritos
        if (savedInstanceState != null) {
            // The restored list replaces favorites before the adapter is built below, so the
            // adapter receives the restored items.
            val holder = savedInstanceState.getSerializable(SAVED_FAVORITE) as FavoriteHolder
            maxFavorites = holder.count
            favorites = holder.itens.toMutableList()
        }

        view.findViewById<TextView>(R.id.txtMyGameList).text = "$maxFavorites ${getString(R.string.str_gamesInMyGameList)}"

        view.findViewById<Button>(R.id.btnLogar).setOnClickListener {
            callToLogin()
        }

        // Clears the list in place rather than replacing it, so the adapter sees it empty after
        // the notify.
        view.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            FirebaseAuth.getInstance().signOut()
            firebaseUser = null
            favorites.clear()
            adapter.notifyDataSetChanged()
            showNotLoggedLayout()
        }
        userlistService = OKUserListservice(requireContext())
        //Configurar o Grid e Adapter
        adapter = FavoritosAdapter(requireContext(), favorites)
        val grid = resources.getInteger(R.integer.gridFavoritos)
        layoutManager = FixedGridLayoutManager(requireContext(), grid)
        view.findViewById<RecyclerView>(R.id.rcFavoritos).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.rcFavoritos).adapter = adapter
        view.findViewById<RecyclerView>(R.id.rcFavoritos).setItemViewCacheSize(5)

        //Add Clique pra Segue Tela Games (Lista de Todos os Games)
        view.findViewById<Button>(R.id.btnAddNewGames).setOnClickListener {
            val cms = Cms()
            GameListActivity.start(requireActivity(), cms)
        }

        //OnScroll Load More favorites
        view.findViewById<NestedScrollView>(R.id.layoutIsLogged).setOnScrollChangeListener { _, _, _, _, _ ->
            if (favorites.size < maxFavorites) {
                // Example: maxFavorites 25 and 10 loaded; once the item at position 9 is visible
                // and no request runs, the page starting at offset 10 is fetched.
                if (layoutManager.findLastVisibleItemPosition() == favorites.size - 1 && !taskIsRunning) {
                    getFavorites()
                }
            }
        }

        //Set Click itemRecicler
        view.findViewById<RecyclerView>(R.id.rcFavoritos).addOnItemTouchListener(OnItemTouchListener(requireContext(), object : Events.OnItemClickListener {
            override fun onItemClick(position: Int, view: View) {
                // The click position indexes favorites directly because the adapter shows the same
                // list.
                val favorite = favorites[position]
                GameActivity.startForResult(requireActivity(), favorite.game.gameId, REQUEST_GAME)
            }
        }))
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so with items already loaded it requests the page after them; the
        // reply's count also catches favorites removed elsewhere.
        if (firebaseUser != null) {
            showLoggedLayout()
            fillProfile()
            getFavorites()
        } else {
            showNotLoggedLayout()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(SAVED_FAVORITE, FavoriteHolder(maxFavorites, favorites))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) -> {
                firebaseUser = FirebaseAuth.getInstance().currentUser
                favorites.clear()
                adapter.notifyDataSetChanged()
                doLoginBackEnd()
            }
            (requestCode == REQUEST_GAME && resultCode == Activity.RESULT_OK && data != null) -> {
                // A false flag means the game left the favorites, so only the local copy is
                // removed. Example: 25 total, 10 loaded, one removed gives maxFavorites 9; the
                // onResume fetch at offset 9 then returns count 24 and the else branch of
                // getFavorites restores it.
                if (!data.getBooleanExtra(GameActivity.IT_OBSERVE_FAVORITE, false)) {
                    val id = data.getStringExtra(GameActivity.IT_GAMEID)
                    favorites.firstOrNull {
                        it.game.gameId == id
                    }?.also { favorito ->
                        val index = favorites.indexOf(favorito)
                        favorites.removeAt(index)
                        maxFavorites = favorites.size
                        requireView().findViewById<TextView>(R.id.txtMyGameList).text = "$maxFavorites ${getString(R.string.str_gamesInMyGameList)}"
                        adapter.notifyItemRemoved(index)
                    }
                }
            }
        }
    }

    /**
     * Returns silently when nobody is signed in or there is no network. The `!!` on displayName
     * and email throws if the Firebase profile lacks either.
     */
    fun doLoginBackEnd() {
        if (this.firebaseUser == null)
            return
        if (!NetworkUtil.isNetworkConnected(requireContext())) {
            return
        }

        showProgress()
        val user = User()
        firebaseUser?.let {
            user.name = it.displayName!!
            user.email = it.email!!
            user.url_photo = if (it.photoUrl != null) {
                it.photoUrl!!.toString()
            } else {
                ""
            }
        }


        // Success lambda first, failure lambda second; isAdded is checked because the reply can
        // arrive after the fragment has left its activity.
        val task = Task({ _: Unit ->
            if (isAdded) {
                hideProgress()
                fillProfile()
                showLoggedLayout()
                Toast.makeText(requireContext(), "Bem Vindos ", Toast.LENGTH_SHORT).show()
                // The flag is cleared before getFavorites, whose guard would otherwise return at
                // once.
                taskIsRunning = false
                if (favorites.isEmpty())
                    getFavorites()
            }
        },
            {
                taskIsRunning = false
                hideProgress()
                if (isAdded) Toast.makeText(requireContext(), R.string.err_serverError, Toast.LENGTH_SHORT).show()
                Log.e(TAG, it.message, it)
            })
        taskIsRunning = true
        task.execute({
            userService.login(user)
        })
    }

    /**
     * Loads the next page at offset favorites.size; returns without effect while another request
     * runs, when offline, or when nobody is signed in.
     */
    fun getFavorites() {

        if (taskIsRunning)
            return
        if (!NetworkUtil.isNetworkConnected(requireContext()) || firebaseUser == null) {
            return
        }
        showProgress()
        val task = Task({ favoriteHolder: FavoriteHolder ->
            if (isAdded) {
                when {
                    // The backend now has fewer favorites than known, so the loaded list is
                    // dropped and paging restarts at offset 0. Example: known 12, reply count 11
                    // gives clear, maxFavorites 11, then a fetch from 0. The flag is reset first
                    // so the recursive call passes its guard, and the progress stays up for it.
                    maxFavorites > favoriteHolder.count -> {
                        favorites.clear()
                        taskIsRunning = false
                        maxFavorites = favoriteHolder.count
                        adapter.notifyDataSetChanged()
                        getFavorites()

                    }
                    else -> {
                        if (favoriteHolder.itens.isNotEmpty()) {
                            maxFavorites = favoriteHolder.count
                            // The start index is read before addAll so the inserted range matches
                            // the new rows.
                            val startIndex = favorites.size
                            val countInserted = favoriteHolder.itens.size
                            favorites.addAll(favoriteHolder.itens)
                            adapter.notifyItemRangeInserted(startIndex, countInserted)
                        }
                        // The empty card shows only when nothing is loaded, including when the
                        // reply brought no items.
                        requireView().findViewById<CardView>(R.id.layoutEmpty).visibility = if (favorites.isEmpty()) View.VISIBLE else View.GONE
                        requireView().findViewById<TextView>(R.id.txtMyGameList).text = "${favoriteHolder.count} ${getString(R.string.str_gamesInMyGameList)}"
                        hideProgress()
                        taskIsRunning = false
                    }
                }
            }
        },
            {
                taskIsRunning = false
                hideProgress()
                if (isAdded) Toast.makeText(requireContext(), R.string.err_serverError, Toast.LENGTH_SHORT).show()
                Log.e(TAG, it.message, it)
            })
        taskIsRunning = true
        task.execute({
            userlistService.listFavorite(firebaseUser!!.email!!, favorites.size, range)
        })
    }

    fun showLoggedLayout() {
        requireView().findViewById<LinearLayout>(R.id.layoutNotLogged).visibility = View.GONE
        requireView().findViewById<NestedScrollView>(R.id.layoutIsLogged).visibility = View.VISIBLE
    }

    fun showNotLoggedLayout() {
        requireView().findViewById<LinearLayout>(R.id.layoutNotLogged).visibility = View.VISIBLE
        requireView().findViewById<NestedScrollView>(R.id.layoutIsLogged).visibility = View.GONE
    }

    /**
     * Uses a full-screen spinner that hides the content while the list is empty, otherwise a
     * smaller spinner and the loaded items stay visible.
     */
    fun showProgress() {
        if (isAdded) {
            if (favorites.isEmpty()) {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.mainLayout).visibility = View.GONE
            } else {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides both spinners whichever was shown, and restores the main content.
     */
    fun hideProgress() {
        if (isAdded) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = View.GONE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progressContent).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.mainLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing without a signed-in user; the photo loads only when a URL exists, showing the
     * placeholder while Picasso fetches it.
     */
    fun fillProfile() {
        firebaseUser?.let {
            if (it.photoUrl != null) {
                Picasso.get().load(it.photoUrl)
                    .placeholder(R.drawable.ic_person)
                    .into(requireView().findViewById<CircleImageView>(R.id.imgPhoto))
            }

            requireView().findViewById<TextView>(R.id.txtUserName).text = it.displayName
            requireView().findViewById<TextView>(R.id.txtUserEmail).text = it.email
        }
    }

    /**
     * Offers Google and email sign-in; the result comes back to onActivityResult under
     * REQUEST_LOGIN.
     */
    fun callToLogin() {
        val listProviders = arrayListOf<AuthUI.IdpConfig>(
            AuthUI.IdpConfig.GoogleBuilder().build(),
            AuthUI.IdpConfig.EmailBuilder().build())

        val signInIntent = AuthUI.getInstance().createSignInIntentBuilder()
            .setAvailableProviders(listProviders)
            .setLogo(R.drawable.ic_base_louncher)
            .build()

        startActivityForResult(signInIntent, REQUEST_LOGIN)
    }
}
