/*
 * Shows one ticket order fetched by the id passed in the launching intent, filling the screen from
 * a single JSON reply. onStart asks the shared APICall for the order detail; the reply comes back
 * through onJSONObjectRequestSucceed, which fills the text views and stores a summary map on the
 * CustomApplication singleton. The action button stays hidden until a successful reply sets its
 * label. onClick then picks the next screen by comparing that label, so the label strings set in
 * the reply handler and those tested in onClick must match.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GTicketOrderDetailActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {

	private ImageButton back;
	private TextView title;

	/**
	 * Set only after a successful reply, so each onStart requests the order again until one load
	 * succeeds; returning from a later screen then keeps the shown data without a new request.
	 */
	private boolean isLoaded;

	private TextView orderStatus;
	private TextView orderNum;
	private TextView orderTime;
	private TextView orderTotal;
	private Button goPay;

	private TextView where;
	private TextView contact;
	private TextView phone;
	private TextView ticketType;
	private TextView ticketNum;
	private TextView playTime;
	private TextView payType;
	private TextView address;

	/**
	 * One calendar and one day-only formatter are reused for the order time; the time of day is
	 * dropped.
	 */
	private Calendar calendar = Calendar.getInstance();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_gticket_order_detail);

		init();
	}

	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);

		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("订单详情");

		orderStatus = (TextView) findViewById(R.id.tv_gticket_order_detail_orderstatus);
		orderNum = (TextView) findViewById(R.id.tv_gticket_order_detail_ordernum);
		orderTime = (TextView) findViewById(R.id.tv_gticket_order_detail_ordertime);
		orderTotal = (TextView) findViewById(R.id.tv_gticket_order_detail_ordertotal);

		goPay = (Button) findViewById(R.id.btn_order_detail_gopay);
		goPay.setOnTouchListener(TouchedAnimation.TouchDark);
		goPay.setOnClickListener(this);
		// Hidden here and shown only after a successful reply, so the button cannot be pressed
		// before its label and the stored order map exist.
		goPay.setVisibility(View.INVISIBLE);

		where = (TextView) findViewById(R.id.tv_gticket_order_detail_where);
		ticketType = (TextView) findViewById(R.id.tv_gticket_order_detail_tickettype);
		ticketNum = (TextView) findViewById(R.id.tv_gticket_order_detail_ticketnum);
		playTime = (TextView) findViewById(R.id.tv_gticket_order_detail_playtime);
		payType = (TextView) findViewById(R.id.tv_gticket_order_detail_paytype);
		address = (TextView) findViewById(R.id.tv_gticket_order_detail_address);
		contact = (TextView) findViewById(R.id.tv_gticket_order_detail_contact);
		phone = (TextView) findViewById(R.id.tv_gticket_order_detail_phone);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!isLoaded) {
			// Cancels any pending requests under the "VOLLEY" tag before the new detail request is
			// issued.
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().order_get_order_detail(this,
					CustomApplication.getInstance().getUserId(),
					getIntent().getStringExtra("ORDER_ID"));
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject data, String apiName) {
		try {
			// 成功获得订单详情
			if (data.getString("status").equals("success")) {
				JSONObject items = data.getJSONObject("items");
				// Only status 5, 0 and 4 get a label here; any other value leaves the status view
				// with its layout text.
				if (items.getInt("status") == 5) {
					orderStatus.setText("待审核");
				} else if (items.getInt("status") == 0) {
					orderStatus.setText("待付款");
				} else if (items.getInt("status") == 4) {
					orderStatus.setText("交易关闭");
				}
				orderNum.setText(items.get("orderid").toString());
				// The server time is multiplied by 1000 to get milliseconds, so a value of
				// 1500000000 becomes 1500000000000 before formatting.
				calendar.setTimeInMillis(Long.parseLong(items.get("time")
						.toString()) * 1000);
				orderTime.setText(format.format(calendar.getTime()));
				orderTotal.setText("￥" + items.get("actual_money"));

				String goods_name = items.get("goods_name").toString();

				where.setText(goods_name);
				// Checked in this order, so a name containing both labels is shown as the adult
				// type; names with neither fall to the generic label.
				if (goods_name.contains("成人票")) {
					ticketType.setText("成人票");
				} else if (goods_name.contains("儿童票")) {
					ticketType.setText("儿童票");
				} else {
					ticketType.setText("其它票");
				}
				ticketNum.setText(items.getInt("goods_num") + "");

				playTime.setText(items.get("out_time").toString());
				payType.setText("在线付款");
				address.setText(items.get("arrdess").toString());
				contact.setText(items.getString("pay_name"));
				phone.setText(items.getString("pay_tel"));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("orderid", items.get("orderid"));
				map.put("goods_name", items.get("goods_name"));
				// isNull is true both when the key is missing and when it holds JSON null, giving
				// order_pay 1; any other value gives 2.
				if (items.isNull("parent_orderid")) {
					map.put("order_pay", 1);
				} else {
					map.put("order_pay", 2);
				}
				// earmoney and actual_money both receive the same actual_money value.
				map.put("earmoney", items.get("actual_money"));
				map.put("actual_money", items.get("actual_money"));
				map.put("status", items.get("status"));
				// The map is stored before the button is shown, so it is in place whenever the
				// button can be pressed.
				CustomApplication.getInstance().setOrderReturnMap(map);

				goPay.setVisibility(View.VISIBLE);
				// Status 2 and 4 both switch the button to the review label; every other status
				// gets the pay label.
				if (items.getInt("status") == 2) {
					goPay.setText("去点评");
				} else if (items.getInt("status") == 4) {
					goPay.setText("去点评");
				} else {
					goPay.setText("去支付");
				}

				// 已经成功加载
				isLoaded = true;
			} else if (data.getString("status").equals("error")) {
				// A status other than success or error is ignored and leaves isLoaded false.
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// Parse failures go to this activity's own handler.
			onJSONException(e, apiName);
		}
	}

	@Override
	public void onJSONException(JSONException e, String apiName) {
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String apiName) {
		// Shows the failure text as given and leaves isLoaded false, so the next onStart requests
		// again.
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_order_detail_gopay:
			// The action is chosen from the label text set in the reply handler, so both strings
			// must stay identical to those set there.
			if (goPay.getText().equals("去支付")) {
				intent = new Intent(this, OrderSubmitActivity.class);
				startActivity(intent);
			} else if (goPay.getText().equals("去点评")) {
				intent = new Intent(this, MyCommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		}
	}

}
