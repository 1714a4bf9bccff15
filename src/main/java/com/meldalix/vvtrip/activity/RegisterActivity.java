/*
 * Checks the typed name and passwords locally, then sends a member_register request and waits for
 * one of the JSONObjectRequestListener callbacks. onClick validates the input, cancels pending
 * VOLLEY requests, sends the request and shows a loading view. Each callback hides the loading
 * view. It then finishes the screen on a success status, or shows a toast with the server's msg or
 * a generic failure text.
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

/**
 * Free registration with a user name and a password (typed twice). Opened with an empty intent
 * from the login screen and the not-logged-in user centre; on success the user logs in there.
 */
public class RegisterActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {
	private ImageButton back;
	private TextView title;
	private EditText username, pwd, repwd;
	private Button register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// init looks the views up by id, so it must run after setContentView.
		init();
	}

	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header2_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header2_title);
		title.setText("免费注册");
		username = (EditText) findViewById(R.id.et_register_username);
		pwd = (EditText) findViewById(R.id.et_register_passwd);
		repwd = (EditText) findViewById(R.id.et_register_repwd);
		register = (Button) findViewById(R.id.btn_register_submit);
		register.setOnTouchListener(TouchedAnimation.TouchDark);
		register.setOnClickListener(this);
	}

	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			LoadingView.stopLoading();
			// Any status other than success keeps the screen open, so the user can correct the
			// input and send it again.
			if (jsonObject.getString("status").equals("success")) {
				Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
				// Finishing returns to the screen that opened registration.
				finish();
			} else {
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}

	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
		// Failed requests and unreadable answers show the same text; the error detail is not
		// displayed.
		Toast.makeText(this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
	}

	public void onJSONException(JSONException e, String method) {
		LoadingView.stopLoading();
		Toast.makeText(this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header2_back:
			finish();
			break;
		case R.id.btn_register_submit:
			// The fields are read as typed, without trimming, only when submit is tapped.
			String strName = username.getText().toString();
			String strPwd = pwd.getText().toString();
			String strRepwd = repwd.getText().toString();
			// Only the first problem is reported; nothing is sent unless all checks pass.
			if ("".equals(strName)) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			} else if ("".equals(strPwd)) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!CommonTools.isValidPwd(strPwd)) {
				// Reached when the password is not 6 to 16 ASCII letters or digits, for example
				// abc12 (too short) or abc_1234 (underscore).
				Toast.makeText(this, "密码格式错误", Toast.LENGTH_SHORT).show();
			} else if (!strPwd.equals(strRepwd)) {
				// Checked only after the first password has passed the format check, so a mismatch
				// is the last problem reported.
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				APICall.getInstance().cancelAll("VOLLEY");
				APICall.getInstance().member_register(this, strName, strPwd);
				// The loading view is shown right after sending, and every callback hides it.
				LoadingView.startLoading(this, 4);
				LoadingView.setMessage("正在注册...");
			}
			break;
		}
	}
}
