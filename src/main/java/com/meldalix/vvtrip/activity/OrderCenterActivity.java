/*
 * Shows a fixed menu of order categories and opens the order list for the chosen one. onCreate
 * sets up the header and list in initView. Then initData pairs each string from the
 * order_center_text array with an icon by index and binds the rows through a SimpleAdapter. A row
 * tap starts OrderListActivity with an ORDER_TYPE extra picked by the row's position.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldalix.vvtrip.custom.TouchedAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class OrderCenterActivity extends Activity
{
	private ImageButton back;
	private TextView title;
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_center);

		// initView must run first, because initData attaches the adapter and click listener to lv,
		// which initView looks up.
		initView();
		initData();
	}

	private void initView()
	{
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("订单中心");

		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		lv = (ListView) findViewById(R.id.lv_ordercenter);

	}

	private void initData()
	{
		// Keys and view ids pair by index: each row map's "icon" value fills the ImageView and its
		// "text" value fills the TextView.
		String[] mFrom =
		{ "icon", "text" };
		int[] mTo =
		{ R.id.iv_ordercenteritem_icon, R.id.tv_ordercenteritem_text };
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mMap;

		String[] texts = getResources().getStringArray(R.array.order_center_text);
		// The row count follows the string array, and row i takes icons[i], so the strings must be
		// listed in the icon order tuan, ticket, holiday, visa.
		int count = texts.length;
		int[] icons =
		{ R.drawable.order_center_tuan, R.drawable.order_center_ticket, R.drawable.order_center_holiday, R.drawable.order_center_visa };

		for (int i = 0; i < count; i++)
		{
			mMap = new HashMap<String, Object>();
			mMap.put("icon", icons[i]);
			mMap.put("text", texts[i]);
			mList.add(mMap);
		}
		SimpleAdapter mAdapter = new SimpleAdapter(this, mList, R.layout.order_center_item, mFrom, mTo);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// List position maps to the order type shown in the order list
				switch (position)
				{
					// Positions are not types: rows 0 to 3 send 3, 4, 1 and 2, so reordering the
					// rows means changing these numbers too.
					case 0:
					{
						Intent intent = new Intent(OrderCenterActivity.this, OrderListActivity.class);
						intent.putExtra("ORDER_TYPE", 3);
						startActivity(intent);
						break;
					}
					case 1:
					{
						Intent intent = new Intent(OrderCenterActivity.this, OrderListActivity.class);
						intent.putExtra("ORDER_TYPE", 4);
						startActivity(intent);
						break;
					}
					case 2:
					{
						Intent intent = new Intent(OrderCenterActivity.this, OrderListActivity.class);
						intent.putExtra("ORDER_TYPE", 1);
						startActivity(intent);
						break;
					}
					case 3:
					{
						Intent intent = new Intent(OrderCenterActivity.this, OrderListActivity.class);
						intent.putExtra("ORDER_TYPE", 2);
						startActivity(intent);
						break;
					}
					default:
						break;
				}
			}
		});

	}

}
