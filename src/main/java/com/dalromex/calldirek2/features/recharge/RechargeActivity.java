/*
 * A single button sends the recharge request on a background thread. The button stays disabled
 * while the request runs. The answer is shown as done or refused back on the UI thread, where the
 * button is turned on again.
 */
package com.dalromex.calldirek2.features.recharge;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.http.FastPostHttpUserAuth;

/**
 * Tops up the account: the provider's billing service takes the request and answers "200" when
 * the balance was recharged.
 */
public class RechargeActivity extends VippieActivity {

	private static final String RECHARGE_URL = "https://ercs.voip-service.example/recharge.ashx";

	private TextView mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		mResult = (TextView) findViewById(R.id.recharge_result);
		findViewById(R.id.recharge_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling comes first, so a second tap cannot send another request before the
				// answer arrives.
				v.setEnabled(false);
				recharge();
			}
		});
	}

	private void recharge() {
		new Thread() {
			@Override
			public void run() {
				// The form holds only the stored login and password that FastPostHttpUserAuth
				// adds. A failure gives "", which shows as refused.
				final String answer = new FastPostHttpUserAuth().request(new ArrayList<NameValuePair>(), RECHARGE_URL);
				// Views may only be touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the exact text "200" counts as done; "200\n" or any other reply
						// counts as refused.
						mResult.setText("200".equals(answer) ? R.string.recharge_done : R.string.recharge_refused);
						findViewById(R.id.recharge_button).setEnabled(true);
					}
				});
			}
		}.start();
	}

}
