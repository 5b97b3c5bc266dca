/*
 * Lists the call log's numbers in a plain list that is built in code, once, in onCreate.
 */
package com.dalromex.calldirek2.callslog;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.jalvatra.callslog.CallsLogEntry;

/**
 * The numbers of the app's calls, newest first.
 */
public class CallsLogActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<String> numbers = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Rows keep the order getNumbers returns; calls made while the screen is open appear only
		// after it is created again.
		for (CallsLogEntry entry : VippieApplication.getCallLog().getNumbers()) {
			numbers.add(entry.getNumber());
		}
		ListView list = new ListView(this);
		list.setAdapter(numbers);
		setContentView(list);
	}

}
