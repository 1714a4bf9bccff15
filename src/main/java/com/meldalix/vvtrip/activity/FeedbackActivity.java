/*
 * Collects feedback text and a contact phone, then sends them through help_add_feedback. Checks
 * run in a fixed order: text, phone present, phone format, then login. The first failing check
 * shows a toast and stops. If the user is not logged in, LoginActivity opens and nothing is sent.
 * Tapping the service phone text opens the dialer with that text.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {
	private ImageButton back;
	private TextView title;
	private Button submit;
	private RadioButton advice;
	private Spinner category;
	private EditText content;
	private EditText phone;
	private TextView kefu;
	/**
	 * Shared by the login and dial branches of onClick.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("意见反馈");
		submit = (Button) findViewById(R.id.btn_header3_right);
		submit.setText("提交");
		submit.setOnTouchListener(TouchedAnimation.TouchDark);
		submit.setOnClickListener(this);
		advice = (RadioButton) findViewById(R.id.rdbtn_feedback_advice);
		category = (Spinner) findViewById(R.id.sp_feedback_kinds);
		content = (EditText) findViewById(R.id.et_feedback_detail);
		phone = (EditText) findViewById(R.id.et_feedback_phonenum);
		kefu = (TextView) findViewById(R.id.tv_feedback_kefuphone);
		kefu.setOnClickListener(this);
	}

	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// The activity closes only on a success status. Any other status, a network failure,
			// or a parse error shows the same retry toast and keeps the form filled in.
			if (jsonObject.getString("status").equals("success")) {
				Toast.makeText(FeedbackActivity.this, "提交成功！", Toast.LENGTH_LONG)
						.show();
				finish();
			} else {

				Toast.makeText(FeedbackActivity.this, "提交失败，请重试！",
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}
	}

	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(FeedbackActivity.this, "提交失败，请重试！", Toast.LENGTH_LONG)
				.show();
	}

	public void onJSONException(JSONException e, String method) {
		Toast.makeText(FeedbackActivity.this, "提交失败，请重试！", Toast.LENGTH_LONG)
				.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header3_back:
			finish();
			break;
		case R.id.btn_header3_right:
			// 判断以下用户输入的信息是否合法
			if (content.getText().toString().equals("")) {
				Toast.makeText(FeedbackActivity.this, "请输入建议!",
						Toast.LENGTH_SHORT).show();
			} else if (phone.getText().toString().equals("")) {
				Toast.makeText(FeedbackActivity.this, "请输入手机号!",
						Toast.LENGTH_SHORT).show();
			} else if (!CommonTools.isValidPhone(phone.getText().toString())) {
				Toast.makeText(FeedbackActivity.this, "输入的手机号码格式不对",
						Toast.LENGTH_SHORT).show();
			} else {
				String type;
				// 处理意见类型
				if (advice.isChecked()) {
					type = "Propose";
				} else {
					type = "complain";
				}

				// The entered text stays in the form, so after logging in the user can return and
				// press submit again.
				if (!CustomApplication.getInstance().isLoginStatus()) {
					Toast.makeText(FeedbackActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					intent = new Intent(FeedbackActivity.this,
							LoginActivity.class);
					startActivity(intent);
					
				} else {
					// 调用意见反馈接口
					APICall.getInstance().help_add_feedback(
							FeedbackActivity.this,
							CustomApplication.getInstance().getUserId(),
							content.getText().toString(),
							phone.getText().toString(),
							Integer.parseInt(Constant.CATEGORY_ID_STR[category
									.getSelectedItemPosition() + 1]), type);
				}

			}
			break;
		case R.id.tv_feedback_kefuphone:
			// ACTION_DIAL only opens the dialer with the number filled in. The user still has to
			// place the call.
			String phoneNumber = kefu.getText().toString();
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
			break;
		}
	}
}
