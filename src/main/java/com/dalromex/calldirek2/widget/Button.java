/*
 * Extends the platform button with no changes; its constructor is the one XML layout inflation
 * calls.
 */
package com.dalromex.calldirek2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's button, for layouts that name it.
 */
public class Button extends android.widget.Button {

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
