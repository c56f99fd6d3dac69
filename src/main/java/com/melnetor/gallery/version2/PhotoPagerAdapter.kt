/*
 * Serves the gallery's tab pages, each an inflated grid. The grid's holder is registered in the
 * layout's mMapRecyclerViews under the page's tab type and is then filled by updateMediaData.
 * destroyItem removes that entry again, so the map only holds pages that are currently
 * instantiated.
 */
package com.melnetor.gallery.version2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.PagerAdapter
import com.cydelor.gallery.R
import com.melnetor.gallery.GalleryProperty

/** The gallery's pages (all, videos, photos): each a grid that [layout] fills with the page's media. */
class PhotoPagerAdapter(private val layout: GalleryLayoutEx, private val pager: SwipeViewPager) : PagerAdapter() {
    private val titles = intArrayOf(R.string.gallery_tab_all, R.string.gallery_tab_video, R.string.gallery_tab_photo)

    /**
     * getPageTitle indexes the three-entry titles array, so only positions 0 to 2 have titles.
     */
    override fun getCount(): Int = layout.mTabCnt

    override fun getPageTitle(position: Int): CharSequence = layout.context.getString(titles[position])

    /**
     * The key object for a page is its root view, which instantiateItem returns.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val root = LayoutInflater.from(container.context).inflate(R.layout.gallery_tab_page, container, false)
        container.addView(root)
        val holder = GalleryLayoutEx.TabViewHolder(root)
        holder.recyclerView.layoutManager = GridLayoutManager(container.context, GalleryProperty.ROWNUMB)
        holder.recyclerView.addItemDecoration(PhotoItemDecoration(pager, this))
        val tabType = layout.getTabViewType(position)
        // The holder must be registered before updateMediaData runs, so the update can find the
        // grid of this tab type.
        layout.mMapRecyclerViews[tabType] = holder
        layout.updateMediaData(tabType)
        return root
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        layout.mMapRecyclerViews.remove(layout.getTabViewType(position))
    }

    fun getBgColor(): Int = Color.WHITE
}
