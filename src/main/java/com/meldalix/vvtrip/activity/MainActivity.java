/*
 * Builds the app's main screen as a three-panel sliding layout, with a left user panel, a center
 * home panel and a right panel of further content, and fills each panel with a fragment. onCreate
 * inflates the panels into the SlidingMenu and commits the first fragments. onStart then swaps the
 * left panel to the logged-in fragment when the application reports a login. Other code drives the
 * panels and listens for slide events through the public show and listener methods, which pass
 * straight to the SlidingMenu. The back key needs two presses within two seconds to exit.
 */
package com.meldalix.vvtrip.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.SlidingMenu;
import com.meldalix.vvtrip.custom.SlidingView;
import com.meldalix.vvtrip.fragment.HomeFragment;
import com.meldalix.vvtrip.fragment.MoreFragment;
import com.meldalix.vvtrip.fragment.UCLoginFragment;
import com.meldalix.vvtrip.fragment.UCNotLoginFragment;

public class MainActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	/**
	 * Shared by onCreate and onStart; a committed transaction cannot be reused, so each use begins
	 * a fresh one before assigning it here.
	 */
	private FragmentTransaction fragmentTransaction = null;

	/**
	 * 登录用户——左侧
	 */
	private UCLoginFragment ucLoginFragment = null;
	/**
	 * 未登录用户——左侧
	 */
	private UCNotLoginFragment ucNotLoginFragment = null;
	/**
	 * 首页——中间
	 */
	private HomeFragment homeFragment = null;
	/**
	 * 更多——右侧
	 */
	private MoreFragment moreFragment = null;

	/**
	 * Static, so it can be read without a reference to this activity; it is recomputed on every
	 * onCreate.
	 */
	public static int homeRetainWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 没有标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content is set.
		setContentView(R.layout.activity_main);

		// 初始化中间屏可见的区域的宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The visible width of the center panel while a side panel is open, which is the screen
		// width minus one side panel. For example, a 1080 px screen and a 270 px ucmore_width give
		// 810.
		homeRetainWidth = dm.widthPixels - (int) getResources().getDimension(R.dimen.ucmore_width);

		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingmenu_main);
		// 设置滑动的左右两屏的宽度
		mSlidingMenu.setViewWidth((int) getResources().getDimension(R.dimen.ucmore_width), (int) getResources()
				.getDimension(R.dimen.ucmore_width));

		mSlidingMenu.setRightView(getLayoutInflater().inflate(R.layout.main_right_frame, null));
		mSlidingMenu.setLeftView(getLayoutInflater().inflate(R.layout.main_left_frame, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(R.layout.main_center_frame, null));

		// 向左、中、右三个frame里添加fragment
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// UC用户未登录时的fragment
		ucNotLoginFragment = new UCNotLoginFragment();
		// The not-logged-in fragment always goes into the left frame first; onStart, which runs
		// after onCreate, may replace it at once.
		fragmentTransaction.replace(R.id.leftframe_main, ucNotLoginFragment);
		// 中间首页的fragment
		homeFragment = new HomeFragment();
		fragmentTransaction.replace(R.id.centerframe_main, homeFragment);
		// 其余内容的fragment
		moreFragment = new MoreFragment();
		fragmentTransaction.replace(R.id.rightframe_main, moreFragment);

		fragmentTransaction.commit();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so a login made on another screen shows up when the user returns
		// here; each run commits a new UCLoginFragment over whatever the left frame holds.
		if (CustomApplication.getInstance().isLoginStatus()) {
			// 向leftframe里添加UCLoginFrament
			ucLoginFragment = new UCLoginFragment();
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.leftframe_main, ucLoginFragment);

			fragmentTransaction.commit();
		}
	}

	public void showLeft() {
		mSlidingMenu.showLeftView();
	}

	public void showRight() {
		mSlidingMenu.showRightView();
	}

	public void showCenter() {
		mSlidingMenu.showCenterView();
	}

	public void setOnScrollOpenListener(SlidingView.OnScrollOpenListener onScrollOpenListener) {
		mSlidingMenu.setOnScrollOpenListener(onScrollOpenListener);
	}

	public void setOnScrollCloseListener(SlidingView.OnScrollCloseListener onScrollCloseListener) {
		mSlidingMenu.setOnScrollCloseListener(onScrollCloseListener);
	}

	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always lands here. A second press within
			// 2000 ms of the recorded time exits, and a later one restarts the two-second window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				CustomApplication.getInstance().exit();
			}
			// Consuming the back key keeps the default handling from finishing the activity on the
			// first press.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
