/*
 * Lists the SIP conversations and opens MessagesActivity for the touched address. The addresses
 * are read once in onCreate, each appearing once and ordered by the highest message id in its
 * group, so the thread with the newest row comes first. The list is not read again on resume.
 * sRunning tracks whether the screen is in the foreground.
 */
package com.dalromex.calldirek2.messages;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieDatabase;

/**
 * The text conversations, one row for each address in the messages table, latest first; a touch
 * opens the conversation.
 */
public class MsgThreadsActivity extends VippieActivity {

	private static boolean sRunning;

	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> addresses = new ArrayList<String>();
		// Grouping by address with MAX(id) DESC as the order: an address whose latest row has id
		// 12 is listed before one whose latest row has id 9.
		Cursor cursor = VippieDatabase.getDatabase().query(VippieDatabase.TABLE_MESSAGES, new String[] { VippieDatabase.KEY_MESSAGE_ADDR },
				null, null, VippieDatabase.KEY_MESSAGE_ADDR, null, "MAX(" + VippieDatabase.KEY_MESSAGE_ID + ") DESC");
		try {
			while (cursor.moveToNext()) {
				addresses.add(cursor.getString(0));
			}
		} finally {
			// Closed in finally, as the list keeps its own copies of the strings.
			cursor.close();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MsgThreadsActivity.this, MessagesActivity.class);
				// position indexes the same list the adapter shows.
				intent.putExtra(MessagesActivity.EXTRA_ADDRESS, addresses.get(position));
				startActivity(intent);
			}
		});
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sRunning = true;
	}

	@Override
	protected void onPause() {
		sRunning = false;
		super.onPause();
	}

}
