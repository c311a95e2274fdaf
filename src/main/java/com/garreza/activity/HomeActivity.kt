/*
 * Runs the main screen: one frame layout shows one tab fragment at a time, and bottom navigation
 * swaps tabs in with replace transactions. On first creation each tab fragment is built fresh and
 * the home tab is shown. On recreation, onCreate takes back the fragments that onSaveInstanceState
 * stored under the SAVED_* keys and builds fresh ones for the rest, so both methods must use the
 * same keys. It also starts the ad helpers and analytics, calls ConfigRemote.sync on every start
 * and NotToPlayFragment.show on every resume, and can launch a FirebaseUI sign-in.
 */
package com.garreza.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.app.SearchManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.garreza.checkIfIsPlayStoreVendor
import com.garreza.ConfigRemote
import com.garreza.R
import com.garreza.ads.AdmobHelper
import com.garreza.ads.AppOdealAdHelper
import com.garreza.fragment.CategoriaFragment
import com.garreza.fragment.FavoriteFragment
import com.garreza.fragment.GameModesFragment
import com.garreza.fragment.GamesRecentsFragment
import com.garreza.fragment.GenreFragment
import com.garreza.fragment.HomeFragment
import com.garreza.fragment.NotToPlayFragment
import com.garreza.fragment.PlatformFragment
import com.firebase.ui.auth.AuthUI
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth

class HomeActivity : AppCompatActivity() {

    private val TAG = "HomeActivity"

    /**
     * Null until onCreateOptionsMenu runs, so onPause reaches it through a safe call.
     */
    private var searchMenu: MenuItem? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * After onCreate these are all non-null. isAdded tells which one currently sits in
     * R.id.frameLayout, and the add, back, save and result code all branch on it.
     */
    private var homeFragment: HomeFragment? = null
    private var genreFragment: GenreFragment? = null
    private var platformFragment: PlatformFragment? = null
    private var gameModeFragment: GameModesFragment? = null
    private var categoriaFragment: CategoriaFragment? = null
    private var gamesRecentsFragment: GamesRecentsFragment? = null
    private var favoriteFragment: FavoriteFragment? = null


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. If a key is changed on only one
     * side, containsKey fails and that tab quietly comes back as a fresh instance.
     */
    private val SAVED_HOME_FRAG = "homeFragSaved"
    private val SAVED_GENRE_FRAG = "genreFragSaved"
    private val SAVED_PLATFORM_FRAG = "platformFragSaved"
    private val SAVED_GAMEMODE_FRAG = "gameModeFrag"
    private val SAVED_CATEGORY_FRAG = "categoryFrag"
    private val SAVED_GAMES_RECENT_FRAG = "savedRecentFrag"
    private val SAVED_FAVORITE = "savedFavorite"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        setSupportActionBar(findViewById(R.id.appbar))

        // This broadcast is sent on every creation, including recreation after a configuration
        // change. It names this package: from API 26 a receiver declared in the manifest gets no
        // implicit broadcast.
        sendBroadcast(Intent("REGISTER_ALARM").setPackage(packageName))

        initializeAds()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        checkIfIsPlayStoreVendor(this)

        // No saved state means nothing is attached yet, so home must be added by hand. On
        // recreation the fragment manager puts the attached fragment back into the container
        // itself, so no transaction runs there.
        if (savedInstanceState == null) {
            homeFragment = HomeFragment.getInstance()

            genreFragment = GenreFragment.getInstance()

            platformFragment = PlatformFragment.getInstance()

            gameModeFragment = GameModesFragment.getInstance()

            categoriaFragment = CategoriaFragment.getInstance()

            gamesRecentsFragment = GamesRecentsFragment.getInstance()

            favoriteFragment = FavoriteFragment.getInstance()

            addCmsHomeFragment()
        } else {
            // getFragment gives back the very instance the fragment manager recreated, so the
            // field and the visible fragment stay the same object; a fresh getInstance here would
            // not be the one on screen.
            homeFragment = if (savedInstanceState.containsKey(SAVED_HOME_FRAG)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_HOME_FRAG) as HomeFragment
            } else {
                HomeFragment.getInstance()
            }

            genreFragment = if (savedInstanceState.containsKey(SAVED_GENRE_FRAG)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_GENRE_FRAG) as GenreFragment
            } else {
                GenreFragment.getInstance()
            }

            platformFragment = if (savedInstanceState.containsKey(SAVED_PLATFORM_FRAG)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_PLATFORM_FRAG) as PlatformFragment
            } else {
                PlatformFragment.getInstance()
            }

            gameModeFragment = if (savedInstanceState.containsKey(SAVED_GAMEMODE_FRAG)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_GAMEMODE_FRAG) as GameModesFragment
            } else {
                GameModesFragment.getInstance()
            }

            categoriaFragment = if (savedInstanceState.containsKey(SAVED_CATEGORY_FRAG)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_CATEGORY_FRAG) as CategoriaFragment
            } else {
                CategoriaFragment.getInstance()
            }

            gamesRecentsFragment = if (savedInstanceState.containsKey(SAVED_GAMES_RECENT_FRAG)) {
                supportFragmentManager.getFragment(
                    savedInstanceState,
                    SAVED_GAMES_RECENT_FRAG
                ) as GamesRecentsFragment
            } else {
                GamesRecentsFragment.getInstance()
            }

            favoriteFragment = if (savedInstanceState.containsKey(SAVED_FAVORITE)) {
                supportFragmentManager.getFragment(savedInstanceState, SAVED_FAVORITE) as FavoriteFragment
            } else {
                FavoriteFragment.getInstance()
            }
        }



        val botNavView = findViewById<BottomNavigationView>(R.id.bottomNavHome)

        // Returning true marks the tapped item as selected. Ids with no branch of their own fall
        // back to the home tab.
        botNavView.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.navHome_category -> {
                    addCategoriaFragment()
                }
                R.id.navHome_favorite -> {
                    addFavoriteFragment()
                }
                R.id.navHome_home -> {
                    addCmsHomeFragment()
                }
                R.id.navHome_newTitle -> {
                    addGamesRecentFragment()
                }
                else -> {
                    addCmsHomeFragment()
                }
            }
            true
        }
    }

    override fun onBackPressed() {
        // Back from another tab returns to the home tab first
        homeFragment?.run {
            // Setting selectedItemId fires the listener above, which calls addCmsHomeFragment. The
            // activity stays open, and a second back press, now with home attached, leaves it.
            if (!this.isAdded) {
                val botNavView = findViewById<BottomNavigationView>(R.id.bottomNavHome)
                botNavView.selectedItemId = R.id.navHome_home

            } else {
                super.onBackPressed()
            }
        } ?: run {
            // With no home fragment at all, back keeps its default behaviour.
            super.onBackPressed()
        }

    }

    override fun onResume() {
        super.onResume()
        // This also runs when coming back from SearchActivity or the sign-in screen, not only on
        // first launch.
        NotToPlayFragment.show(this, supportFragmentManager)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so each return from the background syncs again.
        ConfigRemote.sync(this)
    }

    /**
     * Does nothing when no user is signed in. getIdToken(true) forces a refresh, and only whether
     * a token arrived is logged, never the token. A failed task is ignored.
     */
    fun showUserInformation() {
        val user = FirebaseAuth.getInstance().currentUser

        user?.run {
            val name = displayName
            val email = email
            val foto = photoUrl

            Log.i(TAG, "User Name $name")
            Log.i(TAG, "User Email $email")
            Log.i(TAG, "User Url Photo $foto")

            getIdToken(true).addOnCompleteListener {
                if (it.isSuccessful) {
                    val token = it.result?.token
                    Log.i(TAG, "TOKEN " + if (token != null) "received" else "null")
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forward results to the favorites screen while it is shown
        favoriteFragment?.run {
            // The sign-in result from callToLogin (request 25) lands here too. If favorites is not
            // attached at that moment, the result goes nowhere.
            if (this.isAdded) {
                onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Called from every onCreate, including recreation after a configuration change.
     */
    fun initializeAds() {
        AppOdealAdHelper.init(this)
        AdmobHelper.init(this)
    }

    /**
     * Only attached fragments are stored, because putFragment throws for a fragment its manager
     * does not hold. Detached tabs are rebuilt with getInstance in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        homeFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_HOME_FRAG, this)
            }
        }

        genreFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_GENRE_FRAG, this)
            }
        }

        platformFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_PLATFORM_FRAG, this)
            }
        }

        gameModeFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_GAMEMODE_FRAG, this)
            }
        }

        categoriaFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_CATEGORY_FRAG, this)
            }
        }

        gamesRecentsFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_GAMES_RECENT_FRAG, this)
            }
        }

        favoriteFragment?.run {
            if (this.isAdded) {
                supportFragmentManager.putFragment(outState, SAVED_FAVORITE, this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenu = menu.findItem(R.id.menuPesquisar)
        // The hard cast throws if menu_home has no SearchView action view on menuPesquisar.
        val searchView = searchMenu?.actionView as SearchView
        // Ties the search box to SearchActivity's searchable configuration, so a submitted query
        // starts that activity.
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(
                ComponentName(
                    this,
                    SearchActivity::class.java
                )
            )
        )

        return true
    }


    override fun onPause() {
        super.onPause()
        Log.i(TAG, "ON_PAUSE")
        // Collapses the search box so the toolbar is not left expanded on return.
        searchMenu?.run {
            collapseActionView()
        }

    }

    /**
     * The isAdded check makes tapping the current tab again a no-op instead of replacing a
     * fragment with itself.
     */
    fun addCmsHomeFragment() {

        homeFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                // replace removes whatever fragment is in frameLayout, so exactly one tab is
                // attached afterwards and the others report isAdded false.
                transaction.replace(R.id.frameLayout, this)
                // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, as
                // during a back press at the wrong moment. The cost is that such a swap can be
                // missing after restoration.
                transaction.commitAllowingStateLoss()
            }
        }

    }

    fun addFavoriteFragment() {

        favoriteFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }

    }

    /**
     * Same pattern for the recent-titles tab. For example, from home, tapping navHome_newTitle
     * detaches home, and back then returns to home through onBackPressed.
     */
    fun addGamesRecentFragment() {
        gamesRecentsFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Same replace pattern for the genre tab; its instance is restored and saved like the others.
     */
    fun addGenreFragment() {
        genreFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    fun addPlatformFragment() {
        platformFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    fun addGameModeFragment() {
        gameModeFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * For example, from favorites, tapping navHome_category replaces favorites. After that,
     * favorites drops sign-in results in onActivityResult until it is shown again.
     */
    fun addCategoriaFragment() {

        categoriaFragment?.run {
            if (!this.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.frameLayout, this)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Offers Google and e-mail sign-in. Request code 25 identifies the result in onActivityResult,
     * where it is passed to favorites only while that tab is shown.
     */
    fun callToLogin() {
        val providers = arrayListOf(
                AuthUI.IdpConfig.GoogleBuilder().build(),
                AuthUI.IdpConfig.EmailBuilder().build()
        )

        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.ic_base_louncher)
                        .build(),
                25
        )
    }
}
