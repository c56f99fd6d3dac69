package com.melnetor.gallery.data

/** A video of the gallery; [duration] in milliseconds. */
class VideoInfo : PhotoInfo() {
    var duration: Long = 0

    init {
        type = 2
    }
}
