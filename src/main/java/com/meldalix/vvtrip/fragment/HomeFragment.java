/*
 * Home screen of the main activity: an ad carousel with page dots, a set of entry buttons, and
 * side panels the activity can slide open. When the activity is created, the fragment wires its
 * listeners, clears the LOGIN_FAIL flag and calls init. init requests the ad list, may try an
 * auto-login from saved credentials, and starts a timer that advances the carousel. Server replies
 * arrive in onJSONObjectRequestSucceed, sorted by method name. The ad reply fills three parallel
 * lists that the carousel touch handler reads later. homeIsCenter tracks whether a side panel is
 * open; while one is, most taps only bring the center back.
 */
package com.meldalix.vvtrip.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldalix.vvtrip.activity.CreditHomeActivity;
import com.meldalix.vvtrip.activity.FilterActivity;
import com.meldalix.vvtrip.activity.GBuyDetailActivity;
import com.meldalix.vvtrip.activity.GTicketDetailActivity;
import com.meldalix.vvtrip.activity.HolidayActivity;
import com.meldalix.vvtrip.activity.HolidayDetailActivity;
import com.meldalix.vvtrip.activity.HolidayVisaDetailActivity;
import com.meldalix.vvtrip.activity.LoginActivity;
import com.meldalix.vvtrip.activity.MainActivity;
import com.meldalix.vvtrip.activity.R;
import com.meldalix.vvtrip.activity.ShakeActivity;
import com.meldalix.vvtrip.activity.VoiceActivity;
import com.meldalix.vvtrip.adapter.AdViewPagerAdapter;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.SlidingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener,JSONObjectRequestListener,SlidingView.OnScrollOpenListener,SlidingView.OnScrollCloseListener,View.OnTouchListener,View.OnClickListener{
	
	/**
	 * The header and home-area clicks set this to true; nothing in this class reads it or resets
	 * it.
	 */
	public static boolean isScrolling = false;
	private ViewPager mViewPager;
	private LinearLayout dotContainer;
	private AdViewPagerAdapter mAdViewPagerAdapter;
	/**
	 * True while the home panel is centered. Opening a panel, by button or scroll listener, clears
	 * it; showing the center sets it again.
	 */
	private boolean homeIsCenter = true;
	private RelativeLayout home;
	private ImageView uc;
	private ImageView more;
	private LinearLayout holiday;
	private LinearLayout groupbuy;
	private ImageView ad;
	private LinearLayout redpacket;
	private LinearLayout point;
	private Intent intent;
	/**
	 * imgUrlList, typeList and idList are filled side by side from the ad reply, so index i in
	 * each describes the same ad, and currentItem indexes into them.
	 */
	private List<String> imgUrlList = new ArrayList<String>();
	private List<String> typeList = new ArrayList<String>();
	private List<Integer> idList = new ArrayList<Integer>();
	/**
	 * The last down and up positions on the carousel, compared to tell a tap from a swipe.
	 */
	private PointF down = null;
	private PointF up = null;
	private SharedPreferences sp;
	/**
	 * Set once the ads have loaded, so init does not request them again.
	 */
	private boolean isAdLoaded;

	/**
	 * Set after a successful auto-login, so init does not try it again.
	 */
	private boolean isLoginLoaded;
	private LinearLayout ticket;
	private LinearLayout call;
	private LinearLayout voice;
	// 定时任务
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Number of ad pages. It stays zero until the ads load, which keeps the timer from advancing.
	 */
	private int switchAdCount;
	/**
	 * Index of the ad on screen. The timer thread and onPageSelected write it; the handler and the
	 * touch handler read it.
	 */
	private int currentItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.main_home, null);
		home = (RelativeLayout)mView.findViewById(R.id.main_home_layout);
		uc = (ImageView)mView.findViewById(R.id.imgbtn_home_uc);
		more = (ImageView)mView.findViewById(R.id.imgbtn_home_more);
		mViewPager = (ViewPager)mView.findViewById(R.id.vp_home_ad)  ;
		dotContainer = (LinearLayout)mView.findViewById(R.id.ll_home_dot);
		dotContainer.setGravity(Gravity.CENTER);
		holiday = (LinearLayout)mView.findViewById(R.id.ll_home_holiday);
		groupbuy = (LinearLayout)mView.findViewById(R.id.ll_home_groupbuy);
		redpacket = (LinearLayout)mView.findViewById(R.id.ll_home_redpacket);
		point = (LinearLayout)mView.findViewById(R.id.ll_home_point);
		ticket = (LinearLayout)mView.findViewById(R.id.ll_home_ticket);
		ad = (ImageView)mView.findViewById(R.id.iv_home_ad);
		call = (LinearLayout)mView.findViewById(R.id.ll_home_call);
		voice = (LinearLayout)mView.findViewById(R.id.ll_home_voice);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		home.setOnClickListener(this);
		uc.setOnClickListener(this);
		uc.setOnTouchListener(TouchedAnimation.TouchDark);
		more.setOnClickListener(this);
		more.setOnTouchListener(TouchedAnimation.TouchDark);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOnTouchListener(this);
		holiday.setOnClickListener(this);
		groupbuy.setOnClickListener(this);
		redpacket.setOnClickListener(this);
		point.setOnClickListener(this);
		ticket.setOnClickListener(this);
		ad.setOnClickListener(this);
		call.setOnClickListener(this);
		voice.setOnClickListener(this);
		((MainActivity)getActivity()).setOnScrollOpenListener(this);
		((MainActivity)getActivity()).setOnScrollCloseListener(this);
		// The "userInfo" preferences hold LOGIN_FAIL, AUTO_LOGIN, USERNAME and PASSWORD.
		// LOGIN_FAIL is reset on each creation, so an earlier failure does not block auto-login
		// now.
		sp = ((MainActivity)getActivity()).getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		sp.edit().putBoolean("LOGIN_FAIL", false).commit();
		init();  //初始化
	}
	
	/**
	 * 初始化
	 */
	public void init(){
		// Requests under the VOLLEY tag are cancelled before the ads are requested; the reply
		// comes back through onJSONObjectRequestSucceed.
		if(!isAdLoaded){
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().ads_get_index_ads(this);
		}
		if(!isLoginLoaded){
			// Auto-login runs only if no attempt has failed since creation, the user is not logged
			// in, and auto-login is on. The saved username and password default to empty strings.
			if(!sp.getBoolean("LOGIN_FAIL", false)&&!CustomApplication.getInstance().isLoginStatus()&&sp.getBoolean("AUTO_LOGIN", false)){
				APICall.getInstance().member_login(this, sp.getString("USERNAME", ""), sp.getString("PASSWORD", ""));
			}
		}
		// Rotates ads every 5 seconds after a 5 second delay. onStop shuts this executor down and
		// onStart starts a new one.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),5, 5, TimeUnit.SECONDS);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start the executor from init is still running, so this check keeps a second
		// timer from being added.
		if (scheduledExecutorService.isShutdown()) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),5, 5, TimeUnit.SECONDS);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// After shutdown the periodic task does not run again, so the carousel stops until onStart
		// builds a new executor.
		scheduledExecutorService.shutdown();
	}
	
	/**
	 * Runs on the executor thread and only computes the next index. The page change is posted to
	 * the handler because the ViewPager must be changed on the UI thread.
	 */
	private class ScrollTask implements Runnable {// 定时任务
		public void run() {
			synchronized (mViewPager) {
				if (switchAdCount == 0) { // 广告尚未加载
					return;
				}
				// The index wraps around: with 3 ads and currentItem 2, the next is (2+1)%3 = 0.
				currentItem = (currentItem + 1) % switchAdCount;
				switchAdHandler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler switchAdHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message carries no data; the page comes from currentItem, read when the message
			// is handled.
			mViewPager.setCurrentItem(currentItem);// 切换当前显示的图片
		};
	};
	
	/**
	 * 填充HomeFragment广告viewpager视图
	 * @param jsonArray
	 */
	private void initViewsInViewPager(JSONArray jsonArray) {
		// Old pages and dots are cleared first, so a reload does not stack duplicates. The adapter
		// reads each item's img_src.
		mViewPager.removeAllViews(); 
		dotContainer.removeAllViews(); 
		mAdViewPagerAdapter = new AdViewPagerAdapter((MainActivity) getActivity(), jsonArray, "img_src");
		// Once this is non-zero, the timer starts advancing pages.
		switchAdCount = mAdViewPagerAdapter.getCount(); 
		mViewPager.setAdapter(mAdViewPagerAdapter);
		// One dot per page, and the first is selected to match page 0.
		for (int i = 0; i < switchAdCount; i++) {
			ImageView imageView = new ImageView((MainActivity) getActivity());
			if (i == 0) {
				imageView.setImageResource(R.drawable.home_dot_selected);
			} else {
				imageView.setImageResource(R.drawable.home_dot_unselected);
			}
			dotContainer.addView(imageView);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the timer in step with manual swipes, so rotation continues from the page the user
		// chose, and marks only that page's dot.
		currentItem = position;
		for (int i = 0; i < switchAdCount; i++) {
			if (i == position) {
				((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.home_dot_selected);
			} else {
				((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.home_dot_unselected);
			}
		}		
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (method.equals("ads_get_index_ads")) {
					// The loop bound comes from total_results. Item i adds its img_src, its type
					// as a string and its id to the parallel lists at index i.
					int count = jsonObject.getInt("total_results");
					JSONArray jsonArrayItems = jsonObject
							.getJSONArray("items");
					initViewsInViewPager(jsonArrayItems);
					for (int i = 0; i < count; i++) {
						imgUrlList
								.add(jsonArrayItems.getJSONObject(i).getString(
										"img_src"));
						typeList.add(jsonArrayItems.getJSONObject(i)
								.get("type").toString());
						idList.add(jsonArrayItems.getJSONObject(i).getInt("id"));
					}
					isAdLoaded = true;
				}else if(method.equals("lvyou_get_goods_detail")){
					// The reply to a detail request made by a carousel tap. Categories 67, 51 and
					// 65 each open their own detail screen; any other category opens the holiday
					// detail screen. The goods id was already stored on the singleton when the
					// request was sent.
					int categoryId = jsonObject.getJSONObject("items").getInt("category_id");
					if(categoryId==67){
						intent = new Intent((MainActivity)getActivity(), HolidayVisaDetailActivity.class);
					}else if(categoryId==51){
						intent = new Intent((MainActivity)getActivity(), GBuyDetailActivity.class);
					}else if(categoryId==65){
						intent = new Intent((MainActivity)getActivity(), GTicketDetailActivity.class);
					}else{
						intent = new Intent((MainActivity)getActivity(), HolidayDetailActivity.class);
					}
					this.startActivity(intent);
				}else if(method.equals("member_login")){
					// On a successful auto-login: stop the spinner started when the left panel
					// opened, put the logged-in panel into the left frame, and record the user id
					// and login status.
					LoadingView.stopLoading();
					UCLoginFragment ucLoginFragment = new UCLoginFragment();
					FragmentTransaction fragmentTransaction = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.leftframe_main, ucLoginFragment);
					fragmentTransaction.commit();
					CustomApplication.getInstance().setUserId(jsonObject.getJSONObject("items").getInt("userid"));
					CustomApplication.getInstance().setLoginStatus(true);
					isLoginLoaded = true;
				}
			}else{
				// Any status other than success counts as a login failure. Setting LOGIN_FAIL
				// stops further auto-login attempts until the fragment is created again.
				if(method.equals("member_login")){
					LoadingView.stopLoading();
					Toast.makeText(getActivity(),"登录失败", Toast.LENGTH_SHORT).show();
					sp.edit().putBoolean("LOGIN_FAIL", true).commit();
				}
			}
		} catch (JSONException e) {
			// Hands the exception to this fragment's own handler.
			onJSONException(e,method);
		}

	}

	@Override
	public void onJSONException(JSONException e, String method) {
		// Only login errors reach the user; a parse error in the ads or goods-detail reply is
		// ignored here.
		if(method.equals("member_login")){
			LoadingView.stopLoading();
			Toast.makeText(getActivity(),"登录失败", Toast.LENGTH_SHORT).show();
			sp.edit().putBoolean("LOGIN_FAIL", true).commit();
		}
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		// Same handling as a JSON error: only a failed login gets the toast and the LOGIN_FAIL
		// flag.
		if(method.equals("member_login")){
			LoadingView.stopLoading();
			Toast.makeText(getActivity(),"登录失败", Toast.LENGTH_SHORT).show();
			sp.edit().putBoolean("LOGIN_FAIL", true).commit();
		}
	}

	@Override
	public void onScrollOpen(SlidingView slidingView) {
		homeIsCenter = false;
		// Uses the same three conditions as init, so the spinner shows only while an auto-login
		// can be under way.
		if(!sp.getBoolean("LOGIN_FAIL", false)&&!CustomApplication.getInstance().isLoginStatus()&&sp.getBoolean("AUTO_LOGIN", false)){
			LoadingView.startLoading(getActivity(), 4);
			LoadingView.setMessage("正在登录...");
		}
	}

	@Override
	public void onScrollClose(SlidingView slidingView) {
		homeIsCenter = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While centered, the carousel asks its parent not to intercept, so horizontal drags swipe
		// ads instead of sliding panels.
		if(homeIsCenter){
			mViewPager.getParent().requestDisallowInterceptTouchEvent(true); // 请求ViewPage面板不要干涉触摸事件
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				down = new PointF();
				down.x = event.getX();
				down.y = event.getY();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				up = new PointF();
				up.x = event.getX();
				up.y = event.getY();
				// A tap is a down/up pair less than 5 pixels apart on both axes, for example down
				// (100,40) and up (103,42). The size check skips taps made before the ads load.
				if(Math.abs(up.x-down.x)<5&&Math.abs(up.y-down.y)<5&&currentItem<typeList.size()){ //所有的事件中，UP事件只有一次
					// Type "g" fetches the goods detail and stores its id; the reply then opens
					// the matching detail screen. Type "c" opens the filter screen directly, with
					// the ad's id as subject. Other types do nothing.
					if(typeList.get(currentItem).equals("g")){
						APICall.getInstance().lvyou_get_goods_detail(this,idList.get(currentItem));
						CustomApplication.getInstance().setGoodsId(idList.get(currentItem));
					}else if(typeList.get(currentItem).equals("c")){
						CustomApplication.getInstance().setProductFilterType(8);
						CustomApplication.getInstance().setHeaderType(2);
						CustomApplication.getInstance().setCategoryIdStr(Constant.CATEGORY_ID_STR[0]);
						CustomApplication.getInstance().setSubjectId(idList.get(currentItem));
						Intent intent = new Intent((MainActivity)getActivity(), FilterActivity.class);
						this.startActivity(intent);
					}
				}
			}
		}else if(!homeIsCenter){
			// With a side panel open, the parent may intercept, and a tap on the carousel only
			// brings the center back.
			mViewPager.getParent().requestDisallowInterceptTouchEvent(false); // 允许父视图拦截触摸事件
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				down = new PointF();
				down.x = event.getX();
				down.y = event.getY();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				up = new PointF();
				up.x = event.getX();
				up.y = event.getY();
				if(Math.abs(up.x-down.x)<5&&Math.abs(up.y-down.y)<5){ //所有的事件中，UP事件只有一次
					((MainActivity)getActivity()).showCenter();
					homeIsCenter = true;
				}
			}
		}
		// The result of the activity's handler is returned. If it is true, the event counts as
		// consumed and the ViewPager's own onTouchEvent is not called.
		return getActivity().onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// Most entries act only when the home panel is centered; otherwise the tap just recenters.
		switch(v.getId()){
		case R.id.iv_home_ad: //点击广告
			if(!homeIsCenter){
				((MainActivity)getActivity()).showCenter();
			}
			break;
		case R.id.main_home_layout: //点击首页区域
			isScrolling = true;
			((MainActivity)getActivity()).showCenter();
			homeIsCenter = true;
			break;
		// Toggles the left panel. Opening it shows the login spinner under the same auto-login
		// conditions as onScrollOpen.
		case R.id.imgbtn_home_uc: //点击UC按钮区域
			isScrolling = true;
			if(homeIsCenter){
				((MainActivity)getActivity()).showLeft(); //显示UC区域
				homeIsCenter = false;
				if(!sp.getBoolean("LOGIN_FAIL", false)&&!CustomApplication.getInstance().isLoginStatus()&&sp.getBoolean("AUTO_LOGIN", false)){
					LoadingView.startLoading(getActivity(), 4);
					LoadingView.setMessage("正在登录...");
				}
			}else{
				((MainActivity)getActivity()).showCenter();
				homeIsCenter = true;
			}
			break;
		// Toggles the right panel; unlike the left panel, no login spinner is involved.
		case R.id.imgbtn_home_more: //点击菜单按钮区域
			isScrolling = true;
			if(homeIsCenter){
				((MainActivity)getActivity()).showRight(); //显示菜单区域
				homeIsCenter = false;
			}else{
				((MainActivity)getActivity()).showCenter();
				homeIsCenter = true;
			}
			break;
		case R.id.ll_home_holiday: //点击度假按钮区域
			if(homeIsCenter){
				intent = new Intent((MainActivity)getActivity(), HolidayActivity.class);
				this.startActivity(intent);
			}else{
				((MainActivity)getActivity()).showCenter();
			}
			break;
		case R.id.ll_home_groupbuy: //点击团购按钮区域
			if(homeIsCenter){
				// Header type 1, a fixed header text and filter type 6 are written to the
				// singleton before the filter screen starts, because that screen reads them from
				// there.
				intent = new Intent((MainActivity)getActivity(), FilterActivity.class);
				CustomApplication.getInstance().setHeaderType(1);
				CustomApplication.getInstance().setHeaderText("旅游团购");
				CustomApplication.getInstance().setProductFilterType(6);
				startActivity(intent);
			}else{
				((MainActivity)getActivity()).showCenter();
			}
			break;
		case R.id.ll_home_redpacket: //点击红包按钮区域
			// Red packet and points need a login first. A logged-out tap opens login even while a
			// side panel is open.
			if(!CustomApplication.getInstance().isLoginStatus()){
				intent = new Intent((MainActivity)getActivity(),LoginActivity.class);
				startActivity(intent);
			}else{
				if(homeIsCenter){
					intent = new Intent((MainActivity)getActivity(), ShakeActivity.class);
					startActivity(intent);
				}else{
					((MainActivity)getActivity()).showCenter();
				}
			}
			break;
		case R.id.ll_home_point: //点击积分按钮区域
			if(!CustomApplication.getInstance().isLoginStatus()){
				intent = new Intent((MainActivity)getActivity(),LoginActivity.class);
				startActivity(intent);
			}else{
				if(homeIsCenter){
					intent = new Intent((MainActivity)getActivity(), CreditHomeActivity.class);
					startActivity(intent);
				}else{
					((MainActivity)getActivity()).showCenter();
				}
			}
			break;
		case R.id.ll_home_ticket: //点击机票按钮区域 
			if(homeIsCenter){
				intent = new Intent((MainActivity)getActivity(), FilterActivity.class);
				// Header type 2 and filter type 7. The keyword is cleared so a value left in the
				// singleton does not narrow this list.
				CustomApplication.getInstance().setHeaderType(2);
				CustomApplication.getInstance().setProductFilterType(7);
				CustomApplication.getInstance().setKeyword("");
				CustomApplication.getInstance().setFilterTab1Text("全部地区");
				startActivity(intent);
			}else{
				((MainActivity)getActivity()).showCenter();	
			}
			break;
		case R.id.ll_home_call: // 点击客服按钮区域
			if (homeIsCenter) { // 弹出拨打电话对话框
				CommonTools.dial(getActivity());
			} else {
				((MainActivity)getActivity()).showCenter(); // 返回主页
			}
			break;
		case R.id.ll_home_voice: // 点击语音按钮区域
			if(homeIsCenter){
				intent = new Intent((MainActivity)getActivity(),VoiceActivity.class);
				startActivity(intent);
			}else{
				((MainActivity)getActivity()).showCenter();	
			}
			break;
		}
	}
	
}
