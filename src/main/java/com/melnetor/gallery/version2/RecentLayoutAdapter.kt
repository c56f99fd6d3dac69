package com.melnetor.gallery.version2

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.Property

/** The strip of recently picked items: the grid's adapter over a row of [itemWidth] cells. */
class RecentLayoutAdapter(recyclerView: RecyclerView, activity: Activity, property: Property, itemWidth: Int) :
    LayoutAdapterEx(activity, recyclerView, property, mPhotoItemWidth = itemWidth)
