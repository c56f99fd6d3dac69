/*
 * Extension properties give any View typed access to the views of one layout by id. Each getter
 * calls findViewById again on every read, so nothing is cached, and the receiver must contain
 * these ids.
 */
package kotlinx.android.synthetic.main.gallery_single_content_layout.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.gallery.R
import com.melnetor.gallery.version2.GalleryTabLayout
import com.melnetor.gallery.version2.SwipeViewPager

// The views of layout gallery_single_content_layout, looked up by id in the view that holds it.

val View.folderLayout: ConstraintLayout get() = findViewById(R.id.folderLayout)
val View.viewFolderBg: View get() = findViewById(R.id.viewFolderBg)
/**
 * The view under each id must have been inflated as the declared class; otherwise the implicit
 * cast of findViewById's result fails.
 */
val View.viewPager: SwipeViewPager get() = findViewById(R.id.viewPager)
val View.tabLayout: GalleryTabLayout get() = findViewById(R.id.tabLayout)
val View.tvPhotos: TextView get() = findViewById(R.id.tvPhotos)
val View.layoutRecent: View get() = findViewById(R.id.layoutRecent)
val View.rvRecent: RecyclerView get() = findViewById(R.id.rvRecent)
val View.rvFolder: RecyclerView get() = findViewById(R.id.rvFolder)
