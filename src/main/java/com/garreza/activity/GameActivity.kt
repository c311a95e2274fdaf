/*
 * Shows one game, named by the id in the launching intent, and lets a signed-in user add it to or
 * remove it from their favourites. getGame fetches the game and processContent draws it: images,
 * summary, publisher, four grid lists and a content list whose language can be switched. Three
 * tabs swap which view sits in frameTab. The favourite button asks the user-list service for the
 * current state and toggles it; when nobody is signed in it first goes through FirebaseUI sign-in
 * and backend registration. The game, language, tab, list scroll positions, video fragment and
 * favourite flag are saved and restored across recreation, and when started for a result, back and
 * up return the final favourite flag.
 */
package com.garreza.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.garreza.FixedGridLayoutManager
import com.garreza.R
import com.garreza.Task
import com.garreza.adapter.ContentAdapter
import com.garreza.adapter.DevAdapter
import com.garreza.adapter.GameModeAdapter
import com.garreza.adapter.GenreAdapter
import com.garreza.adapter.PlatformAdapter
import com.garreza.fragment.LoginFragment
import com.garreza.fragment.VideoFragment
import com.garreza.model.ContentLanguage
import com.garreza.model.Game
import com.garreza.model.Image
import com.garreza.model.User
import com.garreza.service.OKGameService
import com.garreza.service.OKUserListservice
import com.garreza.service.OKUserservice
import com.garreza.service.interfaces.IGameService
import com.garreza.service.interfaces.IUserListService
import com.garreza.service.interfaces.IUserService
import com.firebase.ui.auth.AuthUI
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_game_collapse.*
import util.NetworkUtil
import java.net.SocketTimeoutException

class GameActivity : AppCompatActivity() {
    /**
     * Keys for intent extras and for the saved-state bundle, plus the two ways of opening this
     * screen.
     */
    companion object {
        const val IT_GAMEID = "itGameId"
        /**
         * Used in both directions: as a boolean extra asking for a result, and in that result to
         * carry the final favourite flag.
         */
        const val IT_OBSERVE_FAVORITE = "itObserveFavorite"


        /**
         * Written in onSaveInstanceState and read back in onCreate, so each key must stay the same
         * in both places.
         */
        const val SAVED_GAME = "savedGame"
        const val SAVED_CURRENT_ACTION =  "savedCurrentAction"
        const val SAVED_CURRENT_LANGUAGE = "savedCurrentLanguage"
        const val SAVED_OBSERVE = "savedObserve"
        const val SAVED_CHECK_FAVORITE = "savedCheckFavorite"


        /**
         * One key per RecyclerView layout manager, holding its parcelled scroll state.
         */
        const val LM_DEV = "lmDev"
        const val LM_GENRE = "lmGenre"
        const val LM_GAME_MODE = "lmGameMode"
        const val LM_PLATFORM = "lmPlatform"
        const val LM_CONTENT = "lmContent"

        const val SAVED_CURRENT_TAB = "savedCurrentTab"

        const val SAVED_FRAG_VIDEOS = "savedFragVideos"

        /**
         * Opens without a result, so observeFavorite stays false and back and up behave normally.
         */
        fun start(from: Activity, gameId: String) {
            val intent = Intent(from, GameActivity::class.java)
            intent.putExtra(IT_GAMEID, gameId)
            from.startActivity(intent)
        }

        /**
         * Sets the observe flag, so back and up finish with RESULT_OK carrying the favourite flag
         * and game id under the caller's requestCode.
         */
        fun startForResult(from: Activity, gameId: String, requestCode: Int) {
            val intent = Intent(from, GameActivity::class.java)
            intent.putExtra(this.IT_OBSERVE_FAVORITE, true)
            intent.putExtra(IT_GAMEID, gameId)
            from.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Codes for what btnRetry repeats; GET_GAMES is the only one.
     */
    private object Actions {
        const val GET_GAMES = 1
    }

    private val TAG = "GameAct"
    /**
     * Null until a load succeeds or a saved copy is restored; processContent does nothing while it
     * is null.
     */
    private var game: Game? = null
    /**
     * Stays empty when the intent has no id extra, and is passed to the services as is.
     */
    private var gameId = ""
    private var firebaseUser: FirebaseUser? = null
    /**
     * Selects which content list processContent shows; processContent switches it to EN when the
     * game has no PT list.
     */
    private var currentLanguage = ContentLanguage.PT
    private var currentAction = Actions.GET_GAMES
    /**
     * Index of the selected tab (0 summary, 1 content, 2 videos); it is saved and reselected after
     * recreation.
     */
    private var currentTAB = 0



    /**
     * Favourite state as last reported by the service or toggled by makeFavorite. It sets the
     * button's look, which request makeFavorite sends, and the value returned to the caller.
     */
    private var checkfavorite = false
    private lateinit var gameService: IGameService
    private lateinit var userService: IUserService
    private lateinit var userListService: IUserListService


    /**
     * Kept as fields rather than created inline so that their scroll state can be saved and
     * restored.
     */
    private lateinit var lmDev: GridLayoutManager
    private lateinit var lmGenres: GridLayoutManager
    private lateinit var lmPlatforms: GridLayoutManager
    private lateinit var lmContent: LinearLayoutManager
    private lateinit var lmGameMode: GridLayoutManager


    /**
     * Created the first time the video tab needs it, or recovered from the fragment manager after
     * recreation.
     */
    private var videoFragment: VideoFragment? = null

    /**
     * Built at the end of onCreate; its callback pops it off the back stack and launches
     * FirebaseUI sign-in.
     */
    private var loginFragment: LoginFragment? = null

    private var observeFavorite = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_collapse)
        setSupportActionBar(appbar2)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)

        // The expanded title is made invisible, so the game name shows as a title only once the
        // toolbar collapses.
        collapse.setExpandedTitleColor(Color.TRANSPARENT)

        intent.getStringExtra(IT_GAMEID)?.let {
            gameId = it
        }
        observeFavorite = intent.getBooleanExtra(IT_OBSERVE_FAVORITE, false)

        gameService = OKGameService(this)
        userService = OKUserservice(this)

        firebaseUser = FirebaseAuth.getInstance().currentUser
        userListService = OKUserListservice(this)


        // A layout manager can belong to only one RecyclerView, so each list gets its own
        // instance.
        lmDev = FixedGridLayoutManager(this, 2)
        lmGenres = FixedGridLayoutManager(this, 2)
        lmPlatforms = FixedGridLayoutManager(this, 2)
        lmContent = LinearLayoutManager(this)
        lmGameMode = FixedGridLayoutManager(this, 2)


        rcDevs.layoutManager = lmDev
        rcGenres.layoutManager = lmGenres
        rcGameMode.layoutManager = lmGameMode
        rcPlatform.layoutManager = lmPlatforms
        rcContent.layoutManager = lmContent


        // Both language buttons just change the language and redraw, because processContent
        // rebuilds the content adapter and the button styles each time.
        btnEn.setOnClickListener {
            currentLanguage = ContentLanguage.EN
            processContent()
        }

        btnPt.setOnClickListener {
            currentLanguage = ContentLanguage.PT
            processContent()
        }

        // Only selection does anything: each tab detaches the other tabs' views from frameTab and
        // attaches its own.
        tabGame.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab!!.let {
                    currentTAB = it.position
                    when(it.position) {
                        // The findViewById check keeps resumo from being added twice, since
                        // addView throws for a view that already has a parent.
                        0 -> {
                            conteudo.visibility = View.GONE
                            frameVideos!!.visibility = View.GONE
                            resumo.visibility = View.VISIBLE
                            if (conteudo != null) {
                                frameTab.removeView(conteudo)
                            }

                            if (frameVideos != null) {
                                frameTab.removeView(frameVideos)
                            }

                            if (frameTab.findViewById<View>(R.id.resumo) == null) {
                                frameTab.addView(resumo)
                            }

                        }
                        1 -> {
                            resumo.visibility = View.GONE
                            frameVideos!!.visibility = View.GONE
                            conteudo.visibility = View.VISIBLE
                            // Each time this tab opens, the scroll goes back to the top so the
                            // content list is seen from its start.
                            nestScroll.scrollTo(0, 0)
                            if (resumo != null) {
                                frameTab.removeView(resumo)
                            }

                            if (frameVideos != null) {
                                frameTab.removeView(frameVideos)
                            }

                            if (frameTab.findViewById<View>(R.id.conteudo) == null) {
                                frameTab.addView(conteudo)
                            }
                        }
                        2 -> {
                            resumo.visibility = View.GONE
                            conteudo.visibility = View.GONE

                            frameVideos!!.visibility = View.VISIBLE
                            nestScroll.scrollTo(0, 0)

                            if (resumo != null) {
                                frameTab.removeView(resumo)
                            }

                            if (conteudo != null) {
                                frameTab.removeView(conteudo)
                            }

                            // frameVideos is detached here as well, so the check below always
                            // finds it missing. The frame is then re-attached and addVideoFragment
                            // runs on every selection of this tab; that method skips the
                            // transaction once the fragment is added.
                            if (frameVideos != null) {
                                frameTab.removeView(frameVideos)
                            }



                            if (frameTab.findViewById<View>(R.id.frameVideos) == null) {
                                frameTab.addView(frameVideos)
                                addVideoFragment()
                            }
                        }
                    }
                }
            }
        })

        // Hides the error layout and repeats both requests: the game load and the favourite check.
        btnRetry.setOnClickListener {
            when(currentAction) {
                  Actions.GET_GAMES -> {
                      hideError()
                      getGame()
                      checkIfIsFavorite()
                  }
            }
        }


        btnFavorite.setOnClickListener {
            // Without a backend id the account is registered first, and the favourite request
            // follows once that login has returned the id.
            if(firebaseUser != null && User.getInstance(this)._id.isEmpty()) {
                doLoginBackEnd { makeFavorite() }
            }
            else makeFavorite()
        }




        // A fresh start loads from the network. On recreation the state comes from the bundle
        // instead, and only a game that had not loaded yet is requested again.
        if (savedInstanceState == null) {
            getGame()
            checkIfIsFavorite()
        }
        else {

            // Takes back the instance stored with putFragment, so addVideoFragment does not build
            // a new one.
            if (savedInstanceState.containsKey(SAVED_FRAG_VIDEOS)) {
                videoFragment = supportFragmentManager.getFragment(savedInstanceState, SAVED_FRAG_VIDEOS) as VideoFragment
            }



            // Asserted non-null, since onSaveInstanceState always writes the language.
            currentLanguage = savedInstanceState.getSerializable(SAVED_CURRENT_LANGUAGE)!! as ContentLanguage
            currentAction =  savedInstanceState.getInt(SAVED_CURRENT_ACTION)


            // These states are restored before processContent attaches adapters, so the pending
            // positions apply at the lists' first layout.
            lmDev.onRestoreInstanceState(savedInstanceState.getParcelable(LM_DEV))
            lmGenres.onRestoreInstanceState(savedInstanceState.getParcelable(LM_GENRE))
            lmGameMode.onRestoreInstanceState(savedInstanceState.getParcelable(LM_GAME_MODE))
            lmPlatforms.onRestoreInstanceState(savedInstanceState.getParcelable(LM_PLATFORM))
            lmContent.onRestoreInstanceState(savedInstanceState.getParcelable(LM_CONTENT))


            currentTAB = savedInstanceState.getInt(SAVED_CURRENT_TAB)

            // This key is absent when the activity was recreated before the load finished. Then the
            // game is requested again and no tab is reselected. Content is drawn before the saved
            // tab is selected.
            if (savedInstanceState.containsKey(SAVED_GAME)) {
                game  = savedInstanceState.getSerializable(SAVED_GAME) as Game
                processContent()
                tabGame.getTabAt(currentTAB)!!.select()
            }
            else getGame()

            // When this key is present, the favourite state comes from the bundle and is not
            // queried again; checkIfIsFavorite is not called in this branch.
            if (savedInstanceState.containsKey(SAVED_CHECK_FAVORITE)) {
                checkfavorite = savedInstanceState.getBoolean(SAVED_CHECK_FAVORITE)
                updateFavorite()
            }

            if (savedInstanceState.containsKey(SAVED_OBSERVE)) {
                observeFavorite = savedInstanceState.getBoolean(SAVED_OBSERVE)
            }
        }

        // Runs after any restore. The callback acts only while the fragment is attached: it
        // removes the fragment, then starts sign-in.
        loginFragment = LoginFragment.getInstance {
            if (loginFragment!!.isAdded) {
                supportFragmentManager.popBackStack()
                callToLogin()
            }
        }
    }


    /**
     * When observing, finishes with the result instead of the default back handling. Example: the
     * user added the game, so checkfavorite is true and the caller gets true along with gameId.
     */
    override fun onBackPressed() {
        if(observeFavorite) {
            val result = Intent()
            result.putExtra(IT_OBSERVE_FAVORITE, checkfavorite)
            result.putExtra(IT_GAMEID, gameId)
            setResult(RESULT_OK, result)
            finish()
        }
        else super.onBackPressed()
    }

    /**
     * Up sets the result only when observing, but finishes in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home-> {
                if(observeFavorite) {
                    val result = Intent()
                    result.putExtra(IT_OBSERVE_FAVORITE, checkfavorite)
                    result.putExtra(IT_GAMEID, gameId)
                    setResult(RESULT_OK, result)
                }
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The game is written only once it has loaded, which is how onCreate tells whether to fetch
     * again. Every other value is always written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        game?.let { outState.putSerializable(SAVED_GAME, it) }
        outState.putSerializable(SAVED_CURRENT_LANGUAGE, currentLanguage)
        outState.putInt(SAVED_CURRENT_ACTION, currentAction)


        outState.putParcelable(LM_DEV, lmDev.onSaveInstanceState())
        outState.putParcelable(LM_GENRE, lmGenres.onSaveInstanceState())
        outState.putParcelable(LM_GAME_MODE, lmGameMode.onSaveInstanceState())
        outState.putParcelable(LM_PLATFORM, lmPlatforms.onSaveInstanceState())
        outState.putParcelable(LM_CONTENT, lmContent.onSaveInstanceState())



        outState.putInt(SAVED_CURRENT_TAB, currentTAB)

        outState.putBoolean(SAVED_OBSERVE, observeFavorite)

        // Stored through the fragment manager so the same instance can be found after recreation.
        videoFragment?.let {
            supportFragmentManager.putFragment(outState,
                SAVED_FRAG_VIDEOS, it)
        }
        outState.putBoolean(SAVED_CHECK_FAVORITE, checkfavorite)
    }

    /**
     * Request code for the FirebaseUI sign-in started by callToLogin and matched in
     * onActivityResult.
     */
    private val REQUEST_LOGIN = 25

    /**
     * A successful sign-in refreshes firebaseUser and registers it with the backend, which then by
     * default rechecks the favourite. Cancelled or failed sign-ins change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                firebaseUser = FirebaseAuth.getInstance().currentUser
                doLoginBackEnd()
            }
        }
    }


    /**
     * Registers the signed-in account with the backend, then runs onLoggedIn, which by default
     * rechecks the favourite state. Does nothing when firebaseUser is null. displayName and email
     * are asserted non-null.
     */
    fun doLoginBackEnd(onLoggedIn: () -> Unit = { checkIfIsFavorite() }) {
        firebaseUser?.let {
            if (NetworkUtil.isNetworkConnected(this)) {
                showProgress()
                // The first lambda gets the result and the second the exception. On failure
                // onLoggedIn is not run, so a queued favourite request is dropped.
                val task = Task<Unit>(
                    {
                        _ ->
                        hideProgress()
                        Toast.makeText(this, "Bem Vindos ", Toast.LENGTH_SHORT).show()
                        onLoggedIn()

                    },
                    {
                        e ->
                        hideProgress()
                        Log.e(TAG, e.message, e)
                    }
                )

                // Built from the Firebase profile; the photo URL is left empty when the profile
                // has none.
                var user = User()
                user.name = it.displayName!!
                user.email = it.email!!
                user.url_photo = it.photoUrl?.toString() ?: ""
                task.execute({
                    userService.login(user)
                })
            }
            else {
                showNotConnectError()
            }
        }
    }

    /**
     * Fetches the game for gameId behind the full-screen progress. Success stores and draws it;
     * failure puts a timeout or generic message in the error layout, which btnRetry dismisses.
     * When offline it shows the not-connected error.
     */
    fun getGame() {
        if (NetworkUtil.isNetworkConnected(this)) {
            showProgress()
            val task = Task<Game?>(
                { result ->
                    game = result
                    // Asserts a non-null result. The resource boolean picks the default language,
                    // and processContent shows the language switcher only when that is PT.
                    game!!.defaultLanguage = if(resources.getBoolean(R.bool.isPortuguese)) ContentLanguage.PT else  ContentLanguage.EN
                    hideProgress()
                    processContent()
                },
                {
                    e ->
                    Log.e(TAG, e.message, e)
                    hideProgress()
                    // Only a socket timeout gets its own message; every other exception gets the
                    // generic one.
                    if (e is SocketTimeoutException)
                        showTimeoutError()
                    else
                        showGenericError()
                }
            )

            task.execute({
                gameService.getGame(gameId)
            })
        }
        else {
            showNotConnectError()
        }
    }

    /**
     * Skipped when offline or signed out, and the button keeps its current state. A failure is
     * logged and gives the button back unchanged.
     */
    fun checkIfIsFavorite() {
        if (NetworkUtil.isNetworkConnected(this) && firebaseUser != null) {
            // The button is swapped for a spinner until the request ends either way.
            showFavoriteProgress()

            val check = Task<Boolean>(
                { result ->
                    checkfavorite = result
                    hideFavoriteProgress()
                    updateFavorite()
                },
                {
                    e ->
                    hideFavoriteProgress()
                    Log.e(TAG, e.message, e)
                }
            )

            check.execute({
                // Asserts that the signed-in account has an email.
                userListService.checkIsFavorite(firebaseUser!!.email!!, gameId)
            })
        }
    }


    /**
     * Toggles the favourite and flips checkfavorite only after the request succeeds. Example: with
     * false, favorite is sent and on success the flag becomes true, so the button shows the remove
     * label. A failure leaves the flag as is. Offline, nothing happens and no message is shown.
     */
    fun makeFavorite() {
        if (NetworkUtil.isNetworkConnected(this)) {
            if(firebaseUser != null) {

                showFavoriteProgress()
                val favoriteTask = Task<Unit>(
                    {
                        _ ->
                        hideFavoriteProgress()
                        checkfavorite = !checkfavorite
                        updateFavorite()

                    },
                    {
                        e ->
                        hideFavoriteProgress()
                        Log.e(TAG, e.message, e)
                    }
                )
                favoriteTask.execute({
                    // The request depends on the current flag. Adding needs the backend user id
                    // and the loaded game (asserted), while removing needs only the email and
                    // gameId.
                    if (checkfavorite) userListService.unfavorite(firebaseUser!!.email!!, gameId)
                    else userListService.favorite(User.getInstance(this)._id, firebaseUser!!.email!!, game!!.getResumed())
                })
            }
            else {
                // Signed out: the login fragment is shown instead of sending anything.
                addLoginFrag()
            }
        }
    }

    /**
     * Covers the whole content area with the login fragment and puts it on the back stack, so back
     * removes it.
     */
    fun addLoginFrag() {
        loginFragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.frag_in,
                R.anim.frag_out
            )
            transaction.replace(android.R.id.content, it)
            transaction.addToBackStack("")
            // Allowing state loss lets this commit after the state is saved, though then the
            // transaction may not survive recreation.
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Shows a filled icon and remove label when the game is a favourite, otherwise an outline icon
     * and add label.
     */
    fun updateFavorite() {
        if (checkfavorite) {
            val drawable = resources.getDrawable(R.drawable.ic_favorite)
            btnFavorite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

            btnFavorite.text = getString(R.string.str_removeFromfavorites)
        }
        else {
            val drawable = resources.getDrawable(R.drawable.ic_favorite_border_24px)
            btnFavorite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

            btnFavorite.text = getString(R.string.str_addTofavorites)
        }
    }

    fun showFavoriteProgress() {
        btnFavorite.visibility = View.GONE
        progressFavorite.visibility = View.VISIBLE
    }

    fun hideFavoriteProgress() {
        btnFavorite.visibility = View.VISIBLE
        progressFavorite.visibility = View.GONE
    }

    /**
     * INVISIBLE hides the scroll content and app bar while keeping their layout space during the
     * full-screen load.
     */
    fun showProgress() {
        nestScroll.visibility = View.INVISIBLE
        appbarL.visibility = View.INVISIBLE
        layoutProgress.visibility = View.VISIBLE
        txtProgress.text = resources.getString(R.string.loading)
        progress.show()
    }

    fun hideProgress() {
        layoutProgress.visibility = View.INVISIBLE
        progress.hide()
        nestScroll.visibility = View.VISIBLE
        appbarL.visibility = View.VISIBLE
    }


    /**
     * The error layout replaces the scrolling content until hideError reverses it.
     */
    fun showError() {
        nestScroll.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
    }

    fun hideError() {
        nestScroll.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
    }

    /**
     * The only error that also shows a toast.
     */
    fun showNotConnectError() {
        txtError.text = getString(R.string.err_NetworkNotFound)
        showError()

        Toast.makeText(this, R.string.err_NetworkNotFound, Toast.LENGTH_SHORT).show()
    }

    fun showTimeoutError() {
        txtError.text = getString(R.string.err_Timeout)
        showError()
    }


    fun showGenericError() {
        txtError.text = getString(R.string.err_UnexpectedError)
        showError()
    }

    /**
     * Fills every view from game. It is called after a load, after a restore and by the language
     * buttons, and returns at once while game is null. Sections with a null or empty list are
     * hidden, and nothing here makes them visible again.
     */
    fun processContent() {
        game?.let {
            collapse.title = it.gameLabel
            txtGameName.text = it.gameLabel
            Picasso.get()
                .load(it.getImage(Image.SIZE_320))
                .placeholder(R.drawable.ic_base_louncher_icon)
                .into(imgGame)
            Picasso.get()
                .load(it.getImage(Image.SIZE_1024))
                .placeholder(R.drawable.ic_base_louncher_icon)
                .into(imgCollapse)


            // A null summary leaves whatever text the view already has.
            if (it.getSummary() != null) {
                txtSumary.text = it.getSummary()
            }


            // With no publisher the whole block is hidden. A publisher without images loses only
            // its logo and keeps its name.
            it.publisher?.let {
                if(it.images != null) {
                    Picasso.get()
                        .load(it.getImage(Image.SIZE_320))
                        .placeholder(R.drawable.background_card)
                        .into(imgPublicher)
                }
                else {
                    imgPublicher.visibility = View.GONE
                }
                txtPublisher.text = it.pubLabel
            } ?:let {
                layoutPublisher.visibility = View.GONE
            }


            // Genres, game modes, platforms and developers follow the same rule: a non-empty list
            // gets a new adapter, and otherwise its section is hidden.
            it.genres?.let {
                if(it.isNotEmpty()) {
                    rcGenres.adapter = GenreAdapter(this, it)
                }
                else layoutGenre.visibility = View.GONE
            } ?:let {
                layoutGenre.visibility = View.GONE
            }


            it.gameModes?.let {
                if(it.isNotEmpty()) {
                    rcGameMode.adapter = GameModeAdapter(this, it)
                }
                else layoutGameModes.visibility = View.GONE
            } ?:let {
                layoutGameModes.visibility = View.GONE
            }

            it.platforms?.let {
                if (it.isNotEmpty()) {
                    rcPlatform.adapter = PlatformAdapter(this, it)
                }
                else layoutPlatforms.visibility = View.GONE
            } ?:let {
                layoutPlatforms.visibility = View.GONE
            }


            it.devs?.let {
                if (it.isNotEmpty()) {
                    rcDevs.adapter = DevAdapter(this, it)
                }
                else layoutDev.visibility = View.GONE
            } ?:let {
                layoutDev.visibility = View.GONE
            }


            // PT content is shown only when the default is PT, PT is chosen and a PT list exists;
            // every other case uses the EN list, asserted non-null. Example: default PT, chosen
            // PT, only an EN key, so the EN list is shown.
            it.contents?.let {
                if (game!!.defaultLanguage!! == ContentLanguage.PT) {
                    if(currentLanguage == ContentLanguage.PT && it.containsKey(ContentLanguage.PT.language)) {
                        rcContent.adapter = ContentAdapter(this, it.get(ContentLanguage.PT.language)!!)
                    }
                    else {
                        rcContent.adapter = ContentAdapter(this, it.get(ContentLanguage.EN.language)!!)
                    }
                }
                else {
                    rcContent.adapter = ContentAdapter(this, it.get(ContentLanguage.EN.language)!!)
                }

                // The switcher appears only for a PT default. A missing PT list hides its button
                // and forces EN, and the labels carry counts, such as "PT(3)" for three entries.
                if (game!!.defaultLanguage!! == ContentLanguage.PT) {
                    layoutLanguage.visibility = View.VISIBLE
                    if(it.containsKey(ContentLanguage.PT.language)) {
                        val PTlist = it.get(ContentLanguage.PT.language)!!
                        btnPt.text = "PT(" + PTlist.size + ")"
                    }
                    else {
                        btnPt.visibility = View.GONE
                        currentLanguage = ContentLanguage.EN
                    }

                    it.get(ContentLanguage.EN.language)?.let { ENlist ->
                        btnEn.text = "EN(" +ENlist.size + ")"
                    }  ?:let {
                        btnEn.visibility = View.GONE
                    }

                    // The chosen language's button is drawn at 16sp, bold and in the primary
                    // colour; the other at 14sp, normal and black.
                    if(currentLanguage == ContentLanguage.PT) {
                        btnPt.textSize = 16f
                        btnPt.setTextColor(resources.getColor(R.color.colorPrimary))
                        btnPt.setTypeface(btnPt.typeface, Typeface.BOLD)


                        btnEn.textSize = 14f
                        btnEn.setTextColor(resources.getColor(R.color.colorBlack))
                        btnEn.setTypeface(btnPt.typeface, Typeface.NORMAL)
                    }
                    else {
                        btnEn.textSize = 16f
                        btnEn.setTextColor(resources.getColor(R.color.colorPrimary))
                        btnEn.setTypeface(btnPt.typeface, Typeface.BOLD)


                        btnPt.textSize = 14f
                        btnPt.setTextColor(resources.getColor(R.color.colorBlack))
                        btnPt.setTypeface(btnPt.typeface, Typeface.NORMAL)
                    }
                }
                else {
                    layoutLanguage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Creates the fragment once from the loaded game's name (asserted) and gameId, and puts it
     * into frameVideos only when it is not already added.
     */
    fun addVideoFragment() {
        if (videoFragment == null)
            videoFragment = VideoFragment.getInstance(game!!.name, gameId)

        videoFragment?.let {
            if (!it.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameVideos, it, "")
                transaction.commit()
            }
        }
    }

    fun callToLogin() {
        // FirebaseUI sign-in offering Google and email; the outcome arrives in onActivityResult
        // under REQUEST_LOGIN.
        val providers = arrayListOf(
            AuthUI.IdpConfig.GoogleBuilder().build(),
            AuthUI.IdpConfig.EmailBuilder().build())

        // Create and launch sign-in intent
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.ic_base_louncher)
                .build(),
            REQUEST_LOGIN)
    }

}
