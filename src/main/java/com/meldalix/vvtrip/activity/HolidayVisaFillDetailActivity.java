/*
 * Presents the form for a visa order. It loads the product, the member's point balance and the
 * member's coupons. It lets the user set the number of applicants, pick a coupon, spend points and
 * enter contact and address details, and it keeps a running price summary. init builds the views
 * once in onCreate, onStart sends the three requests, and every response ends in
 * afterVolleyRequestFinished, which stops the loading view and recomputes the subtotal once the
 * response count held by CustomApplication reaches its request count. The fields orderTotalMoney,
 * couponDeductMoney and pointDeductMoney are shared by the coupon list, the point watcher, the
 * people buttons and checkFilledInfo, and every total on screen is derived as subtotal minus
 * coupon minus points. The next-step button validates the form, stores the order map in
 * CustomApplication and opens FillPeopleActivity.
 */
package com.meldalix.vvtrip.activity;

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

import com.meldalix.vvtrip.adapter.CouponAdapter;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.WrapContentHeightListView;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HolidayVisaFillDetailActivity extends Activity implements
		JSONObjectRequestListener, View.OnClickListener {

	/**
	 * True only after a whole batch of requests has finished with no failure; onStart skips
	 * fetching again while it is true.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Set by any error status, JSON failure or request failure in the current batch; onStart
	 * clears it before each new batch.
	 */
	private boolean mOneOfAPIRespondFail;
	private View mNetworkUnavailableView;
	private LinearLayout mLinearLayout;
	private ImageButton back;
	private TextView header;
	private Intent intent;

	private TextView introduce;

	private TextView handlerProcess;
	private TextView tip;
	private TextView refundInstruction;
	private TextView content;
	private ImageView expand;
	private ImageView unexpand;
	/**
	 * Each description tab has its own expanded flag, so switching tabs restores that tab's
	 * expanded or two-line state.
	 */
	private boolean isTab1Expanded;
	private boolean isTab2Expanded;
	private boolean isTab3Expanded;

	/**
	 * Which description tab (1, 2 or 3) the content view shows; both the tab handlers and the
	 * content tap handler branch on it.
	 */
	private int currentTab = 1;

	private TextView productType;
	private Button visaPeopleMinus;
	private TextView visaPeopleNum;
	private Button visaPeoplePlus;
	private EditText contactName;
	private EditText contactPhone;
	private Button contact;
	private EditText address;
	private TextView couponTextView;
	private WrapContentHeightListView couponListView;
	private EditText deductPointEditText;
	private TextView pointDeductMoneyTextView;

	private TextView initialTotalTextView;
	private TextView couponDeductTextView;
	private TextView pointDeductTextView;
	private TextView finalTotalTextView;
	private CheckBox protocolCkb;
	private TextView showProtocol;
	private TextView orderTotal;
	private Button nextStep;

	/**
	 * Subtotal, the visa price times the applicant count, set by calculateOrderTotal.
	 */
	private double orderTotalMoney;
	/**
	 * Face value of the marked coupon, or 0 when no coupon is marked.
	 */
	private double couponDeductMoney;
	/**
	 * Money taken off by points, at 100 points per unit; for example 250 points give 2.50.
	 */
	private double pointDeductMoney;
	/**
	 * Point balance from the server, which is the upper limit for the point field.
	 */
	private int currentPoint;

	private List<Map<String, Object>> couponList = new ArrayList<Map<String, Object>>();
	private CouponAdapter couponAdapter;
	/**
	 * Position of the coupon last accepted; getOrderMap reads the coupon code from couponList at
	 * this position.
	 */
	private int couponListViewSelectedItem = 0;

	/**
	 * Price per applicant from the detail response; it stays 0 until that response sets it.
	 */
	private double visaPrice;

	private TextView currentPointTextView;

	private String handlerProcessString;
	private String tipString;
	private String refundInstructionString;

	/**
	 * Shows every amount with two fixed decimals; for example 12.5 shows as 12.50.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题区域
		setContentView(R.layout.activity_holiday_visafilldetail);
		init();
	}

	/**
	 * Wires every view and listener. When the network is down at creation, it shows only the
	 * network-unavailable layout and leaves the form views unassigned, which is why onStart checks
	 * introduce for null before fetching.
	 */
	private void init() {
		CustomApplication.getInstance().setCurActivityContext(this);// 保存当前Activity的上下文
		CustomApplication.getInstance().setLoading2HeiType(2);
		// The loading indicator stays up until afterVolleyRequestFinished sees all responses, or
		// it is stopped just below when offline.
		LoadingView.startLoading(this, 2);

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		header = (TextView) findViewById(R.id.tv_header4_title);
		header.setText("填写详情");

		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_visa_filldetail_layout);

		// When offline at creation, the loading view stops at once and the form stays hidden.
		if (!CommonTools.isNetworkAvailable(this)) {
			LoadingView.stopLoading();
			mLinearLayout.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);

			introduce = (TextView) findViewById(R.id.tv_visa_filldetail_introduce);

			handlerProcess = (TextView) findViewById(R.id.tv_filldetail_description_tab1);
			handlerProcess.setText("办理流程");
			// Tab 1 starts selected to match the initial value 1 of currentTab.
			handlerProcess.setSelected(true);
			handlerProcess.setOnClickListener(this);
			handlerProcessString = "";
			tip = (TextView) findViewById(R.id.tv_filldetail_description_tab2);
			tip.setText("温馨提示");
			tip.setOnClickListener(this);
			tipString = "";
			refundInstruction = (TextView) findViewById(R.id.tv_filldetail_description_tab3);
			refundInstruction.setText("退款说明");
			refundInstruction.setOnClickListener(this);
			refundInstructionString = "";

			content = (TextView) findViewById(R.id.tv_filldetail_description_content);
			content.setOnClickListener(this);

			expand = (ImageView) findViewById(R.id.iv_filldetail_description_expand);
			unexpand = (ImageView) findViewById(R.id.iv_filldetail_description_unexpand);
			// The content starts collapsed, so the expand arrow shows and the collapse arrow is
			// hidden.
			expand.setVisibility(View.VISIBLE);
			unexpand.setVisibility(View.GONE);

			productType = (TextView) findViewById(R.id.tv_visa_filldetail_producttype);

			// The applicant count starts at 1, its minimum, so the minus button starts disabled.
			visaPeopleMinus = (Button) findViewById(R.id.btn_visa_filldetail_minus);
			visaPeopleMinus
					.setBackgroundResource(R.drawable.filldetail_unenable_minus);
			visaPeopleMinus.setEnabled(false);
			visaPeopleMinus.setOnTouchListener(TouchedAnimation.TouchDark);
			visaPeopleMinus.setOnClickListener(this);

			visaPeopleNum = (TextView) findViewById(R.id.tv_visa_filldetail_number);
			visaPeopleNum.setText("1");

			visaPeoplePlus = (Button) findViewById(R.id.btn_visa_filldetail_plus);
			visaPeoplePlus
					.setBackgroundResource(R.drawable.filldetail_enable_plus);
			visaPeoplePlus.setEnabled(true);
			visaPeoplePlus.setOnTouchListener(TouchedAnimation.TouchDark);
			visaPeoplePlus.setOnClickListener(this);

			contactName = (EditText) findViewById(R.id.et_filldetail_contactname);
			contactPhone = (EditText) findViewById(R.id.et_filldetail_contactphone);
			contact = (Button) findViewById(R.id.btn_filldetail_contact);
			contact.setOnClickListener(this);

			address = (EditText) findViewById(R.id.et_visa_filldetail_address);

			couponTextView = (TextView) findViewById(R.id.tv_filldetail_coupon);
			couponTextView.setOnClickListener(this);
			couponListView = (WrapContentHeightListView) findViewById(R.id.wchlv_filldetail_coupon);
			// The adapter wraps couponList itself, so clearing and refilling that list and then
			// calling notifyDataSetChanged refreshes the rows.
			couponAdapter = new CouponAdapter(this, couponList);
			couponListView.setAdapter(couponAdapter);
			couponListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ImageView jiaoImageView = (ImageView) view
									.findViewById(R.id.iv_filldetail_couponicon);
							// Tapping the marked coupon removes its deduction. Another coupon is
							// accepted only when the amount left after the points covers its full
							// value; the coupon it replaces is not subtracted.
							if (jiaoImageView.getVisibility() == View.VISIBLE) {
								jiaoImageView.setVisibility(View.INVISIBLE);
								// Unmarking leaves couponListViewSelectedItem as it is;
								// getOrderMap then sends no code because the deduction is 0.
								couponDeductMoney = 0;
							} else if (orderTotalMoney
									- pointDeductMoney >= Double
									.parseDouble(couponList.get(position).get(
											"money").toString())) {
								// Clears the mark on the row of the previously accepted coupon, so
								// the mark moves to the tapped row.
								couponListView.getChildAt(
										couponListViewSelectedItem)
										.findViewById(
												R.id.iv_filldetail_couponicon)
										.setVisibility(View.INVISIBLE);
								jiaoImageView.setVisibility(View.VISIBLE);
								couponDeductMoney = Double
										.parseDouble(couponList.get(position)
												.get("money").toString());
								couponListViewSelectedItem = position;
							} else {
								Toast.makeText(
										HolidayVisaFillDetailActivity.this,
										"订单总额小于此优惠券,不能选择此优惠券", Toast.LENGTH_SHORT)
										.show();
							}
							// Rewrites every summary field from the shared money fields, the same
							// block the point watcher runs.
							initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
							couponDeductTextView.setText("- ￥"+ df.format(couponDeductMoney));
							pointDeductTextView.setText("- ￥"
									+ df.format(pointDeductMoney));
							finalTotalTextView.setText(df
									.format(orderTotalMoney - couponDeductMoney
											- pointDeductMoney) + "元");
							orderTotal.setText("订单金额：￥"
									+ df.format(orderTotalMoney
											- couponDeductMoney
											- pointDeductMoney));
						}

					});

			currentPointTextView = (TextView) findViewById(R.id.tv_filldetail_currentpoint);

			deductPointEditText = (EditText) findViewById(R.id.et_filldetail_deductpoint);
			deductPointEditText.setHint("0");
			deductPointEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				// Converts the typed points to money and clamps the entry twice: first so the
				// points never push the amount left after the coupon below zero, then to the point
				// balance. Replacing the Editable inside afterTextChanged makes Android call this
				// method again with the new text, and that nested call recomputes
				// pointDeductMoney. Example: with subtotal 100 and coupon 20, typing 9000 gives
				// 90, more than the 80 left, so the text becomes 8000; with a balance of 5000 the
				// second check then cuts it to 5000, worth 50.00.
				@Override
				public void afterTextChanged(Editable s) {
					// An empty field means no points are spent; the hint shows 0.
					if (s.length() == 0) {
						pointDeductMoney = 0;
						pointDeductMoneyTextView.setText("-0.00元");
					} else {
						pointDeductMoney = Double.parseDouble(deductPointEditText
								.getText().toString()) / 100;
						if (orderTotalMoney
								- couponDeductMoney - pointDeductMoney < 0) {
							s.replace(0, s.length(), ""
									+ (int) ((orderTotalMoney
											- couponDeductMoney) * 100));
						}
						// Reads the text again, so it checks the value left by the first clamp,
						// not the original entry.
						if (Integer.parseInt(deductPointEditText.getText()
								.toString()) > currentPoint) {
							s.replace(0, s.length(), "" + currentPoint);
						}
						pointDeductMoneyTextView.setText("-"
								+ df.format(pointDeductMoney) + "元");

					}
					initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥"+ df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥"+ df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format(orderTotalMoney
							- couponDeductMoney - pointDeductMoney) + "元");
					orderTotal.setText("订单金额：￥"
							+ df.format(orderTotalMoney - couponDeductMoney
									- pointDeductMoney));
				}

			});
			// Assigned after the watcher is registered; the watcher reads it only when the text
			// changes, which follows user input after init.
			pointDeductMoneyTextView = (TextView) findViewById(R.id.tv_filldetail_pointdeductmoney);
			pointDeductMoneyTextView.setText("-0.00元");
			initialTotalTextView = (TextView) findViewById(R.id.tv_filldetail_billing_initialtotal);
			couponDeductTextView = (TextView) findViewById(R.id.tv_filldetail_billing_usedcoupon);
			pointDeductTextView = (TextView) findViewById(R.id.tv_filldetail_billing_usedpoint);
			finalTotalTextView = (TextView) findViewById(R.id.tv_filldetail_billing_finaltotal);
			initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
			couponDeductTextView.setText("- ￥"
					+ df.format(couponDeductMoney));
			pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
			finalTotalTextView.setText(df.format(orderTotalMoney
					- couponDeductMoney - pointDeductMoney) + "元");
			// Ticking the agreement box enables the next-step button in red; unticking it disables
			// the button in grey.
			protocolCkb = (CheckBox) findViewById(R.id.ckb_filldetail_protocol);
			protocolCkb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked == true) {
								nextStep.setBackgroundColor(Color.RED);
								nextStep.setEnabled(true);
							} else {
								nextStep.setBackgroundColor(Color.GRAY);
								nextStep.setEnabled(false);
							}
						}

					});
			showProtocol = (TextView) findViewById(R.id.tv_filldetail_seeprotocol);
			showProtocol.setOnClickListener(this);
			orderTotal = (TextView) findViewById(R.id.tv_filldetail_ordertotal);
			orderTotal.setText("订单金额：￥"
					+ df.format(orderTotalMoney - couponDeductMoney
							- pointDeductMoney));
			nextStep = (Button) findViewById(R.id.btn_filldetail_nextstep_or_submit);
			nextStep.setText("下一步");
			nextStep.setOnClickListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// introduce is null when init found no network, so the fetch runs only when the form was
		// built.
		if (CommonTools.isNetworkAvailable(this) && introduce != null) {
			if (!mAllAPIRespondSuccess) {
				mOneOfAPIRespondFail = false;

				// Cancels requests still tagged VOLLEY and zeroes both counters, so the count
				// comparison in afterVolleyRequestFinished starts fresh for this batch.
				APICall.getInstance().cancelAll("VOLLEY");
				CustomApplication.getInstance().setVolleyRequestCount(0);
				CustomApplication.getInstance().setVolleyResponseCount(0);

				// Each response comes back through the listener methods below, identified by the
				// method string.
				APICall.getInstance().lvyou_get_visa_detail(this,
						CustomApplication.getInstance().getGoodsId());
				APICall.getInstance().integral_get_member_integral(this,
						CustomApplication.getInstance().getUserId());
				APICall.getInstance().coupon_get_coupon(this,
						CustomApplication.getInstance().getUserId(), 67, 0);
			}
		}
	}

	/**
	 * Handles the contact picker started with request code 0; only the result code is checked. It
	 * reads the picked contact's name and id, then queries that contact's phone rows; when there
	 * are several numbers, the loop leaves the last one in the phone field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			String username = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));

			Cursor phone = contentResolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);

			while (phone.moveToNext()) {
				String usernumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				contactName.setText(username);
				contactPhone.setText(usernumber);
			}
			phone.close();
		}
	}

	/**
	 * Routes a response by method name. The detail call sets the title, empties the three
	 * description texts and sets visaPrice; the points call sets currentPoint; the coupon call
	 * rebuilds couponList. An error status shows a toast and marks the batch as failed. Every call
	 * counts one response and then checks whether the batch is done.
	 */
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (method.equals("lvyou_get_visa_detail")) {
					JSONObject jsonObjectItems = jsonObject
							.getJSONObject("items");

					introduce.setText(jsonObjectItems.getString("goods_name"));

					// The three description texts are emptied, and the tab currently shown is
					// refreshed, so the content matches currentTab.
					handlerProcessString = "";
					tipString = "";
					refundInstructionString = "";
					if (currentTab == 1) {
						content.setText(Html.fromHtml(handlerProcessString));
					} else if (currentTab == 2) {
						content.setText(Html.fromHtml(tipString));
					} else if (currentTab == 3) {
						content.setText(Html.fromHtml(refundInstructionString));
					}

					productType.setText("");

					if (jsonObjectItems.get("weiwei_price").toString() != "null") {
						visaPrice = Double.parseDouble(jsonObjectItems.get(
								"weiwei_price").toString());
					}

				} else if (method.equals("integral_get_member_integral")) {
					// Until this response arrives, currentPoint is 0, so the point field clamps
					// any entry to 0.
					currentPoint = jsonObject.getJSONObject("items").getInt(
							"point");
					currentPointTextView.setText("(当前可用积分:" + currentPoint + ")");

				} else if (method.equals("coupon_get_coupon")) {
					// A server message saying there are no records leaves couponList as it is.
					if (jsonObject.has("msg")
							&& jsonObject.getString("msg").equals("没有记录")) {

					} else {
						// The loop runs up to total_results, so the items array must hold at least
						// that many entries; otherwise getJSONObject throws and the JSONException
						// path runs.
						int count = jsonObject.getInt("total_results");
						JSONArray jsonArrayItems = jsonObject
								.getJSONArray("items");

						couponList.clear();
						for (int i = 0; i < count; i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("coupon_id", jsonArrayItems.getJSONObject(i)
									.getInt("coupon_id"));
							map.put("code", jsonArrayItems.getJSONObject(i)
									.getString("code"));
							map.put("coupon_sn", jsonArrayItems
									.getJSONObject(i).getString("coupon_sn"));
							map.put("coupon_name", jsonArrayItems
									.getJSONObject(i).getString("coupon_name"));
							// money is stored as an Integer; the item click handler parses it back
							// into a double through toString.
							map.put("money", jsonArrayItems.getJSONObject(i)
									.getInt("money"));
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
		CustomApplication.getInstance().setVolleyResponseCount(
				CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		Toast.makeText(this, "JSON解析发生异常" + method,
				Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		afterVolleyRequestFinished();
	}

	/**
	 * A failed request still counts as a response, so the batch can end and the loading view can
	 * stop even after an error.
	 */
	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(this, error.toString(),
				Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		CustomApplication.getInstance().setVolleyResponseCount(
				CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();
	}

	/**
	 * Runs after each response. It acts only when the response count equals the request count: it
	 * stops loading, recomputes the subtotal and records whether the batch succeeded, which
	 * decides whether onStart fetches again.
	 */
	private void afterVolleyRequestFinished() {
		if (CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication
				.getInstance().getVolleyResponseCount()) {
			LoadingView.stopLoading();

			calculateOrderTotal();
			if (mOneOfAPIRespondFail) {
				mAllAPIRespondSuccess = false;
			} else {
				mAllAPIRespondSuccess = true;
			}
		}
	}

	/**
	 * The subtotal is visaPrice times the applicant count shown, for example 300 × 3 = 900.00. The
	 * coupon and point deductions stay as they are and their own summary lines are not rewritten
	 * here; checkFilledInfo rejects a net amount below zero.
	 */
	private void calculateOrderTotal() {
		orderTotalMoney = visaPrice
				* Integer.parseInt(visaPeopleNum.getText().toString());
		initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
		finalTotalTextView.setText(df.format(orderTotalMoney
				- couponDeductMoney - pointDeductMoney) + "元");
		orderTotal.setText("订单金额：￥"
				+ df.format(orderTotalMoney - couponDeductMoney
						- pointDeductMoney));
	}

	/**
	 * Checks in a fixed order and shows a toast for the first problem only: net amount below zero,
	 * empty address, empty contact name, empty phone, then the phone format through
	 * CommonTools.isValidPhone.
	 */
	private boolean checkFilledInfo() {
		if (orderTotalMoney - couponDeductMoney - pointDeductMoney < 0) {
			Toast.makeText(this, "订单总额有误", Toast.LENGTH_SHORT).show();
			return false;
		} else if (address.getText().toString().equals("")) {
			Toast.makeText(this, "送签地址不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (contactName.getText().toString().equals("")) {
			Toast.makeText(this, "请填写联系人", Toast.LENGTH_SHORT).show();
			return false;
		} else if (contactPhone.getText().toString().equals("")) {
			Toast.makeText(this, "请填写联系人手机号", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!CommonTools.isValidPhone(contactPhone.getText().toString())) {
			Toast.makeText(this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Builds the order payload passed on through CustomApplication. The applicant count fills
	 * goods_num, fillpeople_num and fillpeople_adult_num alike, and order_total is the net amount
	 * after the coupon and points.
	 */
	private Map<String, Object> getOrderMap() {
		Map<String, Object> orderMap = new HashMap<String, Object>();
		orderMap.put("goods_id", CustomApplication.getInstance().getGoodsId());
		orderMap.put("userid", CustomApplication.getInstance().getUserId());
		orderMap.put("goods_num", Integer.parseInt(visaPeopleNum.getText()
				.toString()));
		// A coupon code is sent only while a coupon deduction is active, taken from the last
		// accepted position.
		if (couponDeductMoney != 0) {
			orderMap.put("coupon_code",
					couponList.get(couponListViewSelectedItem).get("code"));
		}
		// Points go back as a count, money × 100 rounded to the nearest point, e.g. 2.50 becomes 250.
		orderMap.put("point", (int) Math.round(pointDeductMoney * 100));
		orderMap.put("uname", contactName.getText().toString());
		orderMap.put("utel", contactPhone.getText().toString());
		orderMap.put("address", address.getText().toString());
		orderMap.put("order_type", 2);
		orderMap.put("fillpeople_num", Integer.parseInt(visaPeopleNum
				.getText().toString()));
		orderMap.put("fillpeople_adult_num", Integer.parseInt(visaPeopleNum
				.getText().toString()));
		orderMap.put("order_total", orderTotalMoney - couponDeductMoney
				- pointDeductMoney);
		return orderMap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_filldetail_seeprotocol:
			// Opens HtmlActivity in mode 1 with the agreement address built from the API base URL.
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "协议说明");// 终要显示到这个Activity的标题段
			intent.putExtra("mode", 1);
			intent.putExtra("content",
					APICall.getInstance().getApiBaseUrl() + "/help/get_lvyou_agreement");
			startActivity(intent);

			break;
		case R.id.btn_filldetail_contact:// 联系人
			// Opens the contact picker; the result arrives in onActivityResult with request code
			// 0.
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), 0);
			break;

			// 点击选择优惠券
		case R.id.tv_filldetail_coupon:
			// Shows or hides the coupon list and flips the arrow; setBounds is needed because
			// setCompoundDrawables uses the drawable's own bounds.
			if (couponListView.getVisibility() == View.VISIBLE) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.arrow_down);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				couponTextView.setCompoundDrawables(null, null, drawable, null);
				couponListView.setVisibility(View.GONE);
			} else {
				Drawable drawable = getResources().getDrawable(
						R.drawable.arrow_up);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				couponTextView.setCompoundDrawables(null, null, drawable, null);
				couponListView.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.btn_visa_filldetail_plus:// 签证加人
			int increasedNumber = Integer.parseInt(visaPeopleNum.getText()
					.toString());
			increasedNumber++;
			// Any count above 1 enables the minus button again; these buttons set no upper limit.
			if (increasedNumber > 1) {
				visaPeopleMinus
						.setBackgroundResource(R.drawable.filldetail_enable_minus);
				visaPeopleMinus.setEnabled(true);
			}
			visaPeopleNum.setText(increasedNumber + "");
			calculateOrderTotal();
			break;
		case R.id.btn_visa_filldetail_minus:// 签证减人
			int decreasedNumber = Integer.parseInt(visaPeopleNum.getText()
					.toString());
			decreasedNumber--;
			// Reaching 1 disables the minus button again, so the buttons cannot take the count
			// below 1.
			if (decreasedNumber == 1) {
				visaPeopleMinus
						.setBackgroundResource(R.drawable.filldetail_unenable_minus);
				visaPeopleMinus.setEnabled(false);
			}
			visaPeopleNum.setText(decreasedNumber + "");
			calculateOrderTotal();
			break;
		case R.id.btn_filldetail_nextstep_or_submit:// 下一步
			// The next activity reads the order map from CustomApplication, so it must be stored
			// before startActivity.
			if (checkFilledInfo()) {
				CustomApplication.getInstance().setOrderMap(getOrderMap());
				System.out.println(CustomApplication.getInstance()
						.getOrderMap().toString());

				intent = new Intent(this, FillPeopleActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_filldetail_description_tab1:// 办理流程等描述信息
			handlerProcess.setSelected(true);
			tip.setSelected(false);
			refundInstruction.setSelected(false);
			currentTab = 1;
			// Switching tabs shows that tab's text and reapplies its saved expanded state without
			// changing the flag.
			content.setText(Html.fromHtml(handlerProcessString));
			if (isTab1Expanded) {
				content.setEllipsize(null);
				content.setSingleLine(false);
				expand.setVisibility(View.GONE);
				unexpand.setVisibility(View.VISIBLE);
			} else {
				content.setSingleLine(false);
				// Collapsed means two lines ending in an ellipsis; the expanded branch removes the
				// ellipsis.
				content.setLines(2);
				content.setEllipsize(TextUtils.TruncateAt.END);
				expand.setVisibility(View.VISIBLE);
				unexpand.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_filldetail_description_tab2:
			handlerProcess.setSelected(false);
			tip.setSelected(true);
			refundInstruction.setSelected(false);
			currentTab = 2;
			content.setText(Html.fromHtml(tipString));
			if (isTab2Expanded) {
				content.setEllipsize(null);
				content.setSingleLine(false);
				expand.setVisibility(View.GONE);
				unexpand.setVisibility(View.VISIBLE);
			} else {
				content.setSingleLine(false);
				content.setLines(2);
				content.setEllipsize(TextUtils.TruncateAt.END);
				expand.setVisibility(View.VISIBLE);
				unexpand.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_filldetail_description_tab3:
			handlerProcess.setSelected(false);
			tip.setSelected(false);
			refundInstruction.setSelected(true);
			currentTab = 3;
			content.setText(Html.fromHtml(refundInstructionString));
			if (isTab3Expanded) {
				content.setEllipsize(null);
				content.setSingleLine(false);
				expand.setVisibility(View.GONE);
				unexpand.setVisibility(View.VISIBLE);
			} else {
				content.setSingleLine(false);
				content.setLines(2);
				content.setEllipsize(TextUtils.TruncateAt.END);
				expand.setVisibility(View.VISIBLE);
				unexpand.setVisibility(View.GONE);
			}
			break;
		// Tapping the content flips only the current tab's flag and applies the opposite layout to
		// the one it had.
		case R.id.tv_filldetail_description_content:
			if (currentTab == 1) {
				if (isTab1Expanded) {
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				} else {
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}
				isTab1Expanded = !isTab1Expanded;
			} else if (currentTab == 2) {
				if (isTab2Expanded) {
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				} else {
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}
				isTab2Expanded = !isTab2Expanded;
			} else if (currentTab == 3) {
				if (isTab3Expanded) {
					content.setSingleLine(false);
					content.setLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					expand.setVisibility(View.VISIBLE);
					unexpand.setVisibility(View.GONE);
				} else {
					content.setEllipsize(null);
					content.setSingleLine(false);
					expand.setVisibility(View.GONE);
					unexpand.setVisibility(View.VISIBLE);
				}
				isTab3Expanded = !isTab3Expanded;
			}
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		}
	}
}
