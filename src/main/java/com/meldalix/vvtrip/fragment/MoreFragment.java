/*
 * Builds the "More" menu from a string array resource and an in-code icon array. Each text and
 * icon pair becomes one row through a SimpleAdapter, and a row click is routed by its position to
 * a feature screen. onCreateView only inflates the layout and finds the list. onActivityCreated
 * runs after it, so it can rely on listView being set when it fills the list and sets the click
 * listener. Row order in the string array, the icon array and the switch cases must stay in step.
 */
package com.meldalix.vvtrip.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.meldalix.vvtrip.activity.AboutActivity;
import com.meldalix.vvtrip.activity.CheckUpdateActivity;
import com.meldalix.vvtrip.activity.FeedbackActivity;
import com.meldalix.vvtrip.activity.HtmlActivity;
import com.meldalix.vvtrip.activity.MainActivity;
import com.meldalix.vvtrip.activity.R;
import com.meldalix.vvtrip.activity.ScanActivity;
import com.meldalix.vvtrip.activity.SettingActivity;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "More" screen: a list of entries that each open a feature screen.
 */
public class MoreFragment extends Fragment {
	
	/**
	 * ListView of the "More" entries
	 */
	private ListView listView;
	
	/**
	 * Intent used to open the selected screen
	 */
	private Intent intent;

	/**
	 * The annotation silences the lint warning about inflating with a null parent. With no parent,
	 * the root's layout_ attributes are not resolved against a container; the fragment manager
	 * attaches the returned view itself.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_more, null);
		
		listView = (ListView)view.findViewById(R.id.lv_more);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Build the list items: one icon and one text per entry
		String[] mFrom = new String[] {"icon", "text"}; 
		// mTo lines up index by index with mFrom, so the "icon" value goes to the image view and
		// "text" to the text view.
		int[] mTo = new int[] {R.id.iv_ucmorelv_icon, R.id.tv_ucmorelv_text}; 
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		String[] texts = getResources().getStringArray(R.array.more_listview_items);
		// The row count comes from the text resource, not from icons. The resource must therefore
		// hold at most seven entries, since an eighth would make icons[i] throw
		// ArrayIndexOutOfBoundsException; with fewer entries the trailing icons are simply unused.
		int count = texts.length;
		int[] icons = new int[] {R.drawable.more_setting_icon, R.drawable.more_capture_icon, 
				R.drawable.more_feedback_icon, R.drawable.more_helpcenter_icon, 
				R.drawable.more_checkupdate_icon, R.drawable.more_about_icon, R.drawable.more_review_icon};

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
				// Position is the row index, so 0 is the first entry of more_listview_items. Each
				// case must pair with the icon at the same index: setting, capture, feedback, help
				// center, check update, about and review.
				switch(position){
				case 0:
					intent = new Intent((MainActivity)getActivity(), SettingActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent((MainActivity)getActivity(), ScanActivity.class);
					startActivity(intent);
                    break;
				case 2:
					intent = new Intent((MainActivity)getActivity(), FeedbackActivity.class);
                    startActivity(intent);
					break;
				case 3:
					// The help entry opens a generic HTML screen with three extras: a fixed header
					// title, mode 1, and as content the API base URL followed by
					// "/help/get_FAQ_list".
					intent = new Intent((MainActivity)getActivity(), HtmlActivity.class);
					intent.putExtra("header_title", "\u5e2e\u52a9\u4e2d\u5fc3");
					intent.putExtra("mode", 1);
                    intent.putExtra("content", APICall.getInstance().getApiBaseUrl() + "/help/get_FAQ_list");
                    startActivity(intent);
					break;
				case 4:
					intent = new Intent((MainActivity)getActivity(), CheckUpdateActivity.class);
                    startActivity(intent);
					break;
				case 5:
					intent = new Intent((MainActivity)getActivity(), AboutActivity.class);
                    startActivity(intent);
					break;
				case 6:
					// Open this app's page in the market app
					Uri uri = Uri.parse("market://details?id=" + CustomApplication.getInstance().getPackageName()); 
                    intent = new Intent(Intent.ACTION_VIEW, uri);  
                    
                    try {  
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText((MainActivity)getActivity(), "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
                    }
					break;
				// Positions beyond 6 do nothing.
				default:
					break;
				}
				
			}
		});
	}
}
