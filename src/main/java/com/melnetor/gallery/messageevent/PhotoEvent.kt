package com.melnetor.gallery.messageevent

import android.net.Uri
import com.melnetor.gallery.data.PhotoInfo

/** A picked item; [typeFrom] names the list it was picked from. */
class PhotoEvent(val photoInfo: PhotoInfo, val typeFrom: String? = "content") {
    val uri: Uri?
        get() = photoInfo.uri
}
