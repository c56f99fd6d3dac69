/*
 * An item decoration for a media grid. It puts ROWMARGIN of space right of and below every cell,
 * adds top space to the first row, and fills the canvas behind the items with the pager adapter's
 * background color.
 */
package com.melnetor.gallery.version2

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.GalleryProperty
import com.cydelor.gallery.R

class PhotoItemDecoration(private val pager: SwipeViewPager, private val adapter: PhotoPagerAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        outRect.right = GalleryProperty.ROWMARGIN
        outRect.bottom = GalleryProperty.ROWMARGIN
        // Positions below ROWNUMB form the first row; with ROWNUMB 4, positions 0 to 3 get the
        // dp_10 top inset.
        if (parent.getChildLayoutPosition(view) < GalleryProperty.ROWNUMB) {
            outRect.top = pager.resources.getDimension(R.dimen.dp_10).toInt()
        }

    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        c.drawColor(adapter.getBgColor())
    }

}
