/*
 * Replaces the height spec with AT_MOST and a very large size. GridView then measures every row
 * and reports their total height, instead of the single-row height it gives under the UNSPECIFIED
 * spec a parent scroll view passes.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView that measures all its rows, so it shows in full inside a scroll view. */
public class WrapContentHeightGridView extends GridView {

	public WrapContentHeightGridView(Context context) {
		super(context);
	}

	public WrapContentHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapContentHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size within MeasureSpec's 30 size bits, since the top two
		// bits hold the mode. The parent's own height limit is ignored.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
