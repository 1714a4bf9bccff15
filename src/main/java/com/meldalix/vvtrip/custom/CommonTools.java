/*
 * Static helpers shared by the screens. They cover a dialog that opens the dialer with the hotline
 * string, a connectivity check, list and date formatting, list-height measuring, and
 * regular-expression checks of user input. None of them keep state apart from the fixed weekday
 * names.
 */
package com.meldalix.vvtrip.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.meldalix.vvtrip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具：拨打客服电话、网络检测、列表与日期处理、输入校验
 */
public class CommonTools {

	/**
	 * Sunday comes first, matching the order of Calendar.DAY_OF_WEEK.
	 */
	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** 弹出拨打客服电话对话框 */
	public static void dial(final Context context) {
		final String hotline = context.getString(R.string.hotline);
		new AlertDialog.Builder(context).setTitle("拨打客服电话").setMessage(hotline)
				.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL only fills the number into the dialer; the user still places
						// the call.
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + hotline)));
					}
				}).setNegativeButton("取消", null).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing service and no active network count as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 取出列表中每个Map的某个字段 */
	public static List<String> getListByFieldInMap(List<Map<String, Object>> list, String field) {
		List<String> values = new ArrayList<String>();
		for (Map<String, Object> map : list) {
			// String.valueOf turns a missing field into the text null instead of throwing.
			values.add(String.valueOf(map.get(field)));
		}
		return values;
	}

	/** 列表前maxRows行的总高度 */
	public static int getListViewHeight(ListView listView, int maxRows) {
		ListAdapter adapter = listView.getAdapter();
		// At most maxRows rows are measured; 10 items with maxRows 4 measure 4.
		int rows = Math.min(adapter.getCount(), maxRows);
		int height = 0;
		for (int i = 0; i < rows; i++) {
			View item = adapter.getView(i, null, listView);
			// Each row is measured with no size limit, which gives its natural height.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers sit only between rows: 4 rows of 50 px with 1 px dividers give 200 + 3 = 203.
		return height + listView.getDividerHeight() * Math.max(rows - 1, 0);
	}

	/** 游玩日期显示文字，如 2014-05-01 星期四 */
	public static String getPlayTimeText(Date date) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		// The minus 1 maps DAY_OF_WEEK's 1 to 7 onto the indexes 0 to 6.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date) + " "
				+ WEEK_DAYS[calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1];
	}

	/** Unix时间戳（秒）转日期文字 */
	public static String TimeStamp2Date(String timestamp) {
		// Seconds are multiplied by 1000 for Date's milliseconds; a non-numeric string throws
		// NumberFormatException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(timestamp) * 1000));
	}

	public static boolean isValidEmail(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/** 身份证号：15位数字，或17位数字加一位数字或X */
	public static boolean isValidID(String id) {
		return id.matches("^(\\d{15}|\\d{17}[\\dXx])$");
	}

	public static boolean isValidPassport(String passport) {
		// One or two letters followed by 7 or 8 digits, so E1234567 passes and 123456789 fails.
		return passport.matches("^[A-Za-z]{1,2}\\d{7,8}$");
	}

	/** 手机号：1开头的11位数字 */
	public static boolean isValidPhone(String phone) {
		// The second digit must be 3 to 9, so 12345678901 fails.
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/** 密码：6到16位字母或数字 */
	public static boolean isValidPwd(String pwd) {
		return pwd.matches("^[A-Za-z0-9]{6,16}$");
	}
}
