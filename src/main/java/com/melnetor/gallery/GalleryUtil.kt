package com.melnetor.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.cydelor.gallery.R
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.VideoInfo

/** Reads the device's pictures and videos from the media store into buckets: one for all files, one per album. */
object GalleryUtil {

    /** An album (or the all-files bucket, id GalleryDataServer.ALL_PHOTO_BUCKET_ID) and its items. */
    class BucketInfo {
        @JvmField var innerItem: MutableList<PhotoInfo> = ArrayList()
        @JvmField var cover: PhotoInfo? = null
        @JvmField var thumb_data: String? = null
        @JvmField var thumb_uri: Uri? = null
        @JvmField var bucket_display_name: String? = null
        @JvmField var bucket_id: Int = 0
        @JvmField var count: Int = 0

        fun copied(): BucketInfo = BucketInfo().also {
            it.innerItem = ArrayList(innerItem)
            it.cover = cover
            it.thumb_data = thumb_data
            it.thumb_uri = thumb_uri
            it.bucket_display_name = bucket_display_name
            it.bucket_id = bucket_id
            it.count = count
        }
    }

    private val PROJECTION = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
    )

    /** Adds the pictures, oldest first, and hands a copy of what was found on to [callback] before the videos load. */
    fun getPhotos(context: Context, map: HashMap<Int, BucketInfo>, allFileBucket: BucketInfo, callback: DispatchCallback) {
        query(context, context.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, map, allFileBucket) { PhotoInfo() }
        if (allFileBucket.innerItem.isNotEmpty()) {
            callback.dispatchQueryData(allFileBucket.copied(), map.mapValues { it.value.copied() })
        }
    }

    /** Adds the videos and puts every bucket in the order the files were added (the media store's id). */
    fun getVideos(context: Context, resolver: ContentResolver, map: HashMap<Int, BucketInfo>, allFileBucket: BucketInfo,
                  callback: DispatchCallback) {
        val projection = PROJECTION + MediaStore.Video.VideoColumns.DURATION
        query(context, resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, map, allFileBucket) { cursor ->
            VideoInfo().apply { duration = cursor.getLong(projection.size - 1) }
        }
        (map.values + allFileBucket).forEach { bucket -> bucket.innerItem.sortBy { it._id } }
    }

    /** The items a request of [property]'s media mode lists: its photos, its videos and every custom type. */
    fun collectPhotoInfos(property: Property, list: List<PhotoInfo>): List<PhotoInfo>? = list.filter {
        when (it.type) {
            1 -> property.type and Property.ONLY_PHOTO != 0
            2 -> property.type and Property.ONLY_VIDEOS != 0
            else -> true
        }
    }

    private fun query(context: Context, resolver: ContentResolver, table: Uri, projection: Array<String>,
                      map: HashMap<Int, BucketInfo>, allFileBucket: BucketInfo, create: (android.database.Cursor) -> PhotoInfo) {
        allFileBucket.bucket_id = GalleryDataServer.ALL_PHOTO_BUCKET_ID
        allFileBucket.bucket_display_name = context.getString(R.string.gallery_all_files)
        resolver.query(table, projection, null, null, MediaStore.MediaColumns._ID + " ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val info = create(cursor)
                info._id = cursor.getInt(0)
                info._data = cursor.getString(1)
                info.mName = cursor.getString(2)
                info.uriStr = ContentUris.withAppendedId(table, info._id.toLong()).toString()
                val bucketId = cursor.getInt(3)
                val bucket = map.getOrPut(bucketId) {
                    BucketInfo().apply { bucket_id = bucketId; bucket_display_name = cursor.getString(4) }
                }
                for (target in listOf(allFileBucket, bucket)) {
                    target.innerItem.add(info)
                    target.count++
                }
            }
        }
    }
}
