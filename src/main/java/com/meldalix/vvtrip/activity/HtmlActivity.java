/*
 * Shows a header with a back button and a WebView whose content comes from the starting intent,
 * either as a URL to load or as an HTML string. JavaScript is enabled, and every link followed
 * from the page loads in the same WebView.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.TouchedAnimation;

/**
 * A titled web page. Extras: header_title (String), mode (int: 1 loads the URL in content, 2 shows
 * content as HTML) and content (String).
 */
public class HtmlActivity extends Activity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_html);

		ImageButton back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText(getIntent().getStringExtra("header_title"));

		webView = (WebView) findViewById(R.id.webview_html);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		String content = getIntent().getStringExtra("content");
		// A missing mode defaults to 1, so any mode other than 2 treats content as a URL.
		if (getIntent().getIntExtra("mode", 1) == 2) {
			// The string is rendered as UTF-8 HTML with no base URL and no history URL.
			webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(content);
		}
	}
}
