/*
 * Runs a media picker screen: it hosts a GalleryLayoutEx, fills it with folders (buckets) and
 * media from the shared GalleryDataServer, and handles the permission flow, camera capture and the
 * result given back to the caller. onCreate builds the layout, sets the data server's media mode
 * and checks permission. Once access is held, doWithPermission registers this activity as a
 * data-server client, and onMediaDataAttached then decides whether the folder list or the media of
 * mBucketInfo is shown. onResume and onPause attach and detach the listener and the global
 * GalleryCallback.callback in step. mIsShowPhoto and mBucketInfo are shared view state, rewritten
 * by onFolderAttach, onPause, onMediaDataAttached and onPhotoFolderClick.
 */
package com.melnetor.gallery.version2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.melnetor.gallery.Gallery
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryDataServer
import com.melnetor.gallery.GalleryUtil.BucketInfo
import com.melnetor.gallery.Property
import com.melnetor.gallery.callback.Callback
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.EnsureDataValidEvent
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.messageevent.ToCameraEvent
import com.melnetor.gallery.util.MorphPermissionUtil
import com.melnetor.gallery.util.RecentLruCache
import com.melnetor.gallery.util.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import com.cydelor.common.utils.ClickUtil
import com.cydelor.common.utils.UriPathUtil
import com.cydelor.gallery.R

import java.io.File

open class GalleryActivity : FragmentActivity(), View.OnClickListener,
    GalleryDataServer.MediaUpdateListener, Callback {

    companion object {
        const val TAG = "GalleryActivity"

        private val TAG_RECENT = "tag_recent_items"

        fun getRecentList(context: Context, property: Property): List<PhotoInfo> {
            return listOf()
        }

        /**
         * Built with a capacity argument of 10.
         */
        private val mRecentSelectLruCache = RecentLruCache<String, PhotoInfo>(10)

        var mExtraData: Any? = null
        @JvmField
        var mSelectPhotoMap: MutableMap<Int, Int> = mutableMapOf()
        var mMaxIndex = 0

        fun updateSelect(id: Int, index: Int?) {
            index?.let {
                mSelectPhotoMap[id] = index
            }
        }

        fun setRecentList(infoList: List<PhotoInfo>, context: Context, isCache: Boolean = true) {
        }
    }

    /**
     * True for GET_CONTENT and PICK launches; in that mode onCreate forces the media mode to
     * ONLY_PHOTO, and onPhotoEvent returns the first picked item and finishes.
     */
    protected val mIsGetContentAction: Boolean by lazy {
        !TextUtils.isEmpty(intent.action) && (intent.action == Intent.ACTION_GET_CONTENT || intent.action == Intent.ACTION_PICK)
    }
    /**
     * Reading this lazy value also sets mUniqueKey as a side effect, so mUniqueKey stays 0 until
     * mProperty or mGalleryLayout is first touched. When no Property is registered under the key,
     * a default Property() is used.
     */
    protected val mProperty: Property by lazy {
        mUniqueKey = intent.getIntExtra(Property.KEY, 0)
        var property = Gallery.getProperty(mUniqueKey)
        if (property == null) property = Property()
        property
    }

    protected val mGalleryDataServer: GalleryDataServer by lazy {
        GalleryDataServer.getInstance(this)
    }

    /**
     * Starts as an empty, non-null bucket; onMediaDataAttached swaps it for server data and puts
     * an empty one back if that lookup yields null.
     */
    protected var mBucketInfo: BucketInfo? = BucketInfo()

    protected var mDataBuckets: List<BucketInfo>? = null

    /**
     * Every chosen item is appended here by onPhotoEvent; finish clears it.
     */
    protected open val mClickPhotoInfoList: MutableList<PhotoInfo> = ArrayList()

    /**
     * Creating the layout reads mProperty, so the first call to initControls is what fixes
     * mUniqueKey for this activity.
     */
    protected val mGalleryLayout: GalleryLayoutEx by lazy {
        GalleryLayoutEx(this, mProperty)
    }

    /**
     * True means the media grid of mBucketInfo is the active view; false means the folder list is.
     * onPause and onMediaDataAttached use it to bring back the same view.
     */
    protected var mIsShowPhoto = false

    protected var mUniqueKey = 0
    /**
     * When an activity result arrives with this request code, it is forwarded unchanged as this
     * activity's own result; -1 means none is pending.
     */
    var mCurrentRequestCode = -1

    private var permissionDialog: Dialog? = null

    protected var mCameraOutputUri: Uri? = null

    /**
     * Guards doWithPermission so that onResume runs it only once after access is first granted.
     */
    protected var mInitializationWithPermissionGranted = false

    // 2: full media access, 1: only user-selected media, 0: not granted
    private fun checkGalleryPermissionState(): Int {
        // Order matters: full media access on API 33+ is checked first. The user-selected grant on
        // API 34+ counts only when the full check failed. For example, API 34 with only
        // READ_MEDIA_VISUAL_USER_SELECTED granted returns 1, and if that is also missing it falls
        // through to the WRITE_EXTERNAL_STORAGE check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            MorphPermissionUtil.isPermissionGranted(this, Manifest.permission.READ_MEDIA_IMAGES) &&
            MorphPermissionUtil.isPermissionGranted(
                this,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        ) {
            return 2
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && MorphPermissionUtil.isPermissionGranted(
                this,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        ) {
            return 1
        }
        return if (MorphPermissionUtil.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            2
        } else {
            0
        }
    }

    private fun doWithCameraPermission() {
        // Keeps the EXTRA_OUTPUT URI from the camera intent, so onActivityResult can find the
        // photo even when the camera returns no data. The launch goes through the overridden
        // startActivityForResult, and any launch failure is only printed.
        var intent = Utils.getIntent(applicationContext, Utils.TYPE.CAMERA)
        mCameraOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        try {
            startActivityForResult(intent, 258)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the system app-details settings page for this package, so the user can grant a
     * permission that can no longer be requested in-app. NEW_TASK is added because the intent is
     * started from a plain Context call.
     */
    private fun getAppDetailSettingIntent(context: Context) {
        val localIntent = Intent()
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        localIntent.data = Uri.fromParts("package", getPackageName(), null)
        startActivity(localIntent)
    }

    /**
     * Builds diagnostic analytics values for a denied state, with one entry per permission
     * relevant to the running SDK level. Each value is the checkSelfPermission int as text, where
     * 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
     */
    private fun getPermissionResult(): Map<String, String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mapOf(
                Pair("PermissionGranted", "false"),
                Pair("SdkInt", "${Build.VERSION.SDK_INT}"),
                Pair(
                    "READ_MEDIA_VISUAL_USER_SELECTED_Granted",
                    "${ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)}"
                ),
                Pair("READ_MEDIA_IMAGES_Granted", "${ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)}"),
                Pair("READ_MEDIA_VIDEO_Granted", "${ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)}")
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mapOf(
                Pair("PermissionGranted", "false"),
                Pair("SdkInt", "${Build.VERSION.SDK_INT}"),
                Pair("READ_MEDIA_IMAGES_Granted", "${ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)}"),
                Pair("READ_MEDIA_VIDEO_Granted", "${ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)}")
            )
        } else {
            mapOf(
                Pair("PermissionGranted", "false"),
                Pair("SdkInt", "${Build.VERSION.SDK_INT}"),
                Pair("WRITE_EXTERNAL_STORAGE_Granted", "${ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)}")
            )
        }
    }


    @SuppressLint("MissingPermission")
    private fun sendFireBaseMsg(eventStr: String, map: Map<String, String>?) {
        // A null or empty map still logs the event, just with an empty Bundle.
        val bundle = Bundle()
        if (!map.isNullOrEmpty()) {
            map.keys.forEach {
                bundle.putString(it, map[it])
            }
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent(eventStr, bundle)
    }


    protected open fun OnBackClick(isClickBtn: Boolean) {
        // The layout gets the first chance to consume back; only when it declines does the
        // activity finish.
        if (mGalleryLayout != null && mGalleryLayout.onBackPressed()) return
        finish()
    }

    fun changeToTab(index: Int) {
        mGalleryLayout.changeToTab(index)
    }

    protected fun doWithPermission() {
        // Drops every registered client before re-adding this one. The listener is added only when
        // the launch intent carries no data URI, and the recent folder is opened first so the
        // title is set before data arrives.
        mGalleryDataServer.removeAllClients()
        if (intent.data == null) {
            jumpToRecentPhotoFolder()
            if (mGalleryDataServer != null) {
                mGalleryDataServer.addClientListener(this)
            }
        }
        mInitializationWithPermissionGranted = true
    }

    override fun finish() {
        // Clearing the global callback here stops later events from reaching a finishing activity.
        mClickPhotoInfoList.clear()
        GalleryCallback.callback = null
        super.finish()

    }

    fun getTabInfo(): TabInfoEvent {
        return mGalleryLayout.getTabInfo()
    }

    fun hasNotchInOppo(): Boolean {
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    protected open fun initControls() {
        findViewById<RelativeLayout>(R.id.layout_activity_gallery)
            .addView(
                mGalleryLayout,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        val topBackButton = findViewById<ImageView>(R.id.galleryTopBackBtn)
        topBackButton.setOnClickListener(this)
        // A true result from requestExternalStoragePermission is treated as access already held,
        // so loading starts right away; otherwise the answer arrives in
        // onRequestPermissionsResult.
        mGalleryLayout.permissTipMoreView.setOnClickListener {
            val result = MorphPermissionUtil.requestExternalStoragePermission(this)
            if (result) {
                doWithPermission()
            }
        }

    }

    protected val isActivityDestroyed: Boolean
        protected get() = isFinishing || isDestroyed

    protected fun jumpToRecentPhotoFolder() {
        // Passing false makes the media grid the active view, so the first data attach shows media
        // of mBucketInfo.
        onFolderAttach(false)
        findViewById<LinearLayout>(R.id.layout_top_title).setOnClickListener(this)
    }

    /**
     * Non-OK results go straight to super. An OK result with null data returns without calling
     * super, except the camera's, which left its photo at the output URI given at launch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        if (data == null && requestCode != 258) {
            return
        }

        // This check runs before the camera branch, so a pending mCurrentRequestCode of 258 would
        // forward the camera result as-is instead of building a PhotoInfo.
        if (requestCode == mCurrentRequestCode) {
            mCurrentRequestCode = -1

            setResult(RESULT_OK, data)
            finish()

            return
        }

        // 258: photo taken with the camera
        if (requestCode == 258 && (mCameraOutputUri != null || data?.data != null)) {
            val photoInfo = PhotoInfo()
            // The launch-time output URI wins over any URI in the returned data; the photo is then
            // sent through onPhotoEvent like a picked item.
            val uri: Uri = mCameraOutputUri ?: (data?.data as Uri)
            photoInfo.uriStr = uri.toString()
            photoInfo._data = UriPathUtil.getPath(this, uri)
            onPhotoEvent(PhotoEvent(photoInfo))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        OnBackClick(false)
    }

    override fun onClick(v: View) {
        // Taps that ClickUtil reports as a double click are dropped, so a quick second tap cannot
        // trigger back or folder toggling twice.
        if (ClickUtil.isDoubleClick()) {
            return
        }
        val id = v.id
        if (id == R.id.galleryTopBackBtn) {
            OnBackClick(true)

        } else if (id == R.id.layout_top_title) {
            onFolderClick()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        setContentView(R.layout.activity_gallery_snd)
        initControls()
        // GET_CONTENT and PICK callers always get photos only; other launches use the type from
        // the Property.
        mGalleryDataServer.setMediaMode(
            if (mIsGetContentAction)
                Property.ONLY_PHOTO
            else
                mProperty.type
        )
        sendFireBaseMsg("Target_33_Galley_onCreate", null)
        // Only state 1 (user-selected media) skips the request call. States 0 and 2 both go
        // through requestExternalStoragePermission, whose true result is taken as already granted.
        if (checkGalleryPermissionState() == 1) {
            doWithPermission()
            sendFireBaseMsg("Target_33_Galley_onCreate_Check", mapOf(Pair("PermissionGranted", "true")))
        }else if (MorphPermissionUtil.requestExternalStoragePermission(this)) {
            doWithPermission()
            sendFireBaseMsg("Target_33_Galley_onCreate_Check", mapOf(Pair("PermissionGranted", "true")))
        } else {
            sendFireBaseMsg("Target_33_Galley_onCreate_Check", getPermissionResult())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A permission dialog still showing goes with the screen.
        permissionDialog?.dismiss()
        // Releases the layout and the Property registered under mUniqueKey, so that key no longer
        // resolves after this screen is gone.
        mGalleryLayout.onDetach()
        Gallery.clearProperty(mUniqueKey)
    }

    override fun onEnsureDataValidEvent(event: EnsureDataValidEvent) {
    }

    override fun onFolderAttach(isShowPhoto: Boolean) {
        // The flag is stored inverted. onFolderAttach(false) sets mIsShowPhoto true, shows the
        // bucket's display name and sets arrow level 0. onFolderAttach(true) sets it false, shows
        // the gallery_selbucket text and sets level 1.
        mIsShowPhoto = !isShowPhoto
        val topTitleView = findViewById<TextView>(R.id.galleryTopTitleTv)
        topTitleView.text = if (isShowPhoto) {
            getText(R.string.gallery_selbucket)
        } else {
            mBucketInfo?.bucket_display_name
        }

        val topArrowButton = findViewById<ImageView>(R.id.galleryTopFolderArrowBtn)
        topArrowButton.setImageLevel(if (!mIsShowPhoto) 1 else 0)
    }

    protected fun onFolderClick() {
        // While media is showing, a tap opens the folder list unless the folder layout is already
        // visible or no buckets have arrived yet. While the folder list is showing, a tap returns
        // to the current bucket's media.
        if (mIsShowPhoto) {
            val folderLayout: ConstraintLayout = findViewById(R.id.folderLayout)
            if (folderLayout.visibility == View.VISIBLE) {
                return
            }
            mDataBuckets?.let {
                mGalleryLayout.showFolder(it)
            }
        } else {
            mBucketInfo?.let { mGalleryLayout.showMedia(it) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMediaDataAttached(dataServer: GalleryDataServer) {
        // Re-resolves the current bucket against fresh server data. A bucket whose innerItem list
        // is empty is replaced by the custom bucket, and a non-empty one is looked up again by
        // bucket_id. A bucket with a null innerItem is kept as is.
        mDataBuckets = dataServer.getDataBuckets()
        mBucketInfo?.let {
            if (mBucketInfo?.innerItem != null) {
                mBucketInfo =
                    if (mBucketInfo?.innerItem?.size == 0) {
                        dataServer.getCustomBucket()
                    } else {
                        dataServer.getBucket(mBucketInfo!!.bucket_id)
                    }
            }
        }
        if (mBucketInfo == null) {
            mBucketInfo = BucketInfo()
        }

        // Analytics failure is swallowed so it cannot stop the view update below.
        try {
            FirebaseAnalytics.getInstance(this).logEvent("Target_33_Galley_onMediaDataAttached", Bundle().apply {
                putString("innerItemSize", "${mBucketInfo?.innerItem?.size ?: 0}")
            })
        } catch (_: Exception) {

        }
        // Redraws the view that was active: media plus a title reset through
        // onFolderAttach(false), or the folder list.
        if (mIsShowPhoto) {
            Log.e("Layout", "isShow Photo update photo")
            if (mGalleryLayout != null) {
                mGalleryLayout.showMedia(mBucketInfo)
                onFolderAttach(false)
            }
        } else {
            mGalleryLayout.showFolder(mDataBuckets)
        }
    }

    override fun onPause() {
        // Mirrors onResume: the global callback and the data-server client are removed while
        // paused. The current view is saved into mIsShowPhoto so that the next data attach
        // restores it.
        GalleryCallback.callback = null
        mGalleryDataServer.removeClient(this)
        mIsShowPhoto = !mGalleryLayout.isFolderShowing
        super.onPause()
    }

    override fun onPhotoEvent(event: PhotoEvent) {
        val photoInfo = event.photoInfo
        // The item is recorded and handed to the onVideoChoose or onPhotoChoose hook before any
        // result is returned, so subclasses see it even when the activity is about to finish.
        mClickPhotoInfoList.add(photoInfo)
        if (photoInfo is VideoInfo) {
            onVideoChoose(photoInfo)
        } else {
            onPhotoChoose(photoInfo)
        }

        // Picker launches, and launches with the from_web extra set to true, end here with the
        // event's URI as the result.
        if (mIsGetContentAction || intent.getBooleanExtra("from_web", false)) {
            val intent = Intent()
            intent.data = event.uri
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onPhotoFolderClick(bucketInfo: BucketInfo) {
        Log.d(GalleryActivity.TAG, "bucketInfo=" + bucketInfo.bucket_display_name + "," + bucketInfo.bucket_id)
        // Replacing mBucketInfo also decides which bucket a later data refresh re-resolves.
        mBucketInfo = bucketInfo
        mGalleryLayout.showMedia(mBucketInfo)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // storage / media read permission
            MorphPermissionUtil.EXTERNAL_STORAGE_REQ_CODE -> {
                // Only the first grant result is checked. A grant starts loading, and the
                // requested permission names are logged joined with no separator.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doWithPermission()
                    var permissionsStr = ""
                    permissions.forEach {
                        permissionsStr += it
                    }
                    sendFireBaseMsg(
                        "Target_33_Galley_PResult",
                        mapOf(
                            Pair("PermissionGranted", "true"),
                            Pair("PermissionGrantedSize", "${grantResults.size}"),
                            Pair("Code", "10"),
                            Pair("permissions", permissionsStr)
                        )
                    )
                } else {
                    var permissionsStr = ""
                    permissions.forEach {
                        permissionsStr += it
                    }
                    sendFireBaseMsg(
                        "Target_33_Galley_PResult",
                        mapOf(
                            Pair("PermissionGranted", "false"),
                            Pair("PermissionGrantedSize", "${grantResults.size}"),
                            Pair("Code", "10"),
                            Pair("permissions", permissionsStr)
                        )
                    )
                    // On API 33+, the rationale dialog is used only when both media permissions
                    // still allow a rationale. If either does not, the dialog that leads to system
                    // settings is shown instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.READ_MEDIA_IMAGES
                            ) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_VIDEO)
                        ) {
                            showAskDialog(MorphPermissionUtil.FLAG_REQ_PERMISSION_STORE)
                        } else {
                            showAskDialog(MorphPermissionUtil.FLAG_REQ_SETTING_STORE)
                        }
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showAskDialog(MorphPermissionUtil.FLAG_REQ_PERMISSION_STORE)
                        } else {
                            showAskDialog(MorphPermissionUtil.FLAG_REQ_SETTING_STORE)
                        }
                    }
                }
            }

            // camera permission
            MorphPermissionUtil.CAMERA_REQ_CODE -> {
                // Any camera denial leads to a dialog: a rationale when Android allows asking
                // again, otherwise the settings route.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doWithCameraPermission()
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showAskDialog(MorphPermissionUtil.FLAG_REQ_PERMISSION_CAMERA)
                    } else {
                        showAskDialog(MorphPermissionUtil.FLAG_REQ_SETTING_CAMERA)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // The global callback is set before super.onResume, so events that arrive while resuming
        // already reach this activity.
        GalleryCallback.callback = this
        super.onResume()
        sendFireBaseMsg("Target_33_Galley_onResume_Call", null)
        val state = checkGalleryPermissionState()
        // This is the return path from the settings dialog: once access is held, a dialog still
        // showing is dismissed, first-time loading runs once, and the data is refreshed. The
        // permission tip view is shown only for partial access (state 1).
        if (state == 2 || state == 1) {
            sendFireBaseMsg("Target_33_Galley_onResume_Check", mapOf(Pair("PermissionGranted", "true")))
            val dialog = permissionDialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
            if (!mInitializationWithPermissionGranted) {
                doWithPermission()
            }
            mGalleryDataServer.addClientListener(this)
            mGalleryDataServer.refreshData()
        } else {
            sendFireBaseMsg("Target_33_Galley_onResume_Check", getPermissionResult())
        }
        mGalleryLayout.showPermissTipMoreView(state == 1)
    }

    override fun onTabPageShowEvent(event: TabInfoEvent) {
    }

    override fun onToCameraEvent(event: ToCameraEvent) {
        var intent = Utils.getIntent(applicationContext, Utils.TYPE.CAMERA)
        mCameraOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        // Pins the camera intent to this app's own package first. If that launch throws,
        // doWithCameraPermission retries with an intent built without the package restriction.
        intent.setPackage(packageName)
        try {
            startActivityForResult(intent, 258)
        } catch (e: Exception) {
            doWithCameraPermission()
        }
    }

    fun setGallerySwipeEnabled(enabled: Boolean) {
        mGalleryLayout.setSwipeEnabled(enabled)
    }

    fun setTabCallback(back: TabCallBack) {
        // The mProperty null check also forces lazy initialization, which sets mUniqueKey before
        // the layout is touched.
        if (mProperty == null) {
            return
        }
        if (mGalleryLayout != null) {
            mGalleryLayout.setTabCallback(back)
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = intent.data
            if (uri != null && uri.scheme == "file") {
                val file = File(uri.path)
                val path = try {
                    FileProvider.getUriForFile(
                        applicationContext,
                        "$packageName.provider", file
                    )
                } catch (ignored: Exception) {
                    return
                }
                intent.data = path
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            //扩展流
            val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (streamUri != null && "file" == streamUri.scheme) {
                val file = File(streamUri.path)
                val path = FileProvider.getUriForFile(
                    applicationContext,
                    "$packageName.provider", file
                )
                intent.putExtra(
                    Intent.EXTRA_STREAM, path
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        super.startActivityForResult(intent, requestCode)
        // Every launch through this override uses the slide_in and slide_out transition.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    fun updateGalleryView() {
        mGalleryLayout.notifyDataSetChanged()
    }

    // code: 1 camera rationale, 2 storage rationale, 4 camera via settings, 5 storage via settings
    private fun showAskDialog(code: Int) {

        // At most one permission dialog exists at a time; a showing one is dismissed before the
        // next is built.
        if (permissionDialog != null && permissionDialog?.isShowing == true) {
            permissionDialog?.dismiss()
        }
        val dialog = Dialog(this, R.style.Theme_dialog)
        permissionDialog = dialog
        dialog.setContentView(R.layout.gallery_permission_dialog_layout)
        val titleText = dialog.findViewById<TextView>(R.id.tv_dialog_title)
        val yes = dialog.findViewById<TextView>(R.id.tv_dialog_yes)
        val no = dialog.findViewById<TextView>(R.id.tv_dialog_no)
        // Non-cancelable, so the user must pick an option: yes either re-requests permission or
        // opens settings, and no closes the screen.
        dialog.setCancelable(false)
        val app_name = getString(R.string.app_name_x)
        // The two settings variants also relabel the yes button. Each title has a fixed word,
        // matched by a regex, replaced with the app_name_x string.
        when (code) {
            MorphPermissionUtil.FLAG_REQ_PERMISSION_STORE -> {
                titleText.setText(getString(R.string.gallery_request_storage_show_tips).replace(Regex("SweetSelfie"), app_name))
            }

            MorphPermissionUtil.FLAG_REQ_SETTING_STORE -> {
                titleText.setText(
                    getString(R.string.gallery_request_setting_storage_permission).replace(Regex("SweetSelfie"), app_name)
                )
                yes.setText(getString(R.string.gallery_request_permission_setting))
            }

            MorphPermissionUtil.FLAG_REQ_PERMISSION_CAMERA -> {
                titleText.setText(getString(R.string.gallery_request_camera_show_tips).replace(Regex("SweetSelfie"), app_name))
            }

            MorphPermissionUtil.FLAG_REQ_SETTING_CAMERA -> {
                titleText.setText(
                    getString(R.string.gallery_request_setting_camera_permission).replace(Regex("SweetSelfie"), app_name)
                )
                yes.setText(getString(R.string.request_permission_setting))
            }
        }

        yes.setOnClickListener {
            // The request variants dismiss the dialog right away. The settings variants leave it
            // open, and onResume dismisses it once access has been granted.
            when (code) {
                MorphPermissionUtil.FLAG_REQ_PERMISSION_STORE -> {
                    MorphPermissionUtil.requestExternalStoragePermission(this)
                    dialog.dismiss()
                }

                MorphPermissionUtil.FLAG_REQ_SETTING_STORE -> {
                    getAppDetailSettingIntent(this)
                }

                MorphPermissionUtil.FLAG_REQ_PERMISSION_CAMERA -> {
                    MorphPermissionUtil.requestCameraPermission(this)
                    dialog.dismiss()
                }

                MorphPermissionUtil.FLAG_REQ_SETTING_CAMERA -> {
                    getAppDetailSettingIntent(this)
                }
            }
        }
        // Declining ends the whole activity, since the screen cannot work without the permission.
        no.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        // Showing can throw if the window is no longer valid; the error is printed instead of
        // crashing.
        try {
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Hook that subclasses override; it is called from onPhotoEvent for every non-video item,
     * before any result is set.
     */
    protected open fun onPhotoChoose(photoInfo: PhotoInfo) {

    }

    /**
     * Hook for video items that subclasses override; it is called at the same point as
     * onPhotoChoose.
     */
    protected open fun onVideoChoose(videoInfo: VideoInfo) {
    }
}
