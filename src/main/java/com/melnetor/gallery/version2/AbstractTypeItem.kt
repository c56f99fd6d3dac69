package com.melnetor.gallery.version2

/** A custom item type a caller adds to the gallery (Gallery.add). */
open class AbstractTypeItem
