/*
 * Shows the user center for a logged-in user: a nickname read from the "userInfo" preferences, two
 * notice entries, a feature list and a logout button. onCreateView inflates the view, loads sp and
 * wires the entries and button to this fragment's onClick. onActivityCreated then fills the list
 * from a string array and an in-code icon array, and routes row clicks by position. Logout swaps
 * this fragment for UCNotLoginFragment in the same container and records the logged-out state both
 * on the application object and in the preferences.
 */
package com.meldalix.vvtrip.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldalix.vvtrip.activity.CouponActivity;
import com.meldalix.vvtrip.activity.CreditHomeActivity;
import com.meldalix.vvtrip.activity.LatestNoticeActivity;
import com.meldalix.vvtrip.activity.MainActivity;
import com.meldalix.vvtrip.activity.MsgBoxActivity;
import com.meldalix.vvtrip.activity.OrderCenterActivity;
import com.meldalix.vvtrip.activity.R;
import com.meldalix.vvtrip.activity.ShakeActivity;
import com.meldalix.vvtrip.activity.UserInfoActivity;
import com.meldalix.vvtrip.custom.CustomApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User center for a logged-in user.
 */
public class UCLoginFragment extends Fragment implements View.OnClickListener{
	/**Shows the nickname of the logged-in user*/
	private TextView nickNameTv;
	
	/**"Message box" and "latest notice" entries*/
	private TextView msgBox, latestNotice;
	
	/**List of the user center features*/
	private ListView listView;
	
	/**Logout button*/
	private Button logoutBtn;
	
	/**
	 * Shared by the list listener and onClick. Each click overwrites it with a new Intent before
	 * starting the activity, so nothing carries over between clicks.
	 */
	private Intent intent;
	
	/**
	 * Stored user info
	 */
	private SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_uclogin, null);
		
		nickNameTv = (TextView)view.findViewById(R.id.tv_uclogin_nickname);
		// Kept as a field because onClick later writes the logout flag through the same
		// preferences.
		sp = ((MainActivity)getActivity()).getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// If the USERNAME key is absent, the nickname shows as an empty string rather than null.
		nickNameTv.setText(sp.getString("USERNAME", ""));
		
		msgBox = (TextView)view.findViewById(R.id.tv_uclogin_msgbox);
		latestNotice = (TextView)view.findViewById(R.id.tv_uclogin_latestnotice);
		listView = (ListView)view.findViewById(R.id.lv_uclogin);
		logoutBtn = (Button)view.findViewById(R.id.btn_uclogin_logout);
		
		msgBox.setOnClickListener(this);
		latestNotice.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Build the list items: one icon and one text per entry
		String[] mFrom = new String[] {"icon", "text"}; 
		int[] mTo = new int[] {R.id.iv_ucmorelv_icon, R.id.tv_ucmorelv_text}; 
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		String[] texts = getResources().getStringArray(R.array.uclogin_listview_items);
		// The count comes from the text resource, so uclogin_listview_items must hold at most five
		// entries. A sixth would make icons[i] throw ArrayIndexOutOfBoundsException.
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
		
		SimpleAdapter mAdapter = new SimpleAdapter((MainActivity)getActivity(), mList, R.layout.ucmore_listview_item, mFrom, mTo);
		
		// Display ListView
		listView.setAdapter(mAdapter);
		
		// Open the screen for the clicked entry
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 4 pair with the icons at the same index: order center, user info,
                // credit home, shake and coupons. Any other position is ignored.
                switch (position) {
                    case 0:
                        intent = new Intent((MainActivity)getActivity(), OrderCenterActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent = new Intent((MainActivity)getActivity(), UserInfoActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent((MainActivity)getActivity(), CreditHomeActivity.class);
                        startActivity(intent);
                        break;

                    case 3:
                        intent = new Intent((MainActivity)getActivity(), ShakeActivity.class);
                        startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent((MainActivity)getActivity(), CouponActivity.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }

			}
		});
	}

	/**
	 * Handles the "message box", "latest notice" and logout clicks.
	 */
	@Override
	public void onClick(View v) {
		// The two notice entries are handled the same way. They differ only in the target activity
		// and the NOTICE_TYPE extra, which is 1 for the message box and 2 for the latest notice.
		switch(v.getId()){

		    case R.id.tv_uclogin_msgbox:
			    intent = new Intent((MainActivity)getActivity(), MsgBoxActivity.class);
				intent.putExtra("NOTICE_TYPE", 1);
				startActivity(intent);
			    break;

	        case R.id.tv_uclogin_latestnotice:
		        intent = new Intent((MainActivity)getActivity(), LatestNoticeActivity.class);
		        intent.putExtra("NOTICE_TYPE", 2);
		        startActivity(intent);
		        break;

		    // Log out: show the not-logged-in user center
            case R.id.btn_uclogin_logout:
			    // replace removes this fragment from R.id.leftframe_main and adds the
			    // not-logged-in one. commit only schedules the change, so the lines after it still
			    // run while this fragment and sp are usable.
			    UCNotLoginFragment ucNotLoginFragment = new UCNotLoginFragment();
			    FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.replace(R.id.leftframe_main, ucNotLoginFragment);
			    fragmentTransaction.commit();
			    
			    // The login state is cleared in memory on the application and persisted as
			    // LOGIN_FAIL true. Editor.commit writes synchronously. The stored USERNAME is left
			    // in place.
			    CustomApplication.getInstance().setLoginStatus(false);
			    sp.edit().putBoolean("LOGIN_FAIL", true).commit();
			    break;
		}
	}
}
