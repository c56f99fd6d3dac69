package com.melnetor.gallery.viewholder

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A date heading of the grid. */
class DateViewHolder(v: View, val activity: Activity) : RecyclerView.ViewHolder(v)
