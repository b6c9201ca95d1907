// Stand-in for the ViewPagerIndicator library's CirclePageIndicator: draws one dot per page of an
// androidx ViewPager, the current page's dot filled, kept in sync through a page change listener.
package com.viewpagerindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Radius and colours are fixed here and attrs is not read for them, unlike the library, which
     * takes radius and fill, page and stroke colours from styled attributes and setters.
     */
    private val radius = 3f * resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
        strokeWidth = resources.displayMetrics.density
    }

    private var viewPager: ViewPager? = null

    /** Index of the page whose dot is filled; follows the bound ViewPager. */
    var currentPage: Int = 0
        private set

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            currentPage = position
            invalidate()
        }
    }

    /**
     * This stub follows adapter changes itself through a DataSetObserver, whereas the library's
     * indicator only redraws when notifyDataSetChanged is called.
     */
    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            currentPage = viewPager?.currentItem ?: 0
            requestLayout()
            invalidate()
        }
    }

    fun setViewPager(view: ViewPager) {
        if (viewPager === view) return
        val adapter = view.adapter ?: throw IllegalStateException("ViewPager does not have adapter instance.")
        viewPager?.let {
            it.removeOnPageChangeListener(pageListener)
            it.adapter?.unregisterDataSetObserver(adapterObserver)
        }
        viewPager = view
        view.addOnPageChangeListener(pageListener)
        adapter.registerDataSetObserver(adapterObserver)
        currentPage = view.currentItem
        requestLayout()
        invalidate()
    }

    private val pageCount: Int get() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount
        val dotsWidth = if (count == 0) 0f else count * 2 * radius + (count - 1) * radius
        val w = (paddingLeft + paddingRight + dotsWidth + 2 * strokePaint.strokeWidth).toInt()
        val h = (paddingTop + paddingBottom + 2 * radius + 2 * strokePaint.strokeWidth).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count == 0) return
        val step = 3 * radius
        val totalWidth = count * 2 * radius + (count - 1) * radius
        val usable = width - paddingLeft - paddingRight
        val startX = paddingLeft + (usable - totalWidth) / 2f + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            val cx = startX + i * step
            if (i == currentPage) canvas.drawCircle(cx, cy, radius, fillPaint)
            canvas.drawCircle(cx, cy, radius, strokePaint)
        }
    }
}
