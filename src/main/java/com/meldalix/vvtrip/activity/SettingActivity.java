/*
 * Settings screen with two switches, push messages and data saving, stored under PUSH_MSG and
 * SAVE_USAGE in the "userInfo" preferences, plus a clear-cache row. Turning a switch on saves true
 * at once. Turning it off only opens a confirm dialog, numbered 1 for push and 2 for data saving.
 * onOkClicked then saves false, and onCancelClicked flips the switch back on. Dialog 3 confirms
 * cache clearing.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldalix.vvtrip.custom.DataCleanManager;
import com.meldalix.vvtrip.custom.Dialog;
import com.meldalix.vvtrip.custom.SwitchButton;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.Dialog1Listener;

public class SettingActivity extends Activity implements
		OnCheckedChangeListener, OnClickListener, Dialog1Listener {

	private TextView title;

	private ImageButton back;

	private RelativeLayout clearCache;

	private SwitchButton pushMsg, saveUsage;

	// 存储用户的sp对象
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		init();

	}

	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);

		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("设置");

		// Either key reads as true when it has never been written.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		// 接收推送消息
		pushMsg = (SwitchButton) findViewById(R.id.sb_set_tui);
		pushMsg.setOnCheckedChangeListener(this);
		pushMsg.setChecked(sp.getBoolean("PUSH_MSG", true));

		// 省下流量
		saveUsage = (SwitchButton) findViewById(R.id.sb_set_save);
		saveUsage.setOnCheckedChangeListener(this);
		saveUsage.setChecked(sp.getBoolean("SAVE_USAGE", true));

		// 清除缓存
		clearCache = (RelativeLayout) findViewById(R.id.rl_set_clear);
		clearCache.setOnClickListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {

		case R.id.sb_set_tui:
			// The decision reads the switch's own state rather than the isChecked argument. Off
			// opens confirm dialog 1 and saves nothing yet.
			if (!pushMsg.isChecked()) {
				Dialog.showDialog1(this, "提 示","关闭推送通知将无法收到为为旅游发给你的消息哦，确认关闭吗？", 1);
			}else{
				sp.edit().putBoolean("PUSH_MSG", true).commit();
			}
			break;
		case R.id.sb_set_save:
			// Off opens confirm dialog 2; the false value is written only after the user confirms.
			if (!saveUsage.isChecked()) {
				Dialog.showDialog1(this, "提 示","确认关闭省流量吗？", 2);
			}else {
				sp.edit().putBoolean("SAVE_USAGE", true).commit();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_set_clear:
			Dialog.showDialog1(this, "提 示","将删除图片的缓存以及其它为您缓存的本地数据，确定要删除吗？", 3);
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onOkClicked(int dialog_num) {
		if (dialog_num == 1) {
			Dialog.showDialog2(this, "提示", "关闭成功");
			sp.edit().putBoolean("PUSH_MSG", false).commit();
		} else if (dialog_num == 2) {
			Dialog.showDialog2(this, "提示", "关闭成功");
			sp.edit().putBoolean("SAVE_USAGE", false).commit();
		} else if (dialog_num == 3) {
			// Internal cache is cleared before external, and the success dialog follows both
			// calls.
			DataCleanManager.cleanInternalCache(this);
			DataCleanManager.cleanExternalCache(this);
			Dialog.showDialog2(this, "提示", "清除成功");
		}
	}

	@Override
	public void onCancelClicked(int dialog_num) {
		if (dialog_num == 1) {
			pushMsg.setChecked(true);
		} else if (dialog_num == 2) {
			saveUsage.setChecked(true);
		}
	}
}
