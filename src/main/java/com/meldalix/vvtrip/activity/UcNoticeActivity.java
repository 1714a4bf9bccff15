/*
 * Shows the uc_latestnotice layout without a title bar. The init method and every click and
 * request callback have empty bodies, so the screen shows only its static layout and reacts to
 * nothing.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知
 */
public class UcNoticeActivity extends Activity implements JSONObjectRequestListener, OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uc_latestnotice);
		init();
	}

	private void init() {
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String requestTag) {
	}

	@Override
	public void onJSONException(JSONException e, String requestTag) {
	}

	@Override
	public void onJSONObjectRequestFailed(String errorString, String requestTag) {
	}

	@Override
	public void onClick(View v) {
	}

}
