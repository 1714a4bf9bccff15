/*
 * Shows the user center for a visitor who is not logged in, using the same row layout and icons as
 * the logged-in view. Every list row and both notice entries show a fixed toast and open
 * LoginActivity instead of a feature. The login button also opens LoginActivity, and only the
 * register button leads elsewhere, to RegisterActivity. onCreateView wires the buttons and entries
 * to onClick, and onActivityCreated fills the list and sets its listener.
 */
package com.meldalix.vvtrip.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.activity.LoginActivity;
import com.meldalix.vvtrip.activity.R;
import com.meldalix.vvtrip.activity.RegisterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User center for a user who is not logged in.
 */
public class UCNotLoginFragment extends Fragment implements View.OnClickListener {
    /**Login and register buttons*/
	private Button loginBtn, registerBtn;
	
	/**"Message box" and "latest notice" entries*/
	private TextView msgBox, latestNotice;
	
	/**List of the user center features*/
	private ListView listView;
	
	/**
	 * Shared by the list listener and onClick and replaced on every click, so it holds nothing
	 * between clicks.
	 */
	private Intent intent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_ucnotlogin, null);
		
		loginBtn = (Button)view.findViewById(R.id.btn_ucnotlogin_login);
		registerBtn = (Button)view.findViewById(R.id.btn_ucnotlogin_register);
		msgBox = (TextView)view.findViewById(R.id.tv_ucnotlogin_msgbox);
		latestNotice = (TextView)view.findViewById(R.id.tv_ucnotlogin_latestnotice);
		listView = (ListView)view.findViewById(R.id.lv_ucnotlogin);
		
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		msgBox.setOnClickListener(this);
		latestNotice.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Build the list items: one icon and one text per entry
		String[] mFrom = new String[] {"icon", "text"}; 
		int[] mTo = new int[] {R.id.iv_ucmorelv_icon, R.id.tv_ucmorelv_text}; 
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		String[] texts = getResources().getStringArray(R.array.ucnotlogin_listview_items);
		// The count comes from the text resource, so ucnotlogin_listview_items must hold at most
		// five entries. A sixth would make icons[i] throw ArrayIndexOutOfBoundsException.
		int count = texts.length;
		int[] icons = new int[] {R.drawable.uc_order_center_icon, R.drawable.uc_mimeinfo_icon, 
				R.drawable.uc_pointmall_icon, R.drawable.uc_shake_icon, 
				R.drawable.uc_coupon_icon};

		for(int i = 0; i < count; i++){
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("icon", icons[i]);
			mMap.put("text", texts[i]);
			mList.add(mMap);
		}
		
		// getActivity is passed without the MainActivity cast used elsewhere, so any hosting
		// activity serves as the context.
		SimpleAdapter mAdapter = new SimpleAdapter(getActivity(), mList, R.layout.ucmore_listview_item, mFrom, mTo);
		
		// Display ListView
		listView.setAdapter(mAdapter);
		
		// Every entry needs a login first
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position is ignored, so every row gives the same toast and opens LoginActivity.
				Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Handles the login, register, "message box" and "latest notice" clicks.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ucnotlogin_login:
			intent = new Intent(getActivity(), LoginActivity.class );
			startActivity(intent);
			break;
		case R.id.btn_ucnotlogin_register:
			intent = new Intent(getActivity(), RegisterActivity.class );
			startActivity(intent);
			break;
		
		// The two notice entries behave exactly like a list row: the same toast, then
		// LoginActivity.
		case R.id.tv_ucnotlogin_msgbox:
			Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
			
		case R.id.tv_ucnotlogin_latestnotice:
			Toast.makeText(getActivity(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		
		}
	}
}
