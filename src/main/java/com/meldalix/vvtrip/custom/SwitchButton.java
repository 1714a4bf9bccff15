/*
 * Subclasses Switch with only the three standard view constructors, so it can be inflated from
 * layout XML with or without a style and otherwise acts as the platform Switch.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the login and settings screens. It is a CompoundButton, so the screens use
 * setChecked, isChecked and OnCheckedChangeListener, which fires only when the state changes.
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
