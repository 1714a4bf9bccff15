/*
 * Logs the user in from a form pre-filled from the "userInfo" preferences, which hold a saved
 * username, password and auto-login switch. A tap on the login button validates the two fields,
 * saves them, sends the login request and shows the loading view. On success the reply's user id
 * and a logged-in flag go into the application object and the screen finishes, returning to
 * whichever screen opened it. A non-success reply shows the server's `msg`; the other links open
 * the registration and password-recovery screens.
 */
package com.meldalix.vvtrip.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.SwitchButton;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements JSONObjectRequestListener,View.OnClickListener {
	
	private ImageButton back;
	private TextView title;
	private Button login;
	private RelativeLayout free, fast, forget;
	private EditText username, pwd;
	
	private SharedPreferences sp;
	private SwitchButton sbtn;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		init();
	}
	
	private void init() {
		// Private preferences file read by this screen under the keys `USERNAME`, `PASSWORD` and
		// `AUTO_LOGIN`.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		back = (ImageButton) findViewById(R.id.imgbtn_header2_back);
		title = (TextView) findViewById(R.id.tv_header2_title);
		username = (EditText) findViewById(R.id.et_login_username);
		username.setText(sp.getString("USERNAME", ""));
		pwd = (EditText) findViewById(R.id.et_login_passwd);
		pwd.setText(sp.getString("PASSWORD", ""));
		
		sbtn = (SwitchButton) findViewById(R.id.sb_login_switch);
		sbtn.setChecked(sp.getBoolean("AUTO_LOGIN", false));
		// The switch state is saved as soon as it is toggled, whether or not a login follows.
		sbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				sp.edit().putBoolean("AUTO_LOGIN", isChecked).commit();
			}	
		});
		login = (Button) findViewById(R.id.btn_login_log);
		free = (RelativeLayout) findViewById(R.id.rl_login_free);
		fast = (RelativeLayout) findViewById(R.id.rl_login_fast);
		forget = (RelativeLayout) findViewById(R.id.rl_login_forget);
		
		title.setText("登录/注册");
		back.setOnClickListener(this);
		login.setOnClickListener(this);
		free.setOnClickListener(this);
		fast.setOnClickListener(this);
		forget.setOnClickListener(this);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		login.setOnTouchListener(TouchedAnimation.TouchDark);
	}
	
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String requestMethod) {
		try {
			if(jsonObject.getString("status").equals("success")) {
				System.out.println(jsonObject.getJSONObject("items").getInt("userid")+"");
				LoadingView.stopLoading();
				// If `items` or `userid` is missing, `getJSONObject` or `getInt` throws before the
				// login flag is set, and the exception path only stops the loading view without
				// any message.
				CustomApplication.getInstance().setUserId(jsonObject.getJSONObject("items").getInt("userid"));
				CustomApplication.getInstance().setLoginStatus(true);
				// Finishing returns to the screen that started login, such as the visa detail,
				// where the login flag is read on the next tap.
				finish();
			} else {
				LoadingView.stopLoading();
				// A non-success reply without a `msg` field throws here and ends in
				// `onJSONException`, so no toast is shown.
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch(JSONException e) {
			onJSONException(e, requestMethod); 
		}
	}

	@Override
	public void onJSONException(JSONException e, String requestMethod) {
		LoadingView.stopLoading();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String requestMethod) {
		LoadingView.stopLoading();
	}
	
	@Override
	public void onClick(View v) {
		// A fresh `Intent` is made on every click but is used only by the three navigation cases.
		intent = new Intent();
		switch(v.getId()) {
			case R.id.btn_login_log: {
				String strName = username.getText().toString();
				String strPwd = pwd.getText().toString();
				// Only exactly empty fields are rejected; input made of spaces passes to the
				// request.
				if("".equals(strName)) {
					Toast.makeText(this, "请输入登录名", Toast.LENGTH_SHORT).show();
				} else if ("".equals(strPwd)) {
					Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					// The username is saved before the request is sent, so it is kept even if the
					// login fails.
					sp.edit().putString("USERNAME", strName).commit();
					// The password is kept only when auto-login, which sends it, is on.
					if(sbtn.isChecked()) {
						sp.edit().putString("PASSWORD", strPwd).commit();
					} else {
						sp.edit().remove("PASSWORD").commit();
					}
					APICall.getInstance().cancelAll("VOLLEY");
					APICall.getInstance().member_login(this, strName, strPwd);
					// The context and the loading view are set up after the request is queued;
					// this works because the reply is delivered on the main thread only after this
					// handler returns.
					CustomApplication.getInstance().setCurActivityContext(this);
					LoadingView.startLoading(this, 4);
					LoadingView.setMessage("正在登录...");
				}
				break;
			}
			case R.id.rl_login_free: {
				intent.setClass(this, RegisterActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rl_login_fast: {
				intent.setClass(this, FastRegisterActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rl_login_forget: {
				intent.setClass(this, ForgetPasswordActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.imgbtn_header2_back: {
				finish();
				break;
			}
		}
	}
}
