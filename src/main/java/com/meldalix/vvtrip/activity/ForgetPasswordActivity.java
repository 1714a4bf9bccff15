/*
 * Takes a phone number for password recovery. Tapping find checks the number, cancels pending
 * tagged requests, calls member_send_verification_code, and shows a loading view. Each reply
 * callback stops the loading view and shows a toast. A success status shows a fixed notice and
 * nothing more happens.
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

public class ForgetPasswordActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {
	private ImageButton back;
	private TextView title;
	private EditText phone;
	private Button find;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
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
		title.setText("找回密码");
		phone = (EditText) findViewById(R.id.et_forgetpwd_phone);
		find = (Button) findViewById(R.id.btn_forgetpwd_find);
		find.setOnTouchListener(TouchedAnimation.TouchDark);
		find.setOnClickListener(this);

	}

	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// Only "status" is checked. A non-success reply shows the server's msg, and the
			// loading view is stopped on both branches.
			if (jsonObject.getString("status").equals("success")) {
				LoadingView.stopLoading();
				Toast.makeText(ForgetPasswordActivity.this, "此功能暂不开放",
						Toast.LENGTH_SHORT).show();
			} else {
				LoadingView.stopLoading();
				Toast.makeText(ForgetPasswordActivity.this,
						jsonObject.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}

	/**
	 * A network failure and an unreadable reply share the same retry toast.
	 */
	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
		Toast.makeText(ForgetPasswordActivity.this, "短信发送失败，请重试",
				Toast.LENGTH_SHORT).show();

	}

	public void onJSONException(JSONException e, String method) {
		LoadingView.stopLoading();
		Toast.makeText(ForgetPasswordActivity.this, "短信发送失败，请重试",
				Toast.LENGTH_SHORT).show();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header2_back:
			finish();
			break;
		case R.id.btn_forgetpwd_find:
			String phoneNumber = phone.getText().toString();
			// An empty number gets its own prompt before the format check. Each failed check
			// breaks out before any request is sent.
			if ("".equals(phoneNumber)) {
				Toast.makeText(ForgetPasswordActivity.this, "请输入手机号码",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (!CommonTools.isValidPhone(phoneNumber)) {
				Toast.makeText(ForgetPasswordActivity.this, "输入的手机号码格式不正确",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 调用找回密码的接口(获取验证码接口)
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().member_send_verification_code(
					ForgetPasswordActivity.this, phoneNumber);
			// Loading starts after the request is issued. Every callback stops it.
			LoadingView.startLoading(ForgetPasswordActivity.this, 4);
			LoadingView.setMessage("请稍后...");
			break;
		}
	}
}
