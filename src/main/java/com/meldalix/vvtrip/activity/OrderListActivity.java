/*
 * Shows a user's orders of one type in two paged pull-to-refresh lists, in progress and completed,
 * switched by two header buttons. onCreate reads the order type from the intent and builds the
 * views through init. onStart asks for page 1 of the selected tab, and onClick loads the other tab
 * the first time it is chosen. Responses come back to onJSONObjectRequestSucceed or
 * onJSONObjectRequestFailed by tag, which append rows, keep each tab's current page, page count
 * and loaded flag, and close the pull indicator. When the network is down at creation the lists
 * are never built, which the null checks in onStart and onClick rely on.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for API responses, pull-to-refresh events and clicks, so the tag passed
 * to each callback and the current mListType are what tell the two tabs apart.
 */
public class OrderListActivity extends Activity implements
		JSONObjectRequestListener, OnRefreshListener<ListView>, OnClickListener {

	private Button mOnBtn, mEndBtn;
	/**
	 * Read by onStart, onRefresh, the response handlers and SimulateLoadMoreTask to decide which
	 * tab an action applies to; only onClick changes it.
	 */
	private int mListType = 1; // 1-进行中，2-已完成

	// no
	private Button mKanBtn;

	private FrameLayout mOrderFrameLayout;
	private RelativeLayout mNoRelativeLayout;
	/**
	 * Shown instead of mOrderFrameLayout when init finds no network; init never swaps them back
	 * afterwards.
	 */
	private View mNetworkUnavailableView;

	/**
	 * Shared by every getView call to turn a stored seconds timestamp into a yyyy-MM-dd string,
	 * instead of creating new objects per row.
	 */
	private Calendar calendar = Calendar.getInstance();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	// back
	private ImageButton back;
	private TextView title;

	// 进行中
	private PullToRefreshListView mOnListView;
	/**
	 * Backing rows for the in-progress tab; each map holds orderid, time, goods_id, goods_name,
	 * actual_money and status copied from one response item.
	 */
	private List<Map<String, Object>> mOnList;
	private OrderAdapter mOnAdapter;
	/**
	 * mOnCurPage is the last page requested and mOnPageCount the total the server reported; when
	 * they are equal there are no more pages to fetch.
	 */
	private int mOnCurPage, mOnPageCount;
	/**
	 * Set after the first successful reply, empty or not, so onStart and tab switches do not
	 * request page 1 again; a failed first page leaves it false so it is retried.
	 */
	private boolean mOnLoaded;

	// 已完成
	private PullToRefreshListView mEndListView;
	/**
	 * Same roles as the in-progress fields above, for the completed tab.
	 */
	private List<Map<String, Object>> mEndList;
	private OrderAdapter mEndAdapter;
	private int mEndCurPage, mEndPageCount;
	private boolean mEndLoaded;

	/**
	 * Shared by both item click listeners and the empty-view button; each use builds a new Intent
	 * before starting it.
	 */
	private Intent intent;

	private int mOrderType; // 1-度假；2-签证；3-团购，4-门票

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uc_order_list);
		init();
	}

	private void init() {
		// loading
		LoadingView.startLoading(this, 1);
		LoadingView.setMessage("正在加载");

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);

		// The launching intent must carry extras; getInt gives 0 when ORDER_TYPE is missing, which
		// leaves the title unset and sends requests through the last type branch.
		mOrderType = getIntent().getExtras().getInt("ORDER_TYPE");
		Map<String, Object> orderMap = new HashMap<String, Object>();
		orderMap.put("order_type", mOrderType);
		// Stored in the application-wide singleton so the order type is reachable outside this
		// activity.
		CustomApplication.getInstance().setOrderMap(orderMap);

		title = (TextView) findViewById(R.id.tv_header4_title);
		// Depends on mOrderType having been read just above.
		setHeaderTitle();

		mOnBtn = (Button) findViewById(R.id.btn_uc_on);
		mOnBtn.setText("进行中");
		mOnBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mOnBtn.setOnClickListener(this);

		mEndBtn = (Button) findViewById(R.id.btn_uc_end);
		mEndBtn.setText("已完成");
		mEndBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		mEndBtn.setOnClickListener(this);

		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		// order内容区
		mOrderFrameLayout = (FrameLayout) findViewById(R.id.fl_order);
		// 判断网络情况
		if (!CommonTools.isNetworkAvailable(this)) {
			// 没有网络
			LoadingView.stopLoading();
			// Offline: the list views, adapters and empty-state view are never looked up, so those
			// fields stay null; onStart and onClick test mOnListView or mEndListView for null
			// before touching them.
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
			mOrderFrameLayout.setVisibility(View.GONE);
		} else {
			// 有网络
			mNetworkUnavailableView.setVisibility(View.GONE);
			mOrderFrameLayout.setVisibility(View.VISIBLE);
			mOnListView = (PullToRefreshListView) findViewById(R.id.lv_order_onlist);
			// Only pulling up from the bottom fires onRefresh, which this screen uses to fetch the
			// next page rather than to reload.
			mOnListView.setMode(Mode.PULL_FROM_END);
			mOnListView.setOnRefreshListener(this);
			mOnList = new ArrayList<Map<String, Object>>();
			// The adapter holds a reference to mOnList itself, so rows appended later appear after
			// notifyDataSetChanged.
			mOnAdapter = new OrderAdapter(mOnList);

			mOnListView.setAdapter(mOnAdapter);
			mOnListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Ticket orders open a different detail screen; every other type uses
					// OrderDetailActivity.
					if (mOrderType == 4) { // 门票
						intent = new Intent(OrderListActivity.this,
								GTicketOrderDetailActivity.class);
					} else {
						intent = new Intent(OrderListActivity.this,
								OrderDetailActivity.class);
					}

					// The pull-to-refresh list adds a header row to the wrapped ListView, so
					// position is one past the list index; tapping position 1 reads
					// mOnList.get(0).
					intent.putExtra("ORDER_ID",
							mOnList.get(position - 1).get("orderid").toString());
					// goods_id was stored with getInt, so the toString and parseInt round trip
					// returns the same number; it is put on the application singleton before the
					// detail screen starts.
					CustomApplication.getInstance().setGoodsId(
							Integer.parseInt(mOnList.get(position - 1)
									.get("goods_id").toString()));
					startActivity(intent);
				}
			});

			mEndListView = (PullToRefreshListView) findViewById(R.id.lv_order_endlist);
			mEndListView.setMode(Mode.PULL_FROM_END);
			mEndListView.setOnRefreshListener(this);
			mEndList = new ArrayList<Map<String, Object>>();
			mEndAdapter = new OrderAdapter(mEndList);

			mEndListView.setAdapter(mEndAdapter);
			mEndListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mOrderType == 4) { // 门票
						intent = new Intent(OrderListActivity.this,
								GTicketOrderDetailActivity.class);
					} else {
						intent = new Intent(OrderListActivity.this,
								OrderDetailActivity.class);
					}

					// Same one-row offset as the in-progress list.
					intent.putExtra("ORDER_ID", mEndList.get(position - 1)
							.get("orderid").toString());
					CustomApplication.getInstance().setGoodsId(
							Integer.parseInt(mEndList.get(position - 1)
									.get("goods_id").toString()));
					startActivity(intent);
				}
			});

			mNoRelativeLayout = (RelativeLayout) findViewById(R.id.rl_orderlist_no);
			mKanBtn = (Button) findViewById(R.id.btn_orderlist_kankan);
			mKanBtn.setOnTouchListener(TouchedAnimation.TouchDark);
			mKanBtn.setOnClickListener(this);

			// 先隐藏
			mOnListView.setVisibility(View.GONE);
			mEndListView.setVisibility(View.GONE);
			mNoRelativeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the four known order types to a title; any other value leaves the layout's title text
	 * as it is.
	 */
	private void setHeaderTitle() {
		// 标题
		switch (mOrderType) {
		case 1:// 度假
			title.setText("度假订单");
			break;
		case 2:// 签证
			title.setText("签证订单");
			break;
		case 3:// 团购
			title.setText("团购订单");
			break;
		case 4:// 门票
			title.setText("门票订单");
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every return to the screen, but the loaded flags limit it to one page-1 request per
	 * tab for the life of this instance.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Only the tab that is currently selected is requested here; the other loads when its
		// button is pressed. A screen opened offline has no lists and keeps its offline view.
		if (CommonTools.isNetworkAvailable(this) && mOnListView != null) {
			if (mListType == 1) {
				if (!mOnLoaded) {
					// Reset so a page-1 reply with page_count 1 marks the list fully loaded, and a
					// pull before any reply takes the no-more-pages branch in onRefresh.
					mOnCurPage = 1;
					mOnPageCount = 1;
					APICall.getInstance().cancelAll("VOLLEY");
					// The third argument is a fixed comma-separated string chosen per order type;
					// type 2 and any unlisted type share the last branch.
					if (mOrderType == 3) {
						APICall.getInstance().order_get_on_order(this,
								CustomApplication.getInstance().getUserId(),
								"51,79", mOnCurPage);
					} else if (mOrderType == 4) { // 门票
						APICall.getInstance().order_get_on_order(this,
								CustomApplication.getInstance().getUserId(),
								"65", mOnCurPage);
					} else if (mOrderType == 1) { // 度假
						APICall.getInstance().order_get_on_order(this,
								CustomApplication.getInstance().getUserId(),
								"34,81,35,36,63,37", mOnCurPage);
					} else {
						APICall.getInstance().order_get_on_order(this,
								CustomApplication.getInstance().getUserId(),
								"67,62", mOnCurPage);
					}

				}
			} else {
				if (!mEndLoaded) {
					mEndCurPage = 1;
					mEndPageCount = 1;
					APICall.getInstance().cancelAll("VOLLEY");
					if (mOrderType == 3) {
						APICall.getInstance().order_get_end_order(this,
								CustomApplication.getInstance().getUserId(),
								"51,79", mEndCurPage);
					} else if (mOrderType == 4) { // 门票
						APICall.getInstance().order_get_end_order(this,
								CustomApplication.getInstance().getUserId(),
								"65", mEndCurPage);
					} else if (mOrderType == 1) { // 度假
						APICall.getInstance().order_get_end_order(this,
								CustomApplication.getInstance().getUserId(),
								"34,81,35,36,63,37", mEndCurPage);
					} else {
						APICall.getInstance().order_get_end_order(this,
								CustomApplication.getInstance().getUserId(),
								"67,62", mEndCurPage);
					}

				}
			}
		}
	}

	/**
	 * Dispatches on the request tag. For each tab, a "没有记录" message marks the tab loaded with no
	 * rows; otherwise the page's items are appended and page_count replaces the stored count.
	 */
	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String tag) {
		try {
			// Only "success" responses change the lists; an "error" status is handled as a failed
			// request.
			if (response.getString("status").equals("success")) {
				if (tag.equals("order_get_on_order")) {
					if (response.has("msg")
							&& response.getString("msg").equals("没有记录")) {
						// The empty view is shown only if this tab is still selected, since the
						// reply may arrive after a switch; onClick later shows it from the loaded
						// flag and the empty list.
						if (mListType == 1) {
							mNoRelativeLayout.setVisibility(View.VISIBLE);
						}
						mOnLoaded = true;
						LoadingView.stopLoading();
						mOnListView.onRefreshComplete();
						// The (false, true) proxy targets only the end layout, the one
						// PULL_FROM_END uses, so the spinner is removed and all three labels read
						// as fully loaded.
						mOnListView.getLoadingLayoutProxy(false, true)
								.setLoadingDrawable(null);
						mOnListView
								.getLoadingLayoutProxy(false, true)
								.setPullLabel(
										getResources().getString(
												R.string.order_allloaded));
						mOnListView
								.getLoadingLayoutProxy(false, true)
								.setReleaseLabel(
										getResources().getString(
												R.string.order_allloaded));
						mOnListView
								.getLoadingLayoutProxy(false, true)
								.setRefreshingLabel(
										getResources().getString(
												R.string.order_allloaded));
					} else {
						// Pages only append; nothing in this class clears mOnList, so rows
						// accumulate as the user pulls for more.
						mOnPageCount = response.getInt("page_count");
						JSONArray items = response.getJSONArray("items");
						int length = items.length();
						for (int i = 0; i < length; i++) {
							JSONObject item = items.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("orderid", item.get("orderid"));
							map.put("time", item.get("time"));
							map.put("goods_id", item.getInt("goods_id"));
							map.put("goods_name", item.get("goods_name"));
							map.put("actual_money", item.get("actual_money"));
							map.put("status", item.getInt("status"));
							mOnList.add(map);
						}
						// Same selected-tab check as the empty case above.
						if (mListType == 1) {
							mOnListView.setVisibility(View.VISIBLE);
						}
						mOnAdapter.notifyDataSetChanged();

						mOnLoaded = true;
						LoadingView.stopLoading();
						mOnListView.onRefreshComplete();

						// Example: page_count 3 and this reply was page 3, so the footer switches
						// to the all-loaded text; replies for pages 1 and 2 leave it unchanged.
						if (mOnPageCount == mOnCurPage) {
							mOnListView.getLoadingLayoutProxy(false, true)
									.setLoadingDrawable(null);
							mOnListView
									.getLoadingLayoutProxy(false, true)
									.setPullLabel(
											getResources().getString(
													R.string.order_allloaded));
							mOnListView
									.getLoadingLayoutProxy(false, true)
									.setReleaseLabel(
											getResources().getString(
													R.string.order_allloaded));
							mOnListView
									.getLoadingLayoutProxy(false, true)
									.setRefreshingLabel(
											getResources().getString(
													R.string.order_allloaded));
						}
					}
				} else if (tag.equals("order_get_end_order")) {
					// Mirrors the in-progress branch for the completed tab, using its own flag,
					// list and view.
					if (response.has("msg")
							&& response.getString("msg").equals("没有记录")) {
						if (mListType == 2) {
							mNoRelativeLayout.setVisibility(View.VISIBLE);
						}
						mEndLoaded = true;
						LoadingView.stopLoading();
						mEndListView.onRefreshComplete();
						mEndListView.getLoadingLayoutProxy(false, true)
								.setLoadingDrawable(null);
						mEndListView
								.getLoadingLayoutProxy(false, true)
								.setPullLabel(
										getResources().getString(
												R.string.order_allloaded));
						mEndListView
								.getLoadingLayoutProxy(false, true)
								.setReleaseLabel(
										getResources().getString(
												R.string.order_allloaded));
						mEndListView
								.getLoadingLayoutProxy(false, true)
								.setRefreshingLabel(
										getResources().getString(
												R.string.order_allloaded));
					} else {
						mEndPageCount = response.getInt("page_count");
						JSONArray items = response.getJSONArray("items");
						int length = items.length();
						for (int i = 0; i < length; i++) {
							JSONObject item = items.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("orderid", item.get("orderid"));
							map.put("time", item.get("time"));
							map.put("goods_name", item.get("goods_name"));
							map.put("actual_money", item.get("actual_money"));
							map.put("status", item.getInt("status"));
							map.put("goods_id", item.getInt("goods_id"));
							mEndList.add(map);
						}
						if (mListType == 2) {
							mEndListView.setVisibility(View.VISIBLE);
						}
						mEndAdapter.notifyDataSetChanged();

						mEndLoaded = true;
						LoadingView.stopLoading();
						mEndListView.onRefreshComplete();

						if (mEndPageCount == mEndCurPage) {
							mEndListView.getLoadingLayoutProxy(false, true)
									.setLoadingDrawable(null);
							mEndListView
									.getLoadingLayoutProxy(false, true)
									.setPullLabel(
											getResources().getString(
													R.string.order_allloaded));
							mEndListView
									.getLoadingLayoutProxy(false, true)
									.setReleaseLabel(
											getResources().getString(
													R.string.order_allloaded));
							mEndListView
									.getLoadingLayoutProxy(false, true)
									.setRefreshingLabel(
											getResources().getString(
													R.string.order_allloaded));
						}
					}
				}
			} else if (response.getString("status").equals("error")) {
				// Passes the server's msg as the error text; optString avoids a JSONException when
				// msg is absent.
				onJSONObjectRequestFailed(response.optString("msg"), tag);
			}
		} catch (JSONException e) {
			// Parse errors go to this class's own empty handler.
			onJSONException(e, tag);
		}
	}

	/**
	 * Any tag other than the in-progress one is handled as the completed tab. Example: a pull
	 * raised mOnCurPage from 2 to 3 and that request failed, so it drops back to 2 and the next
	 * pull asks for page 3 again; page 1 is never decremented.
	 */
	@Override
	public void onJSONObjectRequestFailed(String error, String tag) {
		LoadingView.stopLoading();
		// A later page that did not arrive is asked again on the next pull.
		if (tag.equals("order_get_on_order")) {
			if (mOnCurPage > 1) {
				mOnCurPage--;
			}
			mOnListView.onRefreshComplete();
		} else {
			if (mEndCurPage > 1) {
				mEndCurPage--;
			}
			mEndListView.onRefreshComplete();
		}
	}

	/**
	 * Takes no action, so the views keep whatever state the success handler had reached when the
	 * exception was thrown.
	 */
	@Override
	public void onJSONException(JSONException e, String tag) {

	}

	/**
	 * Called when a list is pulled from the end. Example: current page 1 of 3 becomes 2 and page 2
	 * is requested; the reply is appended by the success handler.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (mListType == 1) {
			// No more pages: the task only closes the pull indicator after a short delay.
			if (mOnCurPage == mOnPageCount) {
				new SimulateLoadMoreTask().execute();
			} else {
				// Incremented before the request so the reply handler can compare it with the page
				// count; onJSONObjectRequestFailed undoes it on failure.
				mOnCurPage++;
				if (mOrderType == 3) {
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "51,79",
							mOnCurPage);
				} else if (mOrderType == 4) { // 门票
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "65",
							mOnCurPage);
				} else if (mOrderType == 1) { // 度假
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(),
							"34,81,35,36,63,37", mOnCurPage);
				} else {
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "67,62",
							mOnCurPage);
				}
			}
		} else {
			if (mEndCurPage == mEndPageCount) {
				new SimulateLoadMoreTask().execute();
			} else {
				mEndCurPage++;
				if (mOrderType == 3) {
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "51,79",
							mEndCurPage);
				} else if (mOrderType == 4) { // 门票
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "65",
							mEndCurPage);
				} else if (mOrderType == 1) { // 度假
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(),
							"34,81,35,36,63,37", mEndCurPage);
				} else {
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "67,62",
							mEndCurPage);
				}
			}
		}
	}

	/**
	 * Handles the back button, the two tab buttons and the empty view's button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header4_back:
			finish();
			break;
		case R.id.btn_uc_on:
			// The tab highlight changes even offline, before the null check below stops the rest.
			mOnBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
			mOnBtn.setTextColor(getResources().getColor(R.color.white));
			mEndBtn.setBackgroundResource(R.color.transparent);
			mEndBtn.setTextColor(getResources().getColor(R.color.black));
			mListType = 1;
			if (mOnListView == null) { // 没有网络时列表未加载
				break;
			}
			//隐藏
			mOnListView.setVisibility(View.GONE);
			// Everything is hidden first so that afterwards exactly one of the list or the empty
			// view shows, or neither while a load is running.
			mEndListView.setVisibility(View.GONE);
			mNoRelativeLayout.setVisibility(View.GONE);
			
			if (mOnLoaded) {
				// A tab that is loaded but has no rows shows the empty view instead of the list.
				if (mOnList.size() == 0) {
					mNoRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					mOnListView.setVisibility(View.VISIBLE);
				}
			} else {
				// Not yet loaded: start over from page 1 with the loading overlay, as onStart
				// does.
				LoadingView.startLoading(this, 1);
				LoadingView.setMessage("正在加载");
				mOnCurPage = 1;
				mOnPageCount = 1;
				APICall.getInstance().cancelAll("VOLLEY");
				if (mOrderType == 3) {
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "51,79",
							mOnCurPage);
				} else if (mOrderType == 4) { // 门票
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "65",
							mOnCurPage);
				} else if (mOrderType == 1) { // 度假
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(),
							"34,81,35,36,63,37", mOnCurPage);
				} else {
					APICall.getInstance().order_get_on_order(this,
							CustomApplication.getInstance().getUserId(), "67,62",
							mOnCurPage);
				}
			}
			break;
		case R.id.btn_uc_end:
			mEndBtn.setBackgroundResource(R.drawable.orderlist_head_btn);
			mEndBtn.setTextColor(getResources().getColor(R.color.white));
			mOnBtn.setBackgroundResource(R.color.transparent);
			mOnBtn.setTextColor(getResources().getColor(R.color.black));
			mListType = 2;
			if (mEndListView == null) { // 没有网络时列表未加载
				break;
			}
			//隐藏
			mOnListView.setVisibility(View.GONE);
			mEndListView.setVisibility(View.GONE);
			mNoRelativeLayout.setVisibility(View.GONE);
					
			// Same cached-or-load choice as the in-progress branch.
			if (mEndLoaded) {
				if (mEndList.size() == 0) {
					mNoRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					mEndListView.setVisibility(View.VISIBLE);
				}
			} else {
				LoadingView.startLoading(this, 1);
				LoadingView.setMessage("正在加载");
				mEndCurPage = 1;
				mEndPageCount = 1;
				APICall.getInstance().cancelAll("VOLLEY");
				if (mOrderType == 3) {
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "51,79",
							mEndCurPage);
				} else if (mOrderType == 4) { // 门票
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "65",
							mEndCurPage);
				} else if (mOrderType == 1) { // 度假
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(),
							"34,81,35,36,63,37", mEndCurPage);
				} else {
					APICall.getInstance().order_get_end_order(this,
							CustomApplication.getInstance().getUserId(), "67,62",
							mEndCurPage);
				}

			}
			break;
		// Opens FilterActivity, configured through the application singleton; each order type sets
		// its own header type, filter type and tab texts before the activity starts.
		case R.id.btn_orderlist_kankan:
			if (mOrderType == 3) { // 团购
				intent = new Intent(OrderListActivity.this,
						FilterActivity.class);
				CustomApplication.getInstance().setHeaderType(1); // 标题类型
				CustomApplication.getInstance().setHeaderText("旅游团购");
				CustomApplication.getInstance().setProductFilterType(6); // 筛选类型
				startActivity(intent);
			} else {
				if (mOrderType == 4) { // 门票
					intent = new Intent(OrderListActivity.this,
							FilterActivity.class);
					CustomApplication.getInstance().setHeaderType(2); // 标题类型
					CustomApplication.getInstance().setProductFilterType(7); // 筛选类型
					CustomApplication.getInstance().setFilterTab1Text("全部地区");
					startActivity(intent);
				} else if (mOrderType == 1) { // 度假
					intent = new Intent(OrderListActivity.this,
							FilterActivity.class);
					CustomApplication.getInstance().setHeaderType(1); // 标题类型
					CustomApplication.getInstance().setProductFilterType(4); // 筛选类型
					CustomApplication.getInstance().setHeaderText("度假产品");
					CustomApplication.getInstance().setFilterTab1Text("度假产品");
					CustomApplication.getInstance().setFilterTab2Text("全部主题");
					startActivity(intent);
				} else {
					// Type 2 and any unlisted type end up here; only this branch adds the IS_TAG
					// extra, set to false.
					CustomApplication.getInstance().setProductFilterType(5); // 筛选类型
					CustomApplication.getInstance().setHeaderType(1); // 标题类型
					CustomApplication.getInstance().setHeaderText("签证");
					CustomApplication.getInstance().setFilterTab1Text("全部签证");
					intent = new Intent(OrderListActivity.this,
							FilterActivity.class);
					intent.putExtra("IS_TAG", false);
					startActivity(intent);
				}
			}
			break;
		}
	}

	/**
	 * Caches the four text views of one row layout so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView date, name, price;
		public TextView label;
	}

	/**
	 * Reads directly from the list it was given, so the two tabs share this class over different
	 * backing lists.
	 */
	private class OrderAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;

		public OrderAdapter(List<Map<String, Object>> list) {
			super();
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns null and 0; the click listeners read rows from the backing lists themselves
		 * rather than through the adapter.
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
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(OrderListActivity.this)
						.inflate(R.layout.order_list_item, null);
				holder = new ViewHolder();
				holder.date = (TextView) convertView
						.findViewById(R.id.tv_orderitem_date);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_orderitem_name);
				holder.price = (TextView) convertView
						.findViewById(R.id.tv_orderitem_price);
				holder.label = (TextView) convertView
						.findViewById(R.id.tv_orderitem_label);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// time is in seconds; multiplying by 1000 gives the milliseconds Calendar expects, so
			// 86400 becomes 86400000.
			calendar.setTimeInMillis(Long.parseLong(list.get(position)
					.get("time").toString()) * 1000);
			holder.date.setText("下单日期："
					+ format.format(calendar.getTime()));
			holder.name.setText(list.get(position).get("goods_name").toString());
			holder.price.setText("￥"
					+ list.get(position).get("actual_money").toString());
			// Status codes 0, 5, 2 and 4 each choose a label text and background; any other clears
			// both.
			if (Integer.parseInt(list.get(position).get("status").toString()) == 0) {//待付款
				holder.label.setBackgroundResource(R.drawable.orderlist_label_fu);
				holder.label.setText("待付款");
			} else if (Integer.parseInt(list.get(position).get("status")
					.toString()) == 5) {//待审核
				holder.label.setBackgroundResource(R.drawable.orderlist_label_shen);
				holder.label.setText("待审核");
			} else if (Integer.parseInt(list.get(position).get("status")
					.toString()) == 2) {//去点评
				holder.label
						.setBackgroundResource(R.drawable.orderlist_label_finish);
				holder.label.setText("去点评");
			} else if (Integer.parseInt(list.get(position).get("status")
					.toString()) == 4) {//交易关闭
				holder.label
						.setBackgroundResource(R.drawable.orderlist_label_finish);
				holder.label.setText("交易关闭");
			} else {
				// Cleared explicitly because a recycled row may still carry the previous row's
				// label and background.
				holder.label.setBackgroundResource(0);
				holder.label.setText("");
			}
			return convertView;
		}

	}

	/**
	 * Used when no pages remain: a 500 ms sleep off the main thread, then onRefreshComplete on it,
	 * so the pull indicator shows briefly before closing.
	 */
	private class SimulateLoadMoreTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is chosen from mListType when the task finishes, not when the pull began.
			if (mListType == 1) {
				mOnListView.onRefreshComplete();
			} else {
				mEndListView.onRefreshComplete();
			}
			super.onPostExecute(result);
		}
	}

}
