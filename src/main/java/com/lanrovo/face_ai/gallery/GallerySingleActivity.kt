package com.lanrovo.face_ai.gallery

import android.content.Intent
import com.lanrovo.face_ai.flutter_plugin_entry.GalleryPickerPlugin
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.version2.GalleryActivity

/**
 * The gallery as GalleryPickerPlugin opens it: a pick answers with the file's path (extra "intent_file_path"); when
 * opened with "intent_from_type" 2 it also leaves the picked item's details in GalleryPickerPlugin.pendingResults.
 */
class GallerySingleActivity : GalleryActivity() {

    override fun onPhotoChoose(photoInfo: PhotoInfo) = answer(photoInfo)

    override fun onVideoChoose(videoInfo: VideoInfo) = answer(videoInfo)

    private fun answer(info: PhotoInfo) {
        if (intent.getIntExtra("intent_from_type", 1) == 2) {
            val details = mutableMapOf<String, Any>("uri" to info.uri.toString(), "isVideo" to info.isVideo())
            info._data?.let { details["path"] = it }
            info.mName?.let { details["name"] = it }
            if (info is VideoInfo) details["duration"] = info.duration
            GalleryPickerPlugin.pendingResults[info._data] = details
        }
        setResult(RESULT_OK, Intent().putExtra("intent_file_path", info._data))
        finish()
    }
}
