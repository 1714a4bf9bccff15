/*
 * Lets the user start a QR scan, sends the scanned text to the server, and opens a screen based on
 * the reply. CaptureActivity returns the text to onActivityResult, which starts the
 * "rqcode_get_rq_code" request. Both that reply and the follow-up "lvyou_get_goods_detail" reply
 * arrive in onJSONObjectRequestSucceed and are told apart by requestTag. A goods reply sends a
 * second request, and its category_id picks the detail activity. A category reply stores filter
 * and header settings on the CustomApplication singleton before FilterActivity opens. Request and
 * parse failures both show the same toast.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends Activity implements OnClickListener,
		JSONObjectRequestListener {

	private TextView title;
	private ImageButton back;
	private Button start;
	/**
	 * Passed to startActivityForResult and matched in onActivityResult, so only the capture
	 * screen's result is handled.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	/**
	 * Set in onJSONObjectRequestSucceed on each routing reply, then passed to startActivity.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan);

		initView();

	}

	private void initView() {

		// 初始化头部
		title = (TextView) findViewById(R.id.tv_header4_title);
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		// 初始化scan按钮
		start = (Button) findViewById(R.id.btn_scan_start);
		// 设置头部
		title.setText("二维码扫描");

		back.setOnClickListener(this);
		start.setOnClickListener(this);

		// Both buttons share the TouchDark listener for press feedback; clicks are handled in
		// onClick.
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		start.setOnTouchListener(TouchedAnimation.TouchDark);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header4_back:
			finish();
			break;
		case R.id.btn_scan_start:
			// 开始扫描
			Intent intent = new Intent();
			intent.setClass(this, CaptureActivity.class);
			// If CaptureActivity is already in the task, the activities above it are cleared
			// instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SCANNING_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// Only RESULT_OK reads the extras; a cancelled scan does nothing.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				System.out.println(bundle.getString("result"));
				
				// The text under the "result" extra is sent as is; the reply comes back tagged
				// "rqcode_get_rq_code".
				APICall.getInstance().rqcode_get_rq_code(this, bundle.getString("result"));
			}
			break;
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String requestTag) {
		try {
			// A reply without "status" throws JSONException, which the catch below passes to
			// onJSONException; a non-success status shows the server's "msg" instead.
			if (response.getString("status").equals("success")) {
				if (requestTag.equals("rqcode_get_rq_code")) {
					JSONObject items = response.getJSONObject("items");
					// Type "g" chains a detail request, and type "c" opens the filter list. Any
					// other type opens nothing.
					if (items.getString("type").equals("g")) {
						int goodsId = items.getInt("id");
						APICall.getInstance().lvyou_get_goods_detail(this, goodsId);
						// The goods id is stored on the shared application object while the detail
						// request is still in flight.
						CustomApplication.getInstance().setGoodsId(goodsId);
					} else if (items.getString("type").equals("c")) {
						int categoryId = items.getInt("id");
						// Each known category id sets the filter type, header type and tab texts
						// before FilterActivity opens. For example, id 34 gives filter type 2 with
						// header "自由行", and an id not listed falls to filter type 4 with header
						// "度假产品".
						if (categoryId == 67) {
							CustomApplication.getInstance().setProductFilterType(5);
							CustomApplication.getInstance().setHeaderType(1);
							CustomApplication.getInstance().setHeaderText("签证");
							CustomApplication.getInstance().setFilterTab1Text("全部签证");
							intent = new Intent(this, FilterActivity.class);
							// Only this branch sets IS_TAG, with the value false.
							intent.putExtra("IS_TAG", false);
						} else if (categoryId == 51) {
							CustomApplication.getInstance().setHeaderType(1);
							CustomApplication.getInstance().setHeaderText("旅游团购");
							CustomApplication.getInstance().setProductFilterType(6);
							intent = new Intent(this, FilterActivity.class);
						} else if (categoryId == 65) {
							// Unlike the other branches, this one uses header type 2, clears the
							// keyword and sets no header text.
							CustomApplication.getInstance().setHeaderType(2);
							CustomApplication.getInstance().setProductFilterType(7);
							CustomApplication.getInstance().setKeyword("");
							CustomApplication.getInstance().setFilterTab1Text("全部地区");
							intent = new Intent(this, FilterActivity.class);
						} else if (categoryId == 34) {
							CustomApplication.getInstance().setProductFilterType(2);
							CustomApplication.getInstance().setHeaderType(1);
							CustomApplication.getInstance().setHeaderText("自由行");
							CustomApplication.getInstance().setFilterTab1Text("自由行");
							CustomApplication.getInstance().setFilterTab2Text("全部主题");
							intent = new Intent(this, FilterActivity.class);
						} else if (categoryId == 81) {
							CustomApplication.getInstance().setProductFilterType(3);
							CustomApplication.getInstance().setHeaderType(1);
							CustomApplication.getInstance().setHeaderText("跟团游");
							CustomApplication.getInstance().setFilterTab1Text("跟团游");
							CustomApplication.getInstance().setFilterTab2Text("全部主题");
							intent = new Intent(this, FilterActivity.class);
						} else {
							CustomApplication.getInstance().setProductFilterType(4);
							CustomApplication.getInstance().setHeaderType(1);
							CustomApplication.getInstance().setHeaderText("度假产品");
							CustomApplication.getInstance().setFilterTab1Text("度假产品");
							CustomApplication.getInstance().setFilterTab2Text("全部主题");
							intent = new Intent(this, FilterActivity.class);
						}
						// Every category branch above assigns intent, so it is never null here.
						startActivity(intent);
					}
				} else if (requestTag.equals("lvyou_get_goods_detail")) {
					JSONObject items = response.getJSONObject("items");
					// Ids 34, 81 and any unlisted id all fall to HolidayDetailActivity.
					int categoryId = items.getInt("category_id");
					if (categoryId == 67) { // 签证
						intent = new Intent(this, HolidayVisaDetailActivity.class);
					} else if (categoryId == 51) { // 旅游团购
						intent = new Intent(this, GBuyDetailActivity.class);
					} else if (categoryId == 65) { // 全球门票
						intent = new Intent(this, GTicketDetailActivity.class);
					} else {
						intent = new Intent(this, HolidayDetailActivity.class);
					}
					startActivity(intent);
				}
			} else {
				Toast.makeText(this, response.getString("msg"), Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			// Parse errors go to this activity's onJSONException.
			onJSONException(e, requestTag);
		}
	}

	@Override
	public void onJSONException(JSONException e, String requestTag) {
		// The exception and tag are ignored; the user sees the same "扫描失败" toast as for a network
		// failure.
		Toast.makeText(this, "扫描失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String errorString, String requestTag) {
		Toast.makeText(this, "扫描失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels queued requests under the "VOLLEY" tag when the screen stops.
		APICall.getInstance().cancelAll("VOLLEY");
	}

}
