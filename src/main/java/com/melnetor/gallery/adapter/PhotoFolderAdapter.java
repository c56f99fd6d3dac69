/*
 * Shows one grid cell per media folder, with a square thumbnail, the folder name and its item
 * count, and reports a tapped folder to the callback held by GalleryCallback. The list passed in
 * is held by reference and replaced whole through updateData, which redraws every row. Thumbnails
 * load through Glide at 120 by 120 pixels. When Glide fails, the listener decodes the image
 * itself, from the content URI on Android 11 and up or from the file path below that, and sets the
 * bitmap directly.
 */
package com.melnetor.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melnetor.gallery.GalleryCallback;
import com.melnetor.gallery.GalleryUtil;
import com.melnetor.gallery.callback.Callback;
import com.cydelor.gallery.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoFolderAdapter extends RecyclerView.Adapter<PhotoFolderAdapter.SimpleViewHolder> {
	private Context mContext = null;
	/**
	 * Held by reference, not copied, and read by every count and bind, so a caller that changes
	 * this list must follow with updateData or a notify call.
	 */
	private List<GalleryUtil.BucketInfo> mDataImageList = new ArrayList<GalleryUtil.BucketInfo>();
	/**
	 * Side length in pixels that each holder gives its thumbnail view, which makes every cell
	 * square.
	 */
	private int mPhotoItemWidth = 0;
	private Drawable mDrawableHolder = null;
	
	private int mCurrentPosition = 0;
	
	public PhotoFolderAdapter(Context context, List<GalleryUtil.BucketInfo> list, int itemWidth) {
		mContext = context;
		mDataImageList = list;
		mPhotoItemWidth = itemWidth;


		// Placeholder shown while a thumbnail loads; it is loaded once here and shared by every
		// request.
		mDrawableHolder = mContext.getResources().getDrawable(R.drawable.gallery_image_loding_cover2);
	}

	public int getItemCount() {
		return mDataImageList.size();
	}

	public void updateData(List<GalleryUtil.BucketInfo> list) {
		mDataImageList = list;
		notifyDataSetChanged();
	}
	
	@Override
	public void onBindViewHolder(SimpleViewHolder holder, @SuppressLint("RecyclerView") final int position) {
		Log.v("onBindViewHolder",""+position);
		final GalleryUtil.BucketInfo folder = mDataImageList.get(position);
		final String thumbPath = folder.thumb_data;
		holder.mIvImage.setVisibility(View.VISIBLE);
		holder.mTvFolderName.setText(folder.bucket_display_name);
		// Concatenating with an empty string turns the int count into text; passing the int itself
		// to setText would be read as a string resource id.
		holder.mTvPhotoNum.setText("" + folder.count);

		// Glide decodes to 120 by 120 and center-crops, whatever size the holder gave the view;
		// dontAnimate below turns off the crossfade.
		RequestOptions options = new RequestOptions()
				.override(120, 120)
				.centerCrop()
				.placeholder(mDrawableHolder);

		Glide.with(mContext).load(folder.thumb_uri).apply(options.dontAnimate()).listener(
				new RequestListener<Drawable>() {

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// Stays null if the decode throws, and setting a null bitmap then clears
						// the image view instead of leaving the placeholder.
						Bitmap data = null;
						try {
							// 读缓存有误时，自己去读图片生成onLoadFailed位图，避免数量>0但无图情况
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								data = com.cydelor.common.utils.bitmap.BitmapDecoder.decodeUri(folder.thumb_uri, mContext, 120, 120);
							}else{
								data = com.cydelor.common.utils.bitmap.BitmapDecoder.decodeFile(thumbPath, 120, 120);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						holder.mIvImage.setImageBitmap(data);
						// Returning true keeps Glide from putting its own failure drawable over
						// what was set here.
						return true;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						// False lets Glide put the loaded drawable into the view as usual.
						return false;
					}
				}
		).into(holder.mIvImage);


		// The listener captures this bind's folder and position, so a later bind of the same
		// holder replaces it with the new row's values.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPosition = position;
				Callback callback = GalleryCallback.Companion.getCallback();
				if(callback != null) {
					callback.onPhotoFolderClick(folder);
				}
			}
		});
	}

	public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.gallery_photofolder_item_view, parent, false);
        return new SimpleViewHolder(itemView, mPhotoItemWidth);
	}


	/**
	 * Each position gets its own view type, so RecyclerView only hands a recycled holder back to
	 * the position it was first made for.
	 */
	public int getItemViewType(int position) {
		return position;
	}



    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvImage = null;
        public TextView mTvFolderName = null;
        public TextView mTvPhotoNum = null;

        /**
         * Overwrites both sides of the inflated thumbnail's layout params with width, so the image
         * in every cell is a width by width square.
         */
        public SimpleViewHolder(View itemView,int width) {
            super(itemView);
            mIvImage = itemView.findViewById(R.id.iv_data);
            mTvFolderName = itemView.findViewById(R.id.tv_foldername);
            mTvPhotoNum = itemView.findViewById(R.id.tv_photonum);
            
			ViewGroup.LayoutParams lp = mIvImage.getLayoutParams();
            lp.height = width;
			lp.width = width;
			mIvImage.setLayoutParams(lp);
        }
    }
}
