/*
 * List adapter that shows each coupon map as its name and a ￥-prefixed money value in a
 * filldetail_coupon_item row. It keeps the caller's list reference, so rows always reflect that
 * list's current contents.
 */
package com.meldalix.vvtrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldalix.vvtrip.R;

import java.util.List;
import java.util.Map;

/**
 * Coupon rows of the fill screens, over the list the screen refills from coupon_get_coupon
 * (coupon_name, money, ...). The screen marks the chosen row through the visibility of its
 * iv_filldetail_couponicon, which starts invisible.
 */
public class CouponAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public CouponAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated once and then reused. The coupon icon's visibility is not touched
			// here, so a reused row keeps whatever the screen last set.
			convertView = LayoutInflater.from(context).inflate(R.layout.filldetail_coupon_item, parent, false);
		}
		// Both coupon_name and money must be present, since toString is called on each.
		Map<String, Object> coupon = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_filldetail_couponname)).setText(coupon.get("coupon_name").toString());
		((TextView) convertView.findViewById(R.id.tv_filldetail_couponmoney)).setText("￥" + coupon.get("money").toString());
		return convertView;
	}
}
