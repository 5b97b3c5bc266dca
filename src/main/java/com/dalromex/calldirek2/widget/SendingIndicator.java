/*
 * A bare View subclass with no drawing or state of its own; layouts create it through the XML
 * constructor.
 */
package com.dalromex.calldirek2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The place in a conversation's title that shows the other side is typing; layouts declare it.
 */
public class SendingIndicator extends View {

	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
