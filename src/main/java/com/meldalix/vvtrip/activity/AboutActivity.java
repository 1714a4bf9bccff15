/*
 * Shows a title-less about screen with a header, the app version and clickable rows. Clicks go
 * through onClick by view id. The website row opens a confirmation dialog whose OK lands in
 * onOkClicked and opens the site. The phone row opens the dialer, the detail row opens
 * HtmlActivity, and back finishes the activity.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.Dialog;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.Dialog1Listener;

public class AboutActivity extends Activity implements Dialog1Listener,OnClickListener{
	private ImageButton back;
	private TextView title,version,web;
	private RelativeLayout copyright,about;
	private Intent intent;
	private TextView num;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
		init();
	}

	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("关于");
		
		version = (TextView) findViewById(R.id.tv_about_version);
		version.setText(getVersion());
		
		web = (TextView) findViewById(R.id.tv_about_web);
		web.setOnClickListener(this);
		
		num = (TextView) findViewById(R.id.tv_about_phonecall);
		num.setOnClickListener(this);
		
		copyright = (RelativeLayout) findViewById(R.id.rl_about_copyright);
		copyright.setOnClickListener(this);
		
		about = (RelativeLayout) findViewById(R.id.rl_about_detail);
		about.setOnClickListener(this);
	}
	
	private String getVersion() {  
		String version=null;    
		try {    
			PackageManager pm = getPackageManager();    
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(),0); 
			// Any exception falls back to the can_not_find_version_name string instead of leaving
			// version null.
			version = getString(R.string.version_name) + pinfo.versionName;
		} catch (Exception e) {         
			version = getString(R.string.can_not_find_version_name);      
		}    
		return version;  
	}

	@Override
	public void onOkClicked(int whichDialog) {
		Uri uriweb = Uri.parse("http://"+web.getText().toString());
		intent = new Intent(Intent.ACTION_VIEW,uriweb);
		startActivity(intent);
		
	}

	@Override
	public void onCancelClicked(int whichDialog) {
		// Cancel needs no action; the dialog only asks before leaving the app.
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_about_web:
			// Dialog id 0 is passed, but onOkClicked does not check it.
			Dialog.showDialog1(AboutActivity.this, "提示", "是否跳转到"+web.getText(), 0);
			break;
		case R.id.tv_about_phonecall:
			// Dashes are stripped before building the tel: URI, for example "12-34" becomes
			// "1234". ACTION_DIAL only opens the dialer with the number filled in and does not
			// place the call.
			String mnumString = num.getText().toString().replaceAll("-", "");
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mnumString));
			startActivity(intent);			
			break;
		case R.id.rl_about_copyright:
			Toast.makeText(getApplicationContext(), "copyright", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_about_detail:
			intent = new Intent(AboutActivity.this, HtmlActivity.class);
			intent.putExtra("header_title", "关于示例出行");
			intent.putExtra("mode", 1);
			// HtmlActivity receives three extras: header_title, mode set to 1, and content built
			// from the API base URL plus the about path.
			intent.putExtra("content", APICall.getInstance().getApiBaseUrl() + "/help/get_about_lvyou");
			startActivity(intent);	
			break;

		case R.id.imgbtn_header4_back:
			finish();			
			break;
		}
	
	}

}
