/*
 * Draws a row of equal-width text tabs for a ViewPager's pages and paints a bar under the selected
 * one. setupWithViewPager builds the tabs from the adapter's titles and keeps the selection in
 * step with page changes. select recolours the titles and triggers onDraw, which centres the bar
 * under the selected tab. The bar stays zero-sized until setSelectedTabIndicatorFixWidth gives it
 * a size.
 */
package com.melnetor.gallery.version2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/** The tab strip over the gallery's pages: one tab a page, the shown one marked by a bar under its title. */
class GalleryTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var tabCallBack: TabCallBack? = null
    private var selected = 0
    private val indicatorPaint = Paint().apply { color = SELECTED_COLOR }
    internal var indicatorWidth = 0f
    internal var indicatorHeight = 0f

    init {
        // A LinearLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false)
    }

    fun setTabCallBack(callBack: TabCallBack) {
        tabCallBack = callBack
    }

    fun setupWithViewPager(pager: ViewPager) {
        removeAllViews()
        // With no adapter, the strip is left empty.
        val adapter = pager.adapter ?: return
        for (index in 0 until adapter.count) {
            addView(TextView(context).apply {
                text = adapter.getPageTitle(index)
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                // The page switches unless the callback answers false; with no callback, null is
                // not false, so the switch happens, without a smooth scroll.
                setOnClickListener { if (tabCallBack?.onTabClick(it, index) != false) pager.setCurrentItem(index, false) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        // Marks the pager's current page right away, so the first draw is correct before any page
        // change.
        select(pager.currentItem)
    }

    private fun select(position: Int) {
        selected = position
        for (index in 0 until childCount) {
            (getChildAt(index) as TextView).setTextColor(if (index == position) SELECTED_COLOR else Color.GRAY)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Out of range, for example when there are no tabs, nothing is drawn.
        val tab = getChildAt(selected) ?: return
        val center = (tab.left + tab.right) / 2f
        // Example: for a tab spanning 0 to 300 with indicatorWidth 60, the bar spans 120 to 180,
        // flush with the bottom edge.
        canvas.drawRect(center - indicatorWidth / 2, height - indicatorHeight, center + indicatorWidth / 2, height.toFloat(), indicatorPaint)
    }

    private companion object {
        val SELECTED_COLOR = Color.rgb(0x21, 0x61, 0xD9)
    }
}

/** Gives the tab strip's bar a fixed size. */
fun setSelectedTabIndicatorFixWidth(tabLayout: GalleryTabLayout, height: Float, width: Float) {
    tabLayout.indicatorHeight = height
    tabLayout.indicatorWidth = width
    tabLayout.invalidate()
}
