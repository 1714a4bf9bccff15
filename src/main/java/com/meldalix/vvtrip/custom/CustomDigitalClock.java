/*
 * TextView that shows the time left until endTime as days plus hh:mm:ss, redrawing every second
 * through a main-thread Handler. setEndTime restarts the ticker at once. The ticker reposts itself
 * while time remains and stops after showing the end text, and detaching from the window cancels
 * it.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/** Group-buy countdown: shows the time left until setEndTime's moment, ticking once a second. */
public class CustomDigitalClock extends TextView {

	private long endTime;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (update()) {
				// A 1000 ms delay makes the shown seconds step by one.
				handler.postDelayed(this, 1000);
			}
		}
	};

	public CustomDigitalClock(Context context) {
		super(context);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** endTime: the end moment in epoch milliseconds. */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
		// Removing the pending tick first keeps a single ticker chain when the end time is set
		// again.
		handler.removeCallbacks(ticker);
		// The first update runs right away on the calling thread, which sets the text.
		ticker.run();
	}

	/** Shows the time left; returns false once it has ended. */
	private boolean update() {
		// Partial seconds are dropped, so less than one second left counts as ended.
		long left = (endTime - System.currentTimeMillis()) / 1000;
		if (left <= 0) {
			setText("团购已结束");
			return false;
		}
		// For 90061 seconds left this gives 1 day, and the lines below give 01:01:01.
		long days = left / 86400;
		long hours = left % 86400 / 3600;
		long minutes = left % 3600 / 60;
		long seconds = left % 60;
		setText(String.format("剩余%d天%02d:%02d:%02d", days, hours, minutes, seconds));
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending tick, so no update runs for a detached view.
		handler.removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
}
