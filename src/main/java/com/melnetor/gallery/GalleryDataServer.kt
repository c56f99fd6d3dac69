/*
 * Loads the device's photos and videos into album buckets off the main thread and hands results to
 * registered listeners. refreshData runs loadData in a thread pool task named "refreshData";
 * loadData queries GalleryUtil for each media kind enabled in mMediaMode, filling one all-files
 * bucket and a map of album buckets. Whenever GalleryUtil calls back through DispatchCallback,
 * dispatchOutQueryData posts a snapshot to the main thread, and the finished list arrives through
 * onSuccess. Both paths go through onDataResultCallback, which refills mDataBuckets and notifies
 * every client. setMediaMode affects only the next load, and removing a client cancels the running
 * task.
 */
package com.melnetor.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.melnetor.gallery.data.PhotoInfo
import com.google.firebase.analytics.FirebaseAnalytics
import com.cydelor.common.utils.TraceUtils
import threadpool.ThreadPool
import threadpool.task.BaseTask

/**
 * 选图 Activity 获取 查询图片的数据源 工具类
 */

@SuppressLint("StaticFieldLeak")
class GalleryDataServer private constructor(val mContext: Context) {

    companion object{
        private var mGalleryDataServer:GalleryDataServer? = null
        const val ALL_PHOTO_BUCKET_ID = -0x1001

        /**
         * Created once with the application context, so the static field holds no Activity; later
         * calls ignore their argument.
         */
        @JvmStatic
        fun getInstance(context: Context): GalleryDataServer {
            if (null == mGalleryDataServer) {
                mGalleryDataServer = GalleryDataServer(context.applicationContext)
            }
            return mGalleryDataServer!!
        }
    }


    private val mainHandler: Handler by lazyOf(Handler(Looper.getMainLooper()))

    private var mDataBuckets:MutableList<GalleryUtil.BucketInfo>? = null
    private val mClients = ArrayList<MediaUpdateListener>()

    /**
     * Bitmask tested against ONLY_PHOTO and ONLY_VIDEOS in loadData: ALL (0x11) enables both
     * queries, while ONLY_PORTRAIT (0x9) enables only the photo query.
     */
    private var mMediaMode = Property.ALL //默认 全部图片+视频

    /**
     * Set when a refresh starts and cleared in the task's onSuccess, onFailed and onCanceled.
     */
    @Volatile
    var isRefreshData: Boolean = false//刷新中时忽略新的刷新请求，避免快速多次刷新数据

    /**
     * 获取系统相册已查询到的 所有图片/视频信息
     * @return MutableList<GalleryUtil.BucketInfo>? BucketInfo 代表一个相册文件夹，其中包含该相册下所有的数据集合
     *
     */
    fun getDataBuckets(): MutableList<GalleryUtil.BucketInfo>? {
        // Returns the live list, which onDataResultCallback clears and refills in place on each
        // result.
        return mDataBuckets
    }

    //反转各相册数据顺序并设置封面，拷贝后在主线程回调
    private fun dispatchOutQueryData(allFileBucket: GalleryUtil.BucketInfo, albumBucketMap: Map<Int, GalleryUtil.BucketInfo>) {
        // Reverses each bucket's items in place and makes the first item after reversal the cover
        // and thumbnail, then posts copied() versions instead of the buckets still being filled.
        val bucketInfos = ArrayList<GalleryUtil.BucketInfo>()
        allFileBucket.innerItem.reverse()
        if (allFileBucket.innerItem.isNotEmpty()){
            allFileBucket.innerItem[0]?.let {
                allFileBucket.cover = it
                allFileBucket.thumb_data = it._data
                allFileBucket.thumb_uri = it.uri
            }
        }
        bucketInfos.add(allFileBucket.copied())

        for ((_, value) in albumBucketMap) {
            value.innerItem.reverse()
            value.innerItem[0]?.let {
                value.cover = it
                value.thumb_data = it._data
                value.thumb_uri = it.uri
            }
            bucketInfos.add(value.copied())
        }

        mainHandler.post {
            onDataResultCallback(bucketInfos)
        }
    }

    @SuppressLint("MissingPermission")
    private fun loadData():MutableList<GalleryUtil.BucketInfo> {
        TraceUtils.begin("bug")
        FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_loadData_Start", Bundle())

        val buckets = ArrayList<GalleryUtil.BucketInfo>()
        // 按照文件夹分类，的数据集合
        val map = HashMap<Int, GalleryUtil.BucketInfo>()
        // 全部文件的数据集合
        val allFileBucket = GalleryUtil.BucketInfo()
        //查询图片
        if ((mMediaMode and Property.ONLY_PHOTO)!=0) {
            try {
                GalleryUtil.getPhotos(this.mContext,map, allFileBucket,object :DispatchCallback {
                    override fun dispatchQueryData(
                        allFileBucket: GalleryUtil.BucketInfo,
                        albumBucketMap: Map<Int, GalleryUtil.BucketInfo>
                    ) {
                        dispatchOutQueryData(allFileBucket, albumBucketMap)
                    }
                })
            }catch (e: Exception) {
                e.printStackTrace()
                val bundle =  Bundle()
                bundle.putString("errorMsg",e.message ?:"")
                FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_Get_Photo_error", bundle)
            }
        }

        //查询视频
        if ((mMediaMode and Property.ONLY_VIDEOS)!=0) {
            // Exceptions from the video query are not caught here and leave loadData.
            GalleryUtil.getVideos(this.mContext,this.mContext.contentResolver,map,allFileBucket, object :DispatchCallback {
                override fun dispatchQueryData(
                    allFileBucket: GalleryUtil.BucketInfo,
                    albumBucketMap: Map<Int, GalleryUtil.BucketInfo>
                ) {
                    dispatchOutQueryData(allFileBucket, albumBucketMap)
                }
            })
        }

        //反转顺序并设置封面
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true") //使用旧版归并排序，避免TimSort因比较规则不一致抛异常
        // After reversal the first item becomes the all-files cover; an empty bucket gets no cover
        // set here.
        allFileBucket.innerItem.reverse()
        if (allFileBucket.innerItem.isNotEmpty()){
            allFileBucket.innerItem[0]?.let {
                allFileBucket.cover = it
                allFileBucket.thumb_data = it._data
                allFileBucket.thumb_uri = it.uri
            }
        }
        // The all-files bucket is first; album buckets follow in HashMap iteration order, which is
        // undefined.
        buckets.add(allFileBucket)

        //反转各相册数据顺序并设置封面
        for ((_, value) in map) {
            value.innerItem.reverse()
            value.innerItem[0]?.let {
                value.cover = it
                value.thumb_data = it._data
                value.thumb_uri = it.uri
            }
            buckets.add(value)
        }
        TraceUtils.end("bug")
        FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_loadData_Finish", Bundle())
        return buckets
    }

    /**
     * Keeps the same list instance when one exists, so references taken from getDataBuckets see
     * the new contents, then calls every registered client with this server.
     */
    private fun onDataResultCallback(results: List<GalleryUtil.BucketInfo>) {
        if (null != mDataBuckets){
            mDataBuckets!!.clear()
            mDataBuckets!!.addAll(results)
        }else{
            val tempList = ArrayList<GalleryUtil.BucketInfo>()
            tempList.addAll(results)
            mDataBuckets = tempList
        }

        for (client in mClients) {
            client?.onMediaDataAttached(this)
        }
    }

    /**
     * Duplicates are ignored; a newly added listener hears only about later results, not about
     * data already loaded.
     */
    fun addClientListener(listener: MediaUpdateListener) {
        if (mClients.contains(listener)) {
            return
        }
        mClients.add(listener)

    }


    //按相册 id 查找相册
    fun getBucket(buckId: Int):GalleryUtil.BucketInfo? {
        // Linear search returning the first bucket with that id, or null when none matches.
        for (item in mDataBuckets!!) {
            if (buckId == item.bucket_id) {
                return item
            }
        }
        return null
    }

    //查找全部文件相册
    fun getCustomBucket():GalleryUtil.BucketInfo? {
        // Null when no data has loaded yet or no bucket carries the all-files id.
        return mDataBuckets?.find {
            it.bucket_id == ALL_PHOTO_BUCKET_ID
        }
    }

    /**
     * 刷新相册数据
     * 外部回调可能会调用多次，不建议填写太耗时的业务逻辑
     */
    @SuppressLint("MissingPermission")
    fun refreshData() {
        // Calls made while a load is running are logged and dropped, not queued, so two quick
        // calls load data once.
        if (isRefreshData) {
             FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_RefreshData_Ignore", Bundle())
            return
        }
        isRefreshData = true

        ThreadPool.prepare()

        FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_RefreshData_Start", Bundle())

        ThreadPool.execute(object : BaseTask<List<GalleryUtil.BucketInfo>>("refreshData"){
            override fun run(): List<GalleryUtil.BucketInfo> {
                return loadData()
            }
            override fun onSuccess(result: List<GalleryUtil.BucketInfo>) {
                val bundle = Bundle()
                bundle.putString("resultSize",result.size.toString())
                FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_RefreshData_Success", bundle )

                // Cleared before clients are notified, so a client that calls refreshData from its
                // callback starts a new load instead of being ignored.
                isRefreshData = false
                onDataResultCallback(result)
            }

            override fun onFailed(t: Error?) {
                val bundle = Bundle()
                bundle.putString("errorMsg",t?.message ?:"")
                FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_RefreshData_onFailed", bundle )

                isRefreshData = false
            }

            override fun onCanceled() {
                FirebaseAnalytics.getInstance(mContext).logEvent("Target_33_Galley_RefreshData_onCanceled", Bundle() )
                isRefreshData = false
            }
        })
    }

    fun removeAllClients() {
        mClients.clear()
    }


    /**
     * Removing any single client cancels the running refresh for all clients.
     */
    fun removeClient(listener: MediaUpdateListener?) {
        mClients.remove(listener)
        ThreadPool.cancel("refreshData")

    }

    /**
     * Read only when loadData runs, so set it before calling refreshData.
     */
    fun setMediaMode(mMediaMode: Int) {
        this.mMediaMode = mMediaMode
    }

    /**
     * Called once per delivered result, partial or final, with this server so the client can read
     * getDataBuckets.
     */
    interface MediaUpdateListener {
        fun onMediaDataAttached(galleryDataServer: GalleryDataServer)
    }



}
