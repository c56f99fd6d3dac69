package com.melnetor.gallery.data

import android.net.Uri

/** One item of the gallery: a photo (type 1), video (2), date (4), camera cell (8) or a custom type. */
open class PhotoInfo {
    var _id: Int = 0
    var _data: String? = null
    var uriStr: String? = null
    val uri: Uri
        get() = Uri.parse(uriStr ?: "")
    var mName: String? = null
    var type: Int = 1
    var spanSize: Int = 1
    var isEnable: Boolean = true
    var isLoading: Boolean = false
    var isSelected: Boolean = false

    fun isVideo(): Boolean = type == 2
}
