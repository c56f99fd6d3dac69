package com.melnetor.gallery.version2

import android.view.View

/** Hears a tab click; the tab strip switches the page only when it answers true. */
fun interface TabCallBack {
    fun onTabClick(view: View, tabIndex: Int): Boolean
}
