/*
 * Shows the order held in CustomApplication's orderReturnMap and pays the amount in its earmoney
 * through the order_return_url call. onCreate reads the map once into the fields and fills the
 * labels. The pay button shows a loading view, cancels pending requests tagged VOLLEY and sends
 * the call. The JSON callbacks hide the loading view and act on the answer. A success answer
 * updates the status label; if items.paid is true, this screen is replaced by
 * OrderPaySuccessActivity. Otherwise a toast asks the user to finish paying or shows the server's
 * msg.
 */
package com.meldalix.vvtrip.activity;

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
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the order just placed (or reopened from an order detail screen) and pays it. Its callers
 * (FillPeopleActivity, OrderDetailActivity, GTicketOrderDetailActivity) start it with no extras
 * after putting the order in CustomApplication's orderReturnMap: orderid, goods_name, earmoney,
 * order_pay, actual_money, status. The order type stays in CustomApplication's orderMap.
 * Paying goes to the billing service through order_return_url, whose answer says whether the
 * order is paid; once it is, OrderPaySuccessActivity opens with the order id.
 */
public class OrderSubmitActivity extends Activity implements JSONObjectRequestListener, View.OnClickListener {

	private ImageButton back;
	private TextView title;
	private Button pay;

	private String orderId;
	private String goodsName;
	/**
	 * Kept as the map's raw value: it is shown as text and parsed as a double when paying, so it
	 * must be numeric.
	 */
	private Object earMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_submit);

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("订单支付");

		// Every key read below must be present, since a missing orderid, goods_name or status
		// throws from toString or parseInt.
		Map<String, Object> order = CustomApplication.getInstance().getOrderReturnMap();
		orderId = order.get("orderid").toString();
		goodsName = order.get("goods_name").toString();
		earMoney = order.get("earmoney");
		((TextView) findViewById(R.id.tv_order_submit_goodsname)).setText(goodsName);
		((TextView) findViewById(R.id.tv_order_submit_orderid)).setText(orderId);
		((TextView) findViewById(R.id.tv_order_submit_status)).setText(statusText(Integer.parseInt(order.get("status").toString())));
		((TextView) findViewById(R.id.tv_order_submit_actualmoney)).setText("￥" + order.get("actual_money"));
		((TextView) findViewById(R.id.tv_order_submit_earmoney)).setText("￥" + earMoney);

		pay = (Button) findViewById(R.id.btn_order_submit_pay);
		pay.setOnTouchListener(TouchedAnimation.TouchDark);
		pay.setOnClickListener(this);
	}

	/** The status codes of the order screens: 0 awaiting payment, 5 under review, 2 paid, 4 closed. */
	private static String statusText(int status) {
		// Any other code, such as 1 or 3, shows an empty status instead of failing.
		switch (status) {
		case 0:
			return "待付款";
		case 5:
			return "待审核";
		case 2:
			return "已付款";
		case 4:
			return "交易关闭";
		default:
			return "";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_order_submit_pay:
			// The loading view is shown before the request, so it stays up until a callback calls
			// stopLoading.
			LoadingView.startLoading(this, 4);
			LoadingView.setMessage("正在支付...");
			// Pending requests tagged VOLLEY are cancelled first, so their answers no longer reach
			// the callbacks.
			APICall.getInstance().cancelAll("VOLLEY");
			// mn is the amount paid now, tt the title of the payment.
			APICall.getInstance().order_return_url(this, orderId, CustomApplication.getInstance().getUserId(),
					Double.parseDouble(earMoney.toString()), goodsName);
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String method) {
		LoadingView.stopLoading();
		try {
			// Only a success status is read further; any other status shows the server's msg.
			if (response.getString("status").equals("success")) {
				// The status label is refreshed from the answer before paid is checked, so it is
				// current whichever branch follows.
				JSONObject items = response.getJSONObject("items");
				((TextView) findViewById(R.id.tv_order_submit_status)).setText(statusText(items.getInt("status")));
				// When the order is not paid the screen stays open with the refreshed status, and
				// the user can tap pay again.
				if (items.getBoolean("paid")) {
					Intent intent = new Intent(this, OrderPaySuccessActivity.class);
					intent.putExtra("ORDER_ID", orderId);
					startActivity(intent);
					// Finishing removes this screen, so going back from the success screen does
					// not return to a paid order.
					finish();
				} else {
					Toast.makeText(this, "订单尚未支付成功，请完成支付", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, response.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A missing or mistyped field in the answer is handled like a malformed answer.
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		// Reached from onJSONObjectRequestSucceed after the loading view is already hidden, so
		// only a toast is shown.
		Toast.makeText(this, "支付结果解析失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		// The error text is shown as the request layer gave it.
		LoadingView.stopLoading();
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
}
