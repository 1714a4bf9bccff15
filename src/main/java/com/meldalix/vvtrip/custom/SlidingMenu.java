/*
 * Lays out three screens in a RelativeLayout. The hidden side views are added first at fixed
 * widths against the left and right edges, and the SlidingView holding the center is added last so
 * it draws on top. Calls must come in this order: setViewWidth, then setLeftView and setRightView,
 * then setCenterView, because the widths and the side-view references are read at those calls and
 * handed to SlidingView. The show methods and listener setters delegate to SlidingView, where a
 * positive offset uncovers the left screen.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 三屏滑动容器：左屏（用户中心）、中间屏（首页）、右屏（更多）。中间屏在最上层，平移后露出左屏或右屏
 */
public class SlidingMenu extends RelativeLayout {

	private final SlidingView mSlidingView;
	private View mLeftView;
	private View mRightView;
	private int mLeftWidth;
	private int mRightWidth;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created here but attached only by setCenterView, after both side views are in place.
		mSlidingView = new SlidingView(context);
	}

	public void setViewWidth(int leftWidth, int rightWidth) {
		mLeftWidth = leftWidth;
		mRightWidth = rightWidth;
	}

	public void setLeftView(View view) {
		mLeftView = view;
		addSideView(view, mLeftWidth, ALIGN_PARENT_LEFT);
	}

	public void setRightView(View view) {
		mRightView = view;
		addSideView(view, mRightWidth, ALIGN_PARENT_RIGHT);
	}

	private void addSideView(View view, int width, int rule) {
		LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
		params.addRule(rule);
		// Side views start INVISIBLE; SlidingView makes the one being uncovered visible before it
		// moves.
		view.setVisibility(INVISIBLE);
		addView(view, params);
	}

	public void setCenterView(View view) {
		mSlidingView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mSlidingView.setSideViews(mLeftView, mLeftWidth, mRightView, mRightWidth);
		addView(mSlidingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showLeftView() {
		mSlidingView.smoothScrollTo(mLeftWidth);
	}

	public void showRightView() {
		// A negative translation moves the center left and uncovers the right-aligned view; for
		// example, a right width of 200 scrolls to -200.
		mSlidingView.smoothScrollTo(-mRightWidth);
	}

	public void showCenterView() {
		mSlidingView.smoothScrollTo(0);
	}

	public void setOnScrollOpenListener(SlidingView.OnScrollOpenListener listener) {
		mSlidingView.setOnScrollOpenListener(listener);
	}

	public void setOnScrollCloseListener(SlidingView.OnScrollCloseListener listener) {
		mSlidingView.setOnScrollCloseListener(listener);
	}
}
