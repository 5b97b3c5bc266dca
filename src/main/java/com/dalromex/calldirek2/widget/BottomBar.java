/*
 * A plain LinearLayout subclass; the (Context, AttributeSet) constructor is the one XML layout
 * inflation calls.
 */
package com.dalromex.calldirek2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of buttons at the bottom of a screen, for layouts that name it.
 */
public class BottomBar extends LinearLayout {

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
