/*
 * Lists the events that the gallery's cells, pages and folder list send to the hosting screen, one
 * method per event; an implementer must handle all six.
 */
package com.melnetor.gallery.callback

import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.messageevent.EnsureDataValidEvent
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.messageevent.ToCameraEvent

/** What the gallery's views report to the screen (through GalleryCallback.callback). */
interface Callback {
    fun onEnsureDataValidEvent(event: EnsureDataValidEvent)
    fun onFolderAttach(isShowPhoto: Boolean)
    fun onPhotoEvent(event: PhotoEvent)
    fun onPhotoFolderClick(bucketInfo: GalleryUtil.BucketInfo)
    fun onTabPageShowEvent(event: TabInfoEvent)
    /**
     * The camera cell calls this on a tap; while GalleryCallback.callback is null, the tap does
     * nothing.
     */
    fun onToCameraEvent(event: ToCameraEvent)
}
