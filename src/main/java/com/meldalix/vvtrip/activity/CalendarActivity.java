/*
 * Lets the user pick a date and passes the chosen Date to the static
 * mBindFillDetailPlayTimeListener, then closes. The header arrows step the CalendarView back or
 * forward one month. Each step's returned label is written into the year-month TextView, so the
 * grid and its title stay in step. The listener is a static field that some other class assigns
 * before this screen is used.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldalix.vvtrip.custom.CalendarView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.BindFillDetailPlayTimeListener;

import java.util.Date;

public class CalendarActivity extends Activity implements View.OnClickListener{

	/**************************************************************静态变量**************************************************************/
	public static BindFillDetailPlayTimeListener mBindFillDetailPlayTimeListener;
	/**************************************************************控件**************************************************************/
	private ImageButton back;
	private TextView title;
	private CalendarView calendar;
	private ImageButton left;
	private ImageButton right;
	private TextView yearmonth;
	/**************************************************************自定义监听器**************************************************************/
	//CalendarActivity
	class calendarItemClickListener implements CalendarView.OnItemClickListener {
		@Override
		public void OnItemClick(Date indate) {
			mBindFillDetailPlayTimeListener.onBindPlayTime(indate);
			CalendarActivity.this.finish();
		}
	}	
	/**************************************************************重写父类方法**************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calendar);
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("选择日期");
		calendar = (CalendarView) findViewById(R.id.calendar);
		calendar.setOnItemClickListener(new calendarItemClickListener());
		left = (ImageButton) findViewById(R.id.calendarLeft);
		left.setOnTouchListener(TouchedAnimation.AlphaChanged);
		left.setOnClickListener(this);
		right = (ImageButton) findViewById(R.id.calendarRight);
		right.setOnTouchListener(TouchedAnimation.AlphaChanged);
		right.setOnClickListener(this);
		yearmonth = (TextView) findViewById(R.id.calendarCenter);
		// The header starts with the label for the calendar's initial month, taken from the view
		// itself rather than formatted here.
		yearmonth.setText(calendar.currentMonth());
	}

	/**************************************************************回调监听**************************************************************/
	//OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendarLeft:
			// clickLeftMonth both moves the grid and returns the new month's label, so one call
			// updates the view and the header together.
			yearmonth.setText(calendar.clickLeftMonth());
			break;
		case R.id.calendarRight:
			yearmonth.setText(calendar.clickRightMonth());
			break;
		case R.id.imgbtn_header4_back:
			this.finish();
			break;
		}
	}	
}
