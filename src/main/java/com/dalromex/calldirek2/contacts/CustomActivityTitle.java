/*
 * Wraps the text and icon children of a given title view.
 */
package com.dalromex.calldirek2.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.calldirek2.R;

/**
 * The title bar a screen draws itself: an icon and a title, inside the view it is given.
 */
public class CustomActivityTitle {

	private final TextView mTitle;
	private final ImageView mIcon;

	public CustomActivityTitle(View titleView) {
		// Both children are looked up once here. The view must contain the activity_title_text and
		// activity_title_icon ids, or the setters below fail on null.
		mTitle = (TextView) titleView.findViewById(R.id.activity_title_text);
		mIcon = (ImageView) titleView.findViewById(R.id.activity_title_icon);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

}
