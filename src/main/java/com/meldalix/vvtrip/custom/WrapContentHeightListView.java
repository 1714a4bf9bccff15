/*
 * Replaces the height spec with AT_MOST and a very large size. ListView then measures every row
 * and reports their total height, instead of the one-row height it gives under the UNSPECIFIED
 * spec a parent scroll view passes.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that measures all its rows, so it shows in full inside a scroll view. */
public class WrapContentHeightListView extends ListView {

	public WrapContentHeightListView(Context context) {
		super(context);
	}

	public WrapContentHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapContentHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec passes through unchanged. Shifting by 2 keeps the size inside
		// MeasureSpec's size bits, clear of the two mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
