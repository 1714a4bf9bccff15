/*
 * Shows a message box with two tabs, inbox messages and system messages, each fetched from the
 * server through APICall with this activity as the result listener. mListType records the selected
 * tab and decides which reply may change visibility and how rows are titled. Each tab is fetched
 * once, either on start or when its tab is first chosen, and its loaded flag then stops
 * refetching. Replies are parsed into maps in the tab's list, which the tab's MsgAdapter shares
 * and renders. Tapping a row toggles its expansion.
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
import android.widget.Button;
import android.widget.FrameLayout;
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

/**
 * Name: MsgBoxActivity
 */
public class MsgBoxActivity extends Activity implements JSONObjectRequestListener, View.OnClickListener {

	private Button mInBoxBtn; // 站内信
	private Button mSystemBtn;// 系统
	private ListView mInBoxListView;// 站内信
	private ListView mSystemListView; // 系统
	private LinearLayout mNoLinearLayout;// 没有消息列表
	private View mNetworkUnavailableView;
	private FrameLayout mMsgBoxFrameLayout;

	private TextView title;
	private ImageButton back;

	private MsgAdapter mInBoxAdapter;// 站内信
	private MsgAdapter mSystemAdapter;// 系统消息
	/**
	 * Each map holds message_id, message_content, message_title and is_expand. The adapter keeps
	 * this same list instance, so clearing and filling it followed by notifyDataSetChanged is
	 * enough to redraw.
	 */
	private List<Map<String, Object>> mInBoxList; //站内信列表
	private List<Map<String, Object>> mSystemList; // 系统消息列表

	/**
	 * Set only after a successful reply for the tab; it stays false after a failure, so the next
	 * onStart or tab click fetches again.
	 */
	private boolean mInBoxLoaded; // 已加载过的标志
	private boolean mSystemLoaded; // 已加载过的标志
	private int mListType = 1; // 列表类型 1：站内信，2：系统，默认为1

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uc_msgbox);

		init();
	}

	private void init() {
		// 显示加载中动画
		LoadingView.startLoading(this, 1);
		LoadingView.setMessage("正在加载");

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("消息盒子");

		mInBoxBtn = (Button) findViewById(R.id.btn_uc_on);
		mInBoxBtn.setText("站内信");
		mInBoxBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mInBoxBtn.setOnClickListener(this);
		mSystemBtn = (Button) findViewById(R.id.btn_uc_end);
		mSystemBtn.setText("系统");
		mSystemBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mSystemBtn.setOnClickListener(this);

		// 网络错误View
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mMsgBoxFrameLayout = (FrameLayout) findViewById(R.id.fl_msgbox);

		// Offline, the list views, lists, adapters and mNoLinearLayout are never created. onStart
		// and onClick skip their list work when they find the list view null.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();

			mNetworkUnavailableView.setVisibility(View.VISIBLE);
			mMsgBoxFrameLayout.setVisibility(View.GONE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mMsgBoxFrameLayout.setVisibility(View.VISIBLE);

			// 站内信
			mInBoxListView = (ListView) findViewById(R.id.lv_msgbox_inboxlist);
			mInBoxList = new ArrayList<Map<String, Object>>();
			mInBoxAdapter = new MsgAdapter(mInBoxList);
			mInBoxListView.setAdapter(mInBoxAdapter);
			mInBoxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Every map built from a reply has is_expand set, so this cast always has a
					// value to read; flipping it and notifying makes getView redraw the row
					// collapsed or expanded.
					if ((Boolean) mInBoxList.get(position).get("is_expand")) {
						mInBoxList.get(position).put("is_expand", false);
					} else {
						mInBoxList.get(position).put("is_expand", true);
					}

					mInBoxAdapter.notifyDataSetChanged();
				}
			});
			// 系统
			mSystemListView = (ListView) findViewById(R.id.lv_msgbox_systemlist);
			mSystemList = new ArrayList<Map<String, Object>>();
			mSystemAdapter = new MsgAdapter(mSystemList);
			mSystemListView.setAdapter(mSystemAdapter);
			mSystemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if ((Boolean) mSystemList.get(position).get("is_expand")) {
						mSystemList.get(position).put("is_expand", false);
					} else {
						mSystemList.get(position).put("is_expand", true);
					}

					mSystemAdapter.notifyDataSetChanged();
				}
			});

			mNoLinearLayout = (LinearLayout) findViewById(R.id.ll_msgbox_no);

			// All three stay hidden until a reply or a tab click decides which one to show.
			mInBoxListView.setVisibility(View.GONE);
			mSystemListView.setVisibility(View.GONE);
			mNoLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only the tab selected now is fetched, and only if it has not loaded yet; the other tab
		// waits for its click.
		if (CommonTools.isNetworkAvailable(this) && mInBoxListView != null) {
			if (mListType == 1) {
				if (!mInBoxLoaded) {
					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().message_get_user_message(this);
				}
			} else {
				if (!mSystemLoaded) {
					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().message_get_system_message(this);
				}
			}
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// For any other status only the loading animation stops.
			if (jsonObject.getString("status").equals("success")) {

				// The method name passed back with the reply tells which tab it belongs to.
				if (method.equals("message_get_user_message")) {
					// 检查是否有站内信
					if (jsonObject.has("msg") && jsonObject.getString("msg").equals("没有记录")) {
						// The user may have switched tabs while the request was pending, so
						// visibility changes only if this reply's tab is still selected. A later
						// tab click shows the right view from the loaded flag.
						if (mListType == 1) {
							// 显示无数据布局
							mNoLinearLayout.setVisibility(View.VISIBLE);
						}

						// The list stays empty here, so a later click on this tab sees size 0 and
						// shows the no-data layout.
						mInBoxLoaded = true;

						// 停止加载动画
						LoadingView.stopLoading();
					} else {
						JSONArray jsonArrayItems = jsonObject.getJSONArray("items");

						// An empty items array gives count 0. The list view is then made visible
						// with no rows, while a later click on this tab shows the no-data layout
						// instead.
						int count = jsonArrayItems.length();

						// 清除上次解析失败留下的条目
						mInBoxList.clear();
						for (int i = 0; i < count; i++) {
							JSONObject item = jsonArrayItems.getJSONObject(i);

							Map<String, Object> map = new HashMap<String, Object>();
							// A missing key throws and ends parsing in the catch. Maps added
							// before it stay in the list until the next reply's parse clears it,
							// and the loaded flag stays false.
							map.put("message_id", item.get("message_id"));
							map.put("message_content", item.get("message_content"));
							map.put("message_title", item.get("message_title"));
							// Rows start collapsed. For example, three items give three maps, each
							// shown as two lines at most until tapped.
							map.put("is_expand", true);

							mInBoxList.add(map);
						}

						if (mListType == 1) {
							// 显示站内信列表
							mInBoxListView.setVisibility(View.VISIBLE);
						}
						// 通知数据改变
						mInBoxAdapter.notifyDataSetChanged();

						mInBoxLoaded = true;

						// 停止加载动画
						LoadingView.stopLoading();
					}
				} else if (method.equals("message_get_system_message")) {
					// 检查是否有系统消息
					if (jsonObject.has("msg") && jsonObject.getString("msg").equals("没有记录")) {
						if (mListType == 2) {
							// 显示无数据布局
							mNoLinearLayout.setVisibility(View.VISIBLE);
						}

						mSystemLoaded = true;

						// 停止加载动画
						LoadingView.stopLoading();
					} else {
						JSONArray jsonArrayItems = jsonObject.getJSONArray("items");

						int count = jsonArrayItems.length();

						// 清除上次解析失败留下的条目
						mSystemList.clear();
						for (int i = 0; i < count; i++) {
							JSONObject item = jsonArrayItems.getJSONObject(i);

							Map<String, Object> map = new HashMap<String, Object>();
							// A missing key here behaves as in the inbox branch: parsing stops in
							// the catch and the loaded flag stays false.
							map.put("message_id", item.get("message_id"));
							map.put("message_content", item.get("message_content"));
							map.put("message_title", item.get("message_title"));
							map.put("is_expand", true);

							mSystemList.add(map);
						}

						if (mListType == 2) {
							// 显示系统消息列表
							mSystemListView.setVisibility(View.VISIBLE);
						}

						// 通知数据改变
						mSystemAdapter.notifyDataSetChanged();

						mSystemLoaded = true;

						// 停止加载动画
						LoadingView.stopLoading();
					}
				}
			} else {
				// 停止加载动画
				LoadingView.stopLoading();
			}
		} catch (JSONException e) {
			// JSON errors go to this activity's own handler.
			onJSONException(e, method);
		}
	}

	/**
	 * Neither handler sets a loaded flag, so a failed tab is retried on the next onStart or tab
	 * click.
	 */
	@Override
	public void onJSONException(JSONException e, String method) {
		// 停止加载动画
		LoadingView.stopLoading();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		// 停止加载动画
		LoadingView.stopLoading();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgbtn_header4_back:
				finish();
				break;
			case R.id.btn_uc_on: // 站内信
				// Swaps the highlight so the selected tab uses the head-button drawable with white
				// text and the other goes transparent with black text.
				mInBoxBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
				mInBoxBtn.setTextColor(getResources().getColor(R.color.white));
				mSystemBtn.setBackgroundResource(R.color.transparent);
				mSystemBtn.setTextColor(getResources().getColor(R.color.black));

				// The tab is recorded before the null check, so it changes even offline; replies
				// and getView read this value.
				mListType = 1;

				// 网络不可用时列表未初始化
				if (mInBoxListView == null) {
					break;
				}

				// 消息列表和无消息布局都隐藏
				mInBoxListView.setVisibility(View.GONE);
				mSystemListView.setVisibility(View.GONE);
				mNoLinearLayout.setVisibility(View.GONE);

				// A loaded tab is shown from memory without a request: the no-data layout when its
				// list is empty, whether from the no-records reply or an empty items array,
				// otherwise the list.
				if (mInBoxLoaded) {
					if (mInBoxList.size() == 0) {
						// 显示无数据布局
						mNoLinearLayout.setVisibility(View.VISIBLE);
					} else {
						mInBoxListView.setVisibility(View.VISIBLE);
					}
				} else {
					// 显示加载中动画
					LoadingView.startLoading(this, 1);
					LoadingView.setMessage("正在加载");

					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().message_get_user_message(this);
				}
				break;
			case R.id.btn_uc_end: // 系统
				mSystemBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
				mSystemBtn.setTextColor(getResources().getColor(R.color.white));
				mInBoxBtn.setBackgroundResource(R.color.transparent);
				mInBoxBtn.setTextColor(getResources().getColor(R.color.black));

				// Same as the inbox case; the check on mSystemListView also covers mInBoxListView
				// and mNoLinearLayout, because init creates all of them together or none.
				mListType = 2;

				// 网络不可用时列表未初始化
				if (mSystemListView == null) {
					break;
				}

				// 消息列表和无消息布局都隐藏
				mInBoxListView.setVisibility(View.GONE);
				mSystemListView.setVisibility(View.GONE);
				mNoLinearLayout.setVisibility(View.GONE);

				if (mSystemLoaded) {
					if (mSystemList.size() == 0) {
						// 显示无数据布局
						mNoLinearLayout.setVisibility(View.VISIBLE);
					} else {
						mSystemListView.setVisibility(View.VISIBLE);
					}
				} else {
					// 显示加载中动画
					LoadingView.startLoading(this, 1);
					LoadingView.setMessage("正在加载");

					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().message_get_system_message(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Renders one tab's list of message maps. getItem and getItemId return placeholders because
	 * rows and the click listeners read the list by position directly.
	 */
	private class MsgAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;

		public MsgAdapter(List<Map<String, Object>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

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
			ViewHolder viewHolder;
			if (convertView == null) {
				// A new row is inflated only when there is no recycled view to reuse; its child
				// views are cached in a ViewHolder kept in the tag.
				convertView = LayoutInflater.from(MsgBoxActivity.this).inflate(R.layout.message_content, null);

				viewHolder = new ViewHolder();
				viewHolder.ar = (ImageView) convertView.findViewById(R.id.iv_message_ar);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_message_title);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_message_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 设置内容
			if (mListType == 1) {
				viewHolder.title.setText(getResources().getString(R.string.message_inner));
				viewHolder.title.setTextColor(getResources().getColor(R.color.message_inner));
			} else {
				viewHolder.title.setText(getResources().getString(R.string.message_sys));
				viewHolder.title.setTextColor(getResources().getColor(R.color.message_sys));
			}

			viewHolder.tvContent.setText(list.get(position).get("message_content").toString());

			// 更改展开或缩进的图标
			if ((Boolean) list.get(position).get("is_expand")) {// 缩进状态
				viewHolder.ar.setBackgroundResource(R.drawable.arrow_right);
				viewHolder.tvContent.setSingleLine(false);
				viewHolder.tvContent.setMaxLines(2);
				viewHolder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				viewHolder.ar.setBackgroundResource(R.drawable.arrow_down);
				viewHolder.tvContent.setEllipsize(null);
				viewHolder.tvContent.setSingleLine(false);
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's arrow, title and content views so getView skips findViewById when it reuses a
	 * row.
	 */
	private static class ViewHolder {
		public ImageView ar;
		public TextView title;
		public TextView tvContent;
	}
}
