/*
 * Receives the all-files bucket and a map of album buckets keyed by integer id.
 */
package com.melnetor.gallery

interface DispatchCallback {
    fun dispatchQueryData(allFileBucket: GalleryUtil.BucketInfo, albumBucketMap: Map<Int, GalleryUtil.BucketInfo>)
}
