/*
 * Shows photos and videos as a selectable grid in a RecyclerView, with a camera cell when enabled
 * and the list is empty. updateDataImageList drops entries whose name is null or ends in .gif or
 * .GIF, then each cell is bound by its type: videos get a duration badge and photos a plain
 * thumbnail, both loaded by Glide, while types that Type.isTypicalType rejects are built by
 * ViewHolderBuilder and bound by BaseViewHolder. A photo URI that fails to load is kept in
 * errorUris, so later binds show the failure image without a new request. A tap validates the file
 * off the main thread in uiScope, refreshes the selection mark against
 * GalleryActivity.mSelectPhotoMap and sends a PhotoEvent through GalleryCallback.
 */
package com.melnetor.gallery.version2

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.Property
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.Type
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.util.ClickBehaviorUtils
import com.melnetor.gallery.viewholder.BaseViewHolder
import com.melnetor.gallery.viewholder.CameraViewHolder
import com.melnetor.gallery.viewholder.DateViewHolder
import com.melnetor.gallery.viewholder.PhotoViewHolder
import com.melnetor.gallery.viewholder.ViewHolderBuilder
import com.melnetor.gallery.widget.PhotoView
import com.cydelor.common.utils.LogUtils
import com.cydelor.gallery.R
import launcher.IntentLauncher
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * typeFrom is passed unchanged into every PhotoEvent this adapter sends, and mPhotoItemWidth is
 * handed to each photo and camera holder it creates.
 */
open class LayoutAdapterEx(
        val activity: Activity,
        val recyclerView: RecyclerView,
        val property: Property,
        val typeFrom: String? = "content",
        var mPhotoItemWidth: Int = 0,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mData = ArrayList<PhotoInfo>()
    /**
     * The scope runs on the main thread so click handlers can touch views after their IO step;
     * SupervisorJob keeps one failed click coroutine from cancelling the others.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Filled only by mRequestListener, which only non-video thumbnails use; nothing shown here
     * removes entries, so a failed URI stays failed while the adapter lives.
     */
    private val errorUris = LinkedHashSet<Uri>()

    /**
     * Open so subclasses can change the thumbnail look; both callers here pass 120, which makes
     * Glide decode a 120 by 120 px square, crop it to the center and round its corners.
     */
    protected open fun applyGlideRequestOptions(itemWidth: Int = 120): RequestOptions{
        return RequestOptions()
            .override(itemWidth, itemWidth)
            .transform(CenterCrop(), RoundedCorners(GalleryProperty.ROUNDCORNERRADIUS))
            .dontAnimate()
            .error(R.drawable.gallery_img_picture_failed)
            .placeholder(R.drawable.gallery_image_loding_cover)
    }

    /**
     * Returns true as soon as any value in the selection map equals this item's _id; a null map or
     * no match gives false.
     */
    fun checkPhotoInfo(info: PhotoInfo): Boolean {
        GalleryActivity.mSelectPhotoMap?.let { map ->
            map.values.forEach { value ->
                if (value == info._id) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Shared by all photo requests; it only records failures and returns false, so Glide still
     * shows the error drawable or the loaded bitmap itself.
     */
    private val mRequestListener: RequestListener<Bitmap> = object : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            // 记录加载失败的 uri，之后直接显示失败图
            (model as? Uri)?.let {
                errorUris.add(it)
            }
            return false
        }

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

    }

    /**
     * Pads each time part to at least two digits, so 5 becomes "05" while 100 stays "100".
     */
    private val FORMAT = DecimalFormat("00")
    /**
     * Formats a duration in milliseconds as mm:ss, with an hh: prefix only when there is at least
     * one hour. For example, 3725000 ms gives 3725 s, which is "01:02:05". A time below 1 s is
     * shown as 1 s, so 500 ms gives "00:01".
     */
    private fun getTime(time: Long): String {
        val second = time / 1000
        val ss = (second %  60).toInt()
        val mm = (second /  60 % 60).toInt()
        val hh = (second /  3600).toInt()
        var seconds = ss
        if(second < 1) seconds = 1
        var str = FORMAT.format(seconds)
        str = FORMAT.format(mm) + ":" + str
        if(hh > 0) str = FORMAT.format(hh) + ":" + str
        return str
    }
    private var mEnableCameraView = false

    init {
        mData.clear()

        // Read once here; a later change to property.enableCamera does not reach this adapter.
        mEnableCameraView = property.enableCamera

        // mData is still empty here, so this call only notifies nothing and installs the span
        // lookup.
        initData()
    }

    override fun getItemCount(): Int {
        // With the camera enabled and no media, one cell is still shown: the camera (type 8). That
        // position has no PhotoInfo, so binding it gets null.
        return if(mEnableCameraView && mData.isEmpty()) 1 // show only camera
        else mData.size
    }

    private fun initData() {
        setData(mData)
        initLayoutManagerParam(recyclerView)
    }

    /**
     * When data is mData itself, as in every call here, the copy step is skipped and only the
     * notifications run. For another list, a null name makes the endsWith checks yield null, which
     * is not false, so such entries are dropped too.
     */
    private fun setData(data: List<PhotoInfo>) {
        if (itemCount != 0) {
            notifyItemRangeRemoved(0, itemCount)
        }

        if(mData !== data) {
            for (rawPhotoInfo in data) {
                if (rawPhotoInfo.mName?.endsWith(".gif") == false
                    && rawPhotoInfo.mName?.endsWith(".GIF") == false) {
                    mData.add(rawPhotoInfo)
                }
            }
        }

        if (itemCount != 0) {
            notifyItemRangeChanged(0, itemCount)
        }
    }


    override fun getItemViewType(position: Int): Int  {
        // Positions past the data, such as the lone camera cell at 0 of an empty list, report type
        // 8.
        return if (position in 0 until mData.size) {
            mData[position].type
        } else 8
    }

    protected open fun initLayoutManagerParam(recyclerView: RecyclerView) {
        // The layout manager must be a GridLayoutManager or null; with null no lookup is
        // installed, and any other type makes this cast throw.
        val layoutManager = recyclerView.layoutManager as GridLayoutManager?
        if (layoutManager == null) {
            return
        }

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The camera cell has no PhotoInfo, so it takes a single span.
                if(position !in 0 until mData.size){
                    return 1
                }
                return mData[position].spanSize
            }
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [RecyclerView.ViewHolder.itemView] to reflect the item at
     * the given position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info: PhotoInfo?  = if (position in 0 until mData.size) {
            mData[position]
        } else null
        val viewType: Int = getItemViewType(position);
        // Non-typical types go to the holder built by ViewHolderBuilder, which receives info even
        // when it is null.
        if(!Type.isTypicalType(viewType)) {
            (holder as BaseViewHolder).onBindViewHolder(info, position)
        }else {
            if (holder is CameraViewHolder) {
                holder.onBindViewHolder(info, position)
            } else if (holder is PhotoViewHolder) {
                // Made visible again because the holder may be recycled from an earlier cell.
                holder.photoView.visibility = View.VISIBLE
                this.onBindViewHolder(holder, info)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        if(!Type.isTypicalType(viewType)) {
            // Only typical types reach the when below: 4 gives a date row, 1 and 2 a photo cell, 8
            // the camera cell, and any other value falls back to a photo cell.
            return ViewHolderBuilder.builder(property, activity, parent, viewType)
        }

        val viewHolder : RecyclerView.ViewHolder
        when(viewType) {
            4 ->{
                viewHolder = DateViewHolder(LayoutInflater.from(activity).inflate(R.layout.gallery_item_gallery_date_text, parent, false),activity)
            }
            1, 2 -> {
                val v = LayoutInflater.from(activity).inflate(R.layout.gallery_photo_view, parent, false)

                viewHolder = PhotoViewHolder(v, mPhotoItemWidth, activity)
            }
            8 -> {
                val v = LayoutInflater.from(activity).inflate(R.layout.gallery_camera_view, parent, false)
                viewHolder = CameraViewHolder(v, mPhotoItemWidth, activity)
            }
            else -> {
                val v = LayoutInflater.from(activity).inflate(R.layout.gallery_photo_view, parent, false)
                viewHolder = PhotoViewHolder(v, mPhotoItemWidth, activity)
            }
        }
        return viewHolder;
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Stops any click validation still running so it cannot touch views after the adapter
        // leaves the list.
        uiScope.cancel();
    }

    /**
     * Null names are skipped first, then names ending in .gif or .GIF; a name ending in .Gif
     * passes. initData then only re-notifies and reinstalls the span lookup, because mData is the
     * list it is given.
     */
    fun updateDataImageList(photoInfos: List<PhotoInfo>) {
        mData.clear();
        photoInfos.forEach loop@{
            if(it.mName==null) return@loop

            if (it.mName?.endsWith(".gif") == true
                || it.mName?.endsWith(".GIF") == true
            ) return@loop
            mData.add(it)
        }
        initData()
        notifyDataSetChanged()
    }

    fun onBindViewHolder(
        viewholder: PhotoViewHolder,
        @SuppressLint("RecyclerView") info: PhotoInfo?
    ) {
        // 对脏数据处理
        if(info == null) return
        val photoView = viewholder.photoView
        val tvSelect = viewholder.tvSelect
        // 设置视图的 tag 为当前照片信息
        photoView.setTag(R.id.data, info)
        if (info is VideoInfo) {
            viewholder.mVideoLayout.visibility = View.VISIBLE
            viewholder.mTvDuration.text  = getTime(info.duration)
            photoView.scaleType = ImageView.ScaleType.CENTER_CROP

            // Only mRequestListener adds to errorUris; the video request below marks failure
            // through isEnable instead.
            if(errorUris.contains(info.uri)) {
                LogUtils.e(TAG, "This is damaged video file, failed directly!")
                info.isEnable = false
                viewholder.mTvDuration.visibility = View.GONE
                photoView.setImageResource(R.drawable.gallery_img_picture_failed)
            } else {
                viewholder.mTvDuration.visibility = View.VISIBLE
                info.isLoading = true
                Glide.with(activity)
                    .asBitmap()
                    .load(info.uri)
                    .apply(applyGlideRequestOptions(120))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // isEnable set here is what the click handler checks before it accepts
                            // a video.
                            info.isLoading = false
                            info.isEnable = false
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            info.isLoading = false
                            info.isEnable = true
                            return false
                        }
                    })
                    .into(photoView)
            }
        } else {
            viewholder.mVideoLayout.visibility = View.GONE
            try {
                if(errorUris.contains(info.uri)) {
                    LogUtils.e(TAG, "This is damaged photo file, failed directly!")
                    photoView.setImageResource(R.drawable.gallery_img_picture_failed)
                } else {
                    // Photo validity is not tracked through isEnable; a tap checks the file itself
                    // by decoding its bounds.
                    info.isLoading = false
                    Glide.with(activity)
                        .asBitmap()
                        .load(info.uri)
                        .addListener(mRequestListener)
                        .apply(applyGlideRequestOptions(120))
                        .into(photoView)
                }
            }catch (e:NullPointerException){

            }
        }
            // Cleared on every bind so a recycled view does not keep the mark of its previous
            // item.
            photoView.isSelect = false
        // isSelected is rewritten from the selection map, so the map is the source of truth for
        // the mark.
        if (checkPhotoInfo(info)) {
            tvSelect.visibility = View.VISIBLE
            info.isSelected = true
        } else {
            tvSelect.visibility = View.GONE
            info.isSelected = false
        }
        photoView.setOnClickListener {
            // 重新获取视图的 tag 来确保获取最新数据
            val currentInfo = it.getTag(R.id.data) as PhotoInfo? ?: return@setOnClickListener
            // Taps repeated quickly on the same _id are ignored, which keeps two validations of
            // one item from running.
            if(ClickBehaviorUtils.isDoubleClick(currentInfo._id))return@setOnClickListener
            uiScope.launch{
                // Videos are judged only by the last Glide result; a video tapped before its
                // thumbnail fails still passes.
                if(currentInfo.isVideo()){
                    if (!currentInfo.isEnable){
                        IntentLauncher.showToast(activity,R.string.gallery_invalid_video_file)
                        return@launch
                    }
                }else{
                    // 只解码尺寸，用于判断文件是否有效
                    val  options = BitmapFactory.Options()
                    // Only the size is read, no pixels, so this check stays cheap even for large
                    // images.
                    options.inJustDecodeBounds = true
                    withContext(Dispatchers.IO){
                        // From Android 11 the file is opened through the ContentResolver by URI;
                        // older versions read the path in _data directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                            try {
                                val parcelFileDescriptor = it.context.contentResolver.openFileDescriptor(info.uri, "r")
                                parcelFileDescriptor?.run {
                                    fileDescriptor?.run {
                                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
                                    }
                                }
                                // The descriptor is closed only when no exception occurs first; an
                                // exception is printed and leaves outWidth unset.
                                parcelFileDescriptor?.close()
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                        }else{
                            // android 10 and older
                            BitmapFactory.decodeFile(info._data, options)
                        }

                    }
                    val photoW = options.outWidth
                    // A file that could not be opened or decoded leaves outWidth at zero or below,
                    // so it counts as invalid and no event is sent.
                    if (photoW <= 0){
                        IntentLauncher.showToast(activity,R.string.gallery_invalid_file)
                        return@launch
                    }
                }
                // The mark is refreshed only while fewer items are selected than mMaxIndex: with a
                // limit of 9 and 9 selected it is left as it is, yet the event below is still
                // sent.
                if (GalleryActivity.mSelectPhotoMap.size < GalleryActivity.mMaxIndex) {
                    if (checkPhotoInfo(info)) {
                        tvSelect.visibility = View.VISIBLE
                    } else {
                        tvSelect.visibility = View.GONE
                        info.isSelected = false
                    }
                }
                GalleryCallback.callback?.onPhotoEvent(PhotoEvent(info, typeFrom))
            }
        }
    }

    companion object {
        private val TAG = "LayoutAdapterEx"
    }


}
