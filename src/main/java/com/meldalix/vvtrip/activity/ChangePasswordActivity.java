/*
 * Changes the signed-in user's password. The old, new and repeated passwords are checked locally,
 * in a fixed order, before one request goes to APICall.member_modify_password. This activity is
 * passed as the request listener, so the server's answer comes back through the three
 * JSONObjectRequestListener callbacks. Those callbacks only show toasts. The screen stays open
 * after success as well as after failure.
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
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements JSONObjectRequestListener, View.OnClickListener {

	/**************************************************************界面**************************************************************/
	private ImageButton back;
	private TextView title;
	/**
	 * The old and new passwords must pass isValidPwd. The repeat is only compared for equality
	 * with the new one.
	 */
	private EditText oldpwd, newpwd, repwd;
	private Button submit;
	/**************************************************************重写父类方法**************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_password);
		init();
	}
	/**************************************************************初始化**************************************************************/
	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("修改密码");
		oldpwd = (EditText) findViewById(R.id.et_change_old);
		newpwd = (EditText) findViewById(R.id.et_change_new);
		repwd = (EditText) findViewById(R.id.et_change_repwd);
		submit = (Button) findViewById(R.id.btn_change_submit);
		submit.setOnTouchListener(TouchedAnimation.TouchDark);
		submit.setOnClickListener(this);
	}
	
	/**************************************************************回调监听**************************************************************/
	//JSONObjectRequestListener
	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String method) {
		try {
			if (response.getString("status").equals("success")) {
				Toast.makeText(ChangePasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ChangePasswordActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// Parse errors go to this activity's onJSONException.
			onJSONException(e, method);
		}
	}
	
	/**
	 * Shows one fixed failure text; the error string and method name are ignored.
	 */
	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(ChangePasswordActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the same text as a request failure, so the user cannot tell a parse error from a
	 * network error.
	 */
	@Override
	public void onJSONException(JSONException e, String method) {
		Toast.makeText(ChangePasswordActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
	}
	
	//OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header4_back:
			ChangePasswordActivity.this.finish();
			break;
		case R.id.btn_change_submit:
			String strOldpwd = oldpwd.getText().toString();
			String strNewpwd = newpwd.getText().toString();
			String strRepwd = repwd.getText().toString();
			// The first failed check wins. For example, a valid old password with an empty new one
			// shows "请输入新密码". The repeat is checked last, after the new password has passed its
			// format check.
			if ("".equals(strOldpwd)) {
				Toast.makeText(ChangePasswordActivity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
			} else if (!CommonTools.isValidPwd(strOldpwd)) {
				Toast.makeText(ChangePasswordActivity.this, "旧密码格式错误", Toast.LENGTH_SHORT).show();
			} else if ("".equals(strNewpwd)) {
				Toast.makeText(ChangePasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
			} else if (!CommonTools.isValidPwd(strNewpwd)) {
				Toast.makeText(ChangePasswordActivity.this, "新密码格式错误", Toast.LENGTH_SHORT).show();
			} else if ("".equals(strRepwd)) {
				Toast.makeText(ChangePasswordActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
			} else if (!strNewpwd.equals(strRepwd)) {
				Toast.makeText(ChangePasswordActivity.this, "新密码两次输入不一致", Toast.LENGTH_SHORT).show();
			} else {
				// Pending calls under the "VOLLEY" tag are cancelled before the new request is
				// sent.
				APICall.getInstance().cancelAll("VOLLEY");
				// The user id comes from CustomApplication, so a user must be signed in. Only the
				// old and new strings are sent; the repeat stays on the device.
				APICall.getInstance().member_modify_password(this, CustomApplication.getInstance().getUserId(), strOldpwd, strNewpwd);
			}
			break;
		}
	}
}
