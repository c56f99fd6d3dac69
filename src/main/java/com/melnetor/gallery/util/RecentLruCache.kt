package com.melnetor.gallery.util

import android.util.LruCache

/** The most recently picked items, at most [maxSize]. */
class RecentLruCache<K : Any, V : Any>(maxSize: Int) : LruCache<K, V>(maxSize)
