package com.melnetor.gallery.version2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Puts [divide] px between the recent strip's items. */
class RecentItemDecoration(private val divide: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = divide
    }
}
