/*
 * Pager adapter that creates one NetworkImageView per page. Each page loads the image whose URL
 * sits under urlField in the matching JSON object of items. Images go through a Volley ImageLoader
 * on APICall's queue with an in-memory BitmapCache. Pages are created on demand and removed from
 * the container when the pager drops them.
 */
package com.meldalix.vvtrip.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.BitmapCache;

import org.json.JSONArray;

/**
 * 广告/商品图片轮播：每项一页，图片地址取自每项的urlField字段
 */
public class AdViewPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final JSONArray mItems;
	private final String mUrlField;
	/**
	 * Each adapter builds its own cache, so a new adapter starts with no cached bitmaps.
	 */
	private final ImageLoader mImageLoader = new ImageLoader(APICall.VOLLEY_QUEUE, new BitmapCache());

	public AdViewPagerAdapter(Context context, JSONArray items, String urlField) {
		mContext = context;
		mItems = items;
		mUrlField = urlField;
	}

	@Override
	public int getCount() {
		return mItems.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NetworkImageView imageView = new NetworkImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The default_loading drawable shows until the downloaded image replaces it.
		imageView.setDefaultImageResId(R.drawable.default_loading);
		imageView.setImageUrl(mItems.optJSONObject(position).optString(mUrlField), mImageLoader);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
