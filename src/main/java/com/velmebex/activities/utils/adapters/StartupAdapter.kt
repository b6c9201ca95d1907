/*
 * Feeds a ViewPager three fixed onboarding pages (home, coverage and safe zone, in that order),
 * each inflated from its own layout when the pager asks for it. The inflated View is also the key
 * object returned to the pager, and isViewFromObject matches it by identity.
 */
package com.velmebex.activities.utils.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.velmebex.R

/**
 * Startup Views Size
 */
private const val ARG_PAGES_SIZE = 3

/**
 * [StartupAdapter] class
 *
 * @param mContext [Context]
 */
class StartupAdapter(
    private val mContext: Context
) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null

    override fun getCount(): Int {
        return ARG_PAGES_SIZE
    }

    override fun isViewFromObject(view: View, arg: Any): Boolean {
        return view === arg
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The inflater is fetched again on every call, so the !! uses below always see it set.
        layoutInflater = LayoutInflater.from(mContext)

        val view: View = when (position) {
            0 -> {
                layoutInflater!!.inflate(R.layout.content_startup_home_step, container, false)
            }
            1 -> {
                layoutInflater!!.inflate(R.layout.content_startup_coverage_step, container, false)
            }
            2 -> {
                layoutInflater!!.inflate(R.layout.content_startup_safe_zone_step, container, false)
            }
            else -> {
                layoutInflater!!.inflate(R.layout.content_startup_home_step, container, false)
            }
        }

        container.addView(view, position)

        return view
    }
}
