package com.melnetor.gallery.data

/** The item types the gallery draws itself: photo 1, video 2, date 4, camera 8. */
object Type {
    fun isTypicalType(viewType: Int): Boolean = viewType == 1 || viewType == 2 || viewType == 4 || viewType == 8
}
