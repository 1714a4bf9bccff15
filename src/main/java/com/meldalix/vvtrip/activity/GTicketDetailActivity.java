/*
 * Shows the detail page of one ticket product, whose goods id is read from CustomApplication.
 * onCreate shows either an offline layout or the content views. onStart sends the detail request
 * once, guarded by isPageLoad, and starts a five-second timer that advances the ad pager through
 * switchAdHandler on the main thread. The JSON callback fills the ad pager and its dots, the text
 * fields, ticketList (which TicketAdapter reads directly), the route WebView, three sub-page URLs
 * and the share parameters. Clicks open those sub-pages, dial, share, or start booking, and
 * booking first requires a login.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.adapter.AdViewPagerAdapter;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.WrapContentHeightListView;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pager listener, request callback and click handler, so one onClick serves every
 * header and body view and dispatches by view id.
 */
public class GTicketDetailActivity extends Activity implements
		OnPageChangeListener, JSONObjectRequestListener, OnClickListener {
	private View mNetworkUnavailableView;
	private ScrollView mScrollView;

	private ImageButton back;
	private TextView title;
	private Button share;

	private ViewPager mViewPager;
	private AdViewPagerAdapter mAdViewPagerAdapter;
	private LinearLayout dotContainer;
	/**
	 * Number of ad pages, set when the pager adapter is built; it stays 0 until the detail
	 * arrives, and ScrollTask skips rotation while it is 0.
	 */
	private int switchAdCount;
	/**
	 * Index of the shown ad page; written by onPageSelected on the main thread and by ScrollTask
	 * on the executor thread.
	 */
	private int currentItem;

	private TextView introduce;
	private TextView supplier;
	private TextView productCode;
	private TextView price;
	private Button bookingOnPhone;
	private WrapContentHeightListView ticketListView;
	private TicketAdapter ticketAdapter;

	private WebView routeWebView;

	/**
	 * Shared by every click branch and by the booking listener; each one assigns a new Intent
	 * before starting it.
	 */
	private Intent intent;
	private TextView moreRoute;
	private TextView bookingNote;
	private TextView tip;

	private String moreRouteUrl;
	private String bookingNoteUrl;
	private String tipUrl;

	/**
	 * Filepath of each attachment in response order, appended on every successful detail response;
	 * its first entry becomes the share image.
	 */
	private List<String> urlList = new ArrayList<String>();
	private List<Map<String, Object>> ticketList = new ArrayList<Map<String, Object>>();

	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Becomes true only at the end of a fully parsed detail response, so later onStart calls do
	 * not request again.
	 */
	private boolean isPageLoad;

	/**
	 * Stays null until the detail is loaded; showShare returns early while it is null.
	 */
	private Map<String, Object> shareParamsMap;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gticket_detail);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// Registers this screen as the current context and starts loading indicator type 2; every
		// exit path of the request callbacks calls stopLoading.
		CustomApplication.getInstance().setCurActivityContext(this);
		CustomApplication.getInstance().setLoading2HeiType(2);
		LoadingView.startLoading(this, 2);

		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnClickListener(this);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("门票详情");
		share = (Button) findViewById(R.id.btn_header3_right);
		share.setBackgroundResource(R.drawable.share_btn_bg);

		share.setOnClickListener(this);
		share.setOnTouchListener(TouchedAnimation.TouchDark);

		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mScrollView = (ScrollView) findViewById(R.id.sv_gticket_detail_layout);

		// Connectivity is checked only here: when offline, none of the content views are looked up
		// and those fields stay null, which is why onStart tests mViewPager.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mScrollView.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);

			mViewPager = (ViewPager) findViewById(R.id.vp_gticket_detail_ad);
			mViewPager.setOnPageChangeListener(this);
			dotContainer = (LinearLayout) findViewById(R.id.ll_gticket_detail_dot);
			dotContainer.setGravity(Gravity.CENTER);
			mViewPager.setFocusable(true);
			mViewPager.setFocusableInTouchMode(true);
			mViewPager.requestFocus();

			introduce = (TextView) findViewById(R.id.tv_gticket_detail_introduce);
			supplier = (TextView) findViewById(R.id.tv_gticket_detail_supplier);
			productCode = (TextView) findViewById(R.id.tv_gticket_detail_productcode);
			price = (TextView) findViewById(R.id.tv_gticket_detail_price);

			bookingOnPhone = (Button) findViewById(R.id.btn_gticket_detail_bookingonphone);
			bookingOnPhone.setOnClickListener(this);

			ticketListView = (WrapContentHeightListView) findViewById(R.id.wchlv_gticket_detail_ticket);
			ticketAdapter = new TicketAdapter();
			ticketListView.setAdapter(ticketAdapter);

			routeWebView = (WebView) findViewById(R.id.webview_gticket_detail_route);
			// JavaScript is enabled for the server-supplied HTML, and the client loads every
			// followed link inside this same WebView, returning true to mark the URL as handled.
			routeWebView.getSettings().setJavaScriptEnabled(true);
			routeWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

			moreRoute = (TextView) findViewById(R.id.tv_gticket_detail_moreroute);
			moreRoute.setOnClickListener(this);
			bookingNote = (TextView) findViewById(R.id.tv_gticket_detail_bookingnote);
			bookingNote.setOnClickListener(this);
			tip = (TextView) findViewById(R.id.tv_gticket_detail_tip);
			tip.setOnClickListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// mViewPager is null when the screen was opened offline: it keeps its offline layout
		if (CommonTools.isNetworkAvailable(this) && mViewPager != null) {
			if (!isPageLoad) {
				// Pending requests tagged "VOLLEY" are cancelled first so that only one detail
				// request is in flight; its answer arrives with method "lvyou_get_ticket_detail".
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().lvyou_get_ticket_detail(this,
						CustomApplication.getInstance().getGoodsId());
			}

			// switch the ad page every 5 seconds
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			// A new executor is created on every start and shut down in onStop, so rotation pauses
			// while the screen is hidden; the first switch comes after 5 seconds.
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5,
					5, TimeUnit.SECONDS);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}

	private void initViewsInViewPager(JSONArray jsonArray) {
		// Clears the pager's old views before the new adapter is attached.
		mViewPager.removeAllViews();

		mAdViewPagerAdapter = new AdViewPagerAdapter(this, jsonArray, "filepath");

		// The dots are built from this count, and onPageSelected indexes dotContainer with it, so
		// both must agree with the adapter.
		switchAdCount = mAdViewPagerAdapter.getCount();

		mViewPager.setAdapter(mAdViewPagerAdapter);

		// The first dot starts selected because the pager opens at page 0; with 3 attachments the
		// dots read selected, unselected, unselected.
		for (int i = 0; i < switchAdCount; i++) {
			ImageView imageView = new ImageView(this);
			if (i == 0) {
				imageView.setImageResource(R.drawable.detail_dot_selected);
			} else {
				imageView.setImageResource(R.drawable.detail_dot_unselected);
			}
			dotContainer.addView(imageView);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Saving the swiped position makes ScrollTask continue from the page the user chose rather
		// than from its own last index.
		currentItem = position;

		// For example, position 1 of 3 marks only the second dot as selected.
		for (int i = 0; i < switchAdCount; i++) {
			if (i == position) {
				((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_selected);
			} else {
				((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_unselected);
			}
		}
	}

	/**
	 * Runs on the executor thread, so it only computes the next index and posts a message; the
	 * pager itself is changed on the main thread.
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (mViewPager) {
				// no ads loaded yet
				if (switchAdCount == 0) {
					return;
				}
				// Wraps around to the first page: with 3 ads the index goes 0, 1, 2, 0.
				currentItem = (currentItem + 1) % switchAdCount;
				switchAdHandler.obtainMessage().sendToTarget();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler switchAdHandler = new Handler() {
		public void handleMessage(Message msg) {
			mViewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * Only status "success" with the detail method fills the page, and "error" shows a toast; any
	 * other status does nothing and leaves the loading indicator running. A missing key throws
	 * JSONException, which goes to onJSONException, while views filled before the throw keep their
	 * values.
	 */
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject,
			String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (method.equals("lvyou_get_ticket_detail")) {
					JSONObject jsonObjectItems = jsonObject.getJSONObject("items");
					JSONArray jsonArrayAttachment = new JSONArray();
					jsonArrayAttachment = jsonObjectItems
							.getJSONArray("attachment");

					initViewsInViewPager(jsonArrayAttachment);
					int count = jsonArrayAttachment.length();
					for (int i = 0; i < count; i++) {
						urlList.add(jsonArrayAttachment.getJSONObject(i)
								.getString("filepath"));
					}
					introduce.setText(jsonObjectItems.getString("goods_name"));
					supplier.setText(jsonObjectItems.getString("supplier_name"));
					// The product code shows the goods id held by CustomApplication, not a value
					// from the response.
					productCode.setText(""
							+ CustomApplication.getInstance().getGoodsId());
					// get().toString() shows weiwei_price whether the server sends it as a number
					// or a string.
					price.setText("￥"
							+ jsonObjectItems.get("weiwei_price").toString());
					JSONArray jsonArrayPriceInfo = jsonObjectItems
							.getJSONArray("price_info");
					count = jsonArrayPriceInfo.length();
					// Cleared before refilling so that a repeated response does not duplicate
					// ticket rows.
					ticketList.clear();
					for (int i = 0; i < count; i++) {
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("typeid", jsonArrayPriceInfo.getJSONObject(i)
								.get("typeid"));
						mMap.put("type", jsonArrayPriceInfo.getJSONObject(i)
								.getString("title"));
						mMap.put("curprice", jsonArrayPriceInfo.getJSONObject(i)
								.getInt("price_vv"));
						mMap.put("oriprice", jsonArrayPriceInfo.getJSONObject(i)
								.getDouble("price"));
						// The double price is cast to int before subtracting, so the fraction is
						// dropped: price 120.5 with price_vv 98 gives 120 - 98 = 22.
						mMap.put("save",
								((int)jsonArrayPriceInfo.getJSONObject(i)
										.getDouble("price") - jsonArrayPriceInfo
										.getJSONObject(i).getInt("price_vv")));
						ticketList.add(mMap);
					}
					// Called only after the whole list is built, since the adapter reads
					// ticketList directly.
					ticketAdapter.notifyDataSetChanged();

					// The HTML from "content" is loaded with no base URL as UTF-8 text/html.
					routeWebView.loadDataWithBaseURL(null,
							jsonObjectItems.getString("content"), "text/html",
							"utf-8", null);

					// The three sub-page URLs differ only in the step value; until this point they
					// are null, and onClick passes whatever they hold.
					moreRouteUrl = APICall.getInstance().getApiBaseUrl() + "/lvyou/get_ticket_detail_view?goods_id=" + CustomApplication.getInstance().getGoodsId() + "&step=content";
					bookingNoteUrl = APICall.getInstance().getApiBaseUrl() + "/lvyou/get_ticket_detail_view?goods_id=" + CustomApplication.getInstance().getGoodsId() + "&step=book_mark";
					tipUrl = APICall.getInstance().getApiBaseUrl() + "/lvyou/get_ticket_detail_view?goods_id=" + CustomApplication.getInstance().getGoodsId() + "&step= play_tips";

					shareParamsMap = new HashMap<String, Object>();
					shareParamsMap.put("goods_name",
							jsonObjectItems.getString("goods_name"));
					shareParamsMap.put("goods_price",
							jsonObjectItems.get("weiwei_price"));
					// with no attachment the goods are shared without an image
					shareParamsMap.put("goods_imgurl", urlList.isEmpty() ? "" : urlList.get(0));

					// Set only after every field parsed, so a JSONException anywhere above leaves
					// it false and the next onStart requests again.
					isPageLoad = true;
					LoadingView.stopLoading();
				}
			} else if (jsonObject.getString("status").equals("error")) {
				LoadingView.stopLoading();
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		LoadingView.stopLoading();
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
		// The error text from the request layer is shown to the user unchanged.
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header3_back:
			finish();
			break;
		case R.id.btn_header3_right:
			showShare();
			break;
		case R.id.btn_gticket_detail_bookingonphone:
			// Dialing is handed to CommonTools.dial with this activity.
			CommonTools.dial(GTicketDetailActivity.this);
			break;
		// The three text links all open HtmlActivity in mode 1 with a sub-page URL as its content
		// and their own header title.
		case R.id.tv_gticket_detail_moreroute:
			intent = new Intent(GTicketDetailActivity.this,
					HtmlActivity.class);
			intent.putExtra("header_title", "门票详情");
			intent.putExtra("mode", 1);
			intent.putExtra("content", moreRouteUrl);
			startActivity(intent);
			break;
		case R.id.tv_gticket_detail_bookingnote:
			intent = new Intent(GTicketDetailActivity.this,
					HtmlActivity.class);
			intent.putExtra("header_title", "预定须知");
			intent.putExtra("mode", 1);
			intent.putExtra("content", bookingNoteUrl);
			startActivity(intent);
			break;
		case R.id.tv_gticket_detail_tip:
			intent = new Intent(GTicketDetailActivity.this,
					HtmlActivity.class);
			intent.putExtra("header_title", "游玩贴士");
			intent.putExtra("mode", 1);
			intent.putExtra("content", tipUrl);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void showShare() {
		// nothing to share before the detail is loaded
		if (shareParamsMap == null) {
			return;
		}
		// The share SDK is initialized on every share, right before the OnekeyShare dialog is
		// configured.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.travelsite.example");
		// text是分享文本
		oks.setText(shareParamsMap.get("goods_name").toString() + "\n" + "¥"
				+ shareParamsMap.get("goods_price").toString());
		// imageUrl是图片的网络路径
		oks.setImageUrl(shareParamsMap.get("goods_imgurl").toString());
		oks.setUrl("http://www.travelsite.example");
		// comment是我对这条分享的评论
		oks.setComment("悠游旅行");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.travelsite.example");
		oks.setDialogMode();
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Holds the row views so that recycled rows skip findViewById; it is stored in the row's tag.
	 */
	private static class TicketViewHolder {
		TextView type;
		TextView curprice;
		TextView oriprice;
		TextView save;
		ImageView booking;
	}

	/**
	 * Rows come straight from ticketList; each map has typeid (raw JSON value), type, curprice
	 * (Integer), oriprice (Double) and save (Integer).
	 */
	private class TicketAdapter extends BaseAdapter {

		public TicketAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return ticketList.size();
		}

		@Override
		public Object getItem(int position) {
			return ticketList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			TicketViewHolder holder;
			// Only a new row is inflated and its holder built; a recycled convertView reuses the
			// holder from its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(GTicketDetailActivity.this).inflate(
						R.layout.gticket_detail_ticketitem, null);

				holder = new TicketViewHolder();

				holder.type = (TextView) convertView
						.findViewById(R.id.tv_gticket_detail_ticketitem_type);
				holder.curprice = (TextView) convertView
						.findViewById(R.id.tv_gticket_detail_ticketitem_currentprice);
				holder.oriprice = (TextView) convertView
						.findViewById(R.id.tv_gticket_detail_ticketitem_originalprice);
				holder.save = (TextView) convertView
						.findViewById(R.id.tv_gticket_detail_ticketitem_save);
				holder.booking = (ImageView) convertView
						.findViewById(R.id.iv_gticket_detail_ticketitem_booking);

				convertView.setTag(holder);
			} else {
				holder = (TicketViewHolder) convertView.getTag();
			}

			holder.type.setText(ticketList.get(position).get("type")
					.toString());
			holder.curprice.setText("￥"
					+ ticketList.get(position).get("curprice").toString());
			holder.oriprice.setText("￥"
					+ ticketList.get(position).get("oriprice").toString());
			holder.save.setText("￥"
					+ ticketList.get(position).get("save").toString());

			// The listener is set again on each bind, so a recycled row always books the item at
			// its current position.
			final TicketViewHolder clickedHolder = holder;
			holder.booking.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user who is not logged in gets a toast and the login screen instead of the
					// booking form.
					if (!CustomApplication.getInstance().isLoginStatus()) {
						Toast.makeText(GTicketDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						intent = new Intent(GTicketDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						intent = new Intent(GTicketDetailActivity.this,
								GTicketFillDetailActivity.class);
						intent.putExtra("GTICKET_TYPE", clickedHolder.type.getText().toString());
						// The cast to Integer holds because curprice was stored from getInt;
						// typeid is stored raw, so it goes through toString and parseInt, which
						// throws NumberFormatException for non-integer text.
						intent.putExtra("GTICKET_PRICE", (Integer) (ticketList.get(position).get("curprice")));
						intent.putExtra("GTICKET_TYPEID", Integer.parseInt(ticketList.get(position).get("typeid").toString()));
						startActivity(intent);
					}
				}
			});

			return convertView;
		}

	}

}
