/*
 * Collects the people for an order (visa applicants or travellers) and submits the order. It reads
 * the order type, the number of people, the number of adults and the total from the
 * application-wide order map, then builds one blank slot per person. It also loads the user's
 * saved people from the server into a list with checkboxes. Checking a saved person copies their
 * data into the top empty slot, or into a slot picked from a popup. Each saved person records the
 * 1-based slot it fills in "relative_peopleneedfill_position", where 0 means none. Typing in a
 * slot unlinks or relinks saved people by comparing name, card type and card number, and onAdd,
 * onEdit and onDelete keep both lists in step.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.WrapContentHeightListView;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;
import com.meldalix.vvtrip.listener.UpdateFillPeopleListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillPeopleActivity extends Activity
		implements JSONObjectRequestListener, UpdateFillPeopleListener, OnClickListener {

	/**
	 * Static and set to this instance in onCreate, so it refers to whichever instance was created
	 * most recently.
	 */
	public static Context mContext;
	
	/**
	 * Values 1 and 3 are also handled at submit, where they send a different request from 2 and 4.
	 */
	private int orderType;// 2代表签证，4代表门票
	/**
	 * Becomes "签证人" when orderType is 2 and "游玩人" otherwise. It is used in titles, hints and
	 * toasts, and it is compared in the add and edit handlers to pick which editor screen opens.
	 */
	private String peopleTypeString;
	/**
	 * Sets the size of both peopleNeedFillList and popCoverList. Every loop over slots runs to
	 * this count.
	 */
	private int peopleNeedFillNum;
	/**
	 * Slots with an index below this count are sent as user_type 1 and the rest as 2. For example,
	 * 3 slots with 2 adults give 1, 1, 2.
	 */
	private int peopleNeedFillAdultNum;
	private double orderTotalMoney;

	private Intent intent;
	private ImageButton back;// 标题栏的返回按钮
	private TextView header;// 标题栏标题
	private TextView numTextView;
	private TextView addTextView;
	private TextView selectTextView;
	private TextView orderTotalTextView;
	private Button submitOrderBtn;

	private WrapContentHeightListView peopleExistedListView;
	/**
	 * Each map holds name, phone, cardtype_position, cardnumber, isChecked and
	 * relative_peopleneedfill_position. The list is static, so it is shared by every instance, and
	 * init replaces it with an empty list.
	 */
	public static List<Map<String, Object>> peopleExistedList;
	private PeopleExistedAdapter peopleExistedAdapter;

	private WrapContentHeightListView peopleNeedFillListView;
	/**
	 * Holds one map per slot with which, name, cardtype_position and cardnumber. A "phone" key is
	 * present only while the slot holds data copied from a saved person.
	 */
	private List<Map<String, Object>> peopleNeedFillList;
	private PeopleNeedFillAdapter peopleNeedFillAdapter;

	/**
	 * Holds one label per slot for the popup that lets the user choose which filled slot to
	 * overwrite.
	 */
	private List<Map<String, String>> popCoverList;

	private LinearLayout rootLayout;

	/**
	 * Becomes true only once a round of requests has all been answered with no failure. Until
	 * then, onStart reloads the saved people.
	 */
	private boolean mAllAPIRespondSuccess;
	/**
	 * Reset at the start of each round in onStart. Any failed or non-success response in that
	 * round sets it.
	 */
	private boolean mOneOfAPIRespondFail;

	/**
	 * Always prints two decimals, so 1234.5 becomes "1234.50".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fill_people);

		popCoverList = new ArrayList<Map<String, String>>();

		// Each cast unboxes an Integer or Double from the order map. A missing key gives null and
		// throws NullPointerException, and a value of another type throws ClassCastException.
		orderType = (int) CustomApplication.getInstance().getOrderMap().get("order_type");
		if (orderType == 2) {
			peopleTypeString = "签证人";
		} else {
			peopleTypeString = "游玩人";
		}

		peopleNeedFillNum = (int) CustomApplication.getInstance().getOrderMap().get("fillpeople_num");
		peopleNeedFillAdultNum = (int) CustomApplication.getInstance().getOrderMap().get("fillpeople_adult_num");
		orderTotalMoney = (double) CustomApplication.getInstance().getOrderMap().get("order_total");

		// Set before init so the static field is ready before any list or listener uses it.
		mContext = this;

		// Runs after the order values are read, because the labels, the slot count and the total
		// that init shows all depend on them.
		init();
	}

	private void init() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_fillpeople_root);
		// Touching the background moves focus to the root layout. A slot EditText only writes its
		// typed text into peopleNeedFillList when it loses focus, so this commits any pending
		// typing. Returning false lets the touch continue to its target.
		rootLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rootLayout.setFocusable(true);
				rootLayout.setFocusableInTouchMode(true);
				rootLayout.requestFocus();
				return false;
			}
		});

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);

		header = (TextView) findViewById(R.id.tv_header4_title);
		header.setText(peopleTypeString + "信息");

		numTextView = (TextView) findViewById(R.id.tv_fillpeople_number);
		numTextView.setText(peopleNeedFillNum + "个" + peopleTypeString);

		addTextView = (TextView) findViewById(R.id.tv_fillpeople_add);
		addTextView.setText("新增" + peopleTypeString);
		addTextView.setOnClickListener(this);

		selectTextView = (TextView) findViewById(R.id.tv_fillpeople_selecttype);
		selectTextView.setText("选择" + peopleTypeString);

		peopleExistedListView = (WrapContentHeightListView) findViewById(R.id.wchlv_fillpeople_existed);
		// Moves focus away from the slot fields for the same reason as the root touch listener,
		// before a saved-person row handles the touch.
		peopleExistedListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rootLayout.setFocusable(true);
				rootLayout.setFocusableInTouchMode(true);
				rootLayout.requestFocus();
				return false;
			}
		});
		// Starts empty. Rows are appended when the member_get_play_people response arrives.
		peopleExistedList = new ArrayList<Map<String, Object>>();
		peopleExistedAdapter = new PeopleExistedAdapter();
		peopleExistedListView.setAdapter(peopleExistedAdapter);
		// Gives the opening focus to a label rather than to a slot EditText.
		selectTextView.setFocusable(true);
		selectTextView.setFocusableInTouchMode(true);
		selectTextView.requestFocus();

		peopleNeedFillListView = (WrapContentHeightListView) findViewById(R.id.wchlv_fillpeople_needfill);
		peopleNeedFillList = new ArrayList<Map<String, Object>>();
		// Builds the slots before the adapter is attached, because getCount reads the list's size.
		initPeopleNeedFillList();
		peopleNeedFillAdapter = new PeopleNeedFillAdapter();
		peopleNeedFillListView.setAdapter(peopleNeedFillAdapter);

		initPopCoverList();

		orderTotalTextView = (TextView) findViewById(R.id.tv_filldetail_ordertotal);
		// Shows the total that was read from the order map, with two decimals.
		orderTotalTextView.setText("订单金额：￥" + df.format(orderTotalMoney));

		submitOrderBtn = (Button) findViewById(R.id.btn_filldetail_nextstep_or_submit);
		submitOrderBtn.setText("提交订单");
		submitOrderBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		submitOrderBtn.setOnClickListener(this);

	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs on first display and again after returning from the add or edit screen. The
		// saved-people request is only sent again if the last round did not finish cleanly.
		if(!mAllAPIRespondSuccess)
		{
			mOneOfAPIRespondFail = false;
			
			// Cancels pending requests tagged "VOLLEY" and sets both counters to zero, so
			// afterVolleyRequestFinished compares only this round's requests and responses.
			APICall.getInstance().cancelAll("VOLLEY");
			
			CustomApplication.getInstance().setVolleyRequestCount(0);
			CustomApplication.getInstance().setVolleyResponseCount(0);
			
			APICall.getInstance().member_get_play_people(this, CustomApplication.getInstance().getUserId());	
		}
	}

	/**
	 * Inflates a fresh row on every getView call without reusing convertView. Each row's listeners
	 * therefore capture that row's own position in peopleExistedList.
	 */
	private class PeopleExistedAdapter extends BaseAdapter {

		public PeopleExistedAdapter() {

		}

		@Override
		public int getCount() {
			return peopleExistedList.size();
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
			View view = LayoutInflater.from(FillPeopleActivity.this).inflate(R.layout.fillpeople_existedpeople_item,
					null);

			CheckBox ckb = (CheckBox) view.findViewById(R.id.ckb_fillpeople_existedpeople);
			TextView name = (TextView) view.findViewById(R.id.tv_fillpeople_existedpeople_name);
			ImageView edit = (ImageView) view.findViewById(R.id.iv_fillpeople_existedpeople_edit);

			// The stored state is restored before the listener is attached. Otherwise this
			// setChecked would fire the listener and copy the person into a slot again.
			ckb.setChecked((boolean) peopleExistedList.get(position).get("isChecked"));

			ckb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rootLayout.setFocusable(true);
					rootLayout.setFocusableInTouchMode(true);
					rootLayout.requestFocus();
					
					if (isChecked) {
						// Returns the top empty slot as a 1-based number, or 0 when every slot
						// holds data. With 0, the popup lets the user choose a slot to overwrite.
						int slotNumber = getWhichNeedCover();

						if (slotNumber != 0) {
							peopleExistedList.get(position).put("relative_peopleneedfill_position", slotNumber);
							peopleExistedList.get(position).put("isChecked", true);

							// Slot numbers are 1-based, so slot 2 is index 1 of
							// peopleNeedFillList.
							peopleNeedFillList.get(slotNumber - 1).put("name",
									peopleExistedList.get(position).get("name"));
							if (peopleExistedList.get(position).containsKey("phone"))
							{
								peopleNeedFillList.get(slotNumber - 1).put("phone", peopleExistedList.get(position).get("phone"));
							}
							
							peopleNeedFillList.get(slotNumber - 1).put("cardtype_position",
									peopleExistedList.get(position).get("cardtype_position"));
							peopleNeedFillList.get(slotNumber - 1).put("cardnumber",
									peopleExistedList.get(position).get("cardnumber"));
							peopleNeedFillAdapter.notifyDataSetChanged();
						} else {
							showPop(position);
						}
					} else {
						// On uncheck, the linked slot is cleared only if it still holds this
						// person's name, card type and number. For example, if the user has since
						// retyped the slot's name, the slot keeps the typed data and only the link
						// is dropped.
						int slotNumber = (int) peopleExistedList.get(position).get("relative_peopleneedfill_position");
						if (slotNumber != 0) {
							if (peopleExistedList.get(position).get("name")
									.equals(peopleNeedFillList.get(slotNumber - 1).get("name"))
									&& peopleExistedList.get(position).get("cardtype_position")
											.equals(peopleNeedFillList.get(slotNumber - 1).get("cardtype_position"))
									&& peopleExistedList.get(position).get("cardnumber")
											.equals(peopleNeedFillList.get(slotNumber - 1).get("cardnumber"))) {
								peopleNeedFillList.get(slotNumber - 1).put("name", "");
								peopleNeedFillList.get(slotNumber - 1).remove("phone");
								peopleNeedFillList.get(slotNumber - 1).put("cardtype_position", 0);
								peopleNeedFillList.get(slotNumber - 1).put("cardnumber", "");
								peopleNeedFillAdapter.notifyDataSetChanged();
							}
						}

						// The link and check state are reset whether or not the slot was cleared.
						peopleExistedList.get(position).put("relative_peopleneedfill_position", 0);
						peopleExistedList.get(position).put("isChecked", false);
					}
				}
			});

			name.setText(peopleExistedList.get(position).get("name").toString());
			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rootLayout.setFocusable(true);
					rootLayout.setFocusableInTouchMode(true);
					rootLayout.requestFocus();
					
					if (peopleTypeString.equals("游玩人")) {
						intent = new Intent(FillPeopleActivity.this, AddEditPlayerActivity.class);
					} else {
						intent = new Intent(FillPeopleActivity.this, AddEditVisaPeopleActivity.class);
					}

					intent.putExtra("ADD_OR_EDIT", "EDIT");
					// ITEM_POSITION is this row's index in peopleExistedList, which is the same
					// index that onEdit and onDelete take.
					intent.putExtra("ITEM_POSITION", position);
					startActivity(intent);
				}
			});

			return view;
		}

	}

	/**
	 * 初始化待填写人列表
	 * 每项包含序号、姓名、证件类型、证件号码
	 */
	private void initPeopleNeedFillList() {
		for (int i = 0; i < peopleNeedFillNum; i++) {
			Map<String, Object> slot = new HashMap<String, Object>();
			// Labels the slot with the person type and a 1-based number, such as "游玩人1".
			slot.put("which", peopleTypeString + (i + 1));
			slot.put("name", "");// 游玩/签证人姓名

			// Index 0 is the default card type. It indexes the card type resource array and
			// Constant.CARDTYPE.
			slot.put("cardtype_position", 0);// 证件类型
			slot.put("cardnumber", "");// 证件号码

			peopleNeedFillList.add(slot);
		}
	}

	
	@Override
	public void onJSONObjectRequestSucceed(JSONObject response, String method) {
		// Every path, including JSONException, reaches the finally block, which counts one
		// response and calls afterVolleyRequestFinished.
		try {
			//判断是否接口访问成功、有数据，否则做相应提示
			if (response.getString("status").equals("success")) 
			{
				//访问常用人信息接口
				if(method.equals("member_get_play_people"))
				{
					// Each item supplies receivcename, rectel, rectype and recnum. A missing
					// receivcename or recnum throws JSONException and stops the loop.
					JSONArray items = response.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) 
					{
						JSONObject item = items.getJSONObject(i);
						Map<String, Object> person = new HashMap<String, Object>();
						person.put("name", item.getString("receivcename"));
						// optString returns "" when rectel is missing, so every loaded person has
						// a non-null phone, which the duplicate check in onAdd relies on.
						person.put("phone", item.optString("rectel"));
						// indexOf returns -1 when rectype is missing or not in Constant.CARDTYPE,
						// and Math.max turns that into 0. So an unknown type is shown as the first
						// card type.
						person.put("cardtype_position", Math.max(0, Arrays.asList(Constant.CARDTYPE).indexOf(item.optString("rectype"))));
						person.put("cardnumber", item.getString("recnum"));
						person.put("isChecked", false);
						person.put("relative_peopleneedfill_position", 0);
						// Rows are appended without clearing the list first, so each successful
						// load adds its items to whatever the list already holds.
						peopleExistedList.add(person);
					}
					peopleExistedAdapter.notifyDataSetChanged();
				}
				else if(method.equals("order_add_order")  
							|| method.equals("order_add_sign_order")
							|| method.equals("order_add_ticket_order"))
				{
					System.out.println(response.toString());
					
					// Copies six fields from the response "item" into a map that the application
					// object holds for OrderSubmitActivity.
					Map<String, Object> orderReturnMap = new HashMap<String, Object>();
					
					JSONObject jsonObjectItem = response.getJSONObject("item");
					orderReturnMap.put("goods_name", jsonObjectItem.get("goods_name"));
					orderReturnMap.put("earmoney", jsonObjectItem.get("earmoney"));
					orderReturnMap.put("order_pay", jsonObjectItem.get("order_pay"));
					orderReturnMap.put("actual_money", jsonObjectItem.get("actual_money"));
					orderReturnMap.put("orderid", jsonObjectItem.get("orderid"));
					orderReturnMap.put("status", jsonObjectItem.get("status"));
					
					CustomApplication.getInstance().setOrderReturnMap(orderReturnMap);
					
					LoadingView.stopLoading();
					intent = new Intent(this, OrderSubmitActivity.class);
					startActivity(intent);
					// Closes this screen after starting the result screen.
					finish();//关闭当前页
					
					//关闭之前的所有订单填写页
					CustomApplication app = CustomApplication.getInstance();
					// Finishes each earlier order-form screen the application object still holds,
					// skipping any that are null.
					HolidayFillDetailActivity holidayFillDetailActivity = app.getHolidayFillDetailActivity();
					GBuyFillDetailActivity gBuyFillDetailActivity = app.getgBuyFillDetailActivity();
					GTicketFillDetailActivity gTicketFillDetailActivity = app.getgTiketFillDetailActivity();
					
					if (holidayFillDetailActivity != null) 
					{
						holidayFillDetailActivity.finish();
					}
					if (gBuyFillDetailActivity != null) 
					{
						gBuyFillDetailActivity.finish();
					}
					if (gTicketFillDetailActivity != null) 
					{
						gTicketFillDetailActivity.finish();
					}
					
				}
				
			}
			else
			{
				// Any status other than "success" shows the server's msg and marks this round as
				// failed.
				Toast.makeText(this, response.get("msg").toString(), Toast.LENGTH_SHORT).show();
				
				mOneOfAPIRespondFail = true;
			}
		} 
		catch (JSONException je) {
			onJSONException(je, method);
		} 
		finally 
		{
			CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
			afterVolleyRequestFinished();
		}
	}


	@Override
	public void onJSONException(JSONException je, String method) {
		
		// The same message is shown whichever method failed, including the saved-people load.
		Toast.makeText(this, "提交订单失败", Toast.LENGTH_SHORT).show();
		
		mOneOfAPIRespondFail = true;
		afterVolleyRequestFinished();
	}

	@Override
	public void onJSONObjectRequestFailed(String errorString, String method) {
		
		Toast.makeText(this, "提交订单失败", Toast.LENGTH_SHORT).show();
		
		mOneOfAPIRespondFail = true;
		
		// Counts the failed request as answered, so the round can still be judged complete.
		CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
		
		afterVolleyRequestFinished();
	}


	/**
	 * Only decides the round's outcome once responses equal requests. For example, with 2 requests
	 * and 1 response the flags stay as they are. The loading view is stopped on every call either
	 * way.
	 */
	private void afterVolleyRequestFinished()
	{
		if(CustomApplication.getInstance().getVolleyRequestCount()==CustomApplication.getInstance().getVolleyResponseCount())
		{
			if(mOneOfAPIRespondFail)
			{
				mAllAPIRespondSuccess=false;
			}
			else
			{
				mAllAPIRespondSuccess=true;
			}
		}
		
		LoadingView.stopLoading();
	}
	
	/**
	 * 初始化弹出框中可覆盖的待填写人列表
	 */
	private void initPopCoverList() {
		for (int i = 0; i < peopleNeedFillNum; i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Produces labels such as "第2个游玩人" for slot 2.
			map.put("name", "第" + (i + 1) + "个" + peopleTypeString);
			popCoverList.add(map);
		}
	}

	/**
	 * 返回最顶端的空记录的序号
	 * 
	 * @return 从1开始的序号，没有空记录时返回0
	 */
	private int getWhichNeedCover() {
		// A slot counts as empty only when both its name and card number are blank, and the card
		// type is not checked. For example, with 3 slots, slot 1 filled, and slot 2 with only a
		// number typed, the result is 3.
		int slotNumber = 0;
		for (int i = 0; i < peopleNeedFillNum; i++) {
			if (peopleNeedFillList.get(i).get("name").toString().equals("")
					&& peopleNeedFillList.get(i).get("cardnumber").toString().equals("")) 
			{
				slotNumber = i + 1;
				break;
			}
		}
		return slotNumber;
	}

	@SuppressWarnings("deprecation")
	private void showPop(final int pos) {

		// Dims the page while the popup is shown. onDismiss restores full opacity.
		rootLayout.setAlpha(0.5f);

		View view = LayoutInflater.from(this).inflate(R.layout.fillpeople_pop, null);

		ListView popupListView = (ListView) view.findViewById(R.id.lv_popupwindow);
		SimpleAdapter listAdapter = new SimpleAdapter(this, popCoverList, R.layout.fillpeople_pop_listviewitem,
				new String[] { "name" }, new int[] { R.id.tv_fillpeople_pop_listviewitem });
		popupListView.setAdapter(listAdapter);

		Button button = (Button) view.findViewById(R.id.btn_popupwindow);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The width is two thirds of the screen, so 1080 px gives 720. The height is 80 dp plus
		// the value CommonTools.getListViewHeight gives for the list and 4.
		final PopupWindow popupWindow = new PopupWindow(rootLayout, dm.widthPixels * 2 / 3, (int) (80f * dm.density
				+ CommonTools.getListViewHeight(popupListView, 4)));
		popupWindow.setContentView(view);

		// Together these two settings let a touch outside the popup dismiss it, which runs
		// onDismiss.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				rootLayout.setAlpha(1.0f);
			}
		});

		popupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				// Before linking, any saved person already holding the chosen slot is unchecked,
				// so only one saved person points at a slot. The loop stops at the first one
				// found.
				int count = peopleExistedList.size();
				for (int i = 0; i < count; i++) {
					if ((int) peopleExistedList.get(i).get("relative_peopleneedfill_position") == position + 1) {
						peopleExistedList.get(i).put("relative_peopleneedfill_position", 0);
						peopleExistedList.get(i).put("isChecked", false);
						break;
					}
				}

				// The popup row position is 0-based and is stored as a 1-based slot number, so row
				// 0 becomes slot 1.
				peopleExistedList.get(pos).put("relative_peopleneedfill_position", position + 1);
				peopleExistedList.get(pos).put("isChecked", true);
				peopleExistedAdapter.notifyDataSetChanged();

				// Overwrites whatever the chosen slot held with this saved person's data.
				peopleNeedFillList.get(position).put("name", peopleExistedList.get(pos).get("name"));
				if (peopleExistedList.get(pos).containsKey("phone")) peopleNeedFillList.get(position).put("phone", peopleExistedList.get(pos).get("phone"));
				peopleNeedFillList.get(position).put("cardtype_position",
						peopleExistedList.get(pos).get("cardtype_position"));
				peopleNeedFillList.get(position).put("cardnumber", peopleExistedList.get(pos).get("cardnumber"));
				peopleNeedFillAdapter.notifyDataSetChanged();
			}
		});

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves the slots untouched. It unchecks the person the user just ticked
				// and redraws the list so the checkbox shows the stored false.
				popupWindow.dismiss();

				peopleExistedList.get(pos).put("isChecked", false);
				peopleExistedAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Reuses row views through PeopleNeedFillViewHolder. Listeners are set again on every getView
	 * call so they capture the row's current position.
	 */
	private class PeopleNeedFillAdapter extends BaseAdapter {

		public PeopleNeedFillAdapter() {

		}

		@Override
		public int getCount() {

			return peopleNeedFillList.size();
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

			PeopleNeedFillViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(FillPeopleActivity.this).inflate(
						R.layout.fillpeople_needfillpeople_item, null);
				holder = new PeopleNeedFillViewHolder();
				holder.whichTextView = (TextView) convertView.findViewById(R.id.tv_fillpeople_needfillpeople_which);

				holder.nameEditText = (EditText) convertView.findViewById(R.id.et_fillpeople_needfillpeople_name);
				holder.cardtypeSpinner = (Spinner) convertView.findViewById(R.id.sp_fillpeople_needfillpeople_cardtype);
				holder.cardnumberEditText = (EditText) convertView
						.findViewById(R.id.et_fillpeople_needfillpeople_cardnumber);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (PeopleNeedFillViewHolder) convertView.getTag();
			}
			holder.whichTextView.setText(peopleNeedFillList.get(position).get("which").toString());

			holder.nameEditText.setHint(peopleTypeString + "姓名");
			holder.nameEditText.setText(peopleNeedFillList.get(position).get("name").toString());
			// A final copy lets the listeners below read this row's views.
			final PeopleNeedFillViewHolder holderRef = holder;
			// The slot's name is stored only when the field loses focus. The root requestFocus
			// calls elsewhere exist to trigger this.
			holder.nameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (!hasFocus) 
					{
						// If the typed name differs from the stored one, the saved person linked
						// to this slot loses its link. The second loop then links every saved
						// person whose name, card type and number all match the slot, so retyping
						// a saved person's exact data rechecks them.
						String previousName = peopleNeedFillList.get(position).get("name").toString();
						String typedName = holderRef.nameEditText.getText().toString();

						peopleNeedFillList.get(position).put("name", typedName);

						int count = peopleExistedList.size();
						for (int i = 0; i < count; i++) 
						{
							if ((int) peopleExistedList.get(i).get("relative_peopleneedfill_position") == position + 1
									&& !typedName.equals(previousName)) 
							{
								peopleExistedList.get(i).put("relative_peopleneedfill_position", 0);
								peopleExistedList.get(i).put("isChecked", false);
								peopleExistedAdapter.notifyDataSetChanged();
								break;
							}
						}

						// There is no break in this loop, so every matching saved person is linked
						// to this slot.
						for (int i = 0; i < count; i++) 
						{
							if (peopleExistedList.get(i).get("name").toString()
									.equals(peopleNeedFillList.get(position).get("name").toString())
									&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) peopleNeedFillList
											.get(position).get("cardtype_position")
									&& peopleExistedList.get(i).get("cardnumber").toString()
											.equals(peopleNeedFillList.get(position).get("cardnumber").toString())) 
							{
								peopleExistedList.get(i).put("relative_peopleneedfill_position", position + 1);
								peopleExistedList.get(i).put("isChecked", true);
								peopleExistedAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});

			holder.cardtypeSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

							// Works like the name handler, comparing the newly selected card type
							// index with the stored one.
							int previousCardType = (int) peopleNeedFillList.get(position).get("cardtype_position");
							peopleNeedFillList.get(position).put("cardtype_position", pos);

							int count = peopleExistedList.size();

							for (int i = 0; i < count; i++) 
							{
								if ((int) peopleExistedList.get(i).get("relative_peopleneedfill_position") == position + 1
										&& pos != previousCardType) 
								{
									peopleExistedList.get(i).put("relative_peopleneedfill_position", 0);
									peopleExistedList.get(i).put("isChecked", false);
									peopleExistedAdapter.notifyDataSetChanged();
									break;
								}
							}

							for (int i = 0; i < count; i++) 
							{
								if (peopleExistedList.get(i).get("name").toString()
										.equals(peopleNeedFillList.get(position).get("name").toString())
										&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) peopleNeedFillList
												.get(position).get("cardtype_position")
										&& peopleExistedList.get(i).get("cardnumber").toString()
												.equals(peopleNeedFillList.get(position).get("cardnumber").toString())) 
								{
									peopleExistedList.get(i).put("relative_peopleneedfill_position", position + 1);
									peopleExistedList.get(i).put("isChecked", true);
									peopleExistedAdapter.notifyDataSetChanged();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
			// onItemSelected can fire from this selection as well as from the user, so the listener
			// of this slot is set first. When pos equals the stored value, no link is dropped, but
			// matching people are still relinked.
			holder.cardtypeSpinner
					.setSelection((int) peopleNeedFillList.get(position).get("cardtype_position"));
			// The card number field follows the same rule as the name field: the stored value
			// changes only when the field loses focus.
			holder.cardnumberEditText.setHint(peopleTypeString + "证件号码");
			holder.cardnumberEditText.setText(peopleNeedFillList.get(position).get("cardnumber")
					.toString());
			holder.cardnumberEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (!hasFocus) 
					{
						// The same unlink-then-relink steps as for the name, driven by a change in
						// card number.
						String previousCardNumber = peopleNeedFillList.get(position).get("cardnumber").toString();
						String typedCardNumber = holderRef.cardnumberEditText.getText().toString();
						peopleNeedFillList.get(position).put("cardnumber", typedCardNumber);

						int count = peopleExistedList.size();
						for (int i = 0; i < count; i++) 
						{
							if ((int) peopleExistedList.get(i).get("relative_peopleneedfill_position") == position + 1
									&& !typedCardNumber.equals(previousCardNumber)) 
							{
								peopleExistedList.get(i).put("relative_peopleneedfill_position", 0);
								peopleExistedList.get(i).put("isChecked", false);
								peopleExistedAdapter.notifyDataSetChanged();
								break;
							}
						}

						for (int i = 0; i < count; i++) 
						{
							if (peopleExistedList.get(i).get("name").toString()
									.equals(peopleNeedFillList.get(position).get("name").toString())
									&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) peopleNeedFillList
											.get(position).get("cardtype_position")
									&& peopleExistedList.get(i).get("cardnumber").toString()
											.equals(peopleNeedFillList.get(position).get("cardnumber").toString())) 
							{
								peopleExistedList.get(i).put("relative_peopleneedfill_position", position + 1);
								peopleExistedList.get(i).put("isChecked", true);
								peopleExistedAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});

			return convertView;
		}

	}

	/**
	 * Checks the slots in order and stops at the first problem with a toast. It returns true only
	 * when every slot passes.
	 */
	private boolean checkFilledInfo() {
		// Card type names used in the messages are indexed by cardtype_position.
		String[] cardType = getResources().getStringArray(R.array.array_cardtype);

		for (int i = 0; i < peopleNeedFillNum; i++) {
			
			// Position 0 is checked with CommonTools.isValidID and position 1 with
			// CommonTools.isValidPassport. Any other card type is only required to be non-empty.
			int cardTypePosition = (int) peopleNeedFillList.get(i).get("cardtype_position");

			if (peopleNeedFillList.get(i).get("name").toString().equals("")) 
			{
				Toast.makeText(this, "请填写第" + (i + 1) + "个" + peopleTypeString + "的姓名", Toast.LENGTH_SHORT).show();
				return false;
			}

			if (peopleNeedFillList.get(i).get("cardnumber").toString().equals("")) 
			{
				Toast.makeText(this,
						"请填写第" + (i + 1) + "个" + peopleTypeString + "的" + cardType[cardTypePosition] + "号码",
						Toast.LENGTH_SHORT).show();
				return false;
			}

			//若证件类型为“身份证”，则判断证件号码是否格式正确
			if (cardTypePosition == 0
					&& CommonTools.isValidID(peopleNeedFillList.get(i).get("cardnumber").toString()) == false
					//若证件类型为“护照”，则判断证件号码是否格式正确
					|| (cardTypePosition == 1
							&& CommonTools.isValidPassport(peopleNeedFillList.get(i).get("cardnumber").toString()) == false)) 
			{
				Toast.makeText(this, "第" + (i + 1) + "个" + peopleTypeString + "的" + cardType[cardTypePosition]
						+ "号码格式不正确", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * 生成参加人JSON数组
	 * @return 出错时返回null
	 */
	public JSONArray getPlayPeoplesJsonArray() {
		
		// Builds one JSON object per slot, in slot order.
		JSONArray playpeoplesJsonArray = new JSONArray();
		try {
			for (int i = 0; i < peopleNeedFillNum; i++) 
			{
				JSONObject jsonObject = new JSONObject();
				// Returns 1 for the first peopleNeedFillAdultNum slots and 2 for the rest.
				jsonObject.put("user_type", (i < peopleNeedFillAdultNum)?1:2);
				jsonObject.put("receivcename", peopleNeedFillList.get(i).get("name").toString());//：参加人姓名
				
				// Only slots filled from a saved person can carry "phone".
				if (peopleNeedFillList.get(i).containsKey("phone"))
				{
					//：电话
					jsonObject.put("rectel", peopleNeedFillList.get(i).get("phone").toString());
				}
				
				//：参加人证件类型
				jsonObject.put("rectype", Constant.CARDTYPE[(int) peopleNeedFillList.get(i).get("cardtype_position")]);
				jsonObject.put("recnum",peopleNeedFillList.get(i).get("cardnumber").toString());//：参加人证件号码
				
				// put(i, ...) places each object at index i, so the array order matches the slot
				// order.
				playpeoplesJsonArray.put(i, jsonObject);
			}
		} 
		catch (JSONException je) 
		{
			// Returns null when any put fails. onClick stores whatever is returned as
			// "playpeoples".
			return null;
		}
		return playpeoplesJsonArray;

	}
	
	
	@Override
	public void onAdd(Map<String, Object> person) {
		
		//判断所添加的常用人是否已存在，若存在则toast提示，并终止该方法
		int count = peopleExistedList.size();
		// For visa orders, a duplicate is the same name, card type and number. For other orders
		// the phone must match too. A duplicate is not added, and a toast is shown.
		if ((int) CustomApplication.getInstance().getOrderMap().get("order_type") == 2) 
		{
			for (int i = 0; i < count; i++) 
			{
				if (peopleExistedList.get(i).get("name").toString().equals(person.get("name").toString())
						&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) person.get("cardtype_position")
						&& peopleExistedList.get(i).get("cardnumber").toString().equals(person.get("cardnumber").toString())) 
				{
					Toast.makeText(this, "该常用人已存在,默认覆盖", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} 
		else 
		{
			for (int i = 0; i < count; i++) 
			{
				// Calls toString on both phones, so both maps must hold a phone here.
				if (peopleExistedList.get(i).get("name").toString().equals(person.get("name").toString())
						&& peopleExistedList.get(i).get("phone").toString().equals(person.get("phone").toString())
						&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) person.get("cardtype_position")
						&& peopleExistedList.get(i).get("cardnumber").toString().equals(person.get("cardnumber").toString())) 
				{
					Toast.makeText(this, "该常用人已存在,默认覆盖", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		//向常用人列表中添加该常用人Map，并刷新常用人列表
		peopleExistedList.add(person);
		// A new person starts with whatever isChecked and link values the passed map holds.
		peopleExistedAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDelete(int itemPosition) {
		
		// The slot is read before the row is removed, because removal shifts the later rows.
		int slotNumber = (int) peopleExistedList.get(itemPosition).get("relative_peopleneedfill_position");
		
		//若所删除的为已填写记录，并且使用的是此已填写记录，则也自动清除
		if ((boolean) peopleExistedList.get(itemPosition).get("isChecked") == true && slotNumber != 0) 
		{
			// Returns the linked slot to its initial blank state and removes its phone.
			peopleNeedFillList.get(slotNumber - 1).put("name", "");
			peopleNeedFillList.get(slotNumber - 1).remove("phone");
			peopleNeedFillList.get(slotNumber - 1).put("cardtype_position", 0);
			peopleNeedFillList.get(slotNumber - 1).put("cardnumber", "");

			peopleNeedFillAdapter.notifyDataSetChanged();
		}
		
		// Removing the row shifts later rows down by one, so ITEM_POSITION values handed out
		// earlier no longer match them.
		peopleExistedList.remove(itemPosition);
		peopleExistedAdapter.notifyDataSetChanged();
	}

	@Override
	public void onEdit(Map<String, Object> person, int itemPosition) {
		
		// The duplicate search covers every row but the one being edited.
		boolean existFlag = false;// 编辑后的常用人是否已存在
		// Stays -1 unless the loop finds a matching row.
		int existIndex = -1;// 编辑后的常用人若已存在，则存在的该项的index
		
		//判断编辑后的常用人是否已存在，若存在，赋值existFlag、existIndex
		int count = peopleExistedList.size();
		for (int i = 0; i < count; i++) 
		{
			// String.valueOf turns a missing phone into "null", so two rows without a phone still
			// compare equal instead of throwing.
			if (i != itemPosition && peopleExistedList.get(i).get("name").toString().equals(person.get("name").toString())
					&& String.valueOf(peopleExistedList.get(i).get("phone")).equals(String.valueOf(person.get("phone")))
					&& (int) peopleExistedList.get(i).get("cardtype_position") == (int) person.get("cardtype_position")
					&& peopleExistedList.get(i).get("cardnumber").toString().equals(person.get("cardnumber").toString())) 
			{
				Toast.makeText(this, "该常用人已存在,默认覆盖", Toast.LENGTH_SHORT).show();
				
				existFlag = true;
				existIndex = i;
				
				break;
			}
		}
		
		//若编辑后的常用人已存在
		if (existFlag) 
		{
			//若已存在项被选中而当前项未被选中，或者两者都未被选中，则移除当前项的常用人
			if ((boolean) peopleExistedList.get(existIndex).get("isChecked") && !(boolean) peopleExistedList.get(itemPosition).get("isChecked")
					|| !(boolean) peopleExistedList.get(existIndex).get("isChecked") && !(boolean) peopleExistedList.get(itemPosition).get("isChecked")) 
			{
				// These two cases together cover an unchecked edited row: it is dropped, and the
				// matching row it duplicates stays.
				peopleExistedList.remove(itemPosition);
				peopleExistedAdapter.notifyDataSetChanged();
				
			} 
			else if (!(boolean) peopleExistedList.get(existIndex).get("isChecked") && (boolean) peopleExistedList.get(itemPosition).get("isChecked")) 
			{
				//移除已存在的常用人记录，更新当前项的常用人记录
				peopleExistedList.remove(existIndex);
				// 移除前面的项后，当前项的下标前移一位
				if (existIndex < itemPosition) {
					itemPosition--;
				}
				
				// Here the matching row is unchecked and the edited row is checked. The matching
				// row is removed, and the edits are copied into the edited row and its slot.
				peopleExistedList.get(itemPosition).put("name", person.get("name"));
				if (person.containsKey("phone")) peopleExistedList.get(itemPosition).put("phone", person.get("phone"));
				peopleExistedList.get(itemPosition).put("cardtype_position", person.get("cardtype_position"));
				peopleExistedList.get(itemPosition).put("cardnumber", person.get("cardnumber"));
				peopleExistedAdapter.notifyDataSetChanged();

				// Read after the index adjustment, so it belongs to the edited row.
				int slotNumber = (int) peopleExistedList.get(itemPosition).get("relative_peopleneedfill_position");

				//同时更新已填写列表
				peopleNeedFillList.get(slotNumber - 1).put("name", person.get("name"));
				if (person.containsKey("phone")) peopleNeedFillList.get(slotNumber - 1).put("phone", person.get("phone"));
				peopleNeedFillList.get(slotNumber - 1).put("cardtype_position", person.get("cardtype_position"));
				peopleNeedFillList.get(slotNumber - 1).put("cardnumber", person.get("cardnumber"));
				peopleNeedFillAdapter.notifyDataSetChanged();

			} 
			else 
			{
				// Both rows are checked, so two slots hold the same person. The higher-numbered
				// slot is cleared and the edited row removed. For example, with slots 1 and 3,
				// slot 3 is cleared and slot 1 keeps the person.
				int existSlotNumber = (int) peopleExistedList.get(existIndex).get("relative_peopleneedfill_position");
				int editedSlotNumber = (int) peopleExistedList.get(itemPosition).get("relative_peopleneedfill_position");
				int biggerSlotNumber = (existSlotNumber > editedSlotNumber) ? existSlotNumber : editedSlotNumber;

				peopleNeedFillList.get(biggerSlotNumber - 1).put("name", "");
				peopleNeedFillList.get(biggerSlotNumber - 1).remove("phone");
				peopleNeedFillList.get(biggerSlotNumber - 1).put("cardtype_position", 0);
				peopleNeedFillList.get(biggerSlotNumber - 1).put("cardnumber", "");
				peopleNeedFillAdapter.notifyDataSetChanged();

				peopleExistedList.remove(itemPosition);
				peopleExistedAdapter.notifyDataSetChanged();
			}
			
		} 
		else 
		{
			//若编辑后的常用人不存在，则更新该项的常用人记录
			peopleExistedList.get(itemPosition).put("name", person.get("name"));
			if (person.containsKey("phone")) peopleExistedList.get(itemPosition).put("phone", person.get("phone"));
			peopleExistedList.get(itemPosition).put("cardtype_position", person.get("cardtype_position"));
			peopleExistedList.get(itemPosition).put("cardnumber", person.get("cardnumber"));
			peopleExistedAdapter.notifyDataSetChanged();

			//同时更新已填写列表
			int slotNumber = (int) peopleExistedList.get(itemPosition).get("relative_peopleneedfill_position");
			// The slot is updated only when this saved person is checked and linked.
			if ((boolean) peopleExistedList.get(itemPosition).get("isChecked") == true && slotNumber != 0) 
			{
				peopleNeedFillList.get(slotNumber - 1).put("name", person.get("name"));
				if (person.containsKey("phone")) peopleNeedFillList.get(slotNumber - 1).put("phone", person.get("phone"));
				peopleNeedFillList.get(slotNumber - 1).put("cardtype_position", person.get("cardtype_position"));
				peopleNeedFillList.get(slotNumber - 1).put("cardnumber", person.get("cardnumber"));
				peopleNeedFillAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fillpeople_add:

			// Moving focus first commits any text still being typed into a slot.
			rootLayout.setFocusable(true);
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.requestFocus();
			
			if (peopleTypeString.equals("游玩人")) {
				intent = new Intent(this, AddEditPlayerActivity.class);
			} else {
				intent = new Intent(this, AddEditVisaPeopleActivity.class);
			}

			intent.putExtra("ADD_OR_EDIT", "ADD");
			startActivity(intent);
			break;
		case R.id.btn_filldetail_nextstep_or_submit:

			rootLayout.setFocusable(true);
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.requestFocus();
			
			if (checkFilledInfo()) 
			{
				// The people array is stored in the order map, which is then sent as the request
				// body.
				CustomApplication.getInstance().getOrderMap().put("playpeoples", getPlayPeoplesJsonArray());
				
				System.out.println(CustomApplication.getInstance().getOrderMap().toString());
				
				//弹出等待提示
				LoadingView.startLoading(this, 4);
				LoadingView.setMessage("正在提交订单...");
				// Cancels pending "VOLLEY" requests before the order request is sent.
				APICall.getInstance().cancelAll("VOLLEY");
				
				// Types 1 and 3 share one request, and types 2 and 4 each have their own. Any
				// other type sends nothing.
				if (orderType == 1 || orderType == 3) 
				{
					APICall.getInstance().DemoJson_Request(this, CustomApplication.getInstance().getOrderMap());
				} 
				else if (orderType == 2) 
				{
					APICall.getInstance().order_add_sign_order(this, CustomApplication.getInstance().getOrderMap());
				} 
				else if (orderType == 4) 
				{
					APICall.getInstance().order_add_ticket_order(this, CustomApplication.getInstance().getOrderMap());
				}
				
			}
			break;
		case R.id.imgbtn_header4_back:
			// Only closes this screen. The order map keeps whatever this screen wrote into it.
			finish();
			break;
		}
	}

	
	/**
	 * Caches one slot row's views so a reused convertView does not repeat the findViewById
	 * lookups.
	 */
	private static class PeopleNeedFillViewHolder 
	{
		public TextView whichTextView;

		public EditText nameEditText;
		public Spinner cardtypeSpinner;
		public EditText cardnumberEditText;
	}
	
}
