/*
 * Holds one process-wide Callback in a static field that any code may set or read.
 */
package com.melnetor.gallery

import com.melnetor.gallery.callback.Callback

open class GalleryCallback {

    companion object {
        var callback: Callback? = null
    }

}
