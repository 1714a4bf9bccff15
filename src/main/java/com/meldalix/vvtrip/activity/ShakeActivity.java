/*
 * Runs a shake-to-win red-packet screen. onResume registers an accelerometer listener and onPause
 * removes it. A shake stronger than the threshold on any axis asks the server how many draws the
 * user has left today. If the count is positive, a second request fetches the draw result. Both
 * replies reach onJSONObjectRequestSucceed by tag, and each swaps the start panel for the result
 * panel. A win saves the goods id on CustomApplication and its category in categoryId, which the
 * "go" button uses to pick a detail screen.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shake sends one red-packet request. Further shakes are ignored until the "go" button or a
 * failed request resets isRefresh.
 */
public class ShakeActivity extends Activity implements
		JSONObjectRequestListener, OnClickListener {

	private ImageButton back;

	private TextView title;

	/**
	 * resultImageView shows the win or lose picture; gif holds the animated hint shown before a
	 * shake.
	 */
	private ImageView resultImageView, gif;

	private TextView resultTextView;

	private Button go;

	/**
	 * Set on the first shake over the threshold. It is cleared in the btn_shake_go click and when a
	 * request fails.
	 */
	private boolean isRefresh;

	/**
	 * Vibrates for 200 ms each time a result or the limit message is shown.
	 */
	private Vibrator vibrator;

	/**
	 * The category of the last draw's win. It is 0 before any win and after a lost draw, and then
	 * the "go" button opens no screen.
	 */
	private int categoryId;

	private Intent intent;

	/**
	 * The start panel is visible before a shake and the finish panel after. The bottom row dials a
	 * phone number through CommonTools.dial.
	 */
	private LinearLayout startLinearLayout, finishLinearLayout,
			bottomLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shake);

		initView();

	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.imgbtn_header2_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header2_title);
		title.setText("抢红包");

		// 摇一摇前
		startLinearLayout = (LinearLayout) findViewById(R.id.ll_shake_start);
		startLinearLayout.setVisibility(View.VISIBLE);
		gif = (ImageView) findViewById(R.id.iv_shake_gif);
		// The view's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) gif
				.getBackground();
		animationDrawable.start();

		// 摇一摇后
		finishLinearLayout = (LinearLayout) findViewById(R.id.ll_shake_finish);
		finishLinearLayout.setVisibility(View.GONE);
		resultImageView = (ImageView) findViewById(R.id.iv_shake_result);
		resultTextView = (TextView) findViewById(R.id.tv_shake_result);
		go = (Button) findViewById(R.id.btn_shake_go);
		go.setOnTouchListener(TouchedAnimation.TouchDark);
		go.setOnClickListener(this);

		//底部电话
		bottomLinearLayout = (LinearLayout) findViewById(R.id.ll_shake_call);
		bottomLinearLayout.setOnClickListener(this);

		// 重力感应的系统服务类
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// 可以震动后，拿到系统服务的震动器实例
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

	}

	// 监听器
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// While the gate is set, readings are dropped, so one long shake sends one request.
			if (!isRefresh) {
				float[] values = event.values;
				float x = values[0]; // left/right
				float y = values[1]; // top/bottom
				float z = values[2]; // back/front

				// The accelerometer reading includes gravity, about 9.8 on the axis facing down. A
				// phone lying still gives z near 9.8 and does not trigger, while a shake reaching
				// x = 13 does.
				int threshold = 12; // 阈值
				if (Math.abs(x) > threshold || Math.abs(y) > threshold
						|| Math.abs(z) > threshold) {

					// Pending requests under the "VOLLEY" tag are cancelled before the new check
					// is sent.
					APICall.getInstance().cancelAll("VOLLEY");

					// 判断是否进行摇红包操作
					APICall.getInstance().pocket_get_today_pocket_new(
							ShakeActivity.this,
							CustomApplication.getInstance().getUserId());
					isRefresh = true;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// 传感器管理器
	private SensorManager sensorManager;

	@Override
	protected void onResume() {
		super.onResume();

		if (sensorManager != null) {
			// Normal delay rate; the listener gets readings only between onResume and onPause.
			sensorManager.registerListener(sensorEventListener, // 监听器
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), // 类型：加速度
					SensorManager.SENSOR_DELAY_NORMAL // 敏感度：中
			);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String requestTag) {
		try {
			if (response.getString("status").equals("success")) {
				if (requestTag
						.equals("pocket_get_today_pocket_new")) {
					JSONObject items = response.getJSONObject("items");

					int newPocketCount = items.getInt("new_pocket_count"); // 返回值

					// Zero or fewer draws shows the limit message and hides "go". isRefresh stays
					// set, so no later shake sends a request while this screen stays open.
					if (newPocketCount > 0) {
						APICall.getInstance().pocket_pocket_result(
								ShakeActivity.this,
								CustomApplication.getInstance().getUserId());
					} else {
						vibrator.vibrate(200);
						startLinearLayout.setVisibility(View.GONE);
						finishLinearLayout.setVisibility(View.VISIBLE);
						resultImageView
								.setBackgroundResource(R.drawable.shake_disappoint);
						resultTextView.setText("您今天抢红包次数已达上限哦！");
						go.setVisibility(View.GONE);
					}
				} else if (requestTag
						.equals("pocket_pocket_result")) {
					vibrator.vibrate(200);
					startLinearLayout.setVisibility(View.GONE);
					finishLinearLayout.setVisibility(View.VISIBLE);
					JSONObject items = response.getJSONObject("items");
					JSONObject result = items.getJSONObject("result");// 返回值

					// Only a result of 1 counts as a win; any other value takes the losing path
					// and clears categoryId.
					if (result.getInt("result") == 1) {
						resultImageView
								.setBackgroundResource(R.drawable.shake_coupon);
						resultTextView.setText("恭喜您！抢到为为旅游"
								+ result.getString("goods_name") + "!");
						// Kept for onClick, which maps this id to a detail activity.
						categoryId = result.getInt("category_id");
						CustomApplication.getInstance().setGoodsId(
								result.getInt("goods_id"));
						go.setText("去查看");
					} else {
						resultImageView
								.setBackgroundResource(R.drawable.shake_disappoint);
						resultTextView.setText("差一点就抢到红包了哦，别气馁，继续加油！");
						categoryId = 0;
						go.setText("确定");
					}
				}
			} else {
				// A non-success status clears the gate so the next shake can retry.
				isRefresh = false;
				Toast.makeText(this, response.getString("msg"),
						Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			onJSONException(e, requestTag);
		}

	}

	@Override
	public void onJSONException(JSONException e, String requestTag) {
		// Parse failures also clear the gate, the same as request failures below.
		isRefresh = false;
		Toast.makeText(this, "API调用失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String errorString, String requestTag) {
		isRefresh = false;
		Toast.makeText(this, "API调用失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header2_back:
			finish();
			break;
		case R.id.btn_shake_go:
			// Clears the gate and restores the start panel, so the next shake starts a new draw.
			isRefresh = false;
			startLinearLayout.setVisibility(View.VISIBLE);
			finishLinearLayout.setVisibility(View.GONE);
			intent = new Intent(ShakeActivity.this, FilterActivity.class);
			// Opens the screen of the won goods' category. After a lost draw it only resets.
			if (categoryId == 34 || categoryId == 81) { // 自由行，跟团游
				intent = new Intent(ShakeActivity.this,
						HolidayDetailActivity.class);
			} else if (categoryId == 67) { // 签证
				intent = new Intent(ShakeActivity.this,
						HolidayVisaDetailActivity.class);
			} else if (categoryId == 51) { // 旅游团购
				intent = new Intent(this, GBuyDetailActivity.class);
			} else if (categoryId == 65) { // 全球门票
				intent = new Intent(this, GTicketDetailActivity.class);
			} else { // 度假产品
				intent = new Intent(ShakeActivity.this,
						HolidayDetailActivity.class);
			}
			if (categoryId != 0) {
				startActivity(intent);
			}
			break;
		case R.id.ll_shake_call:
			// Dialing is handed to CommonTools.dial.
			CommonTools.dial(this);
			break;
		default:
			break;
		}
	}
}
