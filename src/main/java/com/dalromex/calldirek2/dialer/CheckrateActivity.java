/*
 * Builds its layout in code: a number field, a check button and a result text. A press sends the
 * field's text to CheckRateHandler, which reports back through onRateResult; the screen is a
 * registered listener from the end of onCreate until onDestroy.
 */
package com.dalromex.calldirek2.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.features.checkrate.CheckRateHandler;
import com.dalromex.calldirek2.features.checkrate.ICheckRateHandler;

/**
 * Asks the provider what a call to a number costs; "EXTRA_PREFIX" fills in the number.
 */
public class CheckrateActivity extends VippieActivity implements ICheckRateHandler.IRateListener {

	private final ICheckRateHandler mRateHandler = new CheckRateHandler();
	private TextView mRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText number = new EditText(this);
		// A missing extra leaves the field empty.
		number.setText(getIntent().getStringExtra("EXTRA_PREFIX"));
		Button check = new Button(this);
		check.setText(R.string.menu_checkrate);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRateHandler.checkRate(number.getText().toString());
			}
		});
		mRate = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(number);
		layout.addView(check);
		layout.addView(mRate);
		setContentView(layout);
		// Registered last, so mRate already exists when a result is shown.
		mRateHandler.registerListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super, so a destroyed screen stops being a listener.
		mRateHandler.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onRateResult(final ICheckRateHandler.RateInfo rateInfo) {
		// Results may arrive off the UI thread, so the text is set through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For example, a rate of 0.05 shows "$0.05" followed by the dialpad_rate_suffix
				// string.
				mRate.setText("$" + rateInfo.mRate + getString(R.string.dialpad_rate_suffix));
			}
		});
	}

}
