package com.melnetor.gallery

/** Sizes of the media grid. */
object GalleryProperty {
    /** Columns of the grid. */
    const val ROWNUMB = 3
    /** Gap between cells, in px. */
    const val ROWMARGIN = 6
    /** Corner radius of a cell's picture, in px. */
    const val ROUNDCORNERRADIUS = 8
}
