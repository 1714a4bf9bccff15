/*
 * Lists announcements fetched from the server; tapping a row switches it between a two-line
 * clipped preview and the full text. `init` either shows the offline view or creates the row list
 * and the adapter. `onStart` requests the list only when the device is online, the list exists and
 * no load has succeeded yet. The success handler either reveals the empty-state layout or rebuilds
 * the shared list of maps and refreshes the adapter. The item click listener flips the per-row
 * `is_expand` flag that `getView` reads.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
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

public class LatestNoticeActivity extends Activity implements JSONObjectRequestListener,View.OnClickListener {
	
	private ImageButton back;
	private TextView title;
	/**
	 * Set once either an empty reply or a filled list has been handled, so later `onStart` calls
	 * do not fetch again.
	 */
	private boolean mLatestNoticeLoaded;
	private ListView mLatestNoticeListView;
	private View mNetworkUnavailableView;
	private LinearLayout mNoLinearLayout;
	private LatestNoticeAdapter mLatestNoticeAdapter;
	/**
	 * Each map holds `message_id`, `message_content`, `message_title` and `is_expand`. The list
	 * stays null when the screen opens offline, and `onStart` reads that as "do not request".
	 */
	private List<Map<String, Object>> mLatestNoticeList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uc_latestnotice);
		init();
	}
	
	private void init() {
		LoadingView.startLoading(this, 1);
		LoadingView.setMessage("正在加载");
		
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("最新公告");
		
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mLatestNoticeListView = (ListView)findViewById(R.id.lv_latestnotice);
		mNoLinearLayout = (LinearLayout) findViewById(R.id.ll_latestnotice_no);
		
		if(! CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
			mLatestNoticeListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			// Both the list and the empty-state layout stay hidden while loading; the reply
			// decides which one appears.
			mLatestNoticeListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
			
			mLatestNoticeList = new ArrayList<Map<String, Object>>();
			mLatestNoticeAdapter = new LatestNoticeAdapter();
			mLatestNoticeListView.setAdapter(mLatestNoticeAdapter);
			
			mLatestNoticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A `true` flag draws the clipped two-line preview, so a tap on a clipped row
					// sets it to `false` and shows the full text.
					if((Boolean) mLatestNoticeList.get(position).get("is_expand")) {
						mLatestNoticeList.get(position).put("is_expand", false);
					} else {
						mLatestNoticeList.get(position).put("is_expand", true);
					}
					mLatestNoticeAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Opened offline, the list was never built: the offline view stays until the screen is opened again.
		if(CommonTools.isNetworkAvailable(this) && mLatestNoticeList != null && !mLatestNoticeLoaded) {
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().message_get_notice_list(this);
		}
	}
	
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String requestMethod) {
		try {
			if(jsonObject.getString("status").equals("success")) {
				if(requestMethod.equals("message_get_notice_list")) {
					// An empty result is recognised by this exact `msg` text and is checked before
					// `items` is read, so such a reply never needs an `items` array.
					if(jsonObject.has("msg") && jsonObject.getString("msg").equals("没有记录")) {
						mNoLinearLayout.setVisibility(View.VISIBLE);
						mLatestNoticeLoaded = true;
						LoadingView.stopLoading();
					} else {
						// A reply without an `items` array throws here and is handled by
						// `onJSONException`, which leaves every content view hidden.
						JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
						JSONObject item;
						int length = jsonArrayItems.length();
						// Rows left by a reply that failed to parse give way to this one.
						mLatestNoticeList.clear();
						for(int i=0; i<length; i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							item = jsonArrayItems.getJSONObject(i);
							map.put("message_id", item.get("message_id"));
							map.put("message_content", item.get("message_content"));
							map.put("message_title", item.get("message_title"));
							// Every row starts with the flag `true`, i.e. clipped to two lines.
							map.put("is_expand", true);
							mLatestNoticeList.add(map);
						}
						
						mLatestNoticeListView.setVisibility(View.VISIBLE);
						mLatestNoticeAdapter.notifyDataSetChanged();
						mLatestNoticeLoaded = true;
						LoadingView.stopLoading();
					}
				}
			} else {
				// Any non-success status only stops the loading view; the list, the empty-state
				// layout and the offline view all stay hidden.
				LoadingView.stopLoading();
			}	
		} catch(JSONException e) {
			onJSONException(e, requestMethod); 
		}
	}

	@Override
	public void onJSONException(JSONException e, String requestMethod) {
		LoadingView.stopLoading();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String requestMethod) {
		LoadingView.stopLoading();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.imgbtn_header4_back: {
				finish();
				break;
			}
		}
	}
	
	private class LatestNoticeAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mLatestNoticeList.size();
		}

		@Override
		public Object getItem(int position) {
			// `getItem` and `getItemId` carry no data; the click listener indexes
			// `mLatestNoticeList` directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			ViewHolder holder = null;
			if(convertView == null) {
				convertView = LayoutInflater.from(LatestNoticeActivity.this).inflate(R.layout.message_content, null);
				holder = new ViewHolder();
				holder.ar = (ImageView) convertView.findViewById(R.id.iv_message_ar);
				holder.title = (TextView) convertView.findViewById(R.id.tv_message_title);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tv_message_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Every row shows the same title resource; the stored `message_title` is not
			// displayed.
			holder.title.setText(getResources().getString(R.string.message_anno));
			holder.title.setTextColor(getResources().getColor(R.color.message_inner));
			holder.tvContent.setText(mLatestNoticeList.get(position).get("message_content").toString());
			
			// `setSingleLine(false)` also lifts any line limit, so in this branch it must come
			// before `setMaxLines(2)`. In the other branch it clears a two-line limit that a
			// recycled row may still carry.
			if((Boolean) mLatestNoticeList.get(position).get("is_expand")) {
				holder.ar.setBackgroundResource(R.drawable.arrow_right);
				holder.tvContent.setSingleLine(false);
				holder.tvContent.setMaxLines(2);
				holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				holder.ar.setBackgroundResource(R.drawable.arrow_down);
				holder.tvContent.setEllipsize(null);
				holder.tvContent.setSingleLine(false);
			}
			
			return convertView;
		}
	}
	
	private static class ViewHolder {
		public ImageView ar;
		public TextView title, tvContent;
    }

}
