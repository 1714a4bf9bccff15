/*
 * Shows the current user's coupons in two tabs, usable and used, each with its own list of maps,
 * adapter and ListView. onStart requests the selected tab's list through APICall with this
 * activity as listener, and onJSONObjectRequestSucceed rebuilds the matching list, sets that tab's
 * loaded flag, and shows either the list or the empty layout if that tab is still selected. Tab
 * taps reuse a list once it is loaded and request only a list not yet loaded. mListType records
 * the selected tab and decides what a late reply may show. Tapping a row flips its is_expand
 * value, which the adapter reads to hide or show that row's detail section.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人中的优惠券
 * 
 */
public class CouponActivity extends Activity implements
		JSONObjectRequestListener, OnClickListener {
	private TextView title;
	private Button mUsableBtn, mUnusableBtn;
	private ImageButton back;
	private ListView mUsableListView, mUnusableListView;
	/** Usable的数据列表 */
	private List<Map<String, Object>> mUsableList;
	/** Unusable的数据列表 */
	private List<Map<String, Object>> mUnusableList;
	/**
	 * Each adapter wraps the same list object held in the matching field, so clearing and filling
	 * that field and then calling notifyDataSetChanged refreshes the ListView.
	 */
	private CouponAdapter mUsableAdapter, mUnusableAdapter;
	private LinearLayout mNoLinearLayout;
	/**
	 * Selected tab: 1 for usable, 2 for used. It starts at 1, so the first onStart loads the
	 * usable list.
	 */
	private int mListType = 1;
	private View mNetworkUnavailableView;
	/**
	 * These flags are set only by a success reply for that list, including the no-records case.
	 * While a flag is false, onStart or a tab tap requests the list again; once it is true, the
	 * stored rows are shown without a request.
	 */
	private boolean mUsableLoaded;
	private boolean mUnusableLoaded;
	private FrameLayout mCouponFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uc_coupon);
		init();
	}

	private void init() {
		// The loading overlay starts before the network check. The offline branch stops it, and
		// the request handlers stop it on any reply or failure.
		LoadingView.startLoading(this, 1);
		LoadingView.setMessage("正在加载");
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("优惠券");
		mUsableBtn = (Button) findViewById(R.id.btn_uc_on);
		mUsableBtn.setText("可使用");
		mUsableBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mUsableBtn.setOnClickListener(this);
		mUnusableBtn = (Button) findViewById(R.id.btn_uc_end);
		mUnusableBtn.setText("已使用");
		mUnusableBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mUnusableBtn.setOnClickListener(this);
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mCouponFrameLayout = (FrameLayout) findViewById(R.id.fl_coupon);
		// With no network at creation, the lists and adapters are never built, and the offline
		// view replaces the coupon frame until the screen is opened again: onStart and the tabs
		// skip their list work while mUsableListView is null.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
			mCouponFrameLayout.setVisibility(View.GONE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mCouponFrameLayout.setVisibility(View.VISIBLE);
			mUsableListView = (ListView) findViewById(R.id.lv_coupon_usable);
			mUsableList = new ArrayList<Map<String, Object>>();
			mUsableAdapter = new CouponAdapter(mUsableList);
			mUsableListView.setAdapter(mUsableAdapter);
			// The position indexes the backing list directly, because the adapter's getItem
			// returns null. Parsing sets is_expand to true, and getView treats true as hiding the
			// detail section, so rows start collapsed and each tap flips one row.
			mUsableListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if ((boolean) mUsableList.get(position).get("is_expand")) {
						mUsableList.get(position).put("is_expand", false);
					} else {
						mUsableList.get(position).put("is_expand", true);
					}
					mUsableAdapter.notifyDataSetChanged();
				}
			});
			mUnusableListView = (ListView) findViewById(R.id.lv_coupon_unusable);
			mUnusableList = new ArrayList<Map<String, Object>>();
			mUnusableAdapter = new CouponAdapter(mUnusableList);
			mUnusableListView.setAdapter(mUnusableAdapter);
			mUnusableListView
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if ((boolean) mUnusableList.get(position).get(
									"is_expand")) {
								mUnusableList.get(position).put("is_expand",
										false);
							} else {
								mUnusableList.get(position).put("is_expand",
										true);
							}
							mUnusableAdapter.notifyDataSetChanged();
						}
					});
			mNoLinearLayout = (LinearLayout) findViewById(R.id.ll_coupon_no);
			// All three views start hidden, and the first reply or tab tap decides which one
			// appears.
			mUsableListView.setVisibility(View.GONE);
			mUnusableListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The network is checked again on every start, and the null check covers a screen that was
		// created offline. No overlay is started here, so only the load that follows init shows
		// one.
		if (CommonTools.isNetworkAvailable(this) && mUsableListView != null) {
			if (mListType == 1) {
				if (!mUsableLoaded) {
					// Pending calls under the "VOLLEY" tag are cancelled before the new request is
					// sent.
					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().coupon_get_coupon_usable(this,
							CustomApplication.getInstance().getUserId());
				}
			} else {
				if (!mUnusableLoaded) {
					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().coupon_get_coupon_unusable(this,
							CustomApplication.getInstance().getUserId());
				}
			}
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// A non-success status sets no loaded flag, so the next onStart or tab tap requests
			// again; it only closes the loading overlay.
			if (jsonObject.getString("status").equals("success")) {
				// method names the request that produced this reply, which tells apart the two
				// lists that share this listener.
				if (method.equals("coupon_get_coupon_usable")) {
					// A reply whose msg equals "没有记录" is taken as having no items, and the else
					// branch handles it without reading items.
					if (!jsonObject.has("msg")
							|| !jsonObject.getString("msg").equals("没有记录")) {
						JSONArray jsonArrayItems = jsonObject
								.getJSONArray("items");
						mUsableList.clear();
						for (int i = 0, itemsLength = jsonArrayItems.length(); i < itemsLength; i++) {
							JSONObject item = jsonArrayItems
									.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// get throws JSONException when an item lacks a field. Parsing then
							// stops before the loaded flag is set, so the list is asked again and
							// its rows replaced.
							map.put("code", item.get("code"));
							map.put("coupon_name",
									item.get("coupon_name"));
							map.put("money", item.get("money"));
							map.put("rage", item.get("rage"));
							map.put("memo", item.get("memo"));
							map.put("start_time", item.get("start_time"));
							map.put("end_time", item.get("end_time"));
							map.put("is_expand", true);
							// The list is emptied before the loop, so a second reply replaces the
							// rows instead of duplicating them.
							mUsableList.add(map);
						}
						// The rows are stored whatever tab is selected, but the list is shown only
						// if its tab is still selected, because the user may have switched tabs
						// while the request was pending. Switching back later shows the stored
						// rows.
						if (mListType == 1) {
							mUsableListView.setVisibility(View.VISIBLE);
						}
						mUsableAdapter.notifyDataSetChanged();
						mUsableLoaded = true;
						LoadingView.stopLoading();
					} else {
						if (mListType == 1) {
							mNoLinearLayout.setVisibility(View.VISIBLE);
						}
						mUsableLoaded = true;
						LoadingView.stopLoading();
					}
				} else if (method.equals("coupon_get_coupon_unusable")) {
					// Same handling as the usable branch, for the used list and tab 2.
					if (!jsonObject.has("msg")
							|| !jsonObject.getString("msg").equals("没有记录")) {
						JSONArray jsonArrayItems = jsonObject
								.getJSONArray("items");
						mUnusableList.clear();
						for (int i = 0, itemsLength = jsonArrayItems.length(); i < itemsLength; i++) {
							JSONObject item = jsonArrayItems
									.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("code", item.get("code"));
							map.put("coupon_name",
									item.get("coupon_name"));
							map.put("money", item.get("money"));
							map.put("rage", item.get("rage"));
							map.put("memo", item.get("memo"));
							map.put("start_time", item.get("start_time"));
							map.put("end_time", item.get("end_time"));
							map.put("is_expand", true);
							mUnusableList.add(map);
						}
						// Tab 2 is the used tab, so a reply that arrives after a switch back to
						// the usable tab stays hidden.
						if (mListType == 2) {
							mUnusableListView.setVisibility(View.VISIBLE);
						}
						mUnusableAdapter.notifyDataSetChanged();
						mUnusableLoaded = true;
						LoadingView.stopLoading();
					} else {
						if (mListType == 2) {
							mNoLinearLayout.setVisibility(View.VISIBLE);
						}
						mUnusableLoaded = true;
						LoadingView.stopLoading();
					}
				}
			} else {
				LoadingView.stopLoading();
			}
		} catch (JSONException e) {
			// Forwards to this activity's own handler.
			onJSONException(e, method);
		}
	}

	/**
	 * Only the overlay is closed. No loaded flag changes, so the list is requested again on the
	 * next onStart or tab tap.
	 */
	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		LoadingView.stopLoading();
	}

	@Override
	public void onClick(View v) {
		// Both tab buttons restyle before the null check, so the tabs still switch looks while the
		// screen is offline.
		switch (v.getId()) {
		case R.id.imgbtn_header4_back:
			finish();
			break;
		case R.id.btn_uc_on:
			mUsableBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
			mUsableBtn.setTextColor(getResources().getColor(R.color.white));
			mUnusableBtn.setBackgroundResource(R.color.transparent);
			mUnusableBtn.setTextColor(getResources().getColor(R.color.black));
			mListType = 1;
			// A null list view means the screen was created offline, and then no list, adapter or
			// empty layout exists to touch.
			if (mUsableListView == null) {
				break;
			}
			// Everything is hidden first so the previous tab's list or empty layout does not stay
			// on screen.
			mUsableListView.setVisibility(View.GONE);
			mUnusableListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
			// Example: if the usable list has loaded with 3 rows, the list is shown at once. If it
			// loaded from a no-records reply, size is 0 and the empty layout shows. If it has not
			// loaded yet, the overlay starts and a request goes out.
			if (!mUsableLoaded) {
				LoadingView.startLoading(this, 1);
				LoadingView.setMessage("正在加载");
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().coupon_get_coupon_usable(this,
						CustomApplication.getInstance().getUserId());
			} else {
				if (mUsableList.size() == 0) {
					mNoLinearLayout.setVisibility(View.VISIBLE);
				} else {
					mUsableListView.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.btn_uc_end:
			mUnusableBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
			mUnusableBtn.setTextColor(getResources().getColor(R.color.white));
			mUsableBtn.setBackgroundResource(R.color.transparent);
			mUsableBtn.setTextColor(getResources().getColor(R.color.black));
			mListType = 2;
			if (mUsableListView == null) {
				break;
			}
			mUsableListView.setVisibility(View.GONE);
			mUnusableListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
			// Same decision as for the usable tab, using the used list's flag and rows.
			if (!mUnusableLoaded) {
				LoadingView.startLoading(this, 1);
				LoadingView.setMessage("正在加载");
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().coupon_get_coupon_unusable(this,
						CustomApplication.getInstance().getUserId());
			} else {
				if (mUnusableList.size() == 0) {
					mNoLinearLayout.setVisibility(View.VISIBLE);
				} else {
					mUnusableListView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * Holds a row's child views on the row's tag, so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		TextView num;
		TextView title;
		TextView type;
		TextView time;
		ImageView ar;
		RelativeLayout content;
	}

	/**
	 * Binds rows from the shared list of maps. It reads the code, coupon_name, rage, memo and
	 * is_expand keys, which parsing puts into every row.
	 */
	private class CouponAdapter extends BaseAdapter {
		private List<Map<String, Object>> list;

		public CouponAdapter(List<Map<String, Object>> list) {
			super();
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * getItem and getItemId return fixed values. The click listeners work from positions in
		 * their own lists instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder is built once and stored as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(CouponActivity.this).inflate(
						R.layout.coupon_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ar = (ImageView) convertView
						.findViewById(R.id.iv_couponitem_ar);
				viewHolder.num = (TextView) convertView
						.findViewById(R.id.tv_couponitem_num);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.tv_couponitem_title);
				viewHolder.type = (TextView) convertView
						.findViewById(R.id.tv_couponitem_type);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.tv_couponitem_date);
				viewHolder.content = (RelativeLayout) convertView
						.findViewById(R.id.rl_couponitem_usage);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The text is rebound on every call, because a recycled row still shows the values of
			// the row it last held.
			viewHolder.num.setText(list.get(position).get("code").toString());
			viewHolder.title.setText(list.get(position).get("coupon_name")
					.toString());
			viewHolder.type.setText(list.get(position).get("rage").toString());
			viewHolder.time.setText(list.get(position).get("memo").toString());
			// true hides the detail section and shows the right arrow, and false shows the section
			// with the down arrow. Both states are set each time so recycled rows never keep an
			// old state.
			if ((boolean) list.get(position).get("is_expand")) {
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.ar
						.setBackgroundResource(R.drawable.arrow_right);
			} else {
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.ar
						.setBackgroundResource(R.drawable.arrow_down);
			}
			return convertView;
		}

	}

}
