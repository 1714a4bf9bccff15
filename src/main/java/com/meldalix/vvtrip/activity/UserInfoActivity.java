/*
 * Shows and edits the signed-in member's profile: the login name from the "userInfo" preferences,
 * and the real name, phone and email from the server. onStart fetches member info through APICall
 * until one fetch succeeds. The header button switches between view and edit mode, and its label,
 * "编辑" or "保存", is the only record of the mode. changeInfo reads that label to decide whether to
 * unlock the fields or to check and send them. Both requests report to onJSONObjectRequestSucceed,
 * which tells them apart by the method name.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity implements
		JSONObjectRequestListener, OnClickListener
{
	/**
	 * Set only when member_get_member_info succeeds, so each onStart requests again until then.
	 */
	private boolean isLoaded;
	private ImageButton back;
	private TextView title, login;
	private Button edit;
	private EditText real, phone, email;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_info);
		init();
	}

	private void init()
	{
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);

		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("个人资料");

		edit = (Button) findViewById(R.id.btn_header3_right);
		edit.setOnTouchListener(TouchedAnimation.TouchDark);
		edit.setOnClickListener(this);
		edit.setText("编辑");

		login = (TextView) findViewById(R.id.tv_userinfo_login);
		real = (EditText) findViewById(R.id.et_userinfo_real);
		phone = (EditText) findViewById(R.id.et_userinfo_phone);
		email = (EditText) findViewById(R.id.et_userinfo_email);
		// Opens ChangePasswordActivity on top of this screen.
		findViewById(R.id.tv_userinfo_changepwd).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (!isLoaded)
		{
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().member_get_member_info(this,
					CustomApplication.getInstance().getUserId());
		}
	}

	/**
	 * type is the current button label; the first branch enters edit mode, and any other label is
	 * treated as a save attempt.
	 */
	private void changeInfo(String type)
	{
		if (type == "编辑")
		{
			edit.setText("保存");
			real.setEnabled(true);
			phone.setEnabled(true);
			email.setEnabled(true);
			real.setBackgroundResource(R.drawable.edittext_highlight);
			phone.setBackgroundResource(R.drawable.edittext_highlight);
			email.setBackgroundResource(R.drawable.edittext_highlight);
		} else
		{
			String mRealname = real.getText().toString();
			String mPhone = phone.getText().toString();
			String mEmail = email.getText().toString();

			// Empty fields stop the save first; only then are email and phone checked by
			// CommonTools, and only a passing form is sent. After a rejected form the screen stays
			// in edit mode with the label still "保存".
			if (mRealname.equals("") || mPhone.equals("") || mEmail.equals(""))
				Toast.makeText(UserInfoActivity.this, "填写的信息不完整!", 1000).show();
			else
			{
				if (!CommonTools.isValidEmail(mEmail)
						|| !CommonTools.isValidPhone(mPhone))
					Toast.makeText(UserInfoActivity.this, "手机号码或邮箱格式不正确!",
							1000).show();
				else
				{
					APICall.getInstance().cancelAll("VOLLEY");
					// Edit mode is left as it is here; the fields are locked again only when the
					// success reply for member_modify_info arrives.
					APICall.getInstance().member_modify_info(this,
							CustomApplication.getInstance().getUserId(),
							mRealname, mPhone, mEmail);
				}
			}

		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method)
	{
		try
		{
			String status = jsonObject.getString("status");
			if (status.equals("success"))
			{
				if (method.equals("member_get_member_info"))
				{
					JSONObject items = jsonObject.getJSONObject("items");
					SharedPreferences userInfoStorage = getSharedPreferences(
							"userInfo", Context.MODE_PRIVATE);
					// The login name comes from local storage, not from the reply, and falls back
					// to an empty string.
					login.setText(userInfoStorage.getString("USERNAME", ""));
					real.setText(items.getString("member_name"));
					email.setText(items.getString("email"));
					phone.setText(items.getString("mobile"));
					isLoaded = true;
				} else if (method.equals("member_modify_info"))
				{
					// Reverses the edit-mode changes, so the next tap on the button enters edit
					// mode again.
					edit.setText("编辑");
					real.setEnabled(false);
					phone.setEnabled(false);
					email.setEnabled(false);
					real.setBackgroundResource(R.color.transparent);
					phone.setBackgroundResource(R.color.transparent);
					email.setBackgroundResource(R.color.transparent);
					Toast.makeText(UserInfoActivity.this, "保存信息成功!", 1000).show();
				}
			} else
			{
				// A non-success reply must carry msg; if it is missing, getString throws and
				// onJSONException shows the exception instead.
				String msg = jsonObject.getString("msg");
				Toast.makeText(UserInfoActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e)
		{
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONException(JSONException e, String method)
	{
		Toast.makeText(UserInfoActivity.this, e.toString(), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method)
	{
		Toast.makeText(UserInfoActivity.this, error.toString(),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View view)
	{
		// The back button and the header button share this handler and are told apart by view id.
		switch (view.getId())
		{
		case R.id.imgbtn_header3_back:
			finish();
			break;

		case R.id.btn_header3_right:
			changeInfo(edit.getText().toString());
			break;

		default:
			break;
		}
	}

}
