package com.melnetor.gallery.messageevent

import com.melnetor.gallery.Property

/** The shown tab page; [tabType] is its media mode: page 0 all (17), 1 videos (16), 2 photos (1). */
class TabInfoEvent(val tabCnt: Int, val position: Int) {
    val tabType: Int
        get() = when (position) {
            0 -> Property.ALL
            2 -> Property.ONLY_PHOTO
            else -> Property.ONLY_VIDEOS
        }
}
