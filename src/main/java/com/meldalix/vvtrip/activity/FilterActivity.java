/*
 * Shows a filtered, sortable and paged product list whose kind is fixed by a filter type read from
 * CustomApplication. It also shows three tabs whose pop-up menus change category, area or subject
 * and the sort order. onCreate builds the header and picks one of two list views, onStart sends
 * the first list request along with a request for server-supplied tab entries, and later tab
 * picks, keyword submits and pulls send further list calls, the kind of which is remembered in
 * mCurMethod. Shared query state (order object, subject id, keyword, category string) lives in
 * CustomApplication. Every response lands in onJSONObjectRequestSucceed or
 * onJSONObjectRequestFailed, which fill mProductList for ProductAdapter and count responses.
 * afterVolleyRequestFinished then ends loading once the counters match, and a batch with any
 * failure makes the next onStart request everything again.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.adapter.PopupWindowAdapter;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.BitmapCache;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.Constant;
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
 * One instance receives three kinds of callbacks: pull-down and pull-up events from the product
 * list, results of the API requests it starts, and clicks on the tab labels and header buttons.
 * All of them read and write the same fields, so the page, method and flag fields below describe
 * the list currently on screen.
 */
public class FilterActivity extends Activity implements
		OnRefreshListener2<ListView>, JSONObjectRequestListener,
		android.view.View.OnClickListener {

	private View mHeaderView;
	private FrameLayout mHeaderFrameLayout;
	private EditText mSearchEditText;
	/**
	 * Assigned only for header type 1 (layout header4). With header type 2 it stays null.
	 */
	private TextView mHeaderTextView;
	private Button mVoiceBtn;
	/**
	 * Dim backdrop behind a tab pop-up. showFilterPop makes it visible and the pop-up's dismiss
	 * listener hides it again.
	 */
	private LinearLayout mBgLinearLayout;
	private FrameLayout mFrameLayout;
	/**
	 * Stays null when the screen opens without network. onStart and the keyword listener check for
	 * null before touching it.
	 */
	private PullToRefreshListView mProductListView;
	private View mNetworkUnavailableView;

	private TextView mFilterTab1TextView;
	/**
	 * Position of the highlighted entry in mFilterTab1List. It is passed to the pop-up adapter,
	 * and on the next pick it is compared with the new position to tell whether the tab-1 choice
	 * changed.
	 */
	private int mTab1Index;
	/**
	 * Each entry maps "title" to the text shown in the pop-up. Entries added from an ads response
	 * also map "id" to the server's subject_id, which tab picks send as a subject or area id.
	 * Locally built entries have no "id".
	 */
	private List<Map<String, Object>> mFilterTab1List = new ArrayList<Map<String, Object>>();

	private TextView mFilterTab2TextView;
	private int mTab2Index;
	private List<Map<String, Object>> mFilterTab2List = new ArrayList<Map<String, Object>>();

	/**
	 * Created only when the network is available, together with mProductListView.
	 */
	private ProductAdapter mProductAdapter;
	private TextView mFilterTab3TextView;
	private int mTab3Index;
	private List<Map<String, Object>> mFilterTab3List = new ArrayList<Map<String, Object>>();

	private ImageButton mBackImgBtn;
	private Intent intent;

	/**
	 * Rows shared by the adapter, the item-click handler and the response handler. Product rows
	 * carry category_id, goods_id, img, title and price, plus text1 and text2 for types 5 and 7.
	 * Group-buy rows carry goods_id, img, title, price, tuan_price, discount, save and buy_number.
	 */
	private List<Map<String, Object>> mProductList = new ArrayList<Map<String, Object>>();

	/**
	 * Numbers 1 to 8 pick which requests, tab lists and row layout are used. The comments below
	 * give the labels where the code does. Type 6 alone uses the group-buy list and row layout.
	 */
	private int mCurFilterType;
	/**
	 * Name of the last list call sent. Pulls and sort picks compare it with string literals to
	 * repeat the same call with a new page or order.
	 */
	private String mCurMethod;

	/**
	 * Page sent with paged list calls. Tab picks, keyword submits and pull-downs reset it to 1,
	 * and pull-ups add 1.
	 */
	private int mCurPage = 1;
	/**
	 * page_count from the last product-list response. It is 0 until one arrives, so the first
	 * pull-up always asks for page 2.
	 */
	private int mPageCount;
	/**
	 * Set by a pull-down so that the next list response replaces mProductList instead of appending
	 * to it. The response handler clears it again.
	 */
	private boolean mPullDownRefresh;

	/**
	 * True only after a batch finished with every response counted and no failure flagged. onStart
	 * skips its requests while it is true.
	 */
	private boolean mAllAPIRespondSuccess;
	private boolean mOneOfAPIRespondFail;

	/**
	 * requestWindowFeature must run before setContentView, which is why the title bar is removed
	 * first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filter);
		init();
	}

	/**
	 * Shows the loading view, builds the header, reads the filter type and wires the list. No
	 * request is sent here: onStart, which follows onCreate, sends them.
	 */
	@SuppressLint("ResourceAsColor")
	private void init() {
		CustomApplication.getInstance().setCurActivityContext(this);

		CustomApplication.getInstance().setLoading2HeiType(1); // 加载进度条

		LoadingView.startLoading(this, 2);

		initHeader();

		// Read once here. Afterwards only the keyword listener changes it, setting it to 8.
		mCurFilterType = CustomApplication.getInstance().getProductFilterType();

		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);

		mFrameLayout = (FrameLayout) findViewById(R.id.fl_filter_product);

		mBgLinearLayout = (LinearLayout) findViewById(R.id.ll_filter_product_bg);

		// Without network, no list view is looked up or wired, and onStart sends no requests, even
		// once the network is back.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mFrameLayout.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mFrameLayout.setVisibility(View.VISIBLE);
			// The layout holds two pull-to-refresh lists. Type 6 uses ptrlv_tuan_filter and every
			// other type uses ptrlv_nottuan_filter, with the unused one hidden. ProductAdapter
			// picks its row layout with the same test.
			if (mCurFilterType != 6) {
				mProductListView = (PullToRefreshListView) findViewById(R.id.ptrlv_nottuan_filter);
				findViewById(R.id.ptrlv_tuan_filter).setVisibility(View.GONE);
			} else {
				mProductListView = (PullToRefreshListView) findViewById(R.id.ptrlv_tuan_filter);
				findViewById(R.id.ptrlv_nottuan_filter).setVisibility(View.GONE);
			}

			// The adapter keeps its own copy of the type for formatting text1 and text2. The
			// keyword listener updates that copy with setFilterType.
			mProductAdapter = new ProductAdapter(mCurFilterType);
			mProductListView.setAdapter(mProductAdapter);

			// 关闭滑动超出时效果
			mProductListView.setPullToRefreshOverScrollEnabled(false);

			// 上拉加载
			mProductListView.setMode(Mode.BOTH);

			// With Mode.BOTH, the two-callback listener gets onPullDownToRefresh at the top and
			// onPullUpToRefresh at the bottom.
			mProductListView.setOnRefreshListener(this);

			mProductListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The list view's positions start one above mProductList's indexes, so
							// position 1 opens mProductList.get(0). The goods id is handed over
							// through CustomApplication rather than as an Intent extra.
							CustomApplication.getInstance().setGoodsId(
									(Integer) mProductList.get(
											position - 1).get("goods_id"));
							// Types 1 to 7 pick the detail screen by type alone. For type 4 the
							// else branch runs, so the row's category_id picks the screen.
							if (mCurFilterType == 1 || mCurFilterType == 2
									|| mCurFilterType == 3) { // 度假产品自助、跟团列表项
								intent = new Intent(FilterActivity.this,
										HolidayDetailActivity.class);
							} else if (mCurFilterType == 5) { // 签证列表项
								intent = new Intent(FilterActivity.this,
										HolidayVisaDetailActivity.class);
							} else if (mCurFilterType == 6) { // 团购列表项
								intent = new Intent(FilterActivity.this, GBuyDetailActivity.class);
							} else if (mCurFilterType == 7) { // 门票列表项
								intent = new Intent(FilterActivity.this, GTicketDetailActivity.class);
							} else { // 搜索列表项
								// Search rows are mixed, so each row's category_id decides. Ids
								// 34, 37 and 81 open HolidayDetailActivity, 67 opens
								// HolidayVisaDetailActivity, 51 opens GBuyDetailActivity and 65
								// opens GTicketDetailActivity.
								int cateId = (Integer) mProductList.get(
										position - 1).get("category_id");
								if (cateId == 34 || cateId == 37 || cateId == 81) {
									intent = new Intent(FilterActivity.this,
											HolidayDetailActivity.class);
								} else if (cateId == 67) {
									intent = new Intent(FilterActivity.this,
											HolidayVisaDetailActivity.class);
								} else if (cateId == 51) {
									intent = new Intent(FilterActivity.this, GBuyDetailActivity.class);
								} else if (cateId == 65) {
									intent = new Intent(FilterActivity.this, GTicketDetailActivity.class);
								}
							}

							// For any other category id none of the branches above assigns intent,
							// and the Intent already held in the field is started.
							startActivity(intent);
						}
					});

		}

	}

	/**
	 * Picks the header by CustomApplication's header type. Type 1 inflates header4 with a fixed
	 * title, and any other value inflates header5 with a search box pre-filled from the stored
	 * keyword and a voice button.
	 */
	private void initHeader() {
		mHeaderFrameLayout = (FrameLayout) findViewById(R.id.fl_filter_header);

		if (CustomApplication.getInstance().getHeaderType() == 1) {
			mHeaderView = LayoutInflater.from(this).inflate(R.layout.header4,
					null);

			mBackImgBtn = (ImageButton) mHeaderView
					.findViewById(R.id.imgbtn_header4_back);
			mHeaderTextView = (TextView) mHeaderView
					.findViewById(R.id.tv_header4_title);
			mHeaderTextView.setText(CustomApplication.getInstance()
					.getHeaderText());
		} else {
			mHeaderView = LayoutInflater.from(this).inflate(R.layout.header5,
					null);

			mBackImgBtn = (ImageButton) mHeaderView
					.findViewById(R.id.imgbtn_header5_back);
			mSearchEditText = (EditText) mHeaderView
					.findViewById(R.id.et_header5_search);
			mSearchEditText.setText(CustomApplication.getInstance()
					.getKeyword());
			// Runs for every editor action id and key event the search box reports, so any submit
			// from the keyboard starts a search.
			mSearchEditText
					.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							// Submitting a keyword turns the screen into the search type. Its
							// tabs, order and paging are reset the same way a tab pick resets
							// them. A screen opened offline has no list or tabs to reset.
							if (mProductListView == null) {
								return true;
							}
							LoadingView.startLoading(FilterActivity.this, 2);

							// Stored back in CustomApplication so that later reads of the filter
							// type see the search type.
							mCurFilterType = 8;
							CustomApplication.getInstance()
									.setProductFilterType(mCurFilterType);

							// Index 0 of CATEGORY_ID_STR goes with tab-1 entry 0, "全部产品". The
							// subject id is cleared and the order object replaced, so no earlier
							// subject or sort carries into the search.
							CustomApplication.getInstance().setCategoryIdStr(
									Constant.CATEGORY_ID_STR[0]);
							CustomApplication.getInstance().setSubjectId(0);
							CustomApplication.getInstance().setKeyword(
									mSearchEditText.getText().toString());
							CustomApplication.getInstance().setOrderType(
									new JSONObject());

							// Only the adapter's formatting type changes. The row layout stays the
							// one picked in init, because the list view was chosen there.
							mProductAdapter.setFilterType(mCurFilterType);

							// Rebuilds tab 1 with the same seven titles initFilterTab uses for
							// type 8, so a later tab-1 pick at position i sends
							// CATEGORY_ID_STR[i]. Tabs 2 and 3 only have their labels reset here.
							mFilterTab1List.clear();
							Map<String, Object> map11 = new HashMap<String, Object>();
							map11.put("title", "全部产品");
							mFilterTab1List.add(map11);
							Map<String, Object> map12 = new HashMap<String, Object>();
							map12.put("title", "自由行");
							mFilterTab1List.add(map12);
							Map<String, Object> map13 = new HashMap<String, Object>();
							map13.put("title", "出境游");
							mFilterTab1List.add(map13);
							Map<String, Object> map14 = new HashMap<String, Object>();
							map14.put("title", "跟团游");
							mFilterTab1List.add(map14);
							Map<String, Object> map15 = new HashMap<String, Object>();
							map15.put("title", "签证");
							mFilterTab1List.add(map15);
							Map<String, Object> map16 = new HashMap<String, Object>();
							map16.put("title", "旅游团购");
							mFilterTab1List.add(map16);
							Map<String, Object> map17 = new HashMap<String, Object>();
							map17.put("title", "景点门票");
							mFilterTab1List.add(map17);
							mTab1Index = 0;
							mFilterTab1TextView.setText("全部产品");
							mTab2Index = 0;
							mFilterTab2TextView.setText("价格默认");
							mTab3Index = 0;
							mFilterTab3TextView.setText("销量默认");

							// Starts a new batch: both flags are cleared so that
							// afterVolleyRequestFinished judges only the responses to come.
							mAllAPIRespondSuccess = false;
							mOneOfAPIRespondFail = false;

							// Requests tagged "VOLLEY" are cancelled and both counters are zeroed,
							// so the next batch is counted from zero.
							APICall.getInstance().cancelAll("VOLLEY");
							CustomApplication.getInstance().setVolleyRequestCount(0);
							CustomApplication.getInstance().setVolleyResponseCount(0);

							mProductList.clear();
							mCurPage = 1;

							// 上拉加载样式
							mProductListView
									.getLoadingLayoutProxy(false, true)
									.setLoadingDrawable(
											getResources()
													.getDrawable(
															com.handmark.pulltorefresh.library.R.drawable.default_ptr_rotate));
							mProductListView
									.getLoadingLayoutProxy(false, true)
									.setPullLabel(
											getResources()
													.getString(
															com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_pull_label));
							mProductListView
									.getLoadingLayoutProxy(false, true)
									.setReleaseLabel(
											getResources()
													.getString(
															com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_release_label));
							mProductListView
									.getLoadingLayoutProxy(false, true)
									.setRefreshingLabel(
											getResources()
													.getString(
															com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_refreshing_label));

							// Every argument is read back from CustomApplication right after being
							// stored above, with the page fixed at 1 by the reset.
							APICall.getInstance().lvyou_get_search_list(FilterActivity.this,
									CustomApplication.getInstance().getCategoryIdStr(),
									CustomApplication.getInstance().getOrderType(),
									CustomApplication.getInstance().getAreaId(),
									CustomApplication.getInstance().getKeyword(),
									CustomApplication.getInstance().getSubjectId(), mCurPage);
							mCurMethod = "lvyou_get_search_list";

							// Returning true marks the action as handled by this listener.
							return true;
						}
					});
			mVoiceBtn = (Button) mHeaderView
					.findViewById(R.id.btn_header5_voice);
			mVoiceBtn.setOnTouchListener(TouchedAnimation.TouchDark);
			mVoiceBtn.setOnClickListener(this);

		}

		// Both header layouts provide a back button, and onClick finishes the activity for either
		// id.
		mBackImgBtn.setOnTouchListener(TouchedAnimation.TouchDark);

		mBackImgBtn.setOnClickListener(this);

		mHeaderFrameLayout.addView(mHeaderView);
	}

	/**
	 * onStart also runs when the user comes back from a detail or voice screen. For example, if
	 * the first batch had a failed request, returning re-sends every request. If the batch fully
	 * succeeded, returning sends nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (CommonTools.isNetworkAvailable(this) && mProductListView != null) {
			if (!mAllAPIRespondSuccess) {
				// Cleared before the new batch so that an earlier failure does not mark it failed.
				mOneOfAPIRespondFail = false;
				initVolleyRequest();
			}
		}
	}

	/**
	 * Rebuilds the tabs, then sends the list request for the current type plus, for every type
	 * except 6 and 8, an ads request that supplies extra tab entries. mCurMethod records the list
	 * call for later pulls and sort picks.
	 */
	private void initVolleyRequest() {
		initFilterTab();

		// A new empty order object is stored in CustomApplication and also passed directly to the
		// calls below, so the first page is requested unsorted.
		JSONObject order_type = new JSONObject();
		CustomApplication.getInstance().setOrderType(order_type);

		// Clears requests still pending from an earlier batch and restarts both counters before
		// this batch is sent.
		APICall.getInstance().cancelAll("VOLLEY");
		CustomApplication.getInstance().setVolleyRequestCount(0);
		CustomApplication.getInstance().setVolleyResponseCount(0);

		// Type 1 lists by the stored subject id. The stored category id chooses the ads request:
		// 34 asks for ads_get_self_subject, and any other value asks for ads_get_group_subject.
		if (mCurFilterType == 1) {
			APICall.getInstance().lvyou_get_list_by_lvyou_subjectid(
					FilterActivity.this,
					CustomApplication.getInstance().getSubjectId(), order_type,
					mCurPage);

			if (CustomApplication.getInstance().getCategoryId() == 34) {
				APICall.getInstance().ads_get_self_subject(FilterActivity.this);
			} else {
				APICall.getInstance()
						.ads_get_group_subject(FilterActivity.this);
			}

			mCurMethod = "lvyou_get_list_by_lvyou_subjectid";

		} else if (mCurFilterType == 2) { // 度假产品自助
			APICall.getInstance().lvyou_get_self_list(FilterActivity.this,
					order_type, mCurPage);

			APICall.getInstance().ads_get_self_subject(FilterActivity.this);

			mCurMethod = "lvyou_get_self_list";
		} else if (mCurFilterType == 3) {
			APICall.getInstance().lvyou_get_group_list(FilterActivity.this,
					order_type, mCurPage);

			APICall.getInstance().ads_get_group_subject(FilterActivity.this);

			mCurMethod = "lvyou_get_group_list";
		} else if (mCurFilterType == 4) {
			APICall.getInstance().lvyou_get_holidays_list(FilterActivity.this,
					order_type, mCurPage);

			APICall.getInstance().ads_get_holidays_subject(FilterActivity.this);

			mCurMethod = "lvyou_get_holidays_list";
		} else if (mCurFilterType == 5) {
			// The "IS_TAG" extra chooses the visa source. When it is absent or false, the list is
			// searched by the stored keyword. When it is true, the stored subject id is sent as
			// the visa area id.
			if (!getIntent().getBooleanExtra("IS_TAG", false)) {
				APICall.getInstance().lvyou_get_visa_list(FilterActivity.this,
						CustomApplication.getInstance().getKeyword(),
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
				mCurMethod = "lvyou_get_visa_list";
			} else {
				APICall.getInstance().lvyou_get_list_by_visa_areaid(
						FilterActivity.this,
						CustomApplication.getInstance().getSubjectId(),
						order_type, mCurPage);
				mCurMethod = "lvyou_get_list_by_visa_areaid";
			}

			// The visa-area entries from this request become tab-1 choices after "全部签证".
			APICall.getInstance().ads_get_visa_area(FilterActivity.this);
		} else if (mCurFilterType == 6) {
			// The group-buy list takes no page number, and onPullUpToRefresh never asks it for
			// more.
			APICall.getInstance()
					.tuan_get_tuan_list(FilterActivity.this, order_type);
			mCurMethod = "tuan_get_tuan_list";
		} else if (mCurFilterType == 7) {
			APICall.getInstance().lvyou_get_ticket_list(FilterActivity.this,
					CustomApplication.getInstance().getKeyword(), order_type,
					mCurPage);

			APICall.getInstance().ads_get_ticket_area(FilterActivity.this);

			mCurMethod = "lvyou_get_ticket_list";
		} else if (mCurFilterType == 8) {
			APICall.getInstance().lvyou_get_search_list(FilterActivity.this,
					CustomApplication.getInstance().getCategoryIdStr(),
					order_type,
					CustomApplication.getInstance().getAreaId(),
					CustomApplication.getInstance().getKeyword(),
					CustomApplication.getInstance().getSubjectId(),
					mCurPage);
			mCurMethod = "lvyou_get_search_list";
		}
	}

	/**
	 * Binds the three tab labels on every call, then rebuilds all three menus for the current
	 * type. Entries that come from the server are appended later by onJSONObjectRequestSucceed.
	 */
	private void initFilterTab() {
		mFilterTab1TextView = (TextView) findViewById(R.id.tv_filter_tab1);
		mFilterTab1TextView.setOnClickListener(this);

		mFilterTab2TextView = (TextView) findViewById(R.id.tv_filter_tab2);
		mFilterTab2TextView.setOnClickListener(this);

		mFilterTab3TextView = (TextView) findViewById(R.id.tv_filter_tab3);
		mFilterTab3TextView.setOnClickListener(this);

		mFilterTab1List.clear();
		mFilterTab2List.clear();
		mFilterTab3List.clear();

		// Types 1 to 4 share three fixed tab-1 choices. The highlight is found by looking up the
		// stored tab-1 text among the titles, and indexOf gives -1 when that text is not one of
		// them.
		if (mCurFilterType == 1 || mCurFilterType == 2
				|| mCurFilterType == 3 || mCurFilterType == 4) {
			Map<String, Object> map12 = new HashMap<String, Object>();
			map12.put("title", "度假产品");
			mFilterTab1List.add(map12);
			Map<String, Object> map13 = new HashMap<String, Object>();
			map13.put("title", "自由行");
			mFilterTab1List.add(map13);
			Map<String, Object> map14 = new HashMap<String, Object>();
			map14.put("title", "跟团游");
			mFilterTab1List.add(map14);
			mTab1Index = CommonTools.getListByFieldInMap(mFilterTab1List,
					"title").indexOf(
					CustomApplication.getInstance().getFilterTab1Text());
			mFilterTab1TextView.setText(CustomApplication.getInstance()
					.getFilterTab1Text());

			// Tab 2 starts with only "全部主题". The subject ads response rebuilds it from that entry
			// and appends the server's subjects.
			Map<String, Object> map21 = new HashMap<String, Object>();
			map21.put("title", "全部主题");
			mFilterTab2List.add(map21);
			mTab2Index = 0;
			mFilterTab2TextView.setText(CustomApplication.getInstance()
					.getFilterTab2Text());

			// Tab 3 is a price sort. Positions 1 and 2 later put "price" as "asc" or "desc" into
			// the order object.
			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("title", "价格默认");
			mFilterTab3List.add(map31);
			Map<String, Object> map32 = new HashMap<String, Object>();
			map32.put("title", "价格由低到高");
			mFilterTab3List.add(map32);
			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("title", "价格由高到低");
			mFilterTab3List.add(map33);
			mTab3Index = 0;
			mFilterTab3TextView.setText("价格默认");
		} else if (mCurFilterType == 5) {
			Map<String, Object> map11 = new HashMap<String, Object>();
			map11.put("title", "全部签证");
			mFilterTab1List.add(map11);
			mTab1Index = 0;
			mFilterTab1TextView.setText(CustomApplication.getInstance()
					.getFilterTab1Text());

			Map<String, Object> map21 = new HashMap<String, Object>();
			map21.put("title", "价格默认");
			mFilterTab2List.add(map21);
			Map<String, Object> map22 = new HashMap<String, Object>();
			map22.put("title", "价格由低到高");
			mFilterTab2List.add(map22);
			Map<String, Object> map23 = new HashMap<String, Object>();
			map23.put("title", "价格由高到低");
			mFilterTab2List.add(map23);
			mTab2Index = 0;
			mFilterTab2TextView.setText("价格默认");

			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("title", "销量默认");
			mFilterTab3List.add(map31);
			Map<String, Object> map32 = new HashMap<String, Object>();
			map32.put("title", "销量由低到高");
			mFilterTab3List.add(map32);
			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("title", "销量由高到低");
			mFilterTab3List.add(map33);
			mTab3Index = 0;
			mFilterTab3TextView.setText("销量默认");
		} else if (mCurFilterType == 6) {
			Map<String, Object> map11 = new HashMap<String, Object>();
			map11.put("title", "折扣默认");
			mFilterTab1List.add(map11);
			Map<String, Object> map12 = new HashMap<String, Object>();
			map12.put("title", "折扣由低到高");
			mFilterTab1List.add(map12);
			Map<String, Object> map13 = new HashMap<String, Object>();
			map13.put("title", "折扣由高到低");
			mFilterTab1List.add(map13);
			mFilterTab1TextView.setText("折扣默认");

			Map<String, Object> map21 = new HashMap<String, Object>();
			map21.put("title", "销量默认");
			mFilterTab2List.add(map21);
			Map<String, Object> map22 = new HashMap<String, Object>();
			map22.put("title", "销量由低到高");
			mFilterTab2List.add(map22);
			Map<String, Object> map23 = new HashMap<String, Object>();
			map23.put("title", "销量由高到低");
			mFilterTab2List.add(map23);
			mFilterTab2TextView.setText("销量默认");

			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("title", "价格默认");
			mFilterTab3List.add(map31);
			Map<String, Object> map32 = new HashMap<String, Object>();
			map32.put("title", "价格由低到高");
			mFilterTab3List.add(map32);
			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("title", "价格由高到低");
			mFilterTab3List.add(map33);
			mFilterTab3TextView.setText("价格默认");
		} else if (mCurFilterType == 7) {
			Map<String, Object> map11 = new HashMap<String, Object>();
			map11.put("title", "全部地区");
			mFilterTab1List.add(map11);
			mTab1Index = 0;
			mFilterTab1TextView.setText("全部地区");

			Map<String, Object> map21 = new HashMap<String, Object>();
			map21.put("title", "价格默认");
			mFilterTab2List.add(map21);
			Map<String, Object> map22 = new HashMap<String, Object>();
			map22.put("title", "价格由低到高");
			mFilterTab2List.add(map22);
			Map<String, Object> map23 = new HashMap<String, Object>();
			map23.put("title", "价格由高到低");
			mFilterTab2List.add(map23);
			mFilterTab2TextView.setText("价格默认");

			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("title", "销量默认");
			mFilterTab3List.add(map31);
			Map<String, Object> map32 = new HashMap<String, Object>();
			map32.put("title", "销量由低到高");
			mFilterTab3List.add(map32);
			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("title", "销量由高到低");
			mFilterTab3List.add(map33);
			mFilterTab3TextView.setText("销量默认");
		} else {
			Map<String, Object> map11 = new HashMap<String, Object>();
			map11.put("title", "全部产品");
			mFilterTab1List.add(map11);
			Map<String, Object> map12 = new HashMap<String, Object>();
			map12.put("title", "自由行");
			mFilterTab1List.add(map12);
			Map<String, Object> map13 = new HashMap<String, Object>();
			map13.put("title", "出境游");
			mFilterTab1List.add(map13);
			Map<String, Object> map14 = new HashMap<String, Object>();
			map14.put("title", "跟团游");
			mFilterTab1List.add(map14);
			Map<String, Object> map15 = new HashMap<String, Object>();
			map15.put("title", "签证");
			mFilterTab1List.add(map15);
			Map<String, Object> map16 = new HashMap<String, Object>();
			map16.put("title", "旅游团购");
			mFilterTab1List.add(map16);
			Map<String, Object> map17 = new HashMap<String, Object>();
			map17.put("title", "景点门票");
			mFilterTab1List.add(map17);
			mTab1Index = 0;
			mFilterTab1TextView.setText("全部产品");

			Map<String, Object> map21 = new HashMap<String, Object>();
			map21.put("title", "价格默认");
			mFilterTab2List.add(map21);
			Map<String, Object> map22 = new HashMap<String, Object>();
			map22.put("title", "价格由低到高");
			mFilterTab2List.add(map22);
			Map<String, Object> map23 = new HashMap<String, Object>();
			map23.put("title", "价格由高到低");
			mFilterTab2List.add(map23);
			mTab2Index = 0;
			mFilterTab2TextView.setText("价格默认");

			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("title", "销量默认");
			mFilterTab3List.add(map31);
			Map<String, Object> map32 = new HashMap<String, Object>();
			map32.put("title", "销量由低到高");
			mFilterTab3List.add(map32);
			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("title", "销量由高到低");
			mFilterTab3List.add(map33);
			mTab3Index = 0;
			mFilterTab3TextView.setText("销量默认");
		}
	}

	/**
	 * whichTab is 1, 2 or 3 and selects the branch in the item listener. tabStringList holds the
	 * titles of the matching tab list, and tabIndex is the entry to highlight.
	 */
	private void showFilterPop(View view, final int whichTab,
							   final List<String> tabStringList, int tabIndex) {
		// The backdrop goes up before the pop-up shows, and only the dismiss listener below hides
		// it.
		mBgLinearLayout.setVisibility(View.VISIBLE);

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popupwindow, null);

		final ListView popupListView = (ListView) contentView
				.findViewById(R.id.lv_popupwindow);
		popupListView.setBackgroundResource(R.color.white);
		popupListView.setAdapter(new PopupWindowAdapter(this, tabStringList,
				tabIndex));

		int width = LinearLayout.LayoutParams.MATCH_PARENT;
		int height = CommonTools.getListViewHeight(popupListView, 10);

		final PopupWindow popupWindow = new PopupWindow(contentView, width,
				height);

		// 点击PopupWindow外边其他区域可以使PopupWindow消失
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 设置动画
		popupWindow.setAnimationStyle(R.style.FilterPopupAnimation);

		popupWindow.showAsDropDown(view, 0, 0); // 显示在控件的下方

		// All three tab labels are deselected on dismiss, whichever tab opened the pop-up, because
		// onClick selected exactly one of them.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				mFilterTab1TextView.setSelected(false);
				mFilterTab2TextView.setSelected(false);
				mFilterTab3TextView.setSelected(false);
				mBgLinearLayout.setVisibility(View.GONE);
			}
		});

		// Every pick follows the same shape. The pop-up closes, the screen resets to an empty list
		// at page 1 with a new batch, and then the branch for the current type and tab updates
		// labels, indexes and stored query state before sending the list request.
		popupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											final int position, long id) {
						if (popupWindow != null)
							popupWindow.dismiss();

						LoadingView.startLoading(FilterActivity.this, 2);

						// The batch flags and both counters are reset together. Otherwise
						// afterVolleyRequestFinished would compare counts that mix the old batch
						// with the new one.
						mAllAPIRespondSuccess = false;
						mOneOfAPIRespondFail = false;

						APICall.getInstance().cancelAll("VOLLEY");
						CustomApplication.getInstance().setVolleyRequestCount(0);
						CustomApplication.getInstance().setVolleyResponseCount(0);

						// Clearing here means the response appends to an empty list, so the new
						// choice never mixes with rows from the previous one.
						mProductList.clear();
						mCurPage = 1;

						// 上拉加载样式
						mProductListView
								.getLoadingLayoutProxy(false, true)
								.setLoadingDrawable(
										getResources()
												.getDrawable(
														com.handmark.pulltorefresh.library.R.drawable.default_ptr_rotate));
						mProductListView
								.getLoadingLayoutProxy(false, true)
								.setPullLabel(
										getResources()
												.getString(
														com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_pull_label));
						mProductListView
								.getLoadingLayoutProxy(false, true)
								.setReleaseLabel(
										getResources()
												.getString(
														com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_release_label));
						mProductListView
								.getLoadingLayoutProxy(false, true)
								.setRefreshingLabel(
										getResources()
												.getString(
														com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_refreshing_label));

						// Types 1 to 4 share one branch. Tab 1 picks the list (0 all, 1
						// self-guided, 2 group, by the fixed titles), tab 2 a subject and tab 3 a
						// price order.
						if (mCurFilterType == 1 || mCurFilterType == 2
								|| mCurFilterType == 3 || mCurFilterType == 4) { // 度假产品
							if (whichTab == 1) {
								mFilterTab1TextView.setText(tabStringList.get(
										position).toString());
								// Only a changed tab-1 choice resets the sort. Picking the same
								// entry again keeps the price order chosen before.
								if (mTab1Index != position) {
									mTab3Index = 0;
									mFilterTab3TextView.setText("价格默认");
									CustomApplication.getInstance().setOrderType(new JSONObject());
								}
								mTab1Index = position;

								// Positions 0 to 2 match the three fixed titles. Each sends its
								// list plus the matching subject ads request, which rebuilds tab
								// 2, so subjects always belong to the current list.
								if (position == 0) {
									APICall.getInstance().lvyou_get_holidays_list(FilterActivity.this,
											CustomApplication.getInstance().getOrderType(), mCurPage);
									APICall.getInstance().ads_get_holidays_subject(FilterActivity.this);
									mCurMethod = "lvyou_get_holidays_list";
									mHeaderTextView.setText("度假产品");
								} else if (position == 1) {
									APICall.getInstance().lvyou_get_self_list(FilterActivity.this,
											CustomApplication.getInstance().getOrderType(), mCurPage);
									APICall.getInstance().ads_get_self_subject(FilterActivity.this);
									mCurMethod = "lvyou_get_self_list";
								} else if (position == 2) {
									APICall.getInstance().lvyou_get_group_list(FilterActivity.this,
											CustomApplication.getInstance().getOrderType(), mCurPage);
									APICall.getInstance().ads_get_group_subject(FilterActivity.this);
									mCurMethod = "lvyou_get_group_list";
									mHeaderTextView.setText("跟团游");
								}
							} else if (whichTab == 2) {
								mFilterTab2TextView.setText(tabStringList.get(
										position).toString());
								mTab2Index = position;

								if (position == 0) {
									if (mTab1Index == 0) {
										APICall.getInstance().lvyou_get_holidays_list(FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
										mCurMethod = "lvyou_get_holidays_list";
										return;
									} else if (mTab1Index == 1) {
										APICall.getInstance().lvyou_get_self_list(FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
										mCurMethod = "lvyou_get_self_list";
										return;
									} else if (mTab1Index == 2) {
										APICall.getInstance().lvyou_get_group_list(FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
										mCurMethod = "lvyou_get_group_list";
										return;
									}
								}
								// Any other subject is sent by the id of the picked entry and
								// stored as the subject id, so later pulls and sort picks repeat
								// the same subject list.
								APICall.getInstance().lvyou_get_list_by_lvyou_subjectid(
										FilterActivity.this,
										(Integer) mFilterTab2List.get(mTab2Index).get("id"),
										CustomApplication.getInstance().getOrderType(), mCurPage);
								CustomApplication.getInstance().setSubjectId(
										(Integer) mFilterTab2List.get(mTab2Index).get("id"));
								mCurMethod = "lvyou_get_list_by_lvyou_subjectid";
							} else if (whichTab == 3) {
								mFilterTab3TextView.setText(tabStringList.get(
										position).toString());
								mTab3Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().setOrderType(new JSONObject());
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("price", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("price", "desc");
									}

									if (mCurMethod
											.equals("lvyou_get_list_by_lvyou_subjectid")) {
										APICall.getInstance().lvyou_get_list_by_lvyou_subjectid(
												FilterActivity.this,
												CustomApplication.getInstance().getSubjectId(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod.equals("lvyou_get_holidays_list")) {
										APICall.getInstance().lvyou_get_holidays_list(
												FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod.equals("lvyou_get_self_list")) {
										APICall.getInstance().lvyou_get_self_list(
												FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod.equals("lvyou_get_group_list")) {
										APICall.getInstance().lvyou_get_group_list(
												FilterActivity.this,
												CustomApplication.getInstance().getOrderType(), mCurPage);
									}
								} catch (JSONException e) {
								}
							}
						}

						// Visa branch. A changed area resets both sort tabs and the order object.
						// Position 0 returns to the keyword list, and any other area is sent by
						// the picked entry's "id" and stored as the subject id.
						if (mCurFilterType == 5) { // 签证
							if (whichTab == 1) {
								mFilterTab1TextView.setText(tabStringList.get(
										position).toString());
								if (mTab1Index != position) {
									mTab2Index = 0;
									mFilterTab2TextView.setText("价格默认");
									mTab3Index = 0;
									mFilterTab3TextView.setText("销量默认");
									CustomApplication.getInstance().setOrderType(new JSONObject());
								}
								mTab1Index = position;

								if (position == 0) {
									APICall.getInstance().lvyou_get_visa_list(
											FilterActivity.this,
											CustomApplication.getInstance().getKeyword(),
											CustomApplication.getInstance().getOrderType(), mCurPage);
									mCurMethod = "lvyou_get_visa_list";
									return;
								}

								APICall.getInstance().lvyou_get_list_by_visa_areaid(
										FilterActivity.this,
										(Integer) mFilterTab1List.get(mTab1Index).get("id"),
										CustomApplication.getInstance().getOrderType(), mCurPage);
								CustomApplication.getInstance().setSubjectId(
										(Integer) mFilterTab1List.get(mTab1Index).get("id"));
								mCurMethod = "lvyou_get_list_by_visa_areaid";
							} else if (whichTab == 2) {
								mFilterTab2TextView.setText(tabStringList.get(
										position).toString());
								mTab2Index = position;
								try {
									// Position 0 removes the "price" key from the shared order
									// object; positions 1 and 2 add or overwrite it. Keys set by
									// other tabs stay. For example, price ascending followed by
									// sales descending in tab 3 sends
									// {"price":"asc","sales":"desc"}.
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("price");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("price", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("price", "desc");
									}

									// The repeated call follows mCurMethod, so the sort applies to
									// the keyword list or to the area list, whichever was last
									// chosen.
									if (mCurMethod.equals("lvyou_get_visa_list")) {
										APICall.getInstance().lvyou_get_visa_list(
												FilterActivity.this,
												CustomApplication.getInstance().getKeyword(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod
											.equals("lvyou_get_list_by_visa_areaid")) {
										APICall.getInstance().lvyou_get_list_by_visa_areaid(
												FilterActivity.this,
												CustomApplication.getInstance().getSubjectId(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									}
								} catch (JSONException e) {
								}
							} else if (whichTab == 3) {
								mFilterTab3TextView.setText(tabStringList.get(
										position).toString());
								mTab3Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("sales");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("sales", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("sales", "desc");
									}

									if (mCurMethod.equals("lvyou_get_visa_list")) {
										APICall.getInstance().lvyou_get_visa_list(
												FilterActivity.this,
												CustomApplication.getInstance().getKeyword(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod
											.equals("lvyou_get_list_by_visa_areaid")) {
										APICall.getInstance().lvyou_get_list_by_visa_areaid(
												FilterActivity.this,
												CustomApplication.getInstance().getSubjectId(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									}
								} catch (JSONException e) {
								}
							}
						}

						// Group-buy branch. Each tab sets or removes its own key ("discount",
						// "sales" or "price"), and no pick resets another tab, so sorts combine.
						// Only tuan_get_tuan_list is sent, and it has no page.
						if (mCurFilterType == 6) { // 旅游团购
							if (whichTab == 1) {
								mFilterTab1TextView.setText(tabStringList.get(
										position).toString());
								mTab1Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("discount");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("discount", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("discount", "desc");
									}

									APICall.getInstance().tuan_get_tuan_list(
											FilterActivity.this,
											CustomApplication.getInstance().getOrderType());

								} catch (JSONException e) {
								}
							} else if (whichTab == 2) {
								mFilterTab2TextView.setText(tabStringList.get(
										position).toString());
								mTab2Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("sales");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("sales", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("sales", "desc");
									}

									APICall.getInstance().tuan_get_tuan_list(
											FilterActivity.this,
											CustomApplication.getInstance().getOrderType());
								} catch (JSONException e) {
								}
							} else if (whichTab == 3) {
								mFilterTab3TextView.setText(tabStringList.get(
										position).toString());
								mTab3Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("price");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("price", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("price", "desc");
									}

									APICall.getInstance().tuan_get_tuan_list(
											FilterActivity.this,
											CustomApplication.getInstance().getOrderType());
								} catch (JSONException e) {
								}
							}
						}

						// Ticket branch. A changed area resets both sort tabs and the order
						// object. Position 0 returns to the keyword ticket list, and any other
						// area is sent by its "id" and stored as the subject id.
						if (mCurFilterType == 7) { // 景点门票
							if (whichTab == 1) {
								mFilterTab1TextView.setText(tabStringList.get(
										position).toString());
								if (mTab1Index != position) {
									mTab2Index = 0;
									mFilterTab2TextView.setText("价格默认");
									mTab3Index = 0;
									mFilterTab3TextView.setText("销量默认");
									CustomApplication.getInstance().setOrderType(new JSONObject());
								}
								mTab1Index = position;

								if (position == 0) {
									APICall.getInstance().lvyou_get_ticket_list(
											FilterActivity.this,
											CustomApplication.getInstance().getKeyword(),
											CustomApplication.getInstance().getOrderType(), mCurPage);

									mCurMethod = "lvyou_get_ticket_list";
									return;
								}

								APICall.getInstance().lvyou_get_list_by_ticket_areaid(
										FilterActivity.this,
										(Integer) mFilterTab1List.get(mTab1Index).get("id"),
										CustomApplication.getInstance().getOrderType(), mCurPage);
								CustomApplication.getInstance().setSubjectId(
										(Integer) mFilterTab1List.get(mTab1Index).get("id"));
								mCurMethod = "lvyou_get_list_by_ticket_areaid";
							} else if (whichTab == 2) {
								mFilterTab2TextView.setText(tabStringList.get(
										position).toString());
								mTab2Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("price");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("price", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("price", "desc");
									}

									// The price sort is applied to whichever ticket list
									// mCurMethod names.
									if (mCurMethod.equals("lvyou_get_ticket_list")) {
										APICall.getInstance().lvyou_get_ticket_list(
												FilterActivity.this,
												CustomApplication.getInstance().getKeyword(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod
											.equals("lvyou_get_list_by_ticket_areaid")) {
										APICall.getInstance().lvyou_get_list_by_ticket_areaid(
												FilterActivity.this,
												CustomApplication.getInstance().getSubjectId(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									}
								} catch (JSONException e) {
								}
							} else if (whichTab == 3) {
								mFilterTab3TextView.setText(tabStringList.get(
										position).toString());
								mTab3Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("sales");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("sales", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("sales", "desc");
									}

									if (mCurMethod.equals("lvyou_get_ticket_list")) {
										APICall.getInstance().lvyou_get_ticket_list(
												FilterActivity.this,
												CustomApplication.getInstance().getKeyword(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									} else if (mCurMethod
											.equals("lvyou_get_list_by_ticket_areaid")) {
										APICall.getInstance().lvyou_get_list_by_ticket_areaid(
												FilterActivity.this,
												CustomApplication.getInstance().getSubjectId(),
												CustomApplication.getInstance().getOrderType(), mCurPage);
									}
								} catch (JSONException e) {
								}
							}
						}

						// Search branch. Every tab repeats lvyou_get_search_list, and mCurMethod
						// is left unchanged. Tab 1 changes the category string, while tabs 2 and 3
						// change the "price" and "sales" keys.
						if (mCurFilterType == 8) { // 搜索
							if (whichTab == 1) {
								mFilterTab1TextView.setText(tabStringList.get(
										position).toString());
								if (mTab1Index != position) {
									mTab2Index = 0;
									mFilterTab2TextView.setText("价格默认");
									mTab3Index = 0;
									mFilterTab3TextView.setText("销量默认");
									CustomApplication.getInstance().setOrderType(new JSONObject());
								}
								mTab1Index = position;

								// The category string is looked up by tab-1 index. For example,
								// picking position 4 (签证) stores CATEGORY_ID_STR[4] before the
								// search is sent.
								CustomApplication.getInstance().setCategoryIdStr(
										Constant.CATEGORY_ID_STR[mTab1Index]);
								APICall.getInstance().lvyou_get_search_list(
										FilterActivity.this,
										CustomApplication.getInstance().getCategoryIdStr(),
										CustomApplication.getInstance().getOrderType(),
										CustomApplication.getInstance().getAreaId(),
										CustomApplication.getInstance().getKeyword(),
										CustomApplication.getInstance().getSubjectId(), mCurPage);
							} else if (whichTab == 2) {
								mFilterTab2TextView.setText(tabStringList.get(
										position).toString());
								mTab2Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("price");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("price", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("price", "desc");
									}

									APICall.getInstance().lvyou_get_search_list(
											FilterActivity.this,
											CustomApplication.getInstance().getCategoryIdStr(),
											CustomApplication.getInstance().getOrderType(),
											CustomApplication.getInstance().getAreaId(),
											CustomApplication.getInstance().getKeyword(),
											CustomApplication.getInstance().getSubjectId(), mCurPage);
								} catch (JSONException e) {
								}
							} else if (whichTab == 3) {
								mFilterTab3TextView.setText(tabStringList.get(
										position).toString());
								mTab3Index = position;
								try {
									if (position == 0) {
										CustomApplication.getInstance().getOrderType().remove("sales");
									} else if (position == 1) {
										CustomApplication.getInstance().getOrderType().put("sales", "asc");
									} else {
										CustomApplication.getInstance().getOrderType().put("sales", "desc");
									}

									APICall.getInstance().lvyou_get_search_list(
											FilterActivity.this,
											CustomApplication.getInstance().getCategoryIdStr(),
											CustomApplication.getInstance().getOrderType(),
											CustomApplication.getInstance().getAreaId(),
											CustomApplication.getInstance().getKeyword(),
											CustomApplication.getInstance().getSubjectId(), mCurPage);
								} catch (JSONException e) {
								}
							}
						}
					}
				});
	}

	/**
	 * Reloads page 1 of the list named by mCurMethod with the stored order and ids. The rows on
	 * screen stay until the response arrives, because mPullDownRefresh makes the handler clear
	 * them first. Requests are not cancelled and the counters are not reset here.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 上拉加载样式
		mProductListView
				.getLoadingLayoutProxy(false, true)
				.setLoadingDrawable(
						getResources()
								.getDrawable(
										com.handmark.pulltorefresh.library.R.drawable.default_ptr_rotate));
		mProductListView
				.getLoadingLayoutProxy(false, true)
				.setPullLabel(
						getResources()
								.getString(
										com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_pull_label));
		mProductListView
				.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(
						getResources()
								.getString(
										com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_release_label));
		mProductListView
				.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(
						getResources()
								.getString(
										com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_refreshing_label));
		// The flag is set before the request so that the response, not this method, decides when
		// the old rows go.
		mPullDownRefresh = true;
		mCurPage = 1;
		if (mCurMethod.equals("lvyou_get_holidays_list")) {
			APICall.getInstance().lvyou_get_holidays_list(FilterActivity.this,
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_self_list")) {
			APICall.getInstance().lvyou_get_self_list(FilterActivity.this,
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_group_list")) {
			APICall.getInstance().lvyou_get_group_list(FilterActivity.this,
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_list_by_lvyou_subjectid")) {
			APICall.getInstance().lvyou_get_list_by_lvyou_subjectid(
					FilterActivity.this,
					CustomApplication.getInstance().getSubjectId(),
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_visa_list")) {
			APICall.getInstance().lvyou_get_visa_list(FilterActivity.this,
					CustomApplication.getInstance().getKeyword(),
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_list_by_visa_areaid")) {
			APICall.getInstance().lvyou_get_list_by_visa_areaid(
					FilterActivity.this,
					CustomApplication.getInstance().getSubjectId(),
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("tuan_get_tuan_list")) {
			APICall.getInstance().tuan_get_tuan_list(
					FilterActivity.this,
					CustomApplication.getInstance().getOrderType());
		} else if (mCurMethod.equals("lvyou_get_ticket_list")) {
			APICall.getInstance().lvyou_get_ticket_list(FilterActivity.this,
					CustomApplication.getInstance().getKeyword(),
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else if (mCurMethod.equals("lvyou_get_list_by_ticket_areaid")) {
			APICall.getInstance().lvyou_get_list_by_ticket_areaid(
					FilterActivity.this,
					CustomApplication.getInstance().getSubjectId(),
					CustomApplication.getInstance().getOrderType(), mCurPage);
		} else {
			APICall.getInstance().lvyou_get_search_list(FilterActivity.this,
					CustomApplication.getInstance().getCategoryIdStr(),
					CustomApplication.getInstance().getOrderType(),
					CustomApplication.getInstance().getAreaId(),
					CustomApplication.getInstance().getKeyword(),
					CustomApplication.getInstance().getSubjectId(), mCurPage);
		}
	}

	/**
	 * Asks for the next page of the current list, or only fakes a load when nothing more can come.
	 * For example, with page_count 3: after page 2 arrives, a pull-up asks for page 3, and the
	 * next pull-up finds mPageCount == mCurPage and runs SimulateLoadMoreTask.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The group-buy list has no paging, so it always takes the fake-load path.
		if (mPageCount == mCurPage || mCurMethod.equals("tuan_get_tuan_list")) { // 全部已加载
			new SimulateLoadMoreTask().execute();
		} else {
			// The page is raised before the request. If that request fails, mCurPage keeps the
			// raised value.
			mCurPage = mCurPage + 1;
			if (mCurMethod.equals("lvyou_get_holidays_list")) {
				APICall.getInstance().lvyou_get_holidays_list(
						FilterActivity.this,
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_self_list")) {
				APICall.getInstance().lvyou_get_self_list(FilterActivity.this,
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_group_list")) {
				APICall.getInstance().lvyou_get_group_list(FilterActivity.this,
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_list_by_lvyou_subjectid")) {
				APICall.getInstance().lvyou_get_list_by_lvyou_subjectid(
						FilterActivity.this,
						CustomApplication.getInstance().getSubjectId(),
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_visa_list")) {
				APICall.getInstance().lvyou_get_visa_list(FilterActivity.this,
						CustomApplication.getInstance().getKeyword(),
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_list_by_visa_areaid")) {
				APICall.getInstance().lvyou_get_list_by_visa_areaid(
						FilterActivity.this,
						CustomApplication.getInstance().getSubjectId(),
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("tuan_get_tuan_list")) {
				APICall.getInstance().tuan_get_tuan_list(
						FilterActivity.this,
						CustomApplication.getInstance().getOrderType());
			} else if (mCurMethod.equals("lvyou_get_ticket_list")) {
				APICall.getInstance().lvyou_get_ticket_list(
						FilterActivity.this,
						CustomApplication.getInstance().getKeyword(),
						CustomApplication.getInstance().getOrderType(),
						mCurPage);
			} else if (mCurMethod.equals("lvyou_get_list_by_ticket_areaid")) {
				APICall.getInstance()
						.lvyou_get_list_by_ticket_areaid(
								FilterActivity.this,
								CustomApplication.getInstance().getSubjectId(),
								CustomApplication.getInstance().getOrderType(),
								mCurPage);
			} else {
				APICall.getInstance().lvyou_get_search_list(
						FilterActivity.this,
						CustomApplication.getInstance().getCategoryIdStr(),
						CustomApplication.getInstance().getOrderType(),
						CustomApplication.getInstance().getAreaId(),
						CustomApplication.getInstance().getKeyword(),
						CustomApplication.getInstance().getSubjectId(), mCurPage);
			}
		}
	}

	/**
	 * Ends the pull-up state after a half-second pause when no request is sent whose response
	 * would end it. doInBackground only sleeps off the main thread, and onPostExecute runs on the
	 * main thread, where the list can be touched.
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
			mProductListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Row adapter over the activity's mProductList. It holds no copy, so callers change
	 * mProductList and then call notifyDataSetChanged.
	 */
	private class ProductAdapter extends BaseAdapter {

		/**
		 * Only decides how text1 and text2 are shown. The row layout is chosen from the activity's
		 * mCurFilterType.
		 */
		private int mFilterType;

		/**
		 * One ImageLoader per adapter, sending image requests through APICall.VOLLEY_QUEUE with a
		 * BitmapCache.
		 */
		private ImageLoader mImageLoader = new ImageLoader(APICall.VOLLEY_QUEUE,
				new BitmapCache());

		public ProductAdapter(int filterType) {
			mFilterType = filterType;
		}

		public void setFilterType(int filterType) {
			mFilterType = filterType;
		}

		@Override
		public int getCount() {
			return mProductList.size();
		}

		/**
		 * Rows are read from mProductList directly, both here and in the item-click handler, so no
		 * item object or id is supplied.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates one of two row layouts for a new row and caches its views in a ViewHolder, or
		 * reuses the holder of a recycled row. It then fills the row from mProductList at the same
		 * position.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				if (mCurFilterType != 6) {
					convertView = LayoutInflater.from(FilterActivity.this)
							.inflate(R.layout.notgbuy_filter_item, null);
					holder = new ViewHolder();
					holder.img = (NetworkImageView) convertView
							.findViewById(R.id.iv_xlv_filter_img);
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_xlv_filter_title);
					holder.price = (TextView) convertView
							.findViewById(R.id.tv_xlv_filter_price);
					holder.text1 = (TextView) convertView
							.findViewById(R.id.tv_xlv_filter_text1);
					holder.text2 = (TextView) convertView
							.findViewById(R.id.tv_xlv_filter_text2);
					convertView.setTag(holder);
				} else {
					convertView = LayoutInflater.from(FilterActivity.this)
							.inflate(R.layout.gbuy_item, null);
					holder = new ViewHolder();
					holder.img = (NetworkImageView) convertView
							.findViewById(R.id.iv_gbuy_item_img);
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_title);
					holder.price = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_price);
					holder.oldprice = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_oldprice);
					// The strike-through flag is set once when the row is inflated, and it stays
					// on the recycled view.
					holder.oldprice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
					holder.discount = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_discount);
					holder.save = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_save);
					holder.percount = (TextView) convertView
							.findViewById(R.id.tv_gbuy_item_percount);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The default image shows until the image at the row's "img" URL has loaded.
			holder.img.setDefaultImageResId(R.drawable.default_loading);
			holder.img.setImageUrl(mProductList.get(position).get("img")
					.toString(), mImageLoader);
			holder.title.setText(mProductList.get(position).get("title")
					.toString());
			// Non-group-buy rows prefix the price with "￥". For example, price 1280 shows as
			// "￥1280".
			if (mCurFilterType != 6) {
				holder.price.setText("￥"
						+ mProductList.get(position).get("price").toString());
				// Type 5 shows the comment count and stay length, for example 35 becomes "35人评价".
				// Type 7 shows the level after "评分：" and the address. Other types hide both
				// fields.
				if (mFilterType == 5) {
					holder.text1.setText(mProductList.get(position).get("text1").toString()
							+ "人评价");
					holder.text2.setText("停留"
							+ mProductList.get(position).get("text2").toString());
				} else if (mFilterType == 7) {
					holder.text1.setText("评分："
							+ mProductList.get(position).get("text1").toString());
					holder.text2.setText(mProductList.get(position).get(
							"text2").toString());
				} else {
					holder.text1.setVisibility(View.GONE);
					holder.text2.setVisibility(View.GONE);
				}
			} else {
				holder.price.setText("￥"
						+ mProductList.get(position).get("tuan_price")
								.toString());
				holder.oldprice.setText("￥"
						+ mProductList.get(position).get("price").toString());
				holder.discount.setText(mProductList.get(position)
						.get("discount").toString());
				holder.save.setText("￥"
						+ mProductList.get(position).get("save").toString());
				holder.percount.setText(mProductList.get(position)
						.get("buy_number").toString());
			}

			return convertView;
		}
	}

	/**
	 * Holds the views of both row layouts. oldprice, discount, save and percount are set only for
	 * group-buy rows, and text1 and text2 only for other rows. getView reads only the fields its
	 * branch filled.
	 */
	private static class ViewHolder {
		NetworkImageView img;
		TextView title;
		TextView price;
		TextView oldprice;
		TextView discount;
		TextView save;
		TextView percount;
		TextView text1;
		TextView text2;
	}

	/**
	 * Handles three kinds of response by method name: tab-entry ads, the group-buy list, and every
	 * other product list. The finally block counts the response and checks whether the batch is
	 * done, whatever happened above.
	 */
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// A status of "error" shows a toast and marks the batch failed. Any other status that
			// is not "success" is dropped without a message. Either way the finally block still
			// counts the response.
			if (!jsonObject.getString("status").equals("success")) { // 取数据失败
				if (jsonObject.getString("status").equals("error")) {
					Toast.makeText(FilterActivity.this, "数据调用发生错误",
							Toast.LENGTH_SHORT).show();
					mOneOfAPIRespondFail = true;
				}
				return;
			}
			if (method.equals("ads_get_holidays_subject") || method.equals("ads_get_self_subject")
					|| method.equals("ads_get_group_subject") || method.equals("ads_get_visa_area")
					|| method.equals("ads_get_ticket_area")) { // 产品筛选子项数据请求
				// Subject responses rebuild tab 2 starting from "全部主题". Area responses (visa and
				// ticket) append to tab 1, which initFilterTab rebuilt with its single first
				// entry.
				if (method.equals("ads_get_holidays_subject") || method.equals("ads_get_self_subject")
						|| method.equals("ads_get_group_subject")) {
					mFilterTab2List.clear();
					Map<String, Object> map2 = new HashMap<String, Object>();
					map2.put("title", "全部主题");
					mFilterTab2List.add(map2);
					mTab2Index = 0;
					mFilterTab2TextView.setText("全部主题");
				}

				// The loop runs total_results times and reads items by that index.
				int totalResult = jsonObject.getInt("total_results");
				JSONArray itemList = jsonObject.getJSONArray("items");
				for (int i = 0; i < totalResult; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", itemList.getJSONObject(i).getInt("subject_id"));
					map.put("title", itemList.getJSONObject(i).getString("title"));
					if (method.equals("ads_get_holidays_subject") || method.equals("ads_get_self_subject")
							|| method.equals("ads_get_group_subject")) {
						mFilterTab2List.add(map);
					} else {
						mFilterTab1List.add(map);
					}
				}

				// A stored tab-2 text is applied once and then cleared to "". Later subject
				// responses leave the highlight at index 0 from the reset above.
				if (method.equals("ads_get_holidays_subject") || method.equals("ads_get_self_subject")
						|| method.equals("ads_get_group_subject")) {
					if (!CustomApplication.getInstance().getFilterTab2Text().equals("")) {
						mTab2Index = CommonTools.getListByFieldInMap(
								mFilterTab2List, "title").indexOf(
								CustomApplication.getInstance()
										.getFilterTab2Text());
						mFilterTab2TextView.setText(CustomApplication
								.getInstance().getFilterTab2Text());
						CustomApplication.getInstance().setFilterTab2Text("");
					}
				} else {
					// The area highlight is found by the stored tab-1 text, and indexOf gives -1
					// when no title matches.
					mTab1Index = CommonTools
							.getListByFieldInMap(mFilterTab1List, "title")
							.indexOf(CustomApplication.getInstance()
									.getFilterTab1Text());
				}
			} else if (method.equals("tuan_get_tuan_list")) { // 团购列表页数据请求
				// After a pull-down, the old rows are dropped only now that the replacement data
				// has arrived.
				if (mPullDownRefresh) {
					mProductList.clear();
					mPullDownRefresh = false;
				}

				// With "没有记录" the list is refreshed, which shows it empty after a pick or
				// pull-down clear, and the method returns before the pull-up labels change.
				if (jsonObject.has("msg")
						&& jsonObject.getString("msg").equals("没有记录")) {
					Toast.makeText(FilterActivity.this, "没有记录",
							Toast.LENGTH_SHORT).show();
					mProductAdapter.notifyDataSetChanged();
					return;
				}
				int totalResult = jsonObject.getInt("total_results");
				JSONArray itemList = jsonObject.getJSONArray("items");
				for (int i = 0; i < totalResult; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("goods_id",
							itemList.getJSONObject(i).getInt("goods_id"));
					map.put("img",
							itemList.getJSONObject(i).getString("img_src"));
					map.put("title",
							itemList.getJSONObject(i).getString("title"));
					map.put("price", itemList.getJSONObject(i).getInt("price")); // 市场价格
					map.put("tuan_price",
							itemList.getJSONObject(i).getInt("tuan_price"));
					map.put("discount",
							itemList.getJSONObject(i).getDouble("discount"));
					// The saving is derived from the two integer prices stored just above. For
					// example, 300 and 199 store 101.
					map.put("save", (Integer) map.get("price")
							- (Integer) map.get("tuan_price"));
					map.put("buy_number",
							itemList.getJSONObject(i).getInt("buy_number"));
					mProductList.add(map);
				}
				// The group-buy list arrives in one response, so the pull-up labels switch to the
				// all-loaded text after every successful load.
				mProductAdapter.notifyDataSetChanged();

				// 上拉加载样式
				mProductListView
						.getLoadingLayoutProxy(false, true)
						.setLoadingDrawable(null);
				mProductListView
						.getLoadingLayoutProxy(false, true)
						.setPullLabel(
								getResources()
										.getString(
												com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
				mProductListView
						.getLoadingLayoutProxy(false, true)
						.setReleaseLabel(
								getResources()
										.getString(
												com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
				mProductListView
						.getLoadingLayoutProxy(false, true)
						.setRefreshingLabel(
								getResources()
										.getString(
												com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
			} else { // 产品列表数据请求
				// Product lists are appended page by page. mProductList is cleared first only
				// after a pull-down, since a pick or keyword submit has already cleared it.
				if (mPullDownRefresh) {
					mProductList.clear();
					mPullDownRefresh = false;
				}

				if (jsonObject.has("msg")
						&& jsonObject.getString("msg").equals("没有记录")) {
					Toast.makeText(FilterActivity.this, "没有记录",
							Toast.LENGTH_SHORT).show();
					mProductAdapter.notifyDataSetChanged();
				} else {
					// Stored for onPullUpToRefresh, which stops asking once the current page
					// equals this count.
					mPageCount = jsonObject.getInt("page_count");
					JSONArray itemList = jsonObject.getJSONArray("items");
					// Unlike the ads and group-buy loops, this loop is bounded by the items array
					// length.
					int totalResult = itemList.length();
					for (int i = 0; i < totalResult; i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("category_id", itemList.getJSONObject(i).getInt("category_id"));
						map.put("goods_id",
								itemList.getJSONObject(i).getInt("goods_id"));
						map.put("img",
								itemList.getJSONObject(i).getString("img_src"));
						map.put("title",
								itemList.getJSONObject(i).getString("goods_name"));
						// get keeps whatever JSON type the server sent, and the adapter shows it
						// through toString.
						map.put("price", itemList.getJSONObject(i).get("weiwei_price"));
						// text1 and text2 are only stored for types 5 and 7, which are the only
						// types whose rows read them.
						if (mCurFilterType == 5) {
							map.put("text1", itemList.getJSONObject(i).getInt("comment_number"));
							map.put("text2", itemList.getJSONObject(i).getString("long_time"));
						} else if (mCurFilterType == 7) {
							map.put("text1", itemList.getJSONObject(i).getInt("level"));
							map.put("text2", itemList.getJSONObject(i).getString("address"));
						}
						mProductList.add(map);
					}
					mProductAdapter.notifyDataSetChanged();
				}

				// Once the last page is in (for example page 3 of page_count 3), the pull-up area
				// shows the all-loaded label without the spinner drawable, and the next pull-up is
				// faked.
				if (mPageCount == mCurPage) { // 全部已加载
					// 上拉加载样式
					mProductListView
							.getLoadingLayoutProxy(false, true)
							.setLoadingDrawable(null);
					mProductListView
							.getLoadingLayoutProxy(false, true)
							.setPullLabel(
									getResources()
											.getString(
													com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
					mProductListView
							.getLoadingLayoutProxy(false, true)
							.setReleaseLabel(
									getResources()
											.getString(
													com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
					mProductListView
							.getLoadingLayoutProxy(false, true)
							.setRefreshingLabel(
									getResources()
											.getString(
													com.handmark.pulltorefresh.library.R.string.pull_to_refresh_from_bottom_allloaded_label));
				}
			}

		} catch (JSONException e) {
			// Rows read before the failure are already in mProductList, so the list is told.
			mProductAdapter.notifyDataSetChanged();
			// onJSONException marks the batch failed and checks the counters. The finally block
			// then counts this response and checks again.
			onJSONException(e, method);
		} finally {
			CustomApplication.getInstance().setVolleyResponseCount(
					CustomApplication.getInstance().getVolleyResponseCount() + 1);
			afterVolleyRequestFinished();
		}
	}

	/**
	 * Shows a parse-error toast and marks the batch failed. It does not count the response itself,
	 * because its caller's finally block does.
	 */
	@Override
	public void onJSONException(JSONException exception, String method) {
		Toast.makeText(FilterActivity.this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;

		afterVolleyRequestFinished();
	}

	/**
	 * Network or server failures count as a response like successes do, so a batch with failures
	 * still ends the loading view. The failure flag keeps mAllAPIRespondSuccess false.
	 */
	@Override
	public void onJSONObjectRequestFailed(String errorString, String method) {
		Toast.makeText(FilterActivity.this, errorString.toString(),
				Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		CustomApplication.getInstance().setVolleyResponseCount(
				CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();
	}

	/**
	 * Ends the batch when the response counter reaches the request counter. For example, with the
	 * request counter at 2 for a list and an ads request, the first response gives 1 of 2 and
	 * nothing happens, and the second stops the loading view and the pull state.
	 */
	private void afterVolleyRequestFinished() {
		if (CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication
				.getInstance().getVolleyResponseCount()) { // 所有请求都响应完毕
			LoadingView.stopLoading();
			mProductListView.onRefreshComplete();
			// Only when the batch is complete does the result get recorded. A single failure
			// anywhere in the batch leaves mAllAPIRespondSuccess false, so the next onStart
			// requests everything again.
			if (mOneOfAPIRespondFail) {
				mAllAPIRespondSuccess = false;
			} else {
				mAllAPIRespondSuccess = true;
			}
		}
	}

	/**
	 * Each tab click selects its own label, deselects the other two and opens the pop-up with that
	 * tab's titles and highlighted index. Both back-button ids close the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_filter_tab1:
			mFilterTab1TextView.setSelected(true);
			mFilterTab2TextView.setSelected(false);
			mFilterTab3TextView.setSelected(false);
			showFilterPop(v, 1,
					CommonTools.getListByFieldInMap(mFilterTab1List, "title"),
					mTab1Index);
			break;
		case R.id.tv_filter_tab2:
			mFilterTab1TextView.setSelected(false);
			mFilterTab2TextView.setSelected(true);
			mFilterTab3TextView.setSelected(false);
			showFilterPop(v, 2,
					CommonTools.getListByFieldInMap(mFilterTab2List, "title"),
					mTab2Index);
			break;
		case R.id.tv_filter_tab3:
			mFilterTab1TextView.setSelected(false);
			mFilterTab2TextView.setSelected(false);
			mFilterTab3TextView.setSelected(true);
			showFilterPop(v, 3,
					CommonTools.getListByFieldInMap(mFilterTab3List, "title"),
					mTab3Index);
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		case R.id.imgbtn_header5_back:
			finish();
			break;
		// The voice button exists only in header5, so this case can only come from the search
		// header.
		case R.id.btn_header5_voice:
			intent = new Intent(FilterActivity.this, VoiceActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
