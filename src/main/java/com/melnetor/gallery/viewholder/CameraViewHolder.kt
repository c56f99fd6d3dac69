package com.melnetor.gallery.viewholder

import android.app.Activity
import android.view.View
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.messageevent.ToCameraEvent

/** The camera cell: a tap asks the screen to open the camera. */
class CameraViewHolder(v: View, itemWidth: Int, val activity: Activity) : BaseViewHolder(v) {
    init {
        v.layoutParams.height = itemWidth
    }

    override fun onBindViewHolder(info: PhotoInfo?, position: Int) {
        itemView.setOnClickListener { GalleryCallback.callback?.onToCameraEvent(ToCameraEvent()) }
    }
}
