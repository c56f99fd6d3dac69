/*
 * Touch swiping can be switched off here. Both touch paths check isPagingEnabled first, so when it
 * is false the pager neither intercepts nor handles drags.
 */
package com.melnetor.gallery.version2

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** The gallery's pages; swiping between them works only while [isPagingEnabled]. */
class SwipeViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    var isPagingEnabled = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(ev)

    /**
     * Returning false here leaves the gesture with the child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onInterceptTouchEvent(ev)
}
