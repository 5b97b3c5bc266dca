/*
 * Watches keys before the input method sees them, and clears focus when Back is released.
 */
package com.dalromex.calldirek2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A text field that lets go of the focus when Back closes the keyboard, so the cursor does not
 * stay in a field the user has left.
 */
public class DefocusableEditText extends EditText {

	public DefocusableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
		}
		// Returning the superclass result leaves the Back event to the usual handling, so it still
		// closes the keyboard.
		return super.onKeyPreIme(keyCode, event);
	}

}
