/*
 * A FrameLayout that holds a gallery screen: a tab strip over a ViewPager of media grids, an
 * optional horizontal strip of recent items, and a folder picker panel that slides down over them.
 * showMedia takes a bucket and splits its items into image, video and combined lists. It then
 * pushes each list into the grid of its tab through updateMediaData, which creates the grid
 * adapter on first use. showFolder and hideFolder drive the folder panel and report it to
 * GalleryCallback.callback; back handling and setVisibility also close it. Tab holders are looked
 * up by tab type in mMapRecyclerViews, so a tab with no holder is skipped.
 */
package com.melnetor.gallery.version2

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.Property
import com.melnetor.gallery.adapter.PhotoFolderAdapter
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.cydelor.gallery.R
import kotlinx.android.synthetic.main.gallery_single_content_layout.view.*

class GalleryLayoutEx(
    val mContext: Activity,
    private val mProperty: Property
) : FrameLayout(mContext, null, 0, 0) {

    // Slides the folder panel down from one full own height above its place into place over 200
    // ms; used when the panel opens.
    protected val mAnimIn: Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f).apply {
            duration = 200
        }
    }

    // Slides the panel up by its own height. The panel stays visible while this runs, so it is set
    // to GONE only when the animation ends.
    protected val mAnimOut : Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f).apply {
            duration = 200
            setAnimationListener(object :Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    folderLayout.visibility = View.GONE
                    GalleryCallback.callback?.onFolderAttach(false)
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })
        }
    }

    // Three pages when the property asks for all media, otherwise a single page whose tab strip is
    // hidden.
    internal var mTabCnt = if (mProperty.type == Property.ALL) 3 else 1
    // Keyed by tab type (Property.ALL, ONLY_PHOTO, ONLY_VIDEOS), not by page index; getTabViewType
    // converts a page index to this key.
    internal val mMapRecyclerViews: MutableMap<Int, TabViewHolder> by lazy { HashMap<Int, TabViewHolder>(mTabCnt) }

    // Rebuilt by showMedia for each chosen bucket; the lists are reused, so adapters that hold
    // them see the new contents after a notify.
    private val mListImageData: MutableList<PhotoInfo> = ArrayList<PhotoInfo>()
    private val mListVideoData: MutableList<PhotoInfo> = ArrayList<PhotoInfo>()
    private val mListAllData: MutableList<PhotoInfo> = ArrayList<PhotoInfo>()


    private var mInterceptTabCallback: TabCallBack? = null
    private var mBucketInfo: GalleryUtil.BucketInfo? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.gallery_single_content_layout, this)

        initRecentLayout()
        initPhotoLayout()
        initFolderLayout()

        // Width of one grid cell, with margins before, between and after the cells. For example, a
        // 1080 px screen, ROWNUMB 4 and ROWMARGIN 4 give (1080 - 5 * 4) / 4 = 265.
        mPhotoItemWidth = (resources.displayMetrics.widthPixels - (GalleryProperty.ROWNUMB + 1) * GalleryProperty.ROWMARGIN) / GalleryProperty.ROWNUMB
    }

    private fun initFolderLayout() {
        // The panel starts hidden, and a tap on its background closes it with the slide-out
        // animation.
        folderLayout.visibility = GONE
        viewFolderBg.setOnClickListener { hideFolder() }
    }

    private fun initPhotoLayout() {
        viewPager.adapter = PhotoPagerAdapter(this@GalleryLayoutEx, viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            var mSelectedPage = 0

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.d(TAG, "xbbo::onPageScrollStateChanged. IDLE========")
                    // Once a swipe settles, the grid of the page now showing is refreshed,
                    // including its empty-state view.
                    updateMediaData(getTabViewType(viewPager.currentItem), false)
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Log.d(TAG, "xbbo::onPageScrollStateChanged. DRAGGING========")
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    Log.d(TAG, "xbbo::onPageScrollStateChanged. SETTLING========")
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                val time = System.currentTimeMillis()
                mSelectedPage = position
                Log.d(TAG, "xbbo::onPageSelected. begin========$position")
                Log.d(
                    TAG,
                    "xbbo::onPageSelected. end========" + (System.currentTimeMillis() - time) + "ms."
                )
                // Sent on every page change with the tab count and the new page index.
                GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(mTabCnt, position))
            }
        })

        // the external callback is only notified; paging state decides whether the click goes through
        tabLayout.setTabCallBack { view, tabIndex ->
            mInterceptTabCallback?.onTabClick(view, tabIndex)
            viewPager.isPagingEnabled
        }

        setSelectedTabIndicatorFixWidth(
            tabLayout,
            context.resources.getDimension(R.dimen.dp_3),
            context.resources.getDimension(R.dimen.dp_9)
        )

        tabLayout?.setupWithViewPager(viewPager)
        // With one tab there is nothing to switch, so the tab strip and tvPhotos are hidden.
        if (mTabCnt == 1) {
            tabLayout.visibility = View.GONE
            tvPhotos.visibility = View.GONE
        }

        // With no pages populated yet, selecting page 0 while it is already current does not fire
        // onPageSelected, so the show event for page 0 is sent by hand. Selecting page 1 fires it
        // through the listener.
        if (mProperty.preferVideo) {
            viewPager.currentItem = 1
        } else {
            viewPager.currentItem = 0
            GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(mTabCnt, 0))
        }
    }

    private fun initRecentLayout() {
        val listData = GalleryActivity.getRecentList(context, mProperty)
        // The strip is hidden when the property disables it or when there are no recent items.
        if (!mProperty.enableRecentLayout || listData.isNullOrEmpty()) {
            layoutRecent.visibility = GONE
            return
        }

        val divideWidth = rvRecent.context.resources.getDimension(R.dimen.dp_8).toInt()
        rvRecent.layoutManager =
            LinearLayoutManager(rvRecent.context, LinearLayoutManager.HORIZONTAL, false)
        rvRecent.addItemDecoration(RecentItemDecoration(divideWidth))

        // The recent strip always uses a property of type ALL, whatever the type of this gallery.
        val property = Property().apply {
            type = Property.ALL
        }

        val itemWidth = rvRecent.context.resources.getDimension(R.dimen.dp_72).toInt()
        rvRecent.adapter = RecentLayoutAdapter(rvRecent, mContext, property, itemWidth).apply {
            updateDataImageList(listData)
        }
    }

    /**
     * update media data & init the page's adapter of the given tab type
     */
    internal fun updateMediaData(tabType: Int, isOnlyChangeAdapterData: Boolean = false) {
        // If no holder has been put in the map for this tab type, nothing is updated.
        val recyclerViewHolder = mMapRecyclerViews[tabType] ?: return

        val isVideoTab = tabType == Property.ONLY_VIDEOS
        val mediaData = when(tabType) {
            Property.ONLY_PHOTO -> mListImageData
            Property.ONLY_VIDEOS -> mListVideoData
            else -> mListAllData
        }

        recyclerViewHolder.recyclerView?.apply {
            val adapter: LayoutAdapterEx
            // The grid adapter is made on the first update and reused after that. A grid that
            // already holds an adapter of another type makes the cast below throw.
            if (this.adapter == null) {
                adapter = LayoutAdapterEx(
                    mContext,
                    this,
                    mProperty,
                    null,
                    mPhotoItemWidth
                )

                setAdapter(adapter)
            } else {
                adapter = this.adapter as LayoutAdapterEx
            }

            adapter.updateDataImageList(mediaData)
        }

        // With isOnlyChangeAdapterData set, only the adapter's list changes and the empty-state
        // view is left as it was.
        if (!isOnlyChangeAdapterData) {
            recyclerViewHolder.nullLayout.visibility = if (mediaData.isEmpty()) VISIBLE else GONE
            if (mediaData.isEmpty())
                // Only the video tab shows the video message; the photo tab and the all-media tab
                // both show the photo message.
                recyclerViewHolder.nullDataText.setText(
                    mContext.getString(
                        if (isVideoTab)
                            R.string.gallery_null_video_data
                        else
                            R.string.gallery_null_photo_data
                    )
                )
        }
    }

    internal fun getTabViewType(position:Int) : Int{
        // Page 0 is all media, page 2 is photos, and page 1 or any other index is videos.
        return when(position) {
            0 -> Property.ALL
            2 -> Property.ONLY_PHOTO
            else -> Property.ONLY_VIDEOS
        }
    }

    fun changeToTab(tab: Int) {
        if (mProperty.type == Property.ALL)
            // Tab 0 selects page 0 and any other value selects page 1. This only happens when the
            // gallery shows all media.
            viewPager.currentItem = if(tab == 0) 0 else 1
    }

    fun setTabCallback(tabCallback: TabCallBack?) {
        mInterceptTabCallback = tabCallback
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Hiding the whole view closes the folder panel at once, with no animation and no folder
        // callback.
        if (visibility != View.VISIBLE && folderLayout.visibility != View.GONE)
            folderLayout.visibility = View.GONE
    }

    fun onDetach() {}

    fun hideFolder() {
        if (folderLayout.visibility != View.GONE) {
            folderLayout.startAnimation(mAnimOut)
            // This fires onFolderAttach(false) when the animation starts; mAnimOut's end listener
            // fires it again.
            GalleryCallback.callback?.onFolderAttach(false)

        }
    }

    fun onBackPressed() : Boolean {
        // Back is consumed only while the folder panel is open, by closing it.
        if (folderLayout.visibility == View.VISIBLE) {
            hideFolder()
            return true
        }

        return false
    }

    fun getTabInfo() : TabInfoEvent {
        return TabInfoEvent(mTabCnt, viewPager.currentItem)
    }

    fun notifyDataSetChanged() {
        // Only the grid of the current tab is notified; the other tabs keep their data until
        // updateMediaData runs for them.
        val curTabType = getTabInfo().tabType
        mMapRecyclerViews[curTabType]?.let {
            val isVideoTab = curTabType == Property.ONLY_VIDEOS
            val mediaData = when (curTabType) {
                Property.ONLY_PHOTO -> mListImageData
                Property.ONLY_VIDEOS -> mListVideoData
                else -> mListAllData
            }

            it.recyclerView?.apply {
                val adapter = adapter as LayoutAdapterEx?
                adapter?.notifyDataSetChanged()
            }

            it.nullLayout.visibility = if (mediaData.isEmpty()) VISIBLE else GONE
            if (mediaData.isEmpty()) {
                it.nullDataText.setText(
                    mContext.getString(
                        if (isVideoTab) {
                            R.string.gallery_null_video_data
                        } else {
                            R.string.gallery_null_photo_data
                        }
                    )
                )
            }
        }

        // The recent strip is refreshed only when it is shown, and only if its adapter is a
        // LayoutAdapterEx.
        if (layoutRecent.visibility == GONE)
            return

        val adapter = rvRecent.adapter as? LayoutAdapterEx
        adapter?.notifyDataSetChanged()
    }

    fun setSwipeEnabled(enable: Boolean) {
        if (mProperty.type == Property.ALL)
            viewPager.isPagingEnabled = enable
    }

    fun showFolder(list: List<GalleryUtil.BucketInfo>?) {

        // A null list leaves the folder adapter as it is and only opens the panel. Otherwise the
        // adapter is updated, or created with a cover width of three quarters of a cell, for
        // example 265 * 3 / 4 = 198.
        list?.let {
            val folderAdapter: PhotoFolderAdapter? =
                rvFolder.adapter as? PhotoFolderAdapter
            if (folderAdapter != null) {
                folderAdapter.updateData(it)
            } else {
                rvFolder.adapter =
                    PhotoFolderAdapter(mContext, it, mPhotoItemWidth * 3 / 4)
            }
        }
        // The slide-in and the attach callback run only when the panel was not already visible, so
        // repeated calls do not restart the animation.
        if (folderLayout.visibility != View.VISIBLE) {
            folderLayout.visibility = View.VISIBLE
            folderLayout.startAnimation(mAnimIn)
            GalleryCallback.callback?.onFolderAttach(true)
        }
    }


    fun showMedia(bucketInfo: GalleryUtil.BucketInfo?) {
        // A null bucket changes no data, but the folder panel is still closed.
        bucketInfo?.apply {
            mBucketInfo = this
            mListImageData.clear()
            mListVideoData.clear()
            mListAllData.clear()
            mListAllData.addAll(bucketInfo.innerItem)

            val listNow = GalleryUtil.collectPhotoInfos(mProperty, bucketInfo.innerItem)
            // Type 1 goes only to the image list and type 2 only to the video list. Any other type
            // goes to both, while the combined list takes every item of the bucket unfiltered.
            listNow?.forEach {
                if (it.type != 1 && it.type != 2) {
                    mListImageData.add(it)
                    mListVideoData.add(it)
                }
                if (it.type == 1) {
                    mListImageData.add(it)
                }
                if (it.type == 2) {
                    mListVideoData.add(it)
                }
            }

            // All three tabs are refreshed, and tab types with no holder yet are skipped by
            // updateMediaData.
            updateMediaData(Property.ONLY_PHOTO)
            updateMediaData(Property.ONLY_VIDEOS)
            updateMediaData(Property.ALL)
        }
        hideFolder()
    }

    val permissTipMoreView: View
        get() = findViewById(R.id.add_more_photo)

    fun showPermissTipMoreView(show: Boolean){
        if(show) {
            findViewById<LinearLayout>(R.id.add_more_photo).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.add_more_photo).visibility = View.GONE
        }

    }

    val isFolderShowing: Boolean
        get() = folderLayout?.visibility == View.VISIBLE

    // Finds the empty-state view, its message and the grid in one page view, and sets the leading
    // spacer to ROWMARGIN wide.
    internal class TabViewHolder(mViewRoot: View) {

        val rootView = mViewRoot
        val nullLayout = mViewRoot.findViewById<View>(R.id.rl_nullimage_alter)
        val nullDataText = nullLayout.findViewById<TextView>(R.id.null_data_text)
        val recyclerView: RecyclerView

        init {
            rootView.findViewById<View>(R.id.v_marginStart).layoutParams =
                RelativeLayout.LayoutParams(GalleryProperty.ROWMARGIN, ViewGroup.LayoutParams.MATCH_PARENT)
            recyclerView = rootView.findViewById(R.id.recyclerview)
        }
    }

    companion object {
        /**
         * Kept in the companion, so every instance shares it, and each new instance recomputes it
         * at the end of init.
         */
        var mPhotoItemWidth = 0

        val TAG: String = GalleryLayoutEx::class.java.name
    }
}
