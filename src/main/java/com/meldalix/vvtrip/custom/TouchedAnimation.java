/*
 * Two shared, stateless touch listeners give press feedback by darkening or fading on ACTION_DOWN
 * and restoring on ACTION_UP or ACTION_CANCEL. Because they keep no state, one instance can serve
 * any number of views.
 */
package com.meldalix.vvtrip.custom;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 按下效果。监听器都返回false，点击事件照常触发
 */
public class TouchedAnimation {

	/** 按下时变暗 */
	public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MOVE and other actions leave the look unchanged.
			boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;
			if (pressed || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// ImageViews tint their image content. Other views tint only their background
				// drawable, and a view without a background gets no effect.
				if (v instanceof ImageView) {
					if (pressed) {
						((ImageView) v).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					} else {
						((ImageView) v).clearColorFilter();
					}
				} else if (v.getBackground() != null) {
					if (pressed) {
						// MULTIPLY with gray darkens every color channel while keeping the drawing
						// recognisable.
						v.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					} else {
						v.getBackground().clearColorFilter();
					}
				}
			}
			return false;
		}
	};

	/** 按下时半透明 */
	public static final View.OnTouchListener AlphaChanged = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setAlpha(0.5f);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// CANCEL also restores the alpha, so a press that slides off or is taken over by a
				// scrolling parent does not stay half transparent.
				v.setAlpha(1f);
			}
			return false;
		}
	};
}
