package com.melnetor.gallery.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** A cell's picture; [isSelect] marks it picked. */
class PhotoView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    var isSelect: Boolean = false
}
