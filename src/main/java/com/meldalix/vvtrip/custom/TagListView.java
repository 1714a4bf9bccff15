/*
 * Builds tag views in code and adds them left to right, each with white centered text and a
 * trailing margin. It keeps a running pixel total of their measured widths plus margins. Callers
 * add tags and then call setWidth to fix the row's layout width to that total. Before refilling
 * the row, call resetTotalWidth, because the total only returns to zero there.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * One row of tags (a horizontal LinearLayout, meant to sit in a HorizontalScrollView). addTag makes a
 * TagView, which opens the matching product list when tapped; the row's width is the sum of its tags.
 */
public class TagListView extends LinearLayout {

	/**
	 * Pixel total built up by addTag. It is not tied to the children actually present, so removing
	 * views does not lower it.
	 */
	private int totalWidth;

	public TagListView(Context context) {
		this(context, null);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addTag(String text, int bgColor, int categoryId, int subjectId) {
		TagView tag = new TagView(getContext());
		tag.setText(text);
		tag.setTextColor(Color.WHITE);
		tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tag.setGravity(Gravity.CENTER);
		tag.setBackgroundColor(bgColor);
		int pad = dp(10);
		tag.setPadding(pad, dp(5), pad, dp(5));
		tag.setCategoryId(categoryId);
		tag.setSubjectId(subjectId);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = dp(8);
		addView(tag, params);

		// Measured by hand with UNSPECIFIED specs because the tag has not been laid out yet and
		// getWidth would still be 0. This gives the text's natural width plus padding.
		tag.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// For example, a tag measuring 120 px on a density-2 screen adds 120 + 16 margin = 136.
		totalWidth += tag.getMeasuredWidth() + params.rightMargin;
	}

	public void resetTotalWidth() {
		totalWidth = 0;
	}

	/** Applies the summed width of the tags added since the last reset. */
	public void setWidth() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Before the row is attached to a parent it has no layout params, so the call does
		// nothing.
		if (params != null) {
			params.width = totalWidth;
			setLayoutParams(params);
		}
	}

	private int dp(int value) {
		// The result is truncated: at density 1.5, 10 dp gives 15 px and 5 dp gives 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
