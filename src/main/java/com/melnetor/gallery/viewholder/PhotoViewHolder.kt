/*
 * Looks up a grid cell's views once by id and sets the cell's height to itemWidth.
 */
package com.melnetor.gallery.viewholder

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.gallery.R
import com.melnetor.gallery.widget.PhotoView

/** A photo or video cell, square, [itemWidth] wide. */
class PhotoViewHolder(v: View, itemWidth: Int, val activity: Activity) : RecyclerView.ViewHolder(v) {
    val photoView: PhotoView = v.findViewById(R.id.photo_view)
    val tvSelect: View = v.findViewById(R.id.tv_select)
    val mVideoLayout: View = v.findViewById(R.id.layout_video)
    val mTvDuration: TextView = v.findViewById(R.id.tv_duration)

    init {
        // The width comes from the grid column, so the cell is square only when itemWidth equals
        // the column width.
        v.layoutParams.height = itemWidth
    }
}
