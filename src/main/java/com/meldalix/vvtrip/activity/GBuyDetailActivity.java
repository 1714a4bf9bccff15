/*
 * Shows the detail screen of one group-buy product, fetched by a network call keyed by the goods
 * id that the application object holds. init looks up the header views and then checks the network
 * once: offline, it shows a fallback layout and skips every detail view; online, it wires up the
 * pager, text fields, web views and buttons. onStart requests the detail until one load succeeds,
 * then starts a background timer that advances the image pager through switchAdHandler on the main
 * thread; onStop shuts that timer down. The reply handler fills the pager, texts and route web
 * view, and stores the strings that onClick later passes to HtmlActivity and that showShare sends
 * to the share dialog.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.meldalix.vvtrip.custom.CustomDigitalClock;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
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
 * One instance listens for pager page changes, JSON request replies and view clicks, so these
 * callbacks all share the fields below.
 */
public class GBuyDetailActivity extends Activity implements ViewPager.OnPageChangeListener,JSONObjectRequestListener,View.OnClickListener{
	
	private ImageButton back;
	
	private Button share;
	
	private LinearLayout dotContainer;
	
	private ViewPager mViewPager;
	
	private TextView title;
	
	private AdViewPagerAdapter mAdViewPagerAdapter;
	
	private TextView introduce;
	private TextView purchase;
	private TextView feeIntroduce;
	private TextView traffic;
	private TextView currentPrice;
	private TextView originalPrice;
	private TextView moreRoute;
	private TextView bookingNote;
	private TextView productCode;
	
	private WebView productSpecialityWebView;
	private WebView routeWebView;
	
	private Button bookingOnline;
	private Button bookingOnPhone;
	
	private CustomDigitalClock countdown;
	
	/**
	 * Becomes true only at the end of a successful reply, so returning to the screen does not
	 * fetch the detail again.
	 */
	private boolean isPageLoad;
	
	/**
	 * Reused by every navigation in onClick; each branch overwrites it before starting the next
	 * activity.
	 */
	private Intent intent;
	
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Holds name, price and image URL for sharing; it is created only by a successful reply and
	 * stays null until then.
	 */
	private Map<String, Object> shareParamsMap;
	
	/**
	 * currentItem is written by onPageSelected on the main thread and by ScrollTask on the
	 * executor thread; switchAdCount is the adapter's page count and is 0 until the detail
	 * arrives.
	 */
	private int currentItem;
	private int switchAdCount;
	
	/**
	 * Filled from the reply and passed as the "content" extra to HtmlActivity; they are null if
	 * tapped before a load succeeds.
	 */
	private String moreRouteUrl;
	private String feeIntroduceContent;
	private String bookingNoteContent;
	private String trafficContent;
	
	/**
	 * Collects the "filepath" of each attachment; each successful reply appends to it, and
	 * showShare uses only its first entry.
	 */
	private List<String> urlList = new ArrayList<String>();
	
	private ScrollView mScrollView;
	
	/**
	 * Shown in place of the scroll view when the network is unavailable while the screen is being
	 * created.
	 */
	private View mNetworkUnavailableView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gbuy_detail);
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void init(){
		
		// Stopped when the network is found unavailable, or when the detail reply loads, reports an
		// error or fails.
		LoadingView.startLoading(this, 2);
		back = (ImageButton)super.findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView)super.findViewById(R.id.tv_header3_title);
		title.setText("团购详情");
		share = (Button)super.findViewById(R.id.btn_header3_right);
		share.setBackgroundResource(R.drawable.share_btn_bg);
		share.setOnTouchListener(TouchedAnimation.TouchDark);
		share.setOnClickListener(this);
		
		mNetworkUnavailableView = super.findViewById(R.id.network_unavailable_layout);
		mScrollView = 
		(ScrollView)super.findViewById(R.id.sv_gbuy_detail_layout);
		
		// On the offline branch none of the detail views are looked up, so mViewPager and the
		// other detail fields stay null; onStart relies on that null to skip loading.
		if (!CommonTools.isNetworkAvailable(this)) {
			
			LoadingView.stopLoading();
			mScrollView.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
			
		}else {
			
			mNetworkUnavailableView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			
			mViewPager = (ViewPager)super.findViewById(R.id.vp_gbuy_detail_ad);
			// Each page change runs onPageSelected, which records the index and redraws the dots.
			mViewPager.setOnPageChangeListener(this);
			dotContainer = (LinearLayout)super.findViewById(R.id.ll_gbuy_detail_dot);
			dotContainer.setGravity(Gravity.CENTER);
			
			introduce = (TextView)super.findViewById(R.id.tv_gbuy_detail_introduce);
			purchase = (TextView)super.findViewById(R.id.tv_gbuy_detail_purchase);
			countdown = (CustomDigitalClock)super.findViewById(R.id.time_gbuy_detail_countdown);
			productCode = (TextView)super.findViewById(R.id.tv_gbuy_detail_productcode);
			currentPrice = (TextView)super.findViewById(R.id.tv_detail_currentprice);
			originalPrice = (TextView)super.findViewById(R.id.tv_detail_originalprice);
			bookingOnPhone = (Button)super.findViewById(R.id.btn_detail_bookingonphone);
			bookingOnPhone.setOnClickListener(this);
			bookingOnline = (Button)super.findViewById(R.id.btn_detail_bookingonline);
			bookingOnline.setOnClickListener(this);
			
			productSpecialityWebView = (WebView)super.findViewById(R.id.webview_gbuy_detail_productspeciality);
			productSpecialityWebView.getSettings().setJavaScriptEnabled(true);
			// Returning true after loading the URL into the same view keeps link taps inside this
			// web view instead of passing them to another app.
			productSpecialityWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url){				
					    view.loadUrl(url);  
					    return true;  
				}
			});
			
			routeWebView = (WebView)super.findViewById(R.id.webview_gbuy_detail_route);
			routeWebView.getSettings().setJavaScriptEnabled(true);  
			routeWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url){				
					    view.loadUrl(url);  
					    return true;  
				}
			});
			
			moreRoute = (TextView)super.findViewById(R.id.tv_gbuy_detail_moreroute);
			moreRoute.setOnClickListener(this);
			bookingNote = (TextView)super.findViewById(R.id.tv_gbuy_detail_bookingnote);
			bookingNote.setOnClickListener(this);
			feeIntroduce = (TextView)super.findViewById(R.id.tv_gbuy_detail_feeintroduce);
			feeIntroduce.setOnClickListener(this);
			traffic = (TextView)super.findViewById(R.id.tv_gbuy_detail_traffic);
			traffic.setOnClickListener(this);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// mViewPager is null when the screen was opened offline: it keeps its offline layout until
		// it is opened again.
		if (CommonTools.isNetworkAvailable(this) && mViewPager != null) {
			if (!isPageLoad) {
				
				// Drops requests queued under the "VOLLEY" tag before issuing the detail request,
				// with this activity as the reply listener.
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().tuan_get_tuan_detail(this,CustomApplication.getInstance().getGoodsId());
			}
			// A fresh executor is made on every start because onStop shuts the previous one down.
			// The first switch comes 5 s after start and then every 5 s. No executor is made when
			// the network is down at start or the screen was opened offline.
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// the executor only exists if the network was available in onStart
		if (scheduledExecutorService != null) {
			// shutdown stops any further scheduled runs; a ScrollTask that is already running is
			// allowed to finish.
			scheduledExecutorService.shutdown();
		}
	}
	
	/**
	 * 初始化ViewPager及其中的小圆点
	 */
	private void initViewsInViewPager(JSONArray jsonArray){
		
		// Clears the pager's old page views before a new adapter is attached.
		mViewPager.removeAllViews();
		
		// The adapter is built from the attachment array and the key "filepath"; its count becomes
		// the page count that ScrollTask wraps around.
		mAdViewPagerAdapter = new AdViewPagerAdapter(this,jsonArray,"filepath");
		switchAdCount = mAdViewPagerAdapter.getCount();
		mViewPager.setAdapter(mAdViewPagerAdapter);
		// Adds one dot per page, and only the first is marked selected to match page 0;
		// onPageSelected later finds the dots by index.
		for(int i = 0;i < switchAdCount;i++){
			ImageView view = new ImageView(this);
			if (i == 0) {
				view.setImageResource(R.drawable.detail_dot_selected);
			}else {
				view.setImageResource(R.drawable.detail_dot_unselected);
			}
			dotContainer.addView(view);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler switchAdHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			mViewPager.setCurrentItem(currentItem);
		}
		
	};

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
	}

	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		// Dot i must correspond to page i; each dot is reset so that only the one at position is
		// shown selected.
		for(int i=0;i<switchAdCount;i++){
			if(i == position){
				((ImageView)dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_selected);
			}else{
				((ImageView)dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_unselected);
			}
		}
	}
	
	/**
	 * Runs on the executor thread, so it only computes the next index and posts a message instead
	 * of touching the pager directly.
	 */
	private class ScrollTask implements Runnable{
		@Override
		public void run() {
			synchronized(mViewPager){
				// no pages yet while the detail data is still loading
				if (switchAdCount <= 0) {
					return;
				}
				// Wraps to the first page after the last: with 3 pages the index goes 0, 1, 2, 0.
				currentItem = (currentItem+1)%switchAdCount;
				switchAdHandler.obtainMessage().sendToTarget();
			}
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject,String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				JSONObject jsonObjectItems = jsonObject.getJSONObject("items");
				
				JSONArray jsonArrayAttachment = jsonObjectItems.getJSONArray("attachment");
				initViewsInViewPager(jsonArrayAttachment);
				int count = jsonArrayAttachment.length();
				for(int i=0;i<count;i++){
					urlList.add(jsonArrayAttachment.getJSONObject(i).getString("filepath"));
				}
				introduce.setText(jsonObjectItems.getString("title"));
				purchase.setText(jsonObjectItems.get("buy_number")+"人已购");
				// end_time is added to the current time in milliseconds, so a value of 3600000
				// sets the countdown to end one hour from now.
				countdown.setEndTime(System.currentTimeMillis() + Long.parseLong(jsonObjectItems.get("end_time").toString()));
				productCode.setText(CustomApplication.getInstance().getGoodsId()+"");
				currentPrice.setText("￥"+jsonObjectItems.get("tuan_price").toString());
				originalPrice.setText("￥"+jsonObjectItems.get("price").toString());
				// Draws the original price struck through next to the group price.
				originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				// The route HTML comes straight from the reply string, with no base URL, so
				// relative links have nothing to resolve against.
				routeWebView.loadDataWithBaseURL(null, jsonObjectItems.getString("route"),
				"text/html", "utf-8", null);
				moreRouteUrl = "";
				bookingNoteContent = jsonObjectItems.getString("book_mark");
				feeIntroduceContent = jsonObjectItems.getString("costs_mark");
				trafficContent = jsonObjectItems.getString("bus_info");
				// A new map is built on each successful reply, replacing any previous share data.
				shareParamsMap = new HashMap<String, Object>();
				shareParamsMap.put("goods_name", jsonObjectItems.getString("title"));
				shareParamsMap.put("goods_price", jsonObjectItems.get("tuan_price"));
				// The first image URL is used for sharing; with no attachment it is shared without
				// an image.
				shareParamsMap.put("goods_imgurl", urlList.isEmpty() ? "" : urlList.get(0));
				// Set only after every field has been filled; a JSONException earlier in the block
				// leaves it false, so the next onStart requests the detail again.
				isPageLoad = true;
				LoadingView.stopLoading();
			}else if (jsonObject.getString("status").equals("error")) {
				LoadingView.stopLoading();
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// Parse errors are reported to this activity's own handler.
			onJSONException(e,method);
		}
	}

	@Override
	public void onJSONException(JSONException e,String method) {
		LoadingView.stopLoading();
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error,String method) {
		LoadingView.stopLoading();
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped view; ids that match no case are ignored.
		switch (v.getId()) {
		case R.id.imgbtn_header3_back:{
			finish();
			break;
		}
		case R.id.btn_header3_right:{
			showShare();
			break;
		}
		case R.id.btn_detail_bookingonphone:{
			CommonTools.dial(this);
			break;
		}
		case R.id.btn_detail_bookingonline:{
			// Logged-in users go on to fill in the order; anyone else gets a prompt and is sent to
			// the login screen.
			if (CustomApplication.getInstance().isLoginStatus()) {
				this.intent = new Intent(this,GBuyFillDetailActivity.class);
				startActivity(this.intent);
			}else {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				this.intent = new Intent(this,LoginActivity.class);
				startActivity(this.intent);
			}
			break;
		}
		case R.id.tv_gbuy_detail_moreroute:{
			this.intent = new Intent(this,HtmlActivity.class);
			this.intent.putExtra("header_title", "线路行程");
			// More-route sends mode 1 with moreRouteUrl, while the three note views below send
			// mode 2 with text taken from the reply.
			this.intent.putExtra("mode",1);
			this.intent.putExtra("content", moreRouteUrl);
			startActivity(this.intent);
			break;
		}
		case R.id.tv_gbuy_detail_bookingnote:{
			this.intent = new Intent(this,HtmlActivity.class);
			this.intent.putExtra("header_title", "预定须知");
			this.intent.putExtra("mode",2);
			this.intent.putExtra("content", bookingNoteContent);
			startActivity(this.intent);
			break;
		}
		case R.id.tv_gbuy_detail_feeintroduce:{
			this.intent = new Intent(this,HtmlActivity.class);
			this.intent.putExtra("header_title", "费用说明");
			this.intent.putExtra("mode",2);
			this.intent.putExtra("content", feeIntroduceContent);
			startActivity(this.intent);
			break;
		}
		case R.id.tv_gbuy_detail_traffic:{
			this.intent = new Intent(this,HtmlActivity.class);
			this.intent.putExtra("header_title", "交通信息");
			this.intent.putExtra("mode",2);
			this.intent.putExtra("content", trafficContent);
			startActivity(this.intent);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Does nothing before a successful detail load, because shareParamsMap is created there and is
	 * null before.
	 */
	private void showShare() {
		if (shareParamsMap == null) {
			return;
		}
		// The share SDK is initialised on every tap, before the share dialog is configured.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// 标题
		oks.setTitle(getString(R.string.share));
		// 标题链接
		oks.setTitleUrl("http://www.travel-app.example");
		// 分享文本：商品名称和价格
		oks.setText(shareParamsMap.get("goods_name").toString()+"\n"+"¥"+shareParamsMap.get("goods_price").toString());
		// 网络图片地址
		oks.setImageUrl(shareParamsMap.get("goods_imgurl").toString());
		oks.setUrl("http://www.travel-app.example");
		// 评论
		oks.setComment("示例出行");
		// 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl("http://www.travel-app.example");

		// 启动分享GUI
		oks.setDialogMode();
		oks.show(this);

	}
}
