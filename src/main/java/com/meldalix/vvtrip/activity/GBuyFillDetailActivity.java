/*
 * Runs the checkout form for a group-buy product. Once a network is present, onStart sends three
 * requests: product detail, member points and coupons. Every callback counts one response, and
 * afterVolleyRequestFinished recomputes the bill when the application's request and response
 * counters match. The user picks a play date through CalendarActivity, a quantity, a contact from
 * the phone book, one coupon and a number of points. The fields orderTotalMoney, couponDeductMoney
 * and pointDeductMoney are shared by every handler that redraws the bill. Submitting validates the
 * form, stores an order map in the application and opens FillPeopleActivity.
 */
package com.meldalix.vvtrip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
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

/**
 * Acts as its own click handler, request listener and play-time listener, so a single onClick
 * switch dispatches on view id for every tappable widget.
 */
public class GBuyFillDetailActivity extends Activity implements JSONObjectRequestListener,BindFillDetailPlayTimeListener,View.OnClickListener {
	
	/**
	 * Reused for each screen this activity launches: calendar, agreement and the next step.
	 */
	private Intent intent;
	private ImageButton back;
	private TextView header;
	private TextView introduce;
	private TextView bookingNote;
	private TextView feeInstruction;
	private TextView trafficInfo;
	/**
	 * Hold HTML text from the detail response for the three description tabs. They start empty, so
	 * a tab tapped before the response arrives shows nothing.
	 */
	private String bookingNoteString;
	private String feeInstructionString;
	private String trafficInfoString;
	private TextView content;
	private ImageView expand;
	private ImageView unexpand;
	/**
	 * Which tab, 1 to 3, the shared content view is showing. The detail response fills only that
	 * tab's text.
	 */
	private int currentTab=1;
	/**
	 * Per-tab expanded state, kept while switching tabs so a tab reopens the way it was left.
	 */
	private boolean isTab1Expanded;
	private boolean isTab2Expanded;
	private boolean isTab3Expanded;
	private TextView playtime;
	private TextView productPrice;
	private Button productMinus;
	private TextView productNumber;
	private Button productPlus;
	private EditText contactName;
	private EditText contactPhone;
	private Button contact;
	private LinearLayout mLinearLayout;
	
	/**
	 * Set only when a whole round of responses has come back with no failure; while false, onStart
	 * sends the requests again.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Raised by any error status, JSON failure or request failure within the current round.
	 */
	private boolean mOneOfAPIRespondFail;
	
	private View mNetworkUnavailableView;
	
	/**
	 * Formats the play date as year-month-day for the date_time entry of the order map.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gbuy_filldetail);
		init();
	}

	private void init(){
		// Registers this activity with the application and starts the loading overlay, which
		// afterVolleyRequestFinished or the no-network branch stops.
		CustomApplication.getInstance().setCurActivityContext(this);
		CustomApplication.getInstance().setLoading2HeiType(2);
		LoadingView.startLoading(this, 2);
		
		back=(ImageButton)this.findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		header=(TextView)this.findViewById(R.id.tv_header4_title);
		header.setText("填写详情");
		
		mNetworkUnavailableView=findViewById(R.id.network_unavailable_layout);
		
		mLinearLayout=(LinearLayout)this.findViewById(R.id.ll_gbuy_filldetail_layout);
		
		// Without network the form stays hidden and its widgets are never bound. onStart sends
		// nothing while they are unbound, so no callback reaches them.
		if(!CommonTools.isNetworkAvailable(this)){
			LoadingView.stopLoading();
			mLinearLayout.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		}else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);
		
			introduce=(TextView)this.findViewById(R.id.tv_gbuy_filldetail_introduce);
			
			bookingNote=(TextView)this.findViewById(R.id.tv_filldetail_description_tab1);
			bookingNote.setText("预定须知");
			// Tab 1 starts selected, matching currentTab's initial value of 1.
			bookingNote.setSelected(true);
			bookingNote.setOnClickListener(this);
			bookingNoteString="";
			feeInstruction=(TextView)this.findViewById(R.id.tv_filldetail_description_tab2);
			feeInstruction.setText("费用说明");
			feeInstruction.setOnClickListener(this);
			feeInstructionString="";
			trafficInfo=(TextView)this.findViewById(R.id.tv_filldetail_description_tab3);
			trafficInfo.setText("交通信息");
			trafficInfo.setOnClickListener(this);
			trafficInfoString="";
			content=(TextView)this.findViewById(R.id.tv_filldetail_description_content);
			content.setOnClickListener(this);
			
			// Starts collapsed: the expand icon shows and the unexpand icon is hidden.
			expand=(ImageView)this.findViewById(R.id.iv_filldetail_description_expand);
			unexpand=(ImageView)this.findViewById(R.id.iv_filldetail_description_unexpand);
			
			expand.setVisibility(View.VISIBLE);
			unexpand.setVisibility(View.GONE);
			
			playtime=(TextView)this.findViewById(R.id.tv_gbuy_filldetail_playtime);
			// Defaults the play date to today and also stores it in the application, because
			// getOrderMap reads the date from there, not from the text.
			Calendar calendar=Calendar.getInstance();
			playtime.setText(CommonTools.getPlayTimeText(calendar.getTime()));
			CustomApplication.getInstance().setPlaytimeDate(calendar.getTime());
			playtime.setOnClickListener(this);
			
			productPrice=(TextView)this.findViewById(R.id.tv_filldetail_product_price);
			productMinus=(Button)this.findViewById(R.id.btn_filldetail_product_minus);
			// Quantity starts at 1, so minus starts disabled; the plus branch in onClick turns it
			// back on.
			productMinus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
			productMinus.setEnabled(false);
			productMinus.setOnTouchListener(TouchedAnimation.TouchDark);
			productMinus.setOnClickListener(this);
			productNumber=(TextView)this.findViewById(R.id.tv_filldetail_product_number);
			productNumber.setText("1");
			productPlus=(Button)this.findViewById(R.id.btn_filldetail_product_plus);
			productPlus.setBackgroundResource(R.drawable.filldetail_enable_plus);
			productPlus.setEnabled(true);
			productPlus.setOnTouchListener(TouchedAnimation.TouchDark);
			productPlus.setOnClickListener(this);
			
			contactName=(EditText)this.findViewById(R.id.et_filldetail_contactname);
			contactPhone=(EditText)this.findViewById(R.id.et_filldetail_contactphone);
			contact=(Button)this.findViewById(R.id.btn_filldetail_contact);
			contact.setOnClickListener(this);
			
			couponTextView=(TextView)this.findViewById(R.id.tv_filldetail_coupon);
			couponTextView.setOnClickListener(this);
			couponListView=(WrapContentHeightListView)this.findViewById(R.id.wchlv_filldetail_coupon);
			// The adapter is bound to couponList, which is only cleared and refilled, never
			// replaced, so notifyDataSetChanged in the coupon response shows the new rows.
			couponAdapter=new CouponAdapter(this,couponList);
			couponListView.setAdapter(couponAdapter);
			couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					ImageView couponIcon=(ImageView)view.findViewById(R.id.iv_filldetail_couponicon);
					// The row's icon visibility is the selection state; tapping the selected row
					// drops the coupon. The stored index is left as is, but getOrderMap reads it
					// only while couponDeductMoney is non-zero.
					if(couponIcon.getVisibility()==View.VISIBLE){
						couponIcon.setVisibility(View.INVISIBLE);
						couponDeductMoney=0;
					}else{
						// A coupon is accepted only if what is left after the points covers it. The
						// coupon it replaces is not subtracted, so with total 50.00, a 20.00 coupon
						// chosen and no points, a 40.00 coupon is accepted (50-0=50 >= 40).
						if(orderTotalMoney-pointDeductMoney>=Double.parseDouble(couponList.get(position).get("money").toString())){
							// Hides the icon of the row chosen before, looked up by the stored
							// index among the list view's children. On the first pick that is row
							// 0.
							View previousRow=couponListView.getChildAt(couponListViewSelectedItem);
							ImageView previousIcon=(ImageView)previousRow.findViewById(R.id.iv_filldetail_couponicon);
							previousIcon.setVisibility(View.INVISIBLE);
							couponIcon.setVisibility(View.VISIBLE);
							couponDeductMoney=Double.parseDouble(couponList.get(position).get("money").toString());
							couponListViewSelectedItem=position;
						}else{
							Toast.makeText(GBuyFillDetailActivity.this, "订单总额小于此优惠券,不能选择此优惠券", Toast.LENGTH_SHORT).show();
						}
					}
					//更新账单
					initialTotalTextView.setText("￥"+df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥"+df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥"+df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney)+"元");
					orderTotal.setText("订单金额：￥"+df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney));
				}
			});
			
			currentPointTextView=(TextView)this.findViewById(R.id.tv_filldetail_currentpoint);
			deductPointEditText=(EditText)this.findViewById(R.id.et_filldetail_deductpoint);
			deductPointEditText.setHint("0");
			deductPointEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// An empty field means no points, so the deduction drops to zero.
					if(s.length()==0){
						pointDeductMoney=0;
						pointDeductMoneyTextView.setText("-0.00元");
					}else{
						// Converts points to money at 100 points per unit, e.g. 250 points become
						// 2.50.
						pointDeductMoney=Double.parseDouble(deductPointEditText.getText().toString())/100;
						if(orderTotalMoney-couponDeductMoney-pointDeductMoney<0){
							// Replaces the text with the most points the remaining total can take,
							// e.g. total 30.00 with a 20.00 coupon gives 1000. Replacing the
							// Editable runs this watcher again, and that nested call recomputes
							// pointDeductMoney from the new text.
							s.replace(0, s.length(), ""+(int)((orderTotalMoney-couponDeductMoney)*100));
						}
						if((Integer.parseInt(deductPointEditText.getText().toString()))>currentPoint){
							// Caps at the member's balance, e.g. typing 500 with 300 available
							// becomes 300, again through a nested watcher call.
							s.replace(0, s.length(), ""+currentPoint);
						}
						pointDeductMoneyTextView.setText("-"+df.format(pointDeductMoney)+"元");
					}
					//更新账单
					initialTotalTextView.setText("￥"+df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥"+df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥"+df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney)+"元");
					orderTotal.setText("订单金额：￥"+df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney));
				}
			});
			// Bound after the watcher is attached. That order still works because the watcher runs
			// only on later edits.
			pointDeductMoneyTextView=(TextView)this.findViewById(R.id.tv_filldetail_pointdeductmoney);
			pointDeductMoneyTextView.setText("-0.00元");
			
			initialTotalTextView=(TextView)findViewById(R.id.tv_filldetail_billing_initialtotal);
			couponDeductTextView=(TextView)findViewById(R.id.tv_filldetail_billing_usedcoupon);
			pointDeductTextView=(TextView)findViewById(R.id.tv_filldetail_billing_usedpoint);
			finalTotalTextView=(TextView)findViewById(R.id.tv_filldetail_billing_finaltotal);
			
			// Before any response arrives, all amounts are zero, so the bill shows 0.00
			// throughout.
			initialTotalTextView.setText("￥"+df.format(orderTotalMoney));
			couponDeductTextView.setText("- ￥"+df.format(couponDeductMoney));
			pointDeductTextView.setText("- ￥"+df.format(pointDeductMoney));
			finalTotalTextView.setText(df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney)+"元");
			
			protocolCkb=(CheckBox)this.findViewById(R.id.ckb_filldetail_protocol);
			// Submitting is possible only while the agreement box is ticked. submitOrder is bound
			// further down, but this listener runs only on a later toggle.
			protocolCkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						submitOrder.setBackgroundColor(Color.RED);
						submitOrder.setEnabled(true);
					}else{
						submitOrder.setBackgroundColor(Color.GRAY);
						submitOrder.setEnabled(false);
					}
				}
			});
			showProtocol=(TextView)this.findViewById(R.id.tv_filldetail_seeprotocol);
			showProtocol.setOnClickListener(this);
			orderTotal=(TextView)this.findViewById(R.id.tv_filldetail_ordertotal);
			orderTotal.setText("订单金额：￥"+df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney));
			submitOrder=(Button)this.findViewById(R.id.btn_filldetail_nextstep_or_submit);
			submitOrder.setText("提交订单");
			submitOrder.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Once the form is bound, requests are sent again on each start until one round fully
		// succeeds. Returning from the calendar or the next screen after a good round sends nothing.
		if(CommonTools.isNetworkAvailable(this)&&introduce!=null&&mAllAPIRespondSuccess==false){
			// Starts a new round with no failure recorded.
			mOneOfAPIRespondFail=false;
			
			// Drops requests still pending from an earlier round and zeroes both counters, so the
			// completion check counts only this round.
			APICall.getInstance().cancelAll("VOLLEY");
			CustomApplication.getInstance().setVolleyRequestCount(0);
			CustomApplication.getInstance().setVolleyResponseCount(0);
			
			APICall.getInstance().tuan_get_tuan_detail(this, CustomApplication.getInstance().getGoodsId());
			APICall.getInstance().integral_get_member_integral(this, CustomApplication.getInstance().getUserId());
			APICall.getInstance().coupon_get_coupon(this, CustomApplication.getInstance().getUserId(),51,0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any OK result is read as a picked contact from the
		// phone book.
		if(resultCode==RESULT_OK){
			ContentResolver contentResolver = getContentResolver();
			Uri contactUri=data.getData();
			// Reads the picked contact's display name and id; managedQuery leaves this cursor to
			// the activity, while numcursor is closed below.
			Cursor cursor=managedQuery(contactUri,null,null,null,null);
			cursor.moveToFirst();
			String username=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor numcursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
			// Each phone row overwrites both fields, so the contact's last number is kept. A
			// contact with no number leaves the fields as they were.
			while(numcursor.moveToNext()) {
				String usernumber=numcursor.getString(numcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				contactName.setText(username);
				contactPhone.setText(usernumber);
			}
			numcursor.close();
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject response,String method) {
		try {
			// Both branches and the catch fall through to the response count below, so every reply
			// counts toward completion whatever its outcome.
			if(response.getString("status").equals("success")){
				if(method.equals("tuan_get_tuan_detail")){
					JSONObject items=response.getJSONObject("items");
					introduce.setText(items.getString("title"));
					bookingNoteString=items.getString("book_mark");
					feeInstructionString=items.getString("costs_mark");
					trafficInfoString=items.getString("bus_info");
					
					
					// Only the visible tab is redrawn here; the other texts appear when their tab
					// is tapped.
					if(currentTab==1){
						content.setText(Html.fromHtml(bookingNoteString));
					}else if(currentTab==2){
						content.setText(Html.fromHtml(feeInstructionString));
					}else if(currentTab==3){
						content.setText(Html.fromHtml(trafficInfoString));
					}
					
					// Stores the unit price used by calculateOrderTotal, and shows the raw string
					// as sent.
					price=Double.parseDouble(items.get("tuan_price").toString());
					productPrice.setText("￥"+items.get("tuan_price").toString());
				}else if(method.equals("integral_get_member_integral")){
					JSONObject items=response.getJSONObject("items");
					currentPoint=items.getInt("point");
					currentPointTextView.setText("(当前可用积分:"+currentPoint+")");
				}else if(method.equals("coupon_get_coupon")
						&&(!response.has("msg")||!response.getString("msg").equals("没有记录"))){
					int resultSize=response.getInt("total_results");
					
					JSONArray items=response.getJSONArray("items");
					couponList.clear();
					// Loops to total_results rather than the array length. A count above the array
					// size makes getJSONObject throw, which ends in the catch below.
					for(int i=0;i<resultSize;i++){
						Map<String,Object> item=new HashMap<String,Object>();
						item.put("coupon_id", items.getJSONObject(i).get("coupon_id"));
						item.put("code", items.getJSONObject(i).getString("code"));
						item.put("coupon_sn", items.getJSONObject(i).getString("coupon_sn"));
						item.put("coupon_name", items.getJSONObject(i).getString("coupon_name"));
						item.put("money", items.getJSONObject(i).get("money"));
						couponList.add(item);
					}
					couponAdapter.notifyDataSetChanged();
				}
			}else if(response.getString("status").equals("error")){
				Toast.makeText(this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
				mOneOfAPIRespondFail=true;
			}
		} catch (JSONException e) {
			// onJSONException runs the completion check before this method bumps the response
			// count, so the check runs once more after the count below.
			onJSONException(e,method);
		}
		
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
		afterVolleyRequestFinished();
	}
	@Override
	public void onJSONException(JSONException e,String method) {
		Toast.makeText(this, "JSON解析发生异常"+method, Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail=true;
		afterVolleyRequestFinished();
	}
	
	@Override
	public void onJSONObjectRequestFailed(String error,String method) {
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail=true;
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
		afterVolleyRequestFinished();
	}
	
	/**
	 * Acts only when responses have caught up with requests. It stops loading and recomputes the
	 * total with the price now known. It then records whether the round failed, which decides if
	 * onStart tries again.
	 */
	private void afterVolleyRequestFinished(){
		if(CustomApplication.getInstance().getVolleyRequestCount()==CustomApplication.getInstance().getVolleyResponseCount()){
			LoadingView.stopLoading();
			calculateOrderTotal();
			if(mOneOfAPIRespondFail){
				mAllAPIRespondSuccess=false;
			}else {
				mAllAPIRespondSuccess=true;
			}
		}
	}
	
	private void calculateOrderTotal(){
		// Total is unit price times quantity, e.g. 128.00 × 3 = 384.00. Deductions are kept as
		// they are and not checked against the new total, so checkFilledInfo's first check catches
		// a negative result.
		orderTotalMoney=price*(Integer.parseInt(productNumber.getText().toString()));
		initialTotalTextView.setText("￥"+df.format(orderTotalMoney));
		finalTotalTextView.setText(df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney)+"元");
		orderTotal.setText("订单金额：￥"+df.format(orderTotalMoney-couponDeductMoney-pointDeductMoney));
	}

	
	@Override
	public void onBindPlayTime(Date playTime) {
		playtime.setText(CommonTools.getPlayTimeText(playTime));
		CustomApplication.getInstance().setPlaytimeDate(playTime);
	}
	
	private boolean checkFilledInfo(){
		// Checks run in order, and the first failure shows its message and returns false. A final
		// total below zero, e.g. after lowering quantity under the deductions, fails first.
		boolean result=false;
		if(orderTotalMoney-couponDeductMoney-pointDeductMoney<0){
			Toast.makeText(this, "订单总额有误", Toast.LENGTH_SHORT).show();
		}else if(playtime.getText().equals("请选择游玩日期")){
			Toast.makeText(this, "请选择游玩日期", Toast.LENGTH_SHORT).show();
		}else if(contactName.getText().toString().equals("")){
			Toast.makeText(this, "请填写联系人", Toast.LENGTH_SHORT).show();
		}else if(contactPhone.getText().toString().equals("")){
			Toast.makeText(this, "请填写联系人手机号", Toast.LENGTH_SHORT).show();
		}else if(CommonTools.isValidPhone(contactPhone.getText().toString())==false){
			Toast.makeText(this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show();
		}else {
			result=true;
		}
		return result;
	}
	
	private Map<String,Object> getOrderMap(){
		// Builds the order handed to FillPeopleActivity through the application. Quantity and
		// contact are read from the widgets; goods, user and play date come from the application.
		Map<String,Object> orderMap=new HashMap<String,Object>();
		orderMap.put("goods_id", CustomApplication.getInstance().getGoodsId());
		orderMap.put("userid", CustomApplication.getInstance().getUserId());
		orderMap.put("date_time", format.format(CustomApplication.getInstance().getPlaytimeDate()));
		orderMap.put("adult_num", Integer.parseInt(productNumber.getText().toString()));
		// The coupon code is sent only when a coupon deduction is active, taken from the stored
		// row index.
		if(couponDeductMoney!=0){
			orderMap.put("coupon_code", couponList.get(couponListViewSelectedItem).get("code"));
		}
		// Points are sent back as a point count, e.g. 2.50 becomes 250, rounded to the nearest
		// point.
		orderMap.put("point", (int)Math.round(pointDeductMoney*100));
		orderMap.put("uname", contactName.getText().toString());
		orderMap.put("utel", contactPhone.getText().toString());
		orderMap.put("order_type", 3);
		// The quantity is sent as three separate counts.
		orderMap.put("fillpeople_num", Integer.parseInt(productNumber.getText().toString()));
		orderMap.put("fillpeople_adult_num", Integer.parseInt(productNumber.getText().toString()));
		// Sends the amount after both deductions, the same figure the bill shows.
		orderMap.put("order_total", orderTotalMoney-couponDeductMoney-pointDeductMoney);
		return orderMap;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_gbuy_filldetail_playtime:
				// Calendar type is set before launch, and this activity becomes the static
				// listener that receives the chosen date.
				CustomApplication.getInstance().setCalendarType(3);
				CalendarActivity.mBindFillDetailPlayTimeListener=this;
				intent=new Intent(this,CalendarActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_filldetail_product_minus:
				int decreasedNumber=(Integer.parseInt(productNumber.getText().toString()))-1;
				// Reaching 1 disables minus, so the button can't take quantity below 1. For
				// example, 2 becomes 1 and minus turns off.
				if(decreasedNumber==1){
					productMinus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
					productMinus.setEnabled(false);
				}
					productNumber.setText(decreasedNumber+"");
					calculateOrderTotal();
				break;
			case R.id.btn_filldetail_product_plus:
				int increasedNumber=(Integer.parseInt(productNumber.getText().toString()))+1;
				// Any increase re-enables minus. There is no upper bound on quantity.
				if(increasedNumber>1){
					productMinus.setBackgroundResource(R.drawable.filldetail_enable_minus);
					productMinus.setEnabled(true);
				}
				productNumber.setText(increasedNumber+"");
				calculateOrderTotal();
				break;
			case R.id.tv_filldetail_seeprotocol:
				intent=new Intent(this,HtmlActivity.class);
				intent.putExtra("header_title", "协议说明");
				intent.putExtra("mode",1);
				// The agreement page is loaded from the API base URL in HtmlActivity.
				intent.putExtra("content",APICall.getInstance().getApiBaseUrl() + "/help/get_lvyou_agreement");
				startActivity(intent);
				break;
			case R.id.btn_filldetail_contact:
				// Opens the phone book picker; the result arrives in onActivityResult.
				startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), 0);
				break;
			case R.id.tv_filldetail_coupon:
				if(couponListView.getVisibility()==View.VISIBLE){
					Drawable drawable=getResources().getDrawable(R.drawable.arrow_down);
					// setCompoundDrawables draws nothing useful unless bounds are set, so they are
					// sized to the drawable here.
					drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					couponTextView.setCompoundDrawables(null, null, drawable, null);
					couponListView.setVisibility(View.GONE);
				}else{
					Drawable drawable=getResources().getDrawable(R.drawable.arrow_up);
					drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					couponTextView.setCompoundDrawables(null, null, drawable, null);
					couponListView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btn_filldetail_nextstep_or_submit:
				if(checkFilledInfo()){
					// Order map and this activity are stored in the application before
					// FillPeopleActivity starts, so the next screen can read them.
					CustomApplication.getInstance().setOrderMap(getOrderMap());
					CustomApplication.getInstance().setgBuyFillDetailActivity(this);
					intent=new Intent(this,FillPeopleActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.tv_filldetail_description_tab1:
				bookingNote.setSelected(true);
				feeInstruction.setSelected(false);
				trafficInfo.setSelected(false);
				currentTab=1;
				// Switching tabs shows the new text and restores that tab's saved state: full text
				// if expanded, otherwise two ellipsized lines.
				content.setText(Html.fromHtml(bookingNoteString));
				if(isTab1Expanded){
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}else{
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_filldetail_description_tab2:
				bookingNote.setSelected(false);
				feeInstruction.setSelected(true);
				trafficInfo.setSelected(false);
				currentTab=2;
				content.setText(Html.fromHtml(feeInstructionString));
				if(isTab2Expanded){
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}else{
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_filldetail_description_tab3:
				bookingNote.setSelected(false);
				feeInstruction.setSelected(false);
				trafficInfo.setSelected(true);
				currentTab=3;
				content.setText(Html.fromHtml(trafficInfoString));
				if(isTab3Expanded){
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}else{
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_filldetail_description_content:
				// A tap on the text toggles only the current tab's state, switching between two
				// ellipsized lines and full text.
				if(currentTab==1){
					if(isTab1Expanded){
						content.setSingleLine(false);
						content.setLines(2);
						content.setEllipsize(TextUtils.TruncateAt.END);
						expand.setVisibility(View.VISIBLE);
						unexpand.setVisibility(View.GONE);
					}else{
						content.setEllipsize(null);
						content.setSingleLine(false);
						expand.setVisibility(View.GONE);
						unexpand.setVisibility(View.VISIBLE);
					}
					isTab1Expanded=!isTab1Expanded;
				}else if(currentTab==2){
					if(isTab2Expanded){
						content.setSingleLine(false);
						content.setLines(2);
						content.setEllipsize(TextUtils.TruncateAt.END);
						expand.setVisibility(View.VISIBLE);
						unexpand.setVisibility(View.GONE);
					}else{
						content.setEllipsize(null);
						content.setSingleLine(false);
						expand.setVisibility(View.GONE);
						unexpand.setVisibility(View.VISIBLE);
					}
					isTab2Expanded=!isTab2Expanded;
				}else if(currentTab==3){
					if(isTab3Expanded){
						content.setSingleLine(false);
						content.setLines(2);
						content.setEllipsize(TextUtils.TruncateAt.END);
						expand.setVisibility(View.VISIBLE);
						unexpand.setVisibility(View.GONE);
					}else{
						content.setEllipsize(null);
						content.setSingleLine(false);
						expand.setVisibility(View.GONE);
						unexpand.setVisibility(View.VISIBLE);
					}
					isTab3Expanded=!isTab3Expanded;
				}
				break;
			case R.id.imgbtn_header4_back:
				this.finish();
		}
	}

	private TextView currentPointTextView;
	private EditText deductPointEditText;
	private TextView pointDeductMoneyTextView;
	private TextView initialTotalTextView;
	private TextView couponDeductTextView;
	private TextView pointDeductTextView;
	private TextView finalTotalTextView;
	private CheckBox protocolCkb;
	private TextView showProtocol;
	private TextView orderTotal;
	private Button submitOrder;
	
	/**
	 * Unit price from the detail response, zero until it arrives.
	 */
	private double price;
	/**
	 * Price times quantity before deductions, recomputed by calculateOrderTotal.
	 */
	private double orderTotalMoney;
	/**
	 * Both deductions are in money, not points; points are turned back into a count only in
	 * getOrderMap.
	 */
	private double couponDeductMoney;
	private double pointDeductMoney;
	/**
	 * Formats every amount with two decimals, e.g. 5 becomes 5.00.
	 */
	private DecimalFormat df=new DecimalFormat("0.00");
	
	/**
	 * Available points from the points response; the watcher caps entered points at this value.
	 */
	private int currentPoint;

	private TextView couponTextView;
	private WrapContentHeightListView couponListView;
	
	/**
	 * One map per coupon, holding coupon_id, code, coupon_sn, coupon_name and money; money is
	 * parsed as a double whenever a row is chosen.
	 */
	private List<Map<String,Object>> couponList=new ArrayList<Map<String,Object>>();
	private CouponAdapter couponAdapter;
	/**
	 * Index of the chosen coupon row, starting at 0; it is read by the row-click handler and by
	 * getOrderMap.
	 */
	private int couponListViewSelectedItem=0;
}
