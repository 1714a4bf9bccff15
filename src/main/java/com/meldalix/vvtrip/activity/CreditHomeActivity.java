/*
 * Shows the signed-in member's points page and runs the daily sign-in. On start it fires three API
 * calls for total points, level and today's claimable points. Their replies come back to
 * onJSONObjectRequestSucceed and are routed by method name. Shaking the device or tapping the sign
 * button sends integral_member_register. A reply to that call vibrates the device and opens a
 * popup. The isRefresh flag lets only one sign-in run at a time. The fetch round repeats on each
 * onStart until a round ends with no failure. That is decided by comparing the request and
 * response counters held in CustomApplication.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditHomeActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {
	private ImageButton back;
	private TextView title;
	private ImageButton about;
	private TextView name;
	private TextView score;
	private TextView curLevel;
	private ProgressBar empty;
	private TextView fill;
	private TextView nextLevel;
	private ImageButton sign;
	private TextView getCredit;
	/**
	 * Set only by afterVolleyRequestFinished, once the response count equals the request count and
	 * no failure was seen. While it is true, onStart skips the refetch.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Reset at the start of each fetch round. Set by either failure callback, so one bad reply
	 * keeps the next onStart refetching.
	 */
	private boolean mOneOfAPIRespondFail;
	/**
	 * True while a sign-in request is pending or its popup is open; it blocks further shakes, and
	 * dismissing the popup, or a sign-in that fails or cannot be read, clears it.
	 */
	private boolean isRefresh;

	private SensorManager sensorManager;
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_credit_home);
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("积分商城");
		name = (TextView) findViewById(R.id.tv_credit_name);
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		name.setText(sp.getString("USERNAME", ""));
		score = (TextView) findViewById(R.id.tv_credit_score);
		about = (ImageButton) findViewById(R.id.im_credit_about);
		about.setOnTouchListener(TouchedAnimation.TouchDark);
		about.setOnClickListener(this);
		curLevel = (TextView) findViewById(R.id.tv_credit_level_now);
		empty = (ProgressBar) findViewById(R.id.pb_credit_empty);
		fill = (TextView) findViewById(R.id.tv_credit_fill);
		nextLevel = (TextView) findViewById(R.id.tv_credit_level_next);
		sign = (ImageButton) findViewById(R.id.im_credit_sign);
		sign.setOnTouchListener(TouchedAnimation.TouchDark);
		sign.setOnClickListener(this);
		getCredit = (TextView) findViewById(R.id.tv_credit_sign);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * 获取用户积分信息
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Without a network nothing is requested, and the views keep their layout text.
		if (CommonTools.isNetworkAvailable(this)) {
			if (!mAllAPIRespondSuccess) {
				mOneOfAPIRespondFail = false;
				// Drops pending tagged requests and zeroes both shared counters. Responses from
				// this round are then counted from zero against only this round's requests.
				APICall.getInstance().cancelAll("VOLLEY");
				CustomApplication.getInstance().setVolleyRequestCount(0);
				CustomApplication.getInstance().setVolleyResponseCount(0);
				APICall.getInstance().integral_get_member_integral(this,
						CustomApplication.getInstance().getUserId());
				APICall.getInstance().integral_get_member_level(this,
						CustomApplication.getInstance().getUserId());
				APICall.getInstance().integral_today_integral(this,
						CustomApplication.getInstance().getUserId());
			}
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// 判断传感器类型
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Each accelerometer event arrives here. A pending sign-in, or an open result
				// popup, makes every event a no-op.
				if (!isRefresh) {
					float x = event.values[SensorManager.DATA_X];
					float y = event.values[SensorManager.DATA_Y];
					float z = event.values[SensorManager.DATA_Z];
					int threshold = 12;// 加速度变化达到阀值
					// At rest, gravity puts about 9.8 on one axis, which is under 12, so a still
					// phone never triggers. A reading of (2, 14, 3) passes on y and sends the
					// sign-in.
					if (Math.abs(x) <= threshold
							&& Math.abs(y) <= threshold
							&& Math.abs(z) <= threshold) {
						return;
					}
					// Set before the request is sent, so later sensor events arriving before the
					// reply are ignored.
					isRefresh = true;
					APICall.getInstance().integral_member_register(
							CreditHomeActivity.this,
							CustomApplication.getInstance().getUserId());
				}

			}
		};

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onResume() {
		// The listener is registered only between onResume and onPause, so shakes count only while
		// this screen is in the foreground.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		super.onPause();
	}

	/**
	 * With isSign true the success layout shows curr and nxt. With false the success layout is
	 * hidden and error is shown instead. Touching the backdrop or the cancel button dismisses the
	 * popup. The dismiss listener clears isRefresh, which re-enables shaking.
	 */
	private void showPopupWindow(View view, String curr, String nxt,
			String error, Boolean isSign) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		final RelativeLayout rlLayout = (RelativeLayout) mLayoutInflater
				.inflate(R.layout.credit_popwindow, null);
		ImageButton pop_cancel = (ImageButton) rlLayout
				.findViewById(R.id.im_credit_pop_cancel);// 取消按钮
		TextView get = (TextView) rlLayout.findViewById(R.id.tv_credit_pop_get);// 获得积分
		TextView nget = (TextView) rlLayout
				.findViewById(R.id.tv_credit_pop_nexttime);// 下次领取
		RelativeLayout pop_back = (RelativeLayout) rlLayout
				.findViewById(R.id.rl_credit_pop_back);// 领到积分控件——背景
		RelativeLayout pop_suc = (RelativeLayout) rlLayout
				.findViewById(R.id.rl_credit_pop_success);// 领到积分控件
		RelativeLayout pop_fail = (RelativeLayout) rlLayout
				.findViewById(R.id.rl_credit_pop_fail);// 未领到积分控件
		TextView fail = (TextView) rlLayout.findViewById(R.id.tv_credit_pop_fail);// 未领到积分控件——文字
		if (isSign) {
			get.setText(curr);
			nget.setText(nxt);
		} else {
			pop_suc.setVisibility(View.GONE);
			pop_fail.setVisibility(View.VISIBLE);
			fail.setText(error);
		}

		// Full screen and focusable. A background drawable is set together with outside-touchable
		// so outside touches can close the popup.
		final PopupWindow pop = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setContentView(rlLayout);
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
		pop_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pop.dismiss();
				return true;
			}
		});

		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isRefresh = false;
			}
		});
		pop_cancel.setOnTouchListener(TouchedAnimation.TouchDark);// 设置点击后的效果
		pop_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	/**
	 * 获取下一个分阶
	 */
	private int getTotal(int points) {
		int total = 5000;
		if (points < 5001) {
			total = 5000;
		} else if (points < 10001) {
			total = 10000;
		} else if (points < 50001) {
			total = 50000;
		} else {
			total = 100000;
		}
		return total;
	}
	/* 处理服务器传回来信息 */
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (method.equals("integral_member_register")) {// 获取每日积分
					vibrator.vibrate(200);
					JSONObject items = jsonObject.getJSONObject("items");
					showPopupWindow(title.getRootView(),
							items.getString("integral"),
							items.getString("next_number"), "", true);
					// The current total is read back from the score view by stripping the points
					// suffix. This depends on the score having been set earlier as a number plus
					// that suffix. For example, "120积分" with 10 gained becomes "130积分",
					// "130/5000", and progress 130*100/5000 = 2.
					String scoreText = score.getText().toString();// 总积分
					String oldScoreText = scoreText.substring(0,
							scoreText.length() - "积分".length());
					int oldScore = Integer.parseInt(oldScoreText);// 原来的积分
					int integral = jsonObject.getJSONObject("items").getInt(
							"integral");// 本次获得的积分
					score.setText(String.valueOf(oldScore + integral) + "积分");
					int total = getTotal(oldScore + integral);//获取判断的总值
					fill.setText(String.valueOf(oldScore + integral) + "/" + total);
					// Integer division gives a whole percent from 0 to 100 while the sum stays at
					// or under 100000.
					empty.setProgress((oldScore + integral) * 100 / total);
				} else if (method.equals("integral_get_member_integral")) {// 获取积分
					int point = jsonObject.getJSONObject("items").getInt(
							"point");
					score.setText(String.valueOf(point) + "积分");
					int total = getTotal(point);
					fill.setText(String.valueOf(point) + "/" + total);
					empty.setProgress(point * 100 / total);
				} else if (method.equals("integral_get_member_level")) {// 获取等级
					int level = jsonObject.getJSONObject("items").getInt(
							"level");
					// Below level 4 the next label is level+1, so 2 shows V2 to V3. Level 4 and
					// above shows the same level at both ends.
					if (level < 4) {
						curLevel.setText("V" + level);
						nextLevel.setText("V" + (level + 1));
					} else {
						curLevel.setText("V" + level);
						nextLevel.setText("V" + level);
					}
				} else if (method.equals("integral_today_integral")) {// 获取今日可领积分
					getCredit.setText("今日可领"
							+ jsonObject.getJSONObject("items").getString(
									"point") + "积分");
				}
			} else {
				// A non-success reply to the sign-in shows the server's msg in the failure popup.
				// For the three fetches, a non-success status updates no view and does not mark
				// the round as failed.
				if (method.equals("integral_member_register")) {
					vibrator.vibrate(200);
					showPopupWindow(title.getRootView(), "", "",
							jsonObject.getString("msg"), false);
				}
			}

		} catch (JSONException e) {
			onJSONException(e, method);
		}
		// Sign-in replies are counted here too, not only the three fetches.
		CustomApplication.getInstance().setVolleyResponseCount(
				(CustomApplication.getInstance().getVolleyResponseCount() + 1));
		afterVolleyRequestFinished();
	}

	/**
	 * Marks the fetch round as failed. For the sign-in it also clears isRefresh, so a later shake
	 * can try again.
	 */
	public void onJSONException(JSONException e, String method) {
		/*
		 * 异常处理，如果出现异常视为获取数据失败
		 */
		mOneOfAPIRespondFail = true;
		if (method.equals("integral_member_register"))
			isRefresh = false;
		afterVolleyRequestFinished();
	}

	/**
	 * 如果出现错误则视作获取数据失败
	 */
	public void onJSONObjectRequestFailed(String error, String method) {
		mOneOfAPIRespondFail = true;
		if (method.equals("integral_member_register"))
			isRefresh = false;
		CustomApplication.getInstance().setVolleyResponseCount(
				(CustomApplication.getInstance().getVolleyResponseCount() + 1));
		afterVolleyRequestFinished();
	}

	/**
	 * 记录API是否全部响应成功
	 */
	private void afterVolleyRequestFinished() {
		if (CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication
				.getInstance().getVolleyResponseCount()) {
			if (mOneOfAPIRespondFail)
				mAllAPIRespondSuccess = false;
			else
				mAllAPIRespondSuccess = true;
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header4_back:
			finish();
			break;
		case R.id.im_credit_about:
			// Opens HtmlActivity in mode 1, with the FAQ list URL built from the API base URL.
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "积分商城介绍");
			intent.putExtra("mode", 1);
			intent.putExtra("content",
					APICall.getInstance().getApiBaseUrl() + "/help/get_FAQ_list");// 积分商城介绍
			startActivity(intent);
			break;
		case R.id.im_credit_sign:
			// The button sends the same sign-in request as a shake and sets the same flag, so a
			// shake will not send a second request while this one is pending.
			isRefresh = true;
			APICall.getInstance().integral_member_register(
					CreditHomeActivity.this,
					CustomApplication.getInstance().getUserId());
			break;
		}
	}
}
