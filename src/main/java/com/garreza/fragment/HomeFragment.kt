/*
 * Hosts three child fragments behind a TabLayout and swaps them into frameHome as tabs are
 * selected. onCreateView takes back each child saved through childFragmentManager, or makes a new
 * one, then wires the tab listener and shows the start tab. The start tab is the saved one;
 * failing that, the news tab when the activity intent carries a true itNewsNotification extra, and
 * otherwise the first tab. onSaveInstanceState stores each child that is currently added, along
 * with the selected tab position.
 */
package com.garreza.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.garreza.R
import com.google.android.material.tabs.TabLayout

class HomeFragment : Fragment() {

    /**
     * Each field is filled in onCreateView before any add method can run, which the !! in those
     * methods relies on.
     */
    private var cmsHomeFragment: CmsHomeFragment? = null
    private var newsHomeFragment: HomeNewsFragment? = null
    private var homeVideosFragment: HomeVideosFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // A child is in the bundle only if it was added when state was saved; otherwise a fresh
        // instance is used.
        cmsHomeFragment = if (savedInstanceState != null && savedInstanceState.containsKey(savedCmsHome))
            childFragmentManager.getFragment(savedInstanceState, savedCmsHome) as CmsHomeFragment
        else CmsHomeFragment.getInstance()

        homeVideosFragment = if (savedInstanceState != null && savedInstanceState.containsKey(savedVideosHome))
            childFragmentManager.getFragment(savedInstanceState, savedVideosHome) as HomeVideosFragment
        else HomeVideosFragment.getInstance()

        newsHomeFragment = if (savedInstanceState != null && savedInstanceState.containsKey(savedNewsHome))
            childFragmentManager.getFragment(savedInstanceState, savedNewsHome) as HomeNewsFragment
        else HomeNewsFragment.getInstance()

        view.findViewById<TabLayout>(R.id.tabHome).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null)
                    return

                // Position 0 is the cms home, 1 is videos and 2 is news; any other position does
                // nothing.
                when (tab.position) {
                    0 -> addHomeFragment()
                    1 -> addHomeVideosFragment()
                    2 -> addNewsFragment()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // A saved tab wins. Without one, a true itNewsNotification extra opens tab 2, and anything
        // else opens tab 0.
        val tabIndex = savedInstanceState?.getInt(SAVED_TAB_INDEX) ?: if (requireActivity().intent.hasExtra("itNewsNotification") && requireActivity().intent.getBooleanExtra("itNewsNotification", false))
            2
        else
            0

        // Tab 0 is added directly because the first tab starts selected, so select() on it would
        // only reach onTabReselected, which does nothing. Other indexes go through select(), which
        // fires onTabSelected; getTabAt assumes the layout has that tab.
        if (tabIndex == 0)
            addHomeFragment()
        else
            view.findViewById<TabLayout>(R.id.tabHome).getTabAt(tabIndex)!!.select()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only added children can be put in the bundle, so a child never shown is rebuilt fresh on
        // restore.
        if (cmsHomeFragment != null && cmsHomeFragment!!.isAdded)
            childFragmentManager.putFragment(outState, savedCmsHome, cmsHomeFragment!!)

        if (homeVideosFragment != null && homeVideosFragment!!.isAdded)
            childFragmentManager.putFragment(outState, savedVideosHome, homeVideosFragment!!)

        if (newsHomeFragment != null && newsHomeFragment!!.isAdded)
            childFragmentManager.putFragment(outState, savedNewsHome, newsHomeFragment!!)

        // Read back in onCreateView as tabIndex.
        val tabIndex = requireView().findViewById<TabLayout>(R.id.tabHome).selectedTabPosition

        outState.putInt(SAVED_TAB_INDEX, tabIndex)
    }

    /**
     * replace removes whatever child is in frameHome, so one tab's content shows at a time, and
     * the same held instance is put back each time that tab is picked.
     */
    fun addHomeFragment() {
        val trans = childFragmentManager.beginTransaction()
        trans.replace(R.id.frameHome, cmsHomeFragment!!)
        trans.commit()
    }

    fun addHomeVideosFragment() {
        val trans = childFragmentManager.beginTransaction()
        trans.replace(R.id.frameHome, homeVideosFragment!!)
        trans.commit()
    }

    fun addNewsFragment() {
        val trans = childFragmentManager.beginTransaction()
        trans.replace(R.id.frameHome, newsHomeFragment!!)
        trans.commit()
    }

    companion object {

        private val SAVED_TAB_INDEX = "savedTabIndex"
        private val savedCmsHome = "savedHome"
        private val savedVideosHome = "savedVideosHome"
        private val savedNewsHome = "savedNewsHome"

        /**
         * Takes no arguments; its state comes only from the saved bundle and the activity intent.
         */
        fun getInstance(): HomeFragment {

            return HomeFragment()
        }
    }
}
