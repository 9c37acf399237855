/*
 * Supplies the two home tabs to a ViewPager: position 0 is the Facebook fragment and any other
 * position is the downloads fragment. Titles follow the same split. getItem builds a new fragment
 * and records it by position in fragments, and destroyItem removes that entry again.
 */
package com.drasavik.facebook.ui.home

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drasavik.facebook.ui.downloads.DownloadsFragment
import com.drasavik.facebook.ui.facebook.FacebookFragment
import fb.videodownloader.downloadvideos.facebook.R

class HomePagerAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    private val fragments = HashMap<Int, Fragment>()

    override fun getItem(position: Int): Fragment =
            when (position) {
                0 -> FacebookFragment()
                else -> DownloadsFragment()
            }.also {
                fragments[position] = it
            }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        fragments.remove(position)
    }


    override fun getPageTitle(position: Int): CharSequence? = when (position) {
        0 -> "Facebook"
        else -> context.getString(R.string.download)
    }

    /**
     * With exactly two pages, the only positions are 0 and 1.
     */
    override fun getCount(): Int = 2
}
