package com.melnetor.gallery.messageevent

/** The shown tab page; [tabType] is its media mode: page 0 all (17), 1 videos (16), 2 photos (1). */
class TabInfoEvent(val tabCnt: Int, val position: Int) {
    val tabType: Int
        get() = when (position) {
            0 -> 17
            2 -> 1
            else -> 16
        }
}
