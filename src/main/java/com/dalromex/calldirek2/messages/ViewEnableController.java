/*
 * Enables or disables one target view from the text of the fields it watches. Each added field
 * gets the shared TextWatcher, and every edit recomputes the state over all fields.
 */
package com.dalromex.calldirek2.messages;

import java.util.ArrayList;
import java.util.List;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps a view, such as a send button, enabled only while every monitored field holds text.
 */
public class ViewEnableController {

	private final View mTarget;
	private final List<TextView> mMonitoredViews = new ArrayList<TextView>();

	private final TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			update();
		}
	};

	public ViewEnableController(View target) {
		mTarget = target;
	}

	public void addMonitoredView(TextView view) {
		mMonitoredViews.add(view);
		view.addTextChangedListener(mWatcher);
		// Sets the state at once, so a field added empty disables the target before any typing.
		update();
	}

	private void update() {
		boolean enabled = true;
		for (TextView view : mMonitoredViews) {
			// With no monitored fields the loop never runs and the target stays enabled.
			enabled &= view.getText().length() > 0;
		}
		mTarget.setEnabled(enabled);
	}

}
