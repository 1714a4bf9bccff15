/*
 * Drives the form for ordering one ticket type: the visitor picks a play date and a ticket count,
 * fills in a contact, and can apply one coupon and some points against the total. init binds the
 * views only when a network is available, and onStart then fires three API calls whose replies
 * come back through the JSONObjectRequestListener callbacks. A request counter and a response
 * counter kept on CustomApplication decide when a round is over, and afterVolleyRequestFinished
 * then stops the loading view and computes the total. The coupon click handler, the points watcher
 * and calculateOrderTotal all read and write the same money fields and redraw the same billing
 * views. On submit, checkFilledInfo gates getOrderMap, and the resulting map is handed to
 * FillPeopleActivity through CustomApplication.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.adapter.CouponAdapter;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.WrapContentHeightListView;
import com.meldalix.vvtrip.listener.BindFillDetailPlayTimeListener;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTicketFillDetailActivity extends Activity implements JSONObjectRequestListener, BindFillDetailPlayTimeListener, View.OnClickListener {
	private ImageButton back;
	private TextView header;
	private LinearLayout mLinearLayout;
	private View mNetworkUnavailableView;
	/**
	 * Becomes true only when a full round of responses has arrived with no failure, and from then
	 * on onStart stops reloading.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Set by any error status, JSON failure or request failure in the current round, and cleared
	 * again when onStart starts a new round.
	 */
	private boolean mOneOfAPIRespondFail;
	private Intent intent;
	private TextView ticketType;
	private TextView ticketPrice;
	private TextView playtime;
	private TextView ticketTotalNum;
	private Button ticketMinus;
	private TextView ticketSelectedNum;
	private Button ticketPlus;
	private EditText contactName;
	private EditText contactPhone;
	private Button contact;
	private TextView payType;	
	private TextView couponTextView;
	private WrapContentHeightListView couponListView;
	private CouponAdapter couponAdapter;
	private EditText deductPointEditText;
	private TextView currentPointTextView;
	private TextView pointDeductMoneyTextView;
	private TextView comment;
	private TextView orderTotal;
	private Button submitOrder;

	/**
	 * Formats the chosen play date as year-month-day for the date_time order field.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
	private int typeId;
	private String type;	
	/**
	 * Unit price read from the int extra GTICKET_PRICE, so it is always a whole number, and 0 when
	 * the extra is missing.
	 */
	private double price;	
	private DecimalFormat df = new DecimalFormat("0.00");
	private List<Map<String,Object>> couponList = new ArrayList<Map<String,Object>>();
	/**
	 * Position of the coupon row whose icon is shown, which is also the row getOrderMap takes the
	 * coupon code from; it starts at 0 even when no coupon is chosen.
	 */
	private int couponListViewSelectedItem = 0;
	/**
	 * Face value of the chosen coupon, or 0 when none is chosen; getOrderMap sends a coupon code
	 * only while this is non-zero.
	 */
	private double couponDeductMoney;
	/**
	 * Points entered divided by 100, so 1500 points give 15.00 off the total.
	 */
	private double pointDeductMoney;
	private TextView initialTotalTextView; 
	private TextView couponDeductTextView;
	private TextView pointDeductTextView;
	private TextView finalTotalTextView;
	/**
	 * Price times ticket count before any deductions, and 0 until calculateOrderTotal first runs.
	 */
	private double orderTotalMoney;
	/**
	 * Points available to the member, taken from the integral reply; the points watcher caps the
	 * entered value at this number.
	 */
	private int currentPoint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_gticket_filldetail);
		init();
	}

	/**
	 * When the network is down, only the header and the unavailable view are bound and payType
	 * stays null, which onStart reads as the sign that no load should start.
	 */
	private void init() {
		CustomApplication.getInstance().setCurActivityContext(this);
		CustomApplication.getInstance().setLoading2HeiType(2);
		LoadingView.startLoading(this, 2);
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		header = (TextView) findViewById(R.id.tv_header4_title);
		header.setText("填写详情");	
		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);				
		mLinearLayout = (LinearLayout)findViewById(R.id.ll_gticket_filldetail_layout);
		if(!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mLinearLayout.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);							
		} else {				
			mNetworkUnavailableView.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);
			// Missing extras fall back to 0 for the type id and price.
			typeId = getIntent().getIntExtra("GTICKET_TYPEID", 0);
			ticketType = (TextView)findViewById(R.id.tv_gticket_filldetail_tickettype);
			ticketType.setText(getIntent().getStringExtra("GTICKET_TYPE"));
			type = getIntent().getStringExtra("GTICKET_TYPE");
			ticketPrice = (TextView)findViewById(R.id.tv_gticket_filldetail_ticketprice);			
			ticketPrice.setText("￥" + getIntent().getIntExtra("GTICKET_PRICE", 0));
			price = getIntent().getIntExtra("GTICKET_PRICE", 0);
			playtime = (TextView)findViewById(R.id.tv_gticket_filldetail_playtime);		
			Calendar calendar = Calendar.getInstance();
			playtime.setText(CommonTools.getPlayTimeText(calendar.getTime()));
			// The play date kept on CustomApplication is the one getOrderMap sends; the text view
			// only shows it.
			CustomApplication.getInstance().setPlaytimeDate(calendar.getTime());
			playtime.setOnClickListener(this);
			ticketTotalNum = (TextView)findViewById(R.id.tv_gticket_filldetail_tickettotalnumber);
			ticketTotalNum.setText("张数");
			ticketMinus = (Button)findViewById(R.id.btn_gticket_filldetail_ticketminus);
			ticketMinus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
			// The count starts at 1, and minus stays disabled at 1 so the UI can never go below
			// one ticket.
			ticketMinus.setEnabled(false);			
			ticketMinus.setOnTouchListener(TouchedAnimation.TouchDark);
			ticketMinus.setOnClickListener(this);
			ticketSelectedNum = (TextView)findViewById(R.id.tv_gticket_filldetail_ticketnumber);
			ticketSelectedNum.setText("1");
			ticketPlus = (Button)findViewById(R.id.btn_gticket_filldetail_ticketplus);
			ticketPlus.setBackgroundResource(R.drawable.filldetail_enable_plus);
			ticketPlus.setEnabled(true);
			ticketPlus.setOnTouchListener(TouchedAnimation.TouchDark);
			ticketPlus.setOnClickListener(this);
			contactName = (EditText)findViewById(R.id.et_filldetail_contactname);			
			contactPhone = (EditText)findViewById(R.id.et_filldetail_contactphone);
			contact = (Button)findViewById(R.id.btn_filldetail_contact);
			contact.setOnClickListener(this);
			payType = (TextView)findViewById(R.id.tv_gticket_filldetail_paytype);						
			couponTextView = (TextView)findViewById(R.id.tv_filldetail_coupon);
			couponTextView.setOnClickListener(this);
			couponListView = (WrapContentHeightListView)findViewById(R.id.wchlv_filldetail_coupon);			
			couponAdapter = new CouponAdapter(this, couponList);		
			couponListView.setAdapter(couponAdapter);
			couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ImageView imageView = ((ImageView)view.findViewById(R.id.iv_filldetail_couponicon));
					// Tapping the row that is already shown turns the coupon off and clears its
					// deduction.
					if(imageView.getVisibility() == View.VISIBLE) {
						imageView.setVisibility(View.INVISIBLE);
						couponDeductMoney = 0;
					} else {
						// A coupon is accepted only if the amount still left after the point
						// deduction covers its face value; the coupon it replaces is not subtracted.
						if((orderTotalMoney - pointDeductMoney) >= Double.parseDouble(couponList.get(position).get("money").toString())) {
							// The previous row is found by child index, so this relies on the list
							// showing every row at once. Example: with a total of 200 and 30 off
							// from points, a 50 coupon passes because 170 is at least 50.
							couponListView.getChildAt(couponListViewSelectedItem).findViewById(R.id.iv_filldetail_couponicon).setVisibility(View.INVISIBLE);						
							imageView.setVisibility(View.VISIBLE);
							couponDeductMoney = Double.parseDouble(couponList.get(position).get("money").toString());
							couponListViewSelectedItem = position;						
						} else {
							Toast.makeText(GTicketFillDetailActivity.this, "订单总额小于此优惠券,不能选择此优惠券", Toast.LENGTH_SHORT).show();
						}
					}
					// Every branch ends by redrawing all billing lines from the three money
					// fields.
					initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format((orderTotalMoney - couponDeductMoney - pointDeductMoney)) + "元");
					orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));																													
				}					
			});
			currentPointTextView = (TextView)findViewById(R.id.tv_filldetail_currentpoint);
			deductPointEditText = (EditText)findViewById(R.id.et_filldetail_deductpoint);
			deductPointEditText.setHint("0");
			deductPointEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {					
				}
			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
				}
			
				@Override
				public void afterTextChanged(Editable s) {
					// An emptied field counts as zero points.
					if(s.length() == 0) {
						pointDeductMoney = 0;
						pointDeductMoneyTextView.setText("-" + "0.00元");
					} else {
						// The value is parsed as a double here but as an int in the cap check
						// below.
						pointDeductMoney = Double.parseDouble(deductPointEditText.getText().toString()) / 100;						
						if((orderTotalMoney - couponDeductMoney - pointDeductMoney) < 0) {							
							// Calling replace inside afterTextChanged makes the watcher run again
							// with the clamped text. Example: a total of 100 with a 20 coupon and
							// 9000 typed gives 100 - 20 - 90 < 0, so the field becomes 8000.
							s.replace(0, s.length(), ((int)((orderTotalMoney - couponDeductMoney) * 100)) + "");							
						}
						// Second cap: a value above the available points is replaced with
						// currentPoint, which also re-enters the watcher.
						if(Integer.parseInt(deductPointEditText.getText().toString()) > currentPoint) {
							s.replace(0, s.length(), currentPoint + "");
						}
						pointDeductMoneyTextView.setText("-" + df.format(pointDeductMoney) + "元");					
					}
					initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format((orderTotalMoney - couponDeductMoney - pointDeductMoney)) + "元");
					orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
				}
			});
			// The watcher reads this field when it runs, so it has to be bound before the user can
			// type, and it is.
			pointDeductMoneyTextView = (TextView)findViewById(R.id.tv_filldetail_pointdeductmoney);
			pointDeductMoneyTextView.setText("-" + "0.00元");
			
			initialTotalTextView = (TextView)findViewById(R.id.tv_filldetail_billing_initialtotal);
			couponDeductTextView = (TextView)findViewById(R.id.tv_filldetail_billing_usedcoupon);
			pointDeductTextView = (TextView)findViewById(R.id.tv_filldetail_billing_usedpoint);		
			finalTotalTextView = (TextView)findViewById(R.id.tv_filldetail_billing_finaltotal);		
			
			// All money fields are still 0 here; the real total is drawn once the first round of
			// responses finishes.
			initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
			couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
			pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
			finalTotalTextView.setText(df.format((orderTotalMoney - couponDeductMoney - pointDeductMoney)) + "元");
			
			comment = (TextView)findViewById(R.id.tv_gticket_filldetail_comment);			
			comment.setText("点评返奖金￥5");
			comment.setOnClickListener(this);
			orderTotal = (TextView)findViewById(R.id.tv_filldetail_ordertotal);
			orderTotal.setText("订单金额：￥" + df.format((orderTotalMoney - couponDeductMoney - pointDeductMoney)));
			submitOrder = (Button)findViewById(R.id.btn_filldetail_nextstep_or_submit);
			submitOrder.setText("提交订单");			
			submitOrder.setOnClickListener(this);
		}										
	}
	
	@Override
	protected void onStart() {	
		super.onStart();				
		// Once the form is bound, reloads whenever this activity becomes visible until one full
		// round of calls has succeeded. Pending "VOLLEY" requests are cancelled and both counters
		// are reset first, so replies from an earlier round are not mixed into this one.
		if(CommonTools.isNetworkAvailable(this) && payType != null && !mAllAPIRespondSuccess) {									
			mOneOfAPIRespondFail = false;
			APICall.getInstance().cancelAll("VOLLEY");
			CustomApplication.getInstance().setVolleyRequestCount(0);
			CustomApplication.getInstance().setVolleyResponseCount(0);
			// All three calls report back to this activity, and afterVolleyRequestFinished waits
			// until the response count reaches the request count.
			APICall.getInstance().lvyou_get_ticket_detail(this, CustomApplication.getInstance().getGoodsId());																			
			APICall.getInstance().integral_get_member_integral(this, CustomApplication.getInstance().getUserId());					
			APICall.getInstance().coupon_get_coupon(this, CustomApplication.getInstance().getUserId(), 65, 0);								
		}		
	}

	/**
	 * Handles the contact picker started from the contact button; the request code is not checked,
	 * and any OK result is read as a contact URI.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			// Only the first row of the picked contact is read, for its display name and id.
			cursor.moveToFirst();
			String username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// Finds the phone rows of that contact by matching CONTACT_ID against the picked
				// id.
				Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				// Each phone row overwrites both fields, so the contact's last number is the one
				// left showing.
				while (phone.moveToNext()) {
					String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					contactName.setText(username);
					contactPhone.setText(usernumber);
				}			
				phone.close();
		}
	}
		
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {		
		try {
			// Only the status strings success and error are handled; any other status leaves the
			// fail flag unchanged.
			if (jsonObject.getString("status").equals("success")) {				
				if(method.equals("lvyou_get_ticket_detail")) {
					payType.setText("在线支付");
				} else if(method.equals("integral_get_member_integral")) {
					currentPoint = jsonObject.getJSONObject("items").getInt("point");
					currentPointTextView.setText("(当前可用积分：" + currentPoint + ")");
				} else if(method.equals("coupon_get_coupon")) {
					// The list is rebuilt unless msg equals the server's no-record text; when msg
					// is absent, the items are parsed too.
					if(!jsonObject.has("msg") || !jsonObject.getString("msg").equals("没有记录")) {
						int count = jsonObject.getInt("total_results");
						JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
						couponList.clear();
						// The loop runs total_results times and reads that many entries from
						// items.
						for(int i = 0; i < count; i++) {											
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("coupon_id", jsonArrayItems.getJSONObject(i).getInt("coupon_id"));
							map.put("code", jsonArrayItems.getJSONObject(i).getString("code"));
							map.put("coupon_sn", jsonArrayItems.getJSONObject(i).getString("coupon_sn"));
							map.put("coupon_name", jsonArrayItems.getJSONObject(i).getString("coupon_name"));
							// Money is stored as an Integer, which the click handler turns back
							// into a double through toString.
							map.put("money", jsonArrayItems.getJSONObject(i).getInt("money"));
							couponList.add(map);
						}
						couponAdapter.notifyDataSetChanged();
					}
				}										
			} else if (jsonObject.getString("status").equals("error")) {
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
				mOneOfAPIRespondFail = true;
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}		
		// The response is counted after both the success and the catch paths, so a JSON failure
		// also moves the round toward completion.
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();				
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		Toast.makeText(this, "JSON解析发生异常", Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		afterVolleyRequestFinished();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
		afterVolleyRequestFinished();			
	}
	
	/**
	 * Runs after each callback, but does its work only when the two shared counters are equal; it
	 * then recomputes the total and records whether the whole round succeeded.
	 */
	private void afterVolleyRequestFinished() {
		if (CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication.getInstance().getVolleyResponseCount()) {
			LoadingView.stopLoading();
			calculateOrderTotal();
			if(mOneOfAPIRespondFail) {
				mAllAPIRespondSuccess = false;
			} else {
				mAllAPIRespondSuccess = true;
			}
		}
	}
				
	/**
	 * Recomputes only the gross amount; the coupon and point deductions stay as they are, and a
	 * net result below zero is rejected by checkFilledInfo on submit. Example: a price of 80 with
	 * 3 tickets gives 240.00.
	 */
	private void calculateOrderTotal() {
		orderTotalMoney = price * Integer.parseInt(ticketSelectedNum.getText().toString());
		initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
		finalTotalTextView.setText(df.format((orderTotalMoney - couponDeductMoney - pointDeductMoney)) + "元");
		orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
	}

	/**
	 * Callback from CalendarActivity through the static listener set in onClick; it updates both
	 * the visible text and the stored play date.
	 */
	public void onBindPlayTime(Date date) {
		playtime.setText(CommonTools.getPlayTimeText(date));
		CustomApplication.getInstance().setPlaytimeDate(date);
	}
	
	/**
	 * Checks run in a fixed order and only the first failing one shows a toast: net total, play
	 * date, name, empty phone, then phone format.
	 */
	private boolean checkFilledInfo() {
		boolean result = false;		
		if((orderTotalMoney - couponDeductMoney - pointDeductMoney) < 0) {
			Toast.makeText(this, "订单总额有误", Toast.LENGTH_SHORT).show();
		} else if(playtime.getText().equals("请选择游玩日期")) {
			Toast.makeText(this, "请选择游玩日期", Toast.LENGTH_SHORT).show();			
		} else if(contactName.getText().toString().equals("")) {
			Toast.makeText(this, "请填写联系人", Toast.LENGTH_SHORT).show();			
		} else if(contactPhone.getText().toString().equals("")) {
			Toast.makeText(this, "请填写联系人手机号", Toast.LENGTH_SHORT).show();			
		} else if(!CommonTools.isValidPhone(contactPhone.getText().toString())) {
			Toast.makeText(this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds the order fields from this form and the ids kept on CustomApplication; order_type is
	 * fixed at 4.
	 */
	private Map<String, Object> getOrderMap() {
		Map<String, Object> orderMap = new HashMap<String, Object>();
		orderMap.put("goods_id", CustomApplication.getInstance().getGoodsId());		
		orderMap.put("userid", CustomApplication.getInstance().getUserId());
		orderMap.put("typeid", typeId);
		orderMap.put("date_time", format.format(CustomApplication.getInstance().getPlaytimeDate()));
		orderMap.put("goods_num", Integer.parseInt(ticketSelectedNum.getText().toString()));
		if (couponDeductMoney != 0) {
			// The code comes from the remembered row position, not from a stored coupon object.
			orderMap.put("coupon_code", couponList.get(couponListViewSelectedItem).get("code"));
		}
		// Converts the money deduction back to points, reversing the divide-by-100 in the points
		// watcher, rounded to the nearest point.
		orderMap.put("point", (int) Math.round(pointDeductMoney * 100));
		orderMap.put("uname", contactName.getText().toString());
		orderMap.put("utel", contactPhone.getText().toString());		
		orderMap.put("order_type", 4);
		orderMap.put("fillpeople_num", Integer.parseInt(ticketSelectedNum.getText().toString()));	
		orderMap.put("ticket_type", type);
		// All tickets count as adults only when the type equals the adult ticket label; any other
		// type sends 0 adults.
		if(type.equals("成人票")) {
			orderMap.put("fillpeople_adult_num", Integer.parseInt(ticketSelectedNum.getText().toString()));
		} else {
			orderMap.put("fillpeople_adult_num", 0);
		}
		// Sent as a double net of both deductions, matching the amount shown in orderTotal.
		orderMap.put("order_total", orderTotalMoney - couponDeductMoney - pointDeductMoney);
		return orderMap;
	}
	
	/**
	 * Routes every click in this screen by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_gticket_filldetail_playtime:
				CustomApplication.getInstance().setCalendarType(3);
				// The listener is set statically on CalendarActivity, so the calendar reports back
				// through onBindPlayTime and not through a result intent.
				CalendarActivity.mBindFillDetailPlayTimeListener = this;
				intent = new Intent(this, CalendarActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_gticket_filldetail_ticketplus:
				int increasedNumber = Integer.parseInt(ticketSelectedNum.getText().toString()) + 1;
				// After an increase the count is at least 2, so minus is always re-enabled here.
				if(increasedNumber > 1) {
					ticketMinus.setBackgroundResource(R.drawable.filldetail_enable_minus);
					ticketMinus.setEnabled(true);
				}
				ticketSelectedNum.setText(increasedNumber + "");
				calculateOrderTotal();
				break;
			case R.id.btn_gticket_filldetail_ticketminus:				
				int decreasedNumber = Integer.parseInt(ticketSelectedNum.getText().toString()) - 1;
				// Going from 2 to 1 disables minus, which keeps the count at 1 or more.
				if(decreasedNumber == 1){
					ticketMinus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
					ticketMinus.setEnabled(false);
				}
				ticketSelectedNum.setText(decreasedNumber + "");
				calculateOrderTotal();
				break;
			case R.id.btn_filldetail_contact:
				// Request code 0; the reply arrives in onActivityResult.
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
				break;
			case R.id.tv_filldetail_coupon:
				// Toggles the coupon list and flips the arrow; the bounds must be set before
				// setCompoundDrawables, or the drawable is not shown.
				if(couponListView.getVisibility() == View.VISIBLE) {
					Drawable drawable = getResources().getDrawable(R.drawable.arrow_down);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					couponTextView.setCompoundDrawables(null, null, drawable, null);
					couponListView.setVisibility(View.GONE);
				} else {
					Drawable drawable = getResources().getDrawable(R.drawable.arrow_up);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					couponTextView.setCompoundDrawables(null, null, drawable, null);
					couponListView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.tv_gticket_filldetail_comment:
				Toast.makeText(this, "订单支付成功才可以点评哦", Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_filldetail_nextstep_or_submit:
				if(checkFilledInfo()) {
					// The order map and this activity are left on CustomApplication for
					// FillPeopleActivity to read.
					CustomApplication.getInstance().setOrderMap(getOrderMap());
					CustomApplication.getInstance().setgTiketFillDetailActivity(this);
					intent = new Intent(this, FillPeopleActivity.class);
					startActivity(intent);
				}				
				break;
			case R.id.imgbtn_header4_back:
				finish();
				break;
		}
	}
}
