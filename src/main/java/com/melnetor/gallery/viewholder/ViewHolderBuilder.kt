package com.melnetor.gallery.viewholder

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.Property

/** Makes the cell of a custom item type: an empty cell, since no custom item type draws itself. */
object ViewHolderBuilder {
    fun builder(property: Property, activity: Activity, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        BaseViewHolder(View(activity))
}
