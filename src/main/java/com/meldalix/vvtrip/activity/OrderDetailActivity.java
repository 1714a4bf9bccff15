/*
 * Shows one order's details loaded from the server and offers the next step for it. onStart
 * requests the detail for the ORDER_ID extra until a response has loaded.
 * onJSONObjectRequestSucceed fills the views, stores a summary of the order as CustomApplication's
 * order return map, and sets the action button's label from the order status. onClick then acts on
 * that label. A tap on the title opens a product screen chosen by the order_type in
 * CustomApplication's order map.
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

@SuppressWarnings("deprecation")
public class OrderDetailActivity extends Activity implements JSONObjectRequestListener,View.OnClickListener
{
	private ImageButton back;
	private TextView title;
	private TextView orderNum;
	private TextView orderStatus;
	private TextView orderTitle;
	private TextView orderTotal;
	private TextView orderTime;
	private TextView playTime;
	private TextView payType;
	private Button goPay;
	private TextView contact;
	private TextView phone;
	private Intent intent;
	private int orderType;
	/**
	 * Reused for every response to turn the server timestamp into a date in the default time zone;
	 * at UTC a time of 86400 becomes 86400000 ms and prints 1970-01-02.
	 */
	private Calendar calendar=Calendar.getInstance();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Stays false until a successful response has filled every field, so each onStart, such as on
	 * returning from the pay or comment screen, asks again until one does.
	 */
	private boolean isLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_detail);
		init();

	}
	private void init()
	{
	    	back=(ImageButton)findViewById(R.id.imgbtn_header4_back);
	    	back.setOnTouchListener(TouchedAnimation.TouchDark);
	    	back.setOnClickListener(this);
	    	title=(TextView)findViewById(R.id.tv_header4_title);
	    	title.setText("订单详情");
	    	orderNum=(TextView)findViewById(R.id.tv_order_detail_ordernum);
	    	orderStatus=(TextView)findViewById(R.id.tv_order_detail_orderstatus);
	    	orderTitle=(TextView)findViewById(R.id.tv_order_detail_ordertitle);
	    	orderTitle.setOnClickListener(this);
	    	orderTotal=(TextView)findViewById(R.id.tv_order_detail_ordertotal);
	    	orderTime=(TextView)findViewById(R.id.tv_order_detail_ordertime);
	    	playTime=(TextView)findViewById(R.id.tv_order_detail_playtime);
	    	payType=(TextView)findViewById(R.id.tv_order_detail_paytype);
	    	goPay=(Button)findViewById(R.id.btn_order_detail_gopay);
	    	goPay.setOnTouchListener(TouchedAnimation.TouchDark);
	    	goPay.setOnClickListener(this);
	    	// Hidden until a response sets its label, so a tap cannot act on the layout's default
	    	// text.
	    	goPay.setVisibility(View.INVISIBLE);
	    	contact=(TextView)findViewById(R.id.tv_order_detail_name);
	    	phone=(TextView)findViewById(R.id.tv_order_detail_phone);

	}
	@Override
	protected void onStart()
	{
		super.onStart();
		if(!isLoaded)
		{APICall.getInstance().cancelAll("VOLLEY");
		APICall.getInstance().order_get_order_detail(this,CustomApplication.getInstance().getUserId(), getIntent().getStringExtra("ORDER_ID"));}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method)
	{
		try
		{
			if (jsonObject.getString("status").equals("success"))
			{
				JSONObject jsonObjectItems = jsonObject.getJSONObject("items");
				orderNum.setText(jsonObjectItems.get("orderid").toString());
				// Only statuses 5 and 0 set a status text; any other value leaves the view as the
				// layout had it.
				if(jsonObjectItems.getInt("status")==5)
    	            	orderStatus.setText("待审核");
    	            else if(jsonObjectItems.getInt("status")==0)
    	            	orderStatus.setText("待付款");
				orderTitle.setText(jsonObjectItems.getString("goods_name"));
    	            orderTotal.setText("￥"+jsonObjectItems.get("actual_money").toString());
    	            // server time is in seconds
    	            calendar.setTimeInMillis(Long.parseLong(jsonObjectItems.get("time").toString()) * 1000);
    	            orderTime.setText(format.format(calendar.getTime()));
    	            playTime.setText(jsonObjectItems.get("out_time").toString());
    	            payType.setText("在线支付");
    	            contact.setText(jsonObjectItems.getString("pay_name"));
    	            phone.setText(jsonObjectItems.getString("pay_tel"));
    	            // Summary of the order kept app-wide; earmoney and actual_money both take
    	            // actual_money. isNull is true for a missing key as well as a JSON null, so
    	            // order_pay is 1 when parent_orderid is absent or null and 2 otherwise.
    	            Map<String,Object> orderReturnMap=new HashMap<String, Object>();
    	            orderReturnMap.put("orderid", jsonObjectItems.get("orderid"));
    	            orderReturnMap.put("goods_name", jsonObjectItems.get("goods_name"));
    	            if(jsonObjectItems.isNull("parent_orderid"))
    	            	orderReturnMap.put("order_pay",1);
    	            else
    	            	orderReturnMap.put("order_pay",2);
    	            orderReturnMap.put("earmoney", jsonObjectItems.get("actual_money"));
    	            orderReturnMap.put("actual_money", jsonObjectItems.get("actual_money"));
    	            orderReturnMap.put("status",jsonObjectItems.get("status"));
    	            CustomApplication.getInstance().setOrderReturnMap(orderReturnMap);
    	            goPay.setVisibility(View.VISIBLE);
    	            // Status 2 labels the button for commenting and 4 removes it from the layout.
    	            // Every other status, 0 and 5 included, labels it for payment, and onClick
    	            // reads this label back.
    	            if(jsonObjectItems.getInt("status")==2)
    	            	goPay.setText("去点评");
    	            else if(jsonObjectItems.getInt("status")==4)
    	            	goPay.setVisibility(View.GONE);
    	            else
    	            	goPay.setText("去支付");
    	            // Set last, so a JSONException part way through leaves it false and the next
    	            // onStart retries.
    	            isLoaded=true;
			}
			else
			{
				Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
			}
		}
		catch (JSONException e)
		{
			// The exception goes to this activity's own empty onJSONException.
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONException(JSONException exception, String method)
	{

	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method)
	{
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_order_detail_gopay:
			// Compares with the exact labels set in onJSONObjectRequestSucceed, so changing one
			// string there means changing it here too; when status 4 has made the button GONE no
			// click arrives.
			if(goPay.getText().equals("去支付"))
			{
				intent = new Intent(this, OrderSubmitActivity.class);
				startActivity(intent);
			}
			else if(goPay.getText().equals("去点评"))
			{
				intent = new Intent(this, MyCommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_order_detail_ordertitle:
			// Read from the app-wide order map, not from this response. Only 1, 2 and 3 choose a
			// detail screen; any other type opens none. parseInt of toString accepts either an
			// Integer or a numeric string.
			orderType=Integer.parseInt(CustomApplication.getInstance().getOrderMap().get("order_type").toString());
			if(orderType==1)
				intent=new Intent(this,HolidayDetailActivity.class);
			else if(orderType==2)
				intent=new Intent(this,HolidayVisaDetailActivity.class);
			else if(orderType==3)
				intent=new Intent(this,GBuyDetailActivity.class);
			else
				break;
			startActivity(intent);
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		}
	}
}
