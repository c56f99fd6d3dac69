package com.melnetor.gallery.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.data.PhotoInfo

/** A cell of the grid that binds its own item. */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    open fun onBindViewHolder(info: PhotoInfo?, position: Int) {}
}
