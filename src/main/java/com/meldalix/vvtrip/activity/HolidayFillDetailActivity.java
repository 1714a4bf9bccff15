/*
 * Builds the order-entry screen for a holiday product. It loads product details, date-keyed
 * prices, the member's points and coupons through API calls started in onStart, and the detail
 * response then sends an insurance request. Each response raises a response count kept in the
 * application singleton; when that count equals the request count stored there and no call failed,
 * afterVolleyRequestFinished builds the ticket rows and computes the total. Ticket and insurance
 * quantities, the ticked coupon and the typed points feed orderTotalMoney, couponDeductMoney and
 * pointDeductMoney, and every change rewrites the billing texts from those three values. The play
 * date comes back from CalendarActivity through onBindPlayTime, and the next-step button validates
 * the form, stores an order map in the singleton and opens FillPeopleActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for API results, for the date chosen in the calendar screen and for
 * clicks on every view that registers this activity as its click listener; all of these share the
 * fields below.
 */
public class HolidayFillDetailActivity extends Activity implements JSONObjectRequestListener, BindFillDetailPlayTimeListener, View.OnClickListener {

	private ImageButton back;
	private TextView header, introduce;
	private TextView bookingNote, feeInstruction, tip, content; // TAB内容区域
	private ImageView expand, unexpand;
	private TextView playtime;
	private WrapContentHeightListView ticketListView;
	private WrapContentHeightListView additionalProListView;
	private EditText contactName, contactPhone;
	private Button contact;
	private TextView couponTextView;
	private WrapContentHeightListView couponListView;
	private TextView currentPointTextView;
	private EditText deductPointEditText;
	private TextView pointDeductMoneyTextView;
	private TextView initialTotalTextView, couponDeductTextView, pointDeductTextView, finalTotalTextView;
	private CheckBox protocolCkb;
	private TextView showProtocol, orderTotal;
	private Button nextStep;

	private View mNetworkUnavailableView;
	private LinearLayout mLinearLayout;
	/**
	 * Reused by each navigation branch; only the most recently created Intent is kept here.
	 */
	private Intent intent;

	/**
	 * Selected description tab, 1 to 3. The detail response uses it to fill content with the
	 * matching text, and a tap on content toggles that tab's expanded flag.
	 */
	private int currentTab = 1;
	private boolean isTab1Expanded, isTab2Expanded, isTab3Expanded; // 默认状态==false
	/**
	 * One pattern does two jobs: it parses the date keys of the price response and formats the
	 * chosen date for the order. The key text and this pattern must therefore agree.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Points the member can spend; the points watcher caps the typed value to this number.
	 */
	private int currentPoint;

	/**
	 * Ticket rows as maps with name, price and number. Row 0 is the package or adult row. Row 1 is
	 * the child row and exists only when hasChildPrice is set. getOrderMap depends on this order.
	 */
	private List<Map<String, Object>> ticketList = new ArrayList<Map<String, Object>>();
	/**
	 * Insurance rows as maps with number, name, price, code and intro, rebuilt from each insurance
	 * response.
	 */
	private List<Map<String, Object>> additionalProList = new ArrayList<Map<String, Object>>();
	private ProductAdapter ticketAdapter, additionalProAdapter;
	/**
	 * HTML text for the three description tabs. They stay empty until the detail response fills
	 * them, so a tab clicked before then shows nothing.
	 */
	private String bookingNoteString, feeInstructionString, tipString;

	/**
	 * Price entry for the chosen date, read for new_price and new_child_price. When no date prices
	 * exist, initTicketListView builds it from the stored weiwei price with a child price of 0.
	 */
	private JSONObject jsonObjectPrice;
	// 旅游详情
	private String days, taocan;
	/**
	 * Step by which ticket rows change, and the divisor used when pricing them. The detail
	 * response sets it to 1 when taocan_num is missing or 0.
	 */
	private int taocanNum;

	/**
	 * Set by the price response when it has results. It picks the calendar type and decides
	 * whether initTicketListView builds a fallback price.
	 */
	private boolean hasPrice;
	/**
	 * This class only ever sets it to true, from a non-zero child_price. When true, the ticket
	 * list gets a child row and the order gets child_num.
	 */
	private boolean hasChildPrice;

	/**
	 * Sum of ticket and insurance amounts before deductions, in yuan, as computed by
	 * calculateOrderTotal.
	 */
	private double orderTotalMoney;
	/**
	 * Money of the ticked coupon; 0 while no coupon is ticked.
	 */
	private double couponDeductMoney;
	private double pointDeductMoney;// 单位：元
	/**
	 * Every amount shown on screen passes through this two-decimal format, so 12.5 shows as 12.50.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	private List<Map<String, Object>> couponList = new ArrayList<Map<String, Object>>();
	private CouponAdapter couponAdapter;
	/**
	 * Position of the last ticked coupon. It starts at 0, so the first coupon tap clears the tick
	 * on row 0 before ticking the new row. getOrderMap reads the coupon code from this position.
	 */
	private int couponListViewSelectedItem = 0;

	/**
	 * True once a whole batch of responses has arrived without failure; onStart then skips
	 * fetching again.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Set by any error status, JSON failure or request failure in the current batch, and cleared
	 * when onStart starts a new batch.
	 */
	private boolean mOneOfAPIRespondFail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_holiday_filldetail);
		init();
	}

	/**
	 * Registers this activity with the application and starts the loading view before the network
	 * check. When offline, only the header and the two container views are bound and introduce
	 * stays null, which tells onStart to skip all requests.
	 */
	private void init() {
		CustomApplication.getInstance().setCurActivityContext(this);
		CustomApplication.getInstance().setLoading2HeiType(2);
		LoadingView.startLoading(this, 2);

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(HolidayFillDetailActivity.this);
		header = (TextView) findViewById(R.id.tv_header4_title);
		header.setText("填写详情");

		mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_holiday_filldetail_layout);

		// When offline, loading is stopped here because no response will arrive to stop it.
		if (!CommonTools.isNetworkAvailable(HolidayFillDetailActivity.this)) {
			LoadingView.stopLoading();
			mLinearLayout.setVisibility(View.GONE);
			mNetworkUnavailableView.setVisibility(View.VISIBLE);
		} else {
			mNetworkUnavailableView.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);

			introduce = (TextView) findViewById(R.id.tv_holiday_filldetail_introduce);
			bookingNote = (TextView) findViewById(R.id.tv_filldetail_description_tab1);
			bookingNote.setText("预定须知");
			bookingNote.setSelected(true); // 默认选中
			bookingNote.setOnClickListener(this);
			bookingNoteString = ""; // 预定须知内容
			feeInstruction = (TextView) findViewById(R.id.tv_filldetail_description_tab2);
			feeInstruction.setText("费用说明");
			feeInstruction.setOnClickListener(this);
			feeInstructionString = ""; // 费用说明内容
			tip = (TextView) findViewById(R.id.tv_filldetail_description_tab3);
			tip.setText("重要提示");
			tip.setOnClickListener(this);
			tipString = ""; // 重要提示内容
			content = (TextView) findViewById(R.id.tv_filldetail_description_content);
			content.setOnClickListener(this);
			expand = (ImageView) findViewById(R.id.iv_filldetail_description_expand);
			unexpand = (ImageView) findViewById(R.id.iv_filldetail_description_unexpand);
			expand.setVisibility(View.VISIBLE);
			unexpand.setVisibility(View.GONE);

			playtime = (TextView) findViewById(R.id.tv_holiday_filldetail_playtime);
			playtime.setText("请选择游玩日期");
			playtime.setOnClickListener(this);
			ticketListView = (WrapContentHeightListView) findViewById(R.id.wchlv_holiday_filldetail_ticket);
			ticketAdapter = new ProductAdapter(1, ticketList); // 1表示门票ADAPTER
			ticketListView.setAdapter(ticketAdapter);
			additionalProListView = (WrapContentHeightListView) findViewById(R.id.wchlv_holiday_filldetail_additionalpro);
			additionalProAdapter = new ProductAdapter(2, additionalProList); // 2表示保险ADAPTER
			additionalProListView.setAdapter(additionalProAdapter);
			contactName = (EditText) findViewById(R.id.et_filldetail_contactname);
			contactPhone = (EditText) findViewById(R.id.et_filldetail_contactphone);
			contact = (Button) findViewById(R.id.btn_filldetail_contact);
			contact.setOnClickListener(this);

			couponTextView = (TextView) findViewById(R.id.tv_filldetail_coupon);
			couponTextView.setOnClickListener(this);
			couponListView = (WrapContentHeightListView) findViewById(R.id.wchlv_filldetail_coupon);
			couponAdapter = new CouponAdapter(HolidayFillDetailActivity.this, couponList);
			couponListView.setAdapter(couponAdapter);
			// A tap toggles a coupon. Tapping the ticked row clears the deduction; tapping another
			// row moves the tick to it only when its amount fits.
			couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tick icon in each row is the on-screen record of which coupon is chosen.
					ImageView couponIconImageView = (ImageView) view.findViewById(R.id.iv_filldetail_couponicon);
					if (couponIconImageView.getVisibility() == View.VISIBLE) {
						couponIconImageView.setVisibility(View.INVISIBLE);
						couponDeductMoney = 0;
					} else {
						// A coupon can be chosen only if its money does not exceed what remains
						// after the points applied; the coupon it replaces is not subtracted.
						// Example: total 100, points 20: a 50 coupon fits, a 90 coupon does not.
						if ((orderTotalMoney - pointDeductMoney) >= Double.parseDouble(couponList.get(position).get("money").toString())) {
							// Clears the tick on the previously chosen row so only one tick shows.
							couponListView.getChildAt(couponListViewSelectedItem).findViewById(R.id.iv_filldetail_couponicon).setVisibility(View.INVISIBLE);
							couponIconImageView.setVisibility(View.VISIBLE);
							couponDeductMoney = Double.parseDouble(couponList.get(position).get("money").toString());
							couponListViewSelectedItem = position;
						} else {
							Toast.makeText(HolidayFillDetailActivity.this, "订单总额小于此优惠券,不能选择此优惠券", Toast.LENGTH_SHORT).show();
						}
					}
					// Rewrites the summary after every tap, including a refused one, from the
					// current three amounts.
					initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney) + "元");
					orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
				}
			});

			currentPointTextView = (TextView) findViewById(R.id.tv_filldetail_currentpoint);
			deductPointEditText = (EditText) findViewById(R.id.et_filldetail_deductpoint);
			deductPointEditText.setHint("0");
			// Turns the typed points into money and keeps them within both the remaining order
			// amount and the member's points.
			deductPointEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 监听到EditText中字符发生改变后，pointDeductTextView和pointDeductMoneyTextView就会发生改变，然后finalTotalTextView也会改变
					if (s.length() == 0) {
						// An empty field means no points, which matches the hint of 0.
						pointDeductMoney = 0;
						pointDeductMoneyTextView.setText("-0.00元");
					} else {
						// 100 points are worth 1 yuan, so typing 250 gives 2.50.
						pointDeductMoney = Double.parseDouble(deductPointEditText.getText().toString()) / 100;

						// Example: a total of 10.00 with a 5.00 coupon and 800 typed gives 8.00,
						// which exceeds the 5.00 left, so the text becomes 500. Replacing the text
						// inside afterTextChanged runs this watcher again on the new text. That
						// nested run resets pointDeductMoney and the texts before this run
						// continues.
						if (orderTotalMoney - couponDeductMoney - pointDeductMoney < 0) { // 积分抵扣值大于总金额时
							s.replace(0, s.length(), ((int) ((orderTotalMoney - couponDeductMoney) * 100)) + ""); // 过滤掉大于总额的积分输入
						}
						// This check reads the text after the first clamp, so the lower of the two
						// limits wins. With 300 points held and 500 in the field, the text becomes
						// 300.
						if (Integer.parseInt(deductPointEditText.getText().toString()) > currentPoint) { // 积分抵扣值大于当前可用积分时
							s.replace(0, s.length(), currentPoint + "");
						}

						pointDeductMoneyTextView.setText("-" + df.format(pointDeductMoney) + "元");
					}
					initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
					couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
					pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
					finalTotalTextView.setText(df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney) + "元");
					orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
				}
			});
			// Bound after the watcher is registered. The watcher runs only on later typing, by
			// which time this field is set.
			pointDeductMoneyTextView = (TextView) findViewById(R.id.tv_filldetail_pointdeductmoney);
			pointDeductMoneyTextView.setText("-0.00元");

			initialTotalTextView = (TextView) findViewById(R.id.tv_filldetail_billing_initialtotal); // 初始总金额
			couponDeductTextView = (TextView) findViewById(R.id.tv_filldetail_billing_usedcoupon); // 已用优惠券
			pointDeductTextView = (TextView) findViewById(R.id.tv_filldetail_billing_usedpoint); // 已用积分
			finalTotalTextView = (TextView) findViewById(R.id.tv_filldetail_billing_finaltotal); // 最终总金额
			// Shows the starting zeros until calculateOrderTotal runs at the end of the batch.
			initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
			couponDeductTextView.setText("- ￥" + df.format(couponDeductMoney));
			pointDeductTextView.setText("- ￥" + df.format(pointDeductMoney));
			finalTotalTextView.setText(df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney) + "元");

			protocolCkb = (CheckBox) findViewById(R.id.ckb_filldetail_protocol);
			// The next-step button is enabled only while the agreement box is checked.
			protocolCkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) { // 选中状态
						nextStep.setBackgroundColor(getResources().getColor(R.color.darkred));
						nextStep.setEnabled(true);
					} else { // 未选中状态
						nextStep.setBackgroundColor(Color.GRAY);
						nextStep.setEnabled(false);
					}
				}
			});
			showProtocol = (TextView) findViewById(R.id.tv_filldetail_seeprotocol);
			showProtocol.setOnClickListener(this);

			orderTotal = (TextView) findViewById(R.id.tv_filldetail_ordertotal);
			// Uses the same formula as the final total: order total minus coupon minus points.
			orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
			nextStep = (Button) findViewById(R.id.btn_filldetail_nextstep_or_submit);
			nextStep.setText("下一步");
			nextStep.setOnTouchListener(TouchedAnimation.TouchDark);
			nextStep.setOnClickListener(this);
		}
	}

	/**
	 * Runs each time the screen becomes visible. It fetches again only when online, when init
	 * bound the form (introduce is not null), and when the last batch did not fully succeed.
	 * Before the four requests go out, it cancels pending requests under the shared tag and resets
	 * both counters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (CommonTools.isNetworkAvailable(HolidayFillDetailActivity.this) && introduce != null && (!mAllAPIRespondSuccess)) {
			mOneOfAPIRespondFail = false;
			APICall.getInstance().cancelAll("VOLLEY");
			CustomApplication.getInstance().setVolleyRequestCount(0);
			CustomApplication.getInstance().setVolleyResponseCount(0);
			APICall.getInstance().lvyou_get_lvyou_detail(HolidayFillDetailActivity.this, CustomApplication.getInstance().getGoodsId());
			APICall.getInstance().lvyou_get_goods_change_price(HolidayFillDetailActivity.this, CustomApplication.getInstance().getGoodsId());
			APICall.getInstance().integral_get_member_integral(HolidayFillDetailActivity.this, CustomApplication.getInstance().getUserId());
			APICall.getInstance().coupon_get_coupon(HolidayFillDetailActivity.this, CustomApplication.getInstance().getUserId(), 34, 0);
		}
	}

	/**
	 * Fills the contact fields from the picked contact. It reads the display name and id from the
	 * picked contact row, then queries the phone table for rows with that contact id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The only request started for a result is the contact picker.
		if (resultCode == RESULT_OK) {
			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			String username = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
			// Phone._ID and the contact _ID share the column name _id, so this reads the picked
			// contact's own id.
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			Cursor phone = contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
			// Each phone number found overwrites the previous one, so the last row the query
			// returns ends up in the field. If there are no numbers, neither field changes.
			while (phone.moveToNext()) {
				String usernumber = phone.getString(phone.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
				contactName.setText(username);
				contactPhone.setText(usernumber);
			}
			phone.close();
			return;
		}
	}

	/**
	 * Routes each successful response by the method name it was requested under. Whatever the
	 * branch, the response count is raised once at the end and the finish check runs. On a
	 * JSONException, onJSONException runs the finish check first, before the count is raised here,
	 * and then the check runs again below.
	 */
	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (method.equals("lvyou_get_lvyou_detail")) {
					JSONObject jsonObjectItems = jsonObject.getJSONObject("items");

					introduce.setText(jsonObjectItems.getString("goods_name"));

					bookingNoteString = jsonObjectItems.getString("book_mark");
					feeInstructionString = jsonObjectItems.getString("costs_mark");
					tipString = jsonObjectItems.getString("important_notes");

					// The detail may arrive after the user has switched tabs, so the visible tab's
					// text is shown.
					if (currentTab == 1) {
						content.setText(Html.fromHtml(bookingNoteString));
					} else if (currentTab == 2) {
						content.setText(Html.fromHtml(feeInstructionString));
					} else if (currentTab == 3) {
						content.setText(Html.fromHtml(tipString));
					}

					// 默认品类：成人
					days = jsonObjectItems.getString("days");
					taocan = jsonObjectItems.getString("taocan");
					// A taocan value of "1" labels the main row as a package; any other value
					// labels it as adult.
					if (taocan.equals("1")) {
						taocan = "套餐";
					} else {
						taocan = "成人";
					}
					// Example: taocan_num 3 makes tickets change in steps of 3; a missing key or 0
					// gives steps of 1.
					if (jsonObjectItems.has("taocan_num") && (jsonObjectItems.getInt("taocan_num") != 0)) {
						taocanNum = jsonObjectItems.getInt("taocan_num");
					} else {
						taocanNum = 1;
					}
					CustomApplication.getInstance().setTaocanNum(taocanNum);

					// Kept as the main row's price for when no date prices exist.
					CustomApplication.getInstance().setWeiweiPrice(jsonObjectItems.get("weiwei_price"));

					if (jsonObjectItems.getInt("child_price") != 0) {
						hasChildPrice = true;
					}

					// Sent only from here because it needs the product's days. Its response also
					// passes through this method and the finish check.
					APICall.getInstance().insure_get_insure(HolidayFillDetailActivity.this, CustomApplication.getInstance().getCategoryId(), days);
				} else if (method.equals("lvyou_get_goods_change_price")) {
					// Price items are keyed by date text, with one price object per date.
					if (jsonObject.getInt("total_results") != 0) { // 有价格数据时
						hasPrice = true;
						JSONObject jsonObjectItems = jsonObject.getJSONObject("items");

						// 把品类价格更新日期放到一个List里面
						Iterator<String> it = jsonObjectItems.keys();
						List<String> timeTextList = new ArrayList<String>();
						List<Date> playtimeDateList = new ArrayList<Date>();
						while (it.hasNext()) {
							String key = it.next().toString();
							timeTextList.add(key);
						}
						// Keys that do not parse as dates are skipped.
						for (String timeText : timeTextList) {
							try {
								playtimeDateList.add(format.parse(timeText));
							} catch (ParseException e) {
							}
						}

						// 对playtimeDateList进行从小到大的冒泡排序
						int count = playtimeDateList.size();
						// Ascending bubble sort. For three dates in the order late, early, middle,
						// the first pass moves the latest to the end and the second pass puts the
						// earliest first.
						for (int i = count - 1; i > 0; i--) {
							for (int j = 0; j < i; j++) {
								if (playtimeDateList.get(j + 1).before(playtimeDateList.get(j))) {
									Date tempDate = playtimeDateList.get(j);
									playtimeDateList.set(j, playtimeDateList.get(j + 1));
									playtimeDateList.set(j + 1, tempDate);
								}
							}
						}

						// 初始化默认游玩日期为最小的日期
						playtime.setText(CommonTools.getPlayTimeText(playtimeDateList.get(0)));
						CustomApplication.getInstance().setHasChildPrice(hasChildPrice);
						// The earliest date becomes the default play date, both on screen and in
						// the singleton.
						CustomApplication.getInstance().setPlaytimeDate(playtimeDateList.get(0));
						// Looks the price up again by formatting the date. This matches the key
						// only when the key was written in the same yyyy-MM-dd form.
						jsonObjectPrice = jsonObjectItems.getJSONObject(format.format(playtimeDateList.get(0)));
					} else {
						hasPrice = false;
						// With no price data, today becomes the default date, and prices come from
						// the fallback in initTicketListView.
						Calendar calendar = Calendar.getInstance(); // 当前日期
						playtime.setText(CommonTools.getPlayTimeText(calendar.getTime()));
						CustomApplication.getInstance().setHasChildPrice(hasChildPrice);
						CustomApplication.getInstance().setPlaytimeDate(calendar.getTime());
					}
				} else if (method.equals("insure_get_insure")) {
					JSONArray jsonArrayResult = jsonObject.getJSONArray("result");
					// Cleared first so that a repeated response replaces the rows rather than
					// appending to them.
					additionalProList.clear();
					int count = jsonArrayResult.length();
					for (int i = 0; i < count; i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						// Each insurance row starts at 0. Its intro marks it as an insurance row
						// for the adapter's name text.
						map.put("number", 0);
						map.put("name", jsonArrayResult.getJSONObject(i).getString("title"));
						map.put("price", jsonArrayResult.getJSONObject(i).get("premium"));
						map.put("code", jsonArrayResult.getJSONObject(i).getString("product"));
						map.put("intro", jsonArrayResult.getJSONObject(i).getString("introduce"));
						additionalProList.add(map);
					}
					additionalProAdapter.notifyDataSetChanged();
				} else if (method.equals("integral_get_member_integral")) {
					JSONObject jsonObjectItems = jsonObject.getJSONObject("items");
					currentPoint = jsonObjectItems.getInt("point");
					currentPointTextView.setText("(当前可用积分:" + currentPoint + ")");
				} else if (method.equals("coupon_get_coupon")) {
					// A "no records" message means no coupons, and the list is left as it is.
					if (jsonObject.has("msg") && jsonObject.getString("msg").equals("没有记录")) {
						// Do Nothing.
					} else {
						// The loop count comes from total_results, and each index is read from the
						// items array.
						int count = jsonObject.getInt("total_results");
						JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
						couponList.clear();
						for (int i = 0; i < count; i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("coupon_id", jsonArrayItems.getJSONObject(i).get("coupon_id"));
							map.put("code", jsonArrayItems.getJSONObject(i).getString("code"));
							map.put("coupon_sn", jsonArrayItems.getJSONObject(i).getString("coupon_sn"));
							map.put("coupon_name", jsonArrayItems.getJSONObject(i).getString("coupon_name"));
							map.put("money", jsonArrayItems.getJSONObject(i).get("money"));
							couponList.add(map);
						}
						couponAdapter.notifyDataSetChanged();
					}
				}
			} else if (jsonObject.getString("status").equals("error")) {
				// Marks the batch as failed, so loading stays shown and the next onStart fetches
				// again.
				Toast.makeText(HolidayFillDetailActivity.this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
				mOneOfAPIRespondFail = true;
			}
		} catch (JSONException e) {
			onJSONException(e, method);
		}

		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();
	}

	/**
	 * Marks the batch as failed and runs the finish check; the response count is not raised here.
	 */
	@Override
	public void onJSONException(JSONException e, String method) {
		Toast.makeText(HolidayFillDetailActivity.this, "JSON解析发生异常" + method, Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		afterVolleyRequestFinished();
	}

	/**
	 * A transport failure still counts as a response, so the batch can reach its end; it also
	 * marks the batch as failed.
	 */
	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		Toast.makeText(HolidayFillDetailActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
		mOneOfAPIRespondFail = true;
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount() + 1);
		afterVolleyRequestFinished();
	}

	/**
	 * Acts only when every request sent has a counted response. A failed batch leaves
	 * mAllAPIRespondSuccess false and the loading view shown. A clean batch builds the ticket
	 * rows, computes the total and hides loading, after which onStart sends nothing more.
	 */
	private void afterVolleyRequestFinished() {
		if (CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication.getInstance().getVolleyResponseCount()) {
			if (mOneOfAPIRespondFail) {
				mAllAPIRespondSuccess = false;
			} else {
				mAllAPIRespondSuccess = true;
				initTicketListView();
				calculateOrderTotal();
				LoadingView.stopLoading();
			}
		}
	}

	/**
	 * Adds the main row to ticketList, plus a child row when a child price exists, then refreshes
	 * the ticket list. It runs after the whole batch because it needs the detail's label, step and
	 * child flag as well as the date price.
	 */
	private void initTicketListView() {
		try {
			// Without date prices, a price object is built from the stored weiwei price with a
			// child price of 0.
			if (!hasPrice) {
				jsonObjectPrice = new JSONObject();
				jsonObjectPrice.put("new_price", CustomApplication.getInstance().getWeiweiPrice());
				jsonObjectPrice.put("new_child_price", 0);
			}
			// 品类TAOCAN
			Map<String, Object> taocanTicket = new HashMap<String, Object>();
			taocanTicket.put("name", taocan);
			taocanTicket.put("price", jsonObjectPrice.get("new_price"));
			// The main row starts at one package, for example 2 when taocanNum is 2.
			taocanTicket.put("number", taocanNum);
			ticketList.add(taocanTicket);
			// 儿童
			if (hasChildPrice) {
				Map<String, Object> childTicket = new HashMap<String, Object>();
				childTicket.put("name", "儿童");
				childTicket.put("price", jsonObjectPrice.get("new_child_price"));
				childTicket.put("number", 0);
				ticketList.add(childTicket);
			}
			ticketAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}
	}

	/**
	 * Raised only around a refresh of the insurance list from a ticket plus tap; getView reads it
	 * to choose the button states of each new row.
	 */
	private boolean isUpdateAdditionalProAllPlusBtn;
	/**
	 * Sum of all ticket numbers, recomputed by calculateOrderTotal.
	 */
	private int playerTotalNum;
	/**
	 * Sum of all insurance numbers. The insurance buttons also adjust it by one before
	 * calculateOrderTotal recomputes it.
	 */
	private int insureTotalNum;

	/**
	 * Recomputes the order total and both counts from the row maps. Ticket rows charge their price
	 * per whole package, using the number divided by taocanNum in integer arithmetic; insurance
	 * rows charge price times number. Example: with taocanNum 2, a main row of 4 at 300 gives 600,
	 * and 3 insurance units at 10 add 30, for 630. Coupon and point deductions keep their values
	 * and are only subtracted for display.
	 */
	private void calculateOrderTotal() {
		playerTotalNum = 0;
		insureTotalNum = 0;

		int ticketRowCount = ticketList.size();
		int additionalProRowCount = additionalProList.size();

		orderTotalMoney = 0;
		for (int i = 0; i < ticketRowCount; i++) {
			playerTotalNum += ((Integer) ticketList.get(i).get("number")).intValue();
			orderTotalMoney += (((Integer) ticketList.get(i).get("number")).intValue() / taocanNum) * Double.parseDouble(ticketList.get(i).get("price").toString());
		}
		for (int i = 0; i < additionalProRowCount; i++) {
			insureTotalNum += ((Integer) additionalProList.get(i).get("number")).intValue();
			orderTotalMoney += ((Integer) additionalProList.get(i).get("number")).intValue() * Double.parseDouble(additionalProList.get(i).get("price").toString());
		}
		initialTotalTextView.setText("￥" + df.format(orderTotalMoney));
		finalTotalTextView.setText(df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney) + "元");
		orderTotal.setText("订单金额：￥" + df.format(orderTotalMoney - couponDeductMoney - pointDeductMoney));
	}

	/**
	 * Called by CalendarActivity with the chosen date. The ticket rows are replaced by the rows
	 * held in the application singleton, adding the same map objects, so later quantity changes
	 * write into those shared maps.
	 */
	@Override
	public void onBindPlayTime(Date date) {
		playtime.setText(CommonTools.getPlayTimeText(date));
		CustomApplication.getInstance().setPlaytimeDate(date);
		ticketList.clear();
		int count = CustomApplication.getInstance().getTicketList().size();
		for (int i = 0; i < count; i++) {
			ticketList.add(CustomApplication.getInstance().getTicketList().get(i));
		}
		ticketAdapter.notifyDataSetChanged();
		calculateOrderTotal();
	}

	/**
	 * Builds the order that the next screen reads from the singleton. Adult and child counts come
	 * from rows 0 and 1. Insurance price and count are two JSON objects keyed by insurance code.
	 * The total sent is the amount after coupon and points.
	 */
	private Map<String, Object> getOrderMap() {
		Map<String, Object> orderMap = new HashMap<String, Object>();
		orderMap.put("goods_id", CustomApplication.getInstance().getGoodsId());
		orderMap.put("userid", CustomApplication.getInstance().getUserId());
		orderMap.put("date_time", format.format(CustomApplication.getInstance().getPlaytimeDate()));
		orderMap.put("adult_num", (Integer) ticketList.get(0).get("number"));
		if (hasChildPrice) {
			orderMap.put("child_num", (Integer) ticketList.get(1).get("number"));
		}

		// 保险(使用JSONObject类型)
		JSONObject insurePriceJsonObject = new JSONObject();
		JSONObject insureNumJsonObject = new JSONObject();
		// If any put fails, both objects become null and are stored as null.
		try {
			int count = additionalProList.size();
			for (int i = 0; i < count; i++) {
				insurePriceJsonObject.put(additionalProList.get(i).get("code").toString(), (Integer) additionalProList.get(i).get("price"));
				insureNumJsonObject.put(additionalProList.get(i).get("code").toString(), (Integer) additionalProList.get(i).get("number"));
			}
		} catch (JSONException e) {
			insurePriceJsonObject = null;
			insureNumJsonObject = null;
		}
		orderMap.put("insure_price", insurePriceJsonObject);
		orderMap.put("insure_num", insureNumJsonObject);

		// A coupon code is sent only while a coupon is ticked, taken from the last ticked
		// position.
		if (couponDeductMoney != 0) {
			orderMap.put("coupon_code", couponList.get(couponListViewSelectedItem).get("code"));
		}
		// Money goes back to points, rounded to the nearest point, so 2.50 becomes 250.
		orderMap.put("point", (int) Math.round(pointDeductMoney * 100));
		orderMap.put("uname", contactName.getText().toString());
		orderMap.put("utel", contactPhone.getText().toString());
		orderMap.put("order_type", 1);
		// fillpeople_num is the sum of every ticket row, children included.
		orderMap.put("fillpeople_num", playerTotalNum);
		orderMap.put("fillpeople_adult_num", (Integer) ticketList.get(0).get("number"));
		orderMap.put("order_total", (orderTotalMoney - couponDeductMoney - pointDeductMoney));
		return orderMap;
	}

	/**
	 * Dispatches clicks by view id. Every branch ends in break, so one click runs one action.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_filldetail_seeprotocol:
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("header_title", "协议说明");
			intent.putExtra("mode", 1);
			// The agreement page address is built from the API base URL and shown in HtmlActivity
			// with mode 1.
			intent.putExtra("content", APICall.getInstance().getApiBaseUrl() + "/help/get_lvyou_agreement");
			startActivity(intent);
			break;
		case R.id.btn_filldetail_contact:
			// Request code 0 is not checked later; onActivityResult treats any OK result as the
			// picked contact.
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
			break;
		case R.id.tv_filldetail_coupon:
			// setCompoundDrawables draws the arrow at the drawable's own bounds, so the bounds are
			// set first. The arrow points up while the list is open.
			if (couponListView.getVisibility() == View.VISIBLE) {
				Drawable drawable = HolidayFillDetailActivity.this.getResources().getDrawable(R.drawable.arrow_down);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				couponTextView.setCompoundDrawables(null, null, drawable, null);
				couponListView.setVisibility(View.GONE);
			} else {
				Drawable drawable = HolidayFillDetailActivity.this.getResources().getDrawable(R.drawable.arrow_up);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				couponTextView.setCompoundDrawables(null, null, drawable, null);
				couponListView.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.tv_holiday_filldetail_playtime:
			// 设置日历活动的静态变量值
			if (hasPrice) {
				CustomApplication.getInstance().setCalendarType(1);
			} else {
				CustomApplication.getInstance().setCalendarType(2);
			}
			// Calendar type 1 above means date prices exist and 2 means they do not. The listener
			// goes in a static field so the calendar can call onBindPlayTime on this activity.
			CalendarActivity.mBindFillDetailPlayTimeListener = this;
			intent = new Intent(HolidayFillDetailActivity.this, CalendarActivity.class);
			startActivity(intent);
			break;

		case R.id.btn_filldetail_nextstep_or_submit:
			if (checkFilledInfo()) {
				// ListView里面的每个项目的价格,游玩日期,人数,联系人,联系人手机号传递给下一界面
				CustomApplication.getInstance().setOrderMap(getOrderMap());
				System.out.println(CustomApplication.getInstance().getOrderMap().toString());
				// The order map and this activity are both kept in the singleton for the following
				// screens.
				CustomApplication.getInstance().setHolidayFillDetailActivity(HolidayFillDetailActivity.this);
				intent = new Intent(this, FillPeopleActivity.class);
				startActivity(intent);
			}
			break;

		// Each tab restores its own expanded state. Collapsed text shows two lines ending in an
		// ellipsis; expanded text shows every line.
		case R.id.tv_filldetail_description_tab1:
			bookingNote.setSelected(true);
			feeInstruction.setSelected(false);
			tip.setSelected(false);
			currentTab = 1;
			content.setText(Html.fromHtml(bookingNoteString));
			if (isTab1Expanded) {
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

		case R.id.tv_filldetail_description_tab2:
			bookingNote.setSelected(false);
			feeInstruction.setSelected(true);
			tip.setSelected(false);
			currentTab = 2;
			content.setText(Html.fromHtml(feeInstructionString));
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
			bookingNote.setSelected(false);
			feeInstruction.setSelected(false);
			tip.setSelected(true);
			currentTab = 3;
			content.setText(Html.fromHtml(tipString));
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

		// Tapping the text flips the current tab's expanded state and swaps the arrow icons. The
		// flag is flipped after the view change, so each if tests the old state.
		case R.id.tv_filldetail_description_content:
			if (currentTab == 1) { // 预定须知Tab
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
				// Same effect as a plain negation of the flag.
				isTab1Expanded = !isTab1Expanded ? true : false;
			} else if (currentTab == 2) { // 费用说明Tab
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
				isTab2Expanded = !isTab2Expanded ? true : false;
			} else if (currentTab == 3) { // 重要提示Tab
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
				isTab3Expanded = !isTab3Expanded ? true : false;
			}
			break;

		case R.id.imgbtn_header4_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks in a fixed order and stops at the first failure with a toast. The order is: a
	 * non-negative total; a date other than the placeholder set in init; no more insurance units
	 * than players (2 players with 3 units is refused); then the contact name, the phone's
	 * presence and the phone's format.
	 */
	private boolean checkFilledInfo() {
		if (orderTotalMoney - couponDeductMoney - pointDeductMoney < 0) {
			Toast.makeText(HolidayFillDetailActivity.this, "订单总额有误", Toast.LENGTH_SHORT).show();
			return false;
		} else if (playtime.getText().equals("请选择游玩日期")) {
			Toast.makeText(HolidayFillDetailActivity.this, "请选择游玩日期", Toast.LENGTH_SHORT).show();
			return false;
		} else if (insureTotalNum > playerTotalNum) {
			Toast.makeText(HolidayFillDetailActivity.this, "保险数量大于游玩人数", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if (contactName.getText().toString().equals("")) {
				Toast.makeText(HolidayFillDetailActivity.this, "请填写联系人", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (contactPhone.getText().toString().equals("")) {
					Toast.makeText(HolidayFillDetailActivity.this, "请填写联系人手机号", Toast.LENGTH_SHORT).show();
					return false;
				} else {
					if (!CommonTools.isValidPhone(contactPhone.getText().toString())) {
						Toast.makeText(HolidayFillDetailActivity.this, "联系人手机号格式不正确", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Renders either ticket rows (type 1) or insurance rows (type 2) from the activity's own
	 * lists, so the maps it writes are the ones calculateOrderTotal sums.
	 */
	private class ProductAdapter extends BaseAdapter {

		private int type; // 1表示门票ADAPTER, 2表示保险ADAPTER
		private List<Map<String, Object>> list; // data

		public ProductAdapter(int type, List<Map<String, Object>> list) {
			this.type = type;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each redraw sets the buttons from the states
			// below rather than from earlier taps.
			View view = LayoutInflater.from(HolidayFillDetailActivity.this).inflate(R.layout.filldetail_product_item, null);
			TextView name = (TextView) view.findViewById(R.id.tv_filldetail_product_name);
			TextView price = (TextView) view.findViewById(R.id.tv_filldetail_product_price);
			final Button minus = (Button) view.findViewById(R.id.btn_filldetail_product_minus);
			final TextView number = (TextView) view.findViewById(R.id.tv_filldetail_product_number);
			final Button plus = (Button) view.findViewById(R.id.btn_filldetail_product_plus);

			// Only insurance rows carry intro, so ticket rows show the name alone.
			if ((list.get(position).get("intro")) != null) {
				name.setText(list.get(position).get("name").toString() + " " + list.get(position).get("intro").toString());
			} else {
				name.setText(list.get(position).get("name").toString());
			}
			price.setText("￥" + list.get(position).get("price").toString());
			number.setText(list.get(position).get("number").toString());

			// Normally minus starts disabled and plus enabled. During the flagged refresh only
			// plus is set, and minus keeps the layout's state.
			if (!isUpdateAdditionalProAllPlusBtn) {
				minus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
				minus.setEnabled(false);

				plus.setBackgroundResource(R.drawable.filldetail_enable_plus);
				plus.setEnabled(true);
			} else {
				plus.setBackgroundResource(R.drawable.filldetail_enable_plus);
				plus.setEnabled(true);
			}

			if (type == 1) { // 门票ADAPTER
				minus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ticket minus steps down by taocanNum. With taocanNum 2, the main row
						// going from 4 to 2 reaches one package and disables minus; any row
						// reaching 0 disables it too.
						int currentNumber = Integer.parseInt(number.getText().toString());
						currentNumber = currentNumber - taocanNum;

						if ((currentNumber == taocanNum && position == 0) || currentNumber == 0) {
							minus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
							minus.setEnabled(false);
						}

						number.setText(currentNumber + "");
						list.get(position).put("number", currentNumber);
						calculateOrderTotal();
					}
				});
				plus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ticket plus steps up by taocanNum. With taocanNum 2, the main row going
						// from 2 to 4, or any row going from 0 to 2, enables minus.
						int currentNumber = Integer.parseInt(number.getText().toString());
						currentNumber = currentNumber + taocanNum;

						if ((currentNumber > taocanNum && position == 0) || currentNumber == taocanNum) {
							minus.setBackgroundResource(R.drawable.filldetail_enable_minus);
							minus.setEnabled(true);
						}

						number.setText(currentNumber + "");
						list.get(position).put("number", currentNumber);
						calculateOrderTotal();

						// When there are more players than insurance units, the insurance list is
						// refreshed with the flag raised so its plus buttons are drawn enabled.
						// The flag is lowered straight after.
						if (playerTotalNum > insureTotalNum) {
							isUpdateAdditionalProAllPlusBtn = true;
							additionalProAdapter.notifyDataSetChanged();
							isUpdateAdditionalProAllPlusBtn = false;
						}
					}
				});
			} else { // 保险ADAPTER
				minus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Insurance minus lowers the row and the running insurance count by 1
						// each. It then enables every insurance plus while insurance is below the
						// player count, and disables them all otherwise. Example: 3 players and 3
						// units; minus gives 2, so all plus buttons are enabled.
						int currentNumber = Integer.parseInt(number.getText().toString());
						currentNumber = currentNumber - 1;
						insureTotalNum = insureTotalNum - 1;

						if (currentNumber == 0) {
							minus.setBackgroundResource(R.drawable.filldetail_unenable_minus);
							minus.setEnabled(false);
						}

						int count = list.size();
						if (insureTotalNum < playerTotalNum) {
							for (int i = 0; i < count; i++) {
								Button button = (Button) additionalProListView.getChildAt(i).findViewById(R.id.btn_filldetail_product_plus);
								button.setBackgroundResource(R.drawable.filldetail_enable_plus);
								button.setEnabled(true);
							}
						} else {
							for (int i = 0; i < count; i++) {
								Button button = (Button) additionalProListView.getChildAt(i).findViewById(R.id.btn_filldetail_product_plus);
								button.setBackgroundResource(R.drawable.filldetail_unenable_plus);
								button.setEnabled(false);
							}
						}

						number.setText(currentNumber + "");
						list.get(position).put("number", currentNumber);
						calculateOrderTotal();
					}
				});
				plus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Insurance plus raises the row and the count by 1 each and sets the plus
						// buttons the same way. Example: 2 players and 1 unit; plus gives 2, which
						// is not below 2, so every plus is disabled.
						int currentNumber = Integer.parseInt(number.getText().toString());
						currentNumber = currentNumber + 1;
						insureTotalNum = insureTotalNum + 1;

						if (currentNumber >= 1) {
							minus.setBackgroundResource(R.drawable.filldetail_enable_minus);
							minus.setEnabled(true);
						}

						int count = list.size();
						if (insureTotalNum < playerTotalNum) {
							for (int i = 0; i < count; i++) {
								Button button = (Button) additionalProListView.getChildAt(i).findViewById(R.id.btn_filldetail_product_plus);
								button.setBackgroundResource(R.drawable.filldetail_enable_plus);
								button.setEnabled(true);
							}
						} else {
							for (int i = 0; i < count; i++) {
								Button button = (Button) additionalProListView.getChildAt(i).findViewById(R.id.btn_filldetail_product_plus);
								button.setBackgroundResource(R.drawable.filldetail_unenable_plus);
								button.setEnabled(false);
							}
						}

						// The row's map is updated before calculateOrderTotal so that the new
						// number is counted.
						number.setText(currentNumber + "");
						list.get(position).put("number", currentNumber);
						calculateOrderTotal();
					}
				});
			}
			return view;
		}
	}
}
