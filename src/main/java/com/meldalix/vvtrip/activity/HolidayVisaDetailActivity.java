/*
 * Shows one visa product and lets the user book or share it. `init` checks connectivity first:
 * offline, it shows only the no-network view and leaves the content fields unset; online, it wires
 * the booking buttons and a five-tab pager. `onStart` then requests the detail for the goods id
 * held by the application object, unless a load has already succeeded. The success callback fills
 * the header fields, stores one payload per tab in the shared `objects` list and refreshes the
 * adapter, which passes each payload to its fragment. It also records the values the share dialog
 * reads later; the failure and parse callbacks only stop the loading view and show a toast.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.toolbox.ImageLoader;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.BitmapCache;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.VisaScrollView;
import com.meldalix.vvtrip.fragment.VisaDetailFragment;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HolidayVisaDetailActivity extends FragmentActivity implements JSONObjectRequestListener,View.OnClickListener {
	
	private Button bookingOnline, bookingOnphone, share;
	private ImageButton back;
	private Intent intent;
	private Map<String, Object> shareParamsMap;
	private VisaScrollView mScrollView;
	private View mNetworkUnavailableView;
	
	//fragment
	private TabPageIndicator indicator;

	/**
	 * Tab titles in page order; `getCount` uses this length and `objects` is indexed the same way,
	 * so adding a tab also needs a matching payload slot.
	 */
	private final String[] TAB = {"基本信息", "所需资料", "办理流程", "温馨提示", "退款说明" };
	private ViewPager pager;
	private ViewPagerAdapter adapter;
	/**
	 * One payload per tab, aligned with `TAB`. It is pre-filled with nulls in `init` so that the
	 * `set(i, …)` calls in the success callback have an index to replace instead of throwing.
	 */
	private List<Object> objects = new ArrayList<Object>();
	//GOODS TEXT
	private TextView title, introduce, productCode, currentPrice, originalPrice;
	private ImageView imageView;
	//数据获取成功后将会为true
	private boolean isPageLoad;
	
	//页面创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_holiday_visadetail);
		init();
	}
	
	private void init() {
		CustomApplication.getInstance().setCurActivityContext(this);
		CustomApplication.getInstance().setLoading2HeiType(2);
		LoadingView.startLoading(this, 2);
		
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView)findViewById(R.id.tv_header3_title);
		title.setText("签证详情");
		share = (Button)findViewById(R.id.btn_header3_right);
		share.setBackgroundResource(R.drawable.share_btn_bg);
		share.setOnTouchListener(TouchedAnimation.TouchDark);
		share.setOnClickListener(this);
		
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mScrollView = (VisaScrollView) findViewById(R.id.sv_holiday_visadetail_layout);
		
		// In the offline branch `introduce` and the pager stay null, and `onStart` relies on that
		// to skip the request, so this screen stays offline until it is created again.
		if (! CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mScrollView.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			imageView = (ImageView)findViewById(R.id.iv_holiday_visadetail_img);
			introduce = (TextView) findViewById(R.id.tv_holiday_visadetail_introduce);
			productCode = (TextView) findViewById(R.id.tv_holiday_visadetail_productcode);
			currentPrice = (TextView) findViewById(R.id.tv_detail_currentprice);
			originalPrice = (TextView) findViewById(R.id.tv_detail_originalprice);
			
			//网上预定，电话预定
			bookingOnline = (Button) findViewById(R.id.btn_detail_bookingonline);
			bookingOnline.setOnClickListener(this);		
			bookingOnphone = (Button) findViewById(R.id.btn_detail_bookingonphone);
			bookingOnphone.setOnClickListener(this);
			
			indicator = (TabPageIndicator)findViewById(R.id.tab_holiday_visadetail);
			pager = (ViewPager)findViewById(R.id.vp_holiday_visadetail);
			adapter = new ViewPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			
			//填充数据
			int length = TAB.length;
			// With five tabs this adds five nulls; fragments built before the reply arrives
			// receive null as their payload.
			for(int i = 0; i < length; i++) {
				objects.add(null);
			}
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//离线打开时界面未初始化，保持无网络界面
		if(CommonTools.isNetworkAvailable(this) && introduce != null && !isPageLoad) {
			// Requests under the "VOLLEY" tag are cancelled before the detail request is sent, so
			// this request's reply is the one expected.
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().lvyou_get_visa_detail(this, CustomApplication.getInstance().getGoodsId());
		}
	}
	
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String requestMethod) {
		JSONObject jsonObjectItems;
		try {
			// A status that is neither "success" nor "error" falls through both branches and
			// leaves the loading view running.
			if(jsonObject.getString("status").equals("success")) {
				//PRODUCT INFO
				jsonObjectItems = jsonObject.getJSONObject("items");
				// A new loader with a fresh `BitmapCache` is built for each reply;
				// `default_loading` is shown both while the image loads and if it fails.
				ImageLoader imageLoader = new ImageLoader(APICall.VOLLEY_QUEUE, new BitmapCache());
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.default_loading, R.drawable.default_loading);
				imageLoader.get(jsonObjectItems.getString("img_src"), listener);
				introduce.setText(jsonObjectItems.getString("goods_name"));
				// The product code comes from the application's goods id, not from the reply.
				productCode.setText(CustomApplication.getInstance().getGoodsId()+"");
				// `get` rather than `getString` is used, so a numeric price prints as it came,
				// e.g. 199 gives "￥199".
				currentPrice.setText("￥"+jsonObjectItems.get("weiwei_price"));
				originalPrice.setText("￥"+jsonObjectItems.get("price"));
				//在TextView上增加删除线
				originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				
				//PAGE INFO
				objects.set(0, jsonObjectItems.getJSONObject("base_info"));
				// Tabs 1 to 3 get page URLs built from the API base URL, the goods id and a step,
				// e.g. goods id 42 gives "…/lvyou/get_visa_detail_view?goods_id=42&step=data"; tab
				// 0 gets the `base_info` JSON object and tab 4 an empty string.
				objects.set(1, APICall.getInstance().getApiBaseUrl() + "/lvyou/get_visa_detail_view?goods_id="+CustomApplication.getInstance().getGoodsId()+"&step=data");
				objects.set(2, APICall.getInstance().getApiBaseUrl() + "/lvyou/get_visa_detail_view?goods_id="+CustomApplication.getInstance().getGoodsId()+"&step=process");
				objects.set(3, APICall.getInstance().getApiBaseUrl() + "/lvyou/get_visa_detail_view?goods_id="+CustomApplication.getInstance().getGoodsId()+"&step= mark");
				objects.set(4, "");
				
				// Because `getItemPosition` returns `POSITION_NONE`, this makes the pager re-run
				// `instantiateItem` for its pages, and that pushes the new payloads into fragments
				// that already exist.
				adapter.notifyDataSetChanged();
				
				//分享信息
				shareParamsMap = new HashMap<String, Object>();
				shareParamsMap.put("goods_name", jsonObjectItems.getString("goods_name"));
				shareParamsMap.put("goods_price", jsonObjectItems.get("weiwei_price"));
				shareParamsMap.put("goods_imgurl", jsonObjectItems.getString("img_src"));
				isPageLoad = true;
				LoadingView.stopLoading();
			} else if(jsonObject.getString("status").equals("error")) {
				LoadingView.stopLoading();
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
			}
		} catch(JSONException e) {
			// A missing or mistyped field anywhere above ends here and takes the same path as a
			// parse error reported by the listener.
			onJSONException(e, requestMethod); 
		}
		
	}
	
	//JSON EXCEPTION
	@Override
	public void onJSONException(JSONException e, String requestMethod) {
		LoadingView.stopLoading();
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
	}
	
	//JSON REQUESTED FAIL
	@Override
	public void onJSONObjectRequestFailed(String error, String requestMethod) {
		LoadingView.stopLoading();
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_detail_bookingonline: {
				// A user who is not logged in is sent to `LoginActivity`; login finishes back to
				// this screen, and the button must be tapped again.
				if(!CustomApplication.getInstance().isLoginStatus()) {
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
					intent = new Intent(HolidayVisaDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(HolidayVisaDetailActivity.this, HolidayVisaFillDetailActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.btn_detail_bookingonphone: {
				CommonTools.dial(this);
				break;
			}
			case R.id.imgbtn_header3_back: {
				finish();
				break;
			}
			case R.id.btn_header3_right: {
				showShare();
				break;
			}
		}
	}
	
	private void showShare() {
		//数据未加载时没有可分享的内容
		if (shareParamsMap == null) {
			return;
		}
		// The SDK is initialised on every share before the dialog is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.travelapp.example");
		// text是分享文本
		oks.setText(shareParamsMap.get("goods_name").toString() + "\n" 
				+ "¥" + shareParamsMap.get("goods_price").toString());
		
		// imageUrl是图片的网络路径
		oks.setImageUrl(shareParamsMap.get("goods_imgurl").toString());
		// url是分享链接
		oks.setUrl("http://www.travelapp.example");
		// comment是我对这条分享的评论
		oks.setComment("旅途伙伴");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.travelapp.example");

		// 启动分享GUI
		oks.setDialogMode(); 
		oks.show(this);
	}

	/**
	 * A `FragmentPagerAdapter` keeps created fragments in the fragment manager, so `getItem` runs
	 * only the first time a position is shown. `instantiateItem` is therefore where each page
	 * receives its current payload.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// The payload passed here may still be null if the page is created before the reply
			// arrives.
			return new VisaDetailFragment(position, objects.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// `super` returns either the fragment kept by the fragment manager or a new one from
			// `getItem`; calling `setObject` afterwards makes sure both cases see the latest
			// payload.
			VisaDetailFragment mVisaDetailFragment = (VisaDetailFragment) super.instantiateItem(container, position);
			mVisaDetailFragment.setObject(objects.get(position));
			return mVisaDetailFragment;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		@SuppressLint("DefaultLocale")
		public CharSequence getPageTitle(int position) {
			// `toUpperCase` leaves Chinese titles unchanged; the lint warning about the default
			// locale is suppressed.
			return TAB[position].toUpperCase();
		}
		
		@Override
		public int getCount() {
			return TAB.length;
		}
	}
}
