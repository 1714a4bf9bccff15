/*
 * Requests quick registration for a phone number. Tapping the submit button checks the number,
 * cancels pending tagged requests, calls member_quick_register with this activity as the listener,
 * and shows a loading view. Each of the three reply callbacks stops the loading view and shows a
 * toast, whether the result is success, the server's msg, or a retry prompt.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FastRegisterActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {
	private ImageButton back;
	private TextView title;
	private EditText phone;
	private Button en;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fast_register);
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header2_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header2_title);
		title.setText("快速注册");
		phone = (EditText) findViewById(R.id.et_fastenroll_phone);
		en = (Button) findViewById(R.id.btn_fastenroll_en);
		en.setOnTouchListener(TouchedAnimation.TouchDark);
		en.setOnClickListener(this);
	}

	/**
	 * Only the "status" field decides the outcome. On success the user is told to log in by
	 * following the SMS. Otherwise the server's msg is shown as it is.
	 */
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				LoadingView.stopLoading();
				Toast.makeText(FastRegisterActivity.this, "收到短信后，请按照短信内容进行登录",
						Toast.LENGTH_SHORT).show();
			} else {
				LoadingView.stopLoading();
				Toast.makeText(FastRegisterActivity.this,
						jsonObject.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}

	/**
	 * A network failure and an unreadable reply both end the same way: the loading view stops and
	 * a retry toast appears.
	 */
	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
		Toast.makeText(FastRegisterActivity.this, "短信发送失败，请重试",
				Toast.LENGTH_SHORT).show();

	}

	public void onJSONException(JSONException e, String method) {
		LoadingView.stopLoading();
		Toast.makeText(FastRegisterActivity.this, "短信发送失败，请重试",
				Toast.LENGTH_SHORT).show();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header2_back:
			finish();
			break;
		case R.id.btn_fastenroll_en:
			String phoneNumber = phone.getText().toString();
			// Emptiness is checked before format, so an empty field gets its own prompt. Each
			// failed check breaks out of the switch before any request is sent.
			if ("".equals(phoneNumber)) {
				Toast.makeText(FastRegisterActivity.this, "请输入手机号码",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (!CommonTools.isValidPhone(phoneNumber)) {
				Toast.makeText(FastRegisterActivity.this, "输入的手机号码格式不正确",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 直接调用快速注册接口
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().member_quick_register(
					FastRegisterActivity.this, phoneNumber);
			// Loading starts after the call is issued. Every reply callback stops it.
			LoadingView.startLoading(FastRegisterActivity.this, 4);
			LoadingView.setMessage("正在快速注册...");
			break;
		}
	}
}
