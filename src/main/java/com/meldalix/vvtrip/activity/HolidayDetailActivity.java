/*
 * Shows one holiday product's details: onCreate wires the views only when the network is up, and
 * onStart requests the product whose id is held by CustomApplication. onStart also starts a timer
 * that turns the advertisement pager every five seconds. The JSON callback fills the pager, its
 * dots, the text fields and the two web views. It also keeps the more-route URL, fee and tip HTML,
 * and share data, which onClick later hands to HtmlActivity or the share dialog. currentItem and
 * switchAdCount are shared by the timer thread and the UI thread, and only the handler actually
 * moves the pager.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
 * Acts as its own pager listener, request listener and click listener, so every callback below
 * reads and writes the same fields.
 */
public class HolidayDetailActivity extends Activity implements
		ViewPager.OnPageChangeListener, JSONObjectRequestListener, View.OnClickListener {

	private View mNetworkUnavailableView;
	private ScrollView mScrollView;
	private ViewPager mViewPager;
	private AdViewPagerAdapter mAdViewPagerAdapter;
	/**
	 * Number of advertisement pages, 0 until the response arrives; it is both the rotation modulus
	 * and the timer's guard.
	 */
	private int switchAdCount;
	/**
	 * Current page index, written by the timer task and by onPageSelected, then read by the
	 * handler.
	 */
	private int currentItem;
	
	// 返回SharesSDK分享界面所需参数
	private Map<String, Object> shareParamsMap;
	private LinearLayout dotContainer;
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Set only after a fully parsed success response, so returning to this screen does not fetch
	 * the data again.
	 */
	private boolean isPageLoad;
	
	private ImageButton back; 
	private TextView title;
	private Button share;
	
	private TextView introduce;
	private TextView startEndPoint;  // 始发地-目的地
	private TextView supplier;
	private TextView productCode;
	private TextView currentPrice;
	private TextView originalPrice;
	private Button bookingOnPhone;
	private Button bookingOnline;
	
	private WebView recommendReasonWebView;  // 推荐理由
	
	private WebView routeWebView;  // 线路行程
	private TextView moreRoute; // 查看更多行程
	private String moreRouteUrl; // 查看更多行程的url
	
	private TextView feeIntroduce;  // 费用说明
	private String feeIntroduceContent; // 费用说明的具体内容
	private TextView tip;  // 重要提示
	private String tipContent;// 重要提示的具体内容
	private TextView comment;  //用户点评
	
	private TextView commentorNumber;  //点评用户
	private RatingBar commentRatingBar; // 显示评价星数
	
	/**
	 * Filled with each attachment's filepath; its first entry becomes the share image.
	 */
	private List<String> urlList = new ArrayList<String>();
	
	private Intent intent;
	
	/**
	 * Built while the activity is being created on the main thread, so messages run on the main
	 * thread, where the pager may be changed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler switchAdHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mViewPager.setCurrentItem(currentItem);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature must be requested before the content view is set, or Android
		// rejects it.
		setContentView(R.layout.activity_holiday_detail);
		init();
	}
	@SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
	private void init() {
		// The loading overlay started here is stopped either by the offline branch below or by
		// whichever request callback ends the load.
		CustomApplication.getInstance().setCurActivityContext(this);
		// 设置标识为2
		CustomApplication.getInstance().setLoading2HeiType(2);
		// 打开加载动画
		LoadingView.startLoading(this, 2);
		
		// Header3 相关代码的初始化 Start
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnClickListener(this);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		
		title = (TextView)findViewById(R.id.tv_header3_title);
		title.setText("度假详情");
		
		share = (Button) findViewById(R.id.btn_header3_right);
		share.setOnClickListener(this);
		share.setOnTouchListener(TouchedAnimation.TouchDark);
		share.setBackgroundResource(R.drawable.share_btn_bg);
		// Header3 相关代码的初始化 End
		
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mScrollView = (ScrollView) findViewById(R.id.sv_holiday_detail_layout);
		// When offline, only the header is wired and the pager and content views stay null;
		// onStart checks mViewPager and showShare checks shareParamsMap for this reason.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			
			mScrollView.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			
			mViewPager = (ViewPager)findViewById(R.id.vp_holiday_detail_ad);
			mViewPager.setOnPageChangeListener(this);
			
			dotContainer = (LinearLayout)findViewById(R.id.ll_holiday_detail_dot);
			dotContainer.setGravity(Gravity.CENTER);
			
			introduce = (TextView)findViewById(R.id.tv_holiday_detail_introduce);
			supplier = (TextView)findViewById(R.id.tv_holiday_detail_supplier);
			startEndPoint = (TextView)findViewById(R.id.tv_holiday_detail_startendpoint);
			productCode = (TextView)findViewById(R.id.tv_holiday_detail_productcode);
			currentPrice = (TextView)findViewById(R.id.tv_detail_currentprice);
			
			originalPrice = (TextView)findViewById(R.id.tv_detail_originalprice);
			
			bookingOnPhone = (Button)findViewById(R.id.btn_detail_bookingonphone);
			bookingOnPhone.setOnClickListener(this);
			
			bookingOnline = (Button)findViewById(R.id.btn_detail_bookingonline);
			bookingOnline.setOnClickListener(this);
			
			recommendReasonWebView = (WebView)findViewById(R.id.webview_holiday_detail_recommendreason);
			// Both web views show HTML fragments from the response, and returning true keeps
			// tapped links inside the same WebView.
			recommendReasonWebView.getSettings().setJavaScriptEnabled(true);
			recommendReasonWebView.setWebViewClient(new WebViewClient() {  
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	                view.loadUrl(url);  
	                return true;  
	            }  
	        });
			
			routeWebView = (WebView)findViewById(R.id.webview_holiday_detail_route);
			routeWebView.getSettings().setJavaScriptEnabled(true);
			routeWebView.setWebViewClient(new WebViewClient() {  
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	                view.loadUrl(url);  
	                return true;  
	            }  
	        });  
			
			moreRoute = (TextView)findViewById(R.id.tv_holiday_detail_moreroute);
			moreRoute.setOnClickListener(this);
			
			feeIntroduce = (TextView)findViewById(R.id.tv_holiday_detail_feeintroduce);
			feeIntroduce.setOnClickListener(this);

			tip = (TextView)findViewById(R.id.tv_holiday_detail_tip);
			tip.setOnClickListener(this);
			
			comment = (TextView)findViewById(R.id.tv_holiday_detail_comment);
			comment.setOnClickListener(this);
			
			commentorNumber = (TextView)findViewById(R.id.tv_holiday_detail_commentornumber);
			commentRatingBar = (RatingBar)findViewById(R.id.rb_holiday_detail_comment);
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 离线打开时mViewPager未初始化，保持无网络界面
		 if (CommonTools.isNetworkAvailable(this) && mViewPager != null) {
			 if (!isPageLoad) {
				// 在发送网络请求前要取消全部请求
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().lvyou_get_lvyou_detail(this, CustomApplication.getInstance().getGoodsId());
			}
			 
			// A new executor is created on every start because onStop shuts the previous one down,
			// and a shut-down executor accepts no more tasks.
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			// 当Activity显示出来后，每5秒切换一次图片显示
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5, TimeUnit.SECONDS);
		 }
	}

	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			synchronized (mViewPager) {
				// 图片未加载时不切换
				if (switchAdCount == 0) {
					return;
				}
				// With 3 pages the index goes 0, 1, 2, 0 on successive ticks.
				currentItem = (currentItem + 1) % switchAdCount;
				// This runs on the timer thread, so it only posts a message, and the handler
				// applies currentItem on the main thread.
				switchAdHandler.obtainMessage().sendToTarget();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// 当Activity不显示的时候停止切换
		if (scheduledExecutorService != null) {
			// shutdown stops further ticks, but a message already posted may still move the pager
			// once.
			scheduledExecutorService.shutdown();
		}
	}
	

	private void initViewsInViewPager(JSONArray jsonArray) {
		// switchAdCount is taken from the new adapter, so the timer, which returns while the count
		// is 0, starts rotating only after this call.
		mViewPager.removeAllViews();
		mAdViewPagerAdapter = new AdViewPagerAdapter(this, jsonArray, "filepath");
		switchAdCount = mAdViewPagerAdapter.getCount();
		mViewPager.setAdapter(mAdViewPagerAdapter);
		
        // One dot per page is appended to dotContainer, and only the first is selected to match
        // page 0.
        for (int i = 0; i < switchAdCount; i++) {
            ImageView iv = new ImageView(this);
            if (i == 0) {
                iv.setImageResource(R.drawable.detail_dot_selected);
            } else {
                iv.setImageResource(R.drawable.detail_dot_unselected);
            }
            dotContainer.addView(iv);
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
        // Storing the position lets the timer carry on from a manual swipe; after a swipe to page
        // 2 of 4, the next tick shows page 3.
        currentItem = position;  
        // Assumes dotContainer holds at least switchAdCount ImageView children, as added by
        // initViewsInViewPager.
        for (int i = 0; i < switchAdCount; i++) {  
            if (i == position) {  
                ((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_selected);  
            } else {  
                ((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.detail_dot_unselected);  
            }  
        }  
    }

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String methodName) {
		try {
			if (jsonObject.get("status").toString().equals("success")) {
				JSONObject item = jsonObject.getJSONObject("items");
				JSONArray jsonArray = new JSONArray();
				jsonArray = item.getJSONArray("attachment");
				
				//初始化ViewPager
				initViewsInViewPager(jsonArray);
				
				// 得到轮播图片的url
				int count = jsonArray.length();
				// Any missing key here or below throws JSONException and jumps to onJSONException,
				// leaving the later fields unset and isPageLoad false.
				for (int i = 0; i < count; i++) {
					JSONObject attachment = jsonArray.getJSONObject(i);
					urlList.add(attachment.getString("filepath"));
				}
				
				introduce.setText(item.getString("goods_name"));
				
				// org.json's getString returns the text "null" for a JSON null, so that text is
				// compared and shown as empty.
				if (item.getString("supplier_name").equals("null")) {  // supplier为null
					supplier.setText("");
				} else {
					supplier.setText(item.getString("supplier_name"));
				}
				
				// get().toString() renders the places whatever their JSON type, giving text such
				// as "A - B".
				startEndPoint.setText(item.get("from_place").toString() + " - " 
						+ item.get("to_place").toString());
				
				// The product code comes from the goods id held by the application, not from the
				// response.
				productCode.setText(CustomApplication.getInstance().getGoodsId() + "");
				
				currentPrice.setText("￥" + item.get("weiwei_price"));
				
				originalPrice.setText("￥" + item.get("price"));
				originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置TextView的删除线

				// A null base URL renders the recommend HTML as inline data.
				recommendReasonWebView.loadDataWithBaseURL(null, item.getString("recommend"), "text/html", "utf-8", null);
				
				routeWebView.loadDataWithBaseURL(null, item.getString("route"), "text/html", "utf-8", null);
				
				// Opened later by the more-route link through HtmlActivity in mode 1, which takes
				// a URL as its content.
				moreRouteUrl = APICall.getInstance().getApiBaseUrl() + "/lvyou/get_lvyou_detail_view?goods_id=" + 
						CustomApplication.getInstance().getGoodsId() + "&step=content";
				
				feeIntroduceContent = item.getString("costs_mark");
				tipContent = item.getString("book_mark");
				
				// The category id is kept on the application object, not on this activity.
				int categoryId = item.getInt("categoryid");
				CustomApplication.getInstance().setCategoryId(categoryId);
				
				int commentor = item.getInt("comment_number");
				// For 12 commenters the text is "12人评价" and the span covers characters 0 to 2, so
				// only the digits are red.
				SpannableString sp = new SpannableString(commentor + "人评价");
				sp.setSpan(new ForegroundColorSpan(Color.RED), 0, (commentor + "").length(), 
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				commentorNumber.setText(sp);
				
				commentRatingBar.setRating((float)item.getDouble("level"));
				
				// 分享项目相关数据初始化
				shareParamsMap = new HashMap<String, Object>();
				shareParamsMap.put("goods_name", item.getString("goods_name"));
				shareParamsMap.put("goods_price", item.get("weiwei_price"));
				// 没有图片时分享不带图片
				shareParamsMap.put("goods_imgurl", urlList.isEmpty() ? "" : urlList.get(0));
				
				// The flag is set and the overlay stopped only once every field above has parsed.
				isPageLoad = true;
				LoadingView.stopLoading();		
			} else {
				if (jsonObject.getString("status").equals("error")) {
					LoadingView.stopLoading();
					Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			// Parse failures get the same overlay stop and toast as other JSON errors.
			onJSONException(e, methodName);
		}
	}

	@Override
	public void onJSONException(JSONException e, String methodName) {
		LoadingView.stopLoading();
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String errorDetail, String methodName) {
		// The request layer's error text is shown to the user unchanged.
		LoadingView.stopLoading();
		Toast.makeText(this, errorDetail.toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_holiday_detail_moreroute:
			// Mode 1 passes a URL for HtmlActivity to load, while mode 2 below passes HTML content
			// directly.
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "线路行程");
			intent.putExtra("mode", 1);  // view
			intent.putExtra("content", moreRouteUrl);
			startActivity(intent);
			break;
		case R.id.tv_holiday_detail_feeintroduce:
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "费用说明");
			intent.putExtra("mode", 2);   // data
			intent.putExtra("content", feeIntroduceContent);
			startActivity(intent);
			break;
		case R.id.tv_holiday_detail_tip:
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "重要提示");
			intent.putExtra("mode", 2);   // data
			intent.putExtra("content", tipContent);
			startActivity(intent);
			break;
		case R.id.tv_holiday_detail_comment:
			intent = new Intent(this, UserCommentActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_detail_bookingonline:
			// 立即预定时，要判断当前用户是否登陆，若没有登陆，需要先跳转到登陆界面
			if (!CustomApplication.getInstance().isLoginStatus()) {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);				
			} else {
				intent = new Intent(this, HolidayFillDetailActivity.class);
				startActivity(intent);
			}			
			break;
		case R.id.btn_detail_bookingonphone:
			// Phone booking is handed to CommonTools.dial.
			CommonTools.dial(this);
			break;
		case R.id.imgbtn_header3_back:
			finish();
			break;
		case R.id.btn_header3_right:
			showShare();
			break;
		default:
			break;
		}
		
	}
	
	private void showShare() {
		// 数据未加载时没有可分享的内容
		if (shareParamsMap == null) {
			return;
		}
		// The SDK is initialised before OnekeyShare is built and configured.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.holiday-app.example");
		// text是分享文本
		oks.setText(shareParamsMap.get("goods_name").toString() + "\n" + "¥" + shareParamsMap.get("goods_price").toString());
		// 分享的图标
		oks.setImageUrl(shareParamsMap.get("goods_imgurl").toString());
		// 分享的链接
		oks.setUrl("http://www.holiday-app.example");
		// comment是我对这条分享的评论
		oks.setComment("假日旅游");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.holiday-app.example");

		// 启动分享GUI
		oks.setDialogMode();
		// setDialogMode just above shows the share options as a dialog.
		oks.show(this);
		
	}
	
}
