/*
 * Moves itself sideways through translationX, either animated by smoothScrollTo or following a
 * finger, always within -rightWidth to leftWidth. Before each move it switches visibility so only
 * the side being uncovered shows. Touch handling intercepts a gesture once it passes the touch
 * slop, tracks it from the down position and snaps to open left, open right or closed on release.
 * setSideViews must run before any scroll or touch, because showSideFor uses both side views
 * directly.
 */
package com.meldalix.vvtrip.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 三屏滑动中的中间屏：左右滑动或调用open/close时整体平移，露出下面的左屏或右屏
 */
public class SlidingView extends FrameLayout {

	public interface OnScrollOpenListener {
		void onScrollOpen(SlidingView slidingView);
	}

	public interface OnScrollCloseListener {
		void onScrollClose(SlidingView slidingView);
	}

	/**
	 * Length of every snap animation, in milliseconds.
	 */
	private static final int DURATION = 250;

	private final int touchSlop;
	private View leftView;
	private View rightView;
	private int leftWidth;
	private int rightWidth;
	private float downX;
	/**
	 * Translation at the down event, so a drag continues from where the view already sits rather
	 * than from zero.
	 */
	private float downTranslation;
	private boolean dragging;
	private OnScrollOpenListener onScrollOpenListener;
	private OnScrollCloseListener onScrollCloseListener;

	public SlidingView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setSideViews(View leftView, int leftWidth, View rightView, int rightWidth) {
		this.leftView = leftView;
		this.leftWidth = leftWidth;
		this.rightView = rightView;
		this.rightWidth = rightWidth;
	}

	public void setOnScrollOpenListener(OnScrollOpenListener onScrollOpenListener) {
		this.onScrollOpenListener = onScrollOpenListener;
	}

	public void setOnScrollCloseListener(OnScrollCloseListener onScrollCloseListener) {
		this.onScrollCloseListener = onScrollCloseListener;
	}

	/** 平移到offset：正数露出左屏，负数露出右屏，0回到中间 */
	void smoothScrollTo(final float offset) {
		showSideFor(offset);
		// The animation starts from the current translation, so a snap begins wherever a drag or
		// an earlier animation left the view.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), offset);
		animator.setDuration(DURATION);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A target of zero means closed and calls the close listener. Any nonzero target,
				// on either side, calls the open listener. Both listeners are optional.
				if (offset == 0) {
					if (onScrollCloseListener != null) {
						onScrollCloseListener.onScrollClose(SlidingView.this);
					}
				} else if (onScrollOpenListener != null) {
					onScrollOpenListener.onScrollOpen(SlidingView.this);
				}
			}
		});
		animator.start();
	}

	private void showSideFor(float offset) {
		// At exactly 0 neither view changes, so the side last uncovered stays visible while the
		// center slides back over it.
		if (offset > 0) {
			leftView.setVisibility(VISIBLE);
			rightView.setVisibility(INVISIBLE);
		} else if (offset < 0) {
			leftView.setVisibility(INVISIBLE);
			rightView.setVisibility(VISIBLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getRawX();
			downTranslation = getTranslationX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawX() - downX) > touchSlop) {
			dragging = true;
		}
		// Once true, the rest of the gesture is delivered to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Computed for every action before the switch, using raw screen X. Example with leftWidth
		// 200, rightWidth 150 and a down translation of 0: a finger moved +260 is clamped to 200,
		// and one moved -300 is clamped to -150.
		float offset = Math.max(-rightWidth, Math.min(leftWidth, downTranslation + event.getRawX() - downX));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Records the same start point as onInterceptTouchEvent. Returning true keeps the
			// later moves of this gesture coming here.
			downX = event.getRawX();
			downTranslation = getTranslationX();
			return true;
		case MotionEvent.ACTION_MOVE:
			showSideFor(offset);
			setTranslationX(offset);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// Snaps open past half the side width, using integer division. With leftWidth 200, a
			// release at 101 opens left and one at 100 closes. With rightWidth 150, only releases
			// below -75 open right.
			if (offset > leftWidth / 2) {
				smoothScrollTo(leftWidth);
			} else if (offset < -rightWidth / 2) {
				smoothScrollTo(-rightWidth);
			} else {
				smoothScrollTo(0);
			}
			return true;
		}
		// Other actions, such as secondary pointers, fall through to FrameLayout.
		return super.onTouchEvent(event);
	}
}
