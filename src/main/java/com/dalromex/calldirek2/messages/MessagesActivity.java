/*
 * Shows one SIP text conversation and sends replies. onResume registers with the messages
 * repository and reads the thread through refresh, which marks it read and swaps a fresh cursor
 * into the adapter. While the screen is running, every repository change posts another refresh to
 * the UI thread. onPause undoes both and drops the cursor. Sending goes through the SIP manager
 * first, and only a text it accepted is stored, which in turn triggers the refresh that shows it.
 */
package com.dalromex.calldirek2.messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.VippieListActivity;
import com.dalromex.calldirek2.contacts.CustomActivityTitle;
import com.dalromex.calldirek2.social.SocialHubMessagesAdapter;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

/**
 * The text conversation over SIP with the user at EXTRA_ADDRESS (a SIP address): the thread the
 * messages table keeps for that address, and a field to send another.
 */
public class MessagesActivity extends VippieListActivity {

	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	public static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	/** A text to send, typed in the field. */
	public static final String EXTRA_TEXT = "EXTRA_TEXT";

	/** The type of SIP text messages; XMPP ones are Message.TYPE_XMPP. */
	public static final int MESSAGES_TYPE_SIP = 0;

	/**
	 * Static, so it is shared by every instance and read by other classes through isRunning; it is
	 * true only between onResume and onPause.
	 */
	private static boolean sRunning;

	private String mAddress;
	private EditText mMessageEditText;
	private CursorAdapter mAdapter;

	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		mAddress = getIntent().getStringExtra(EXTRA_ADDRESS);

		String name = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
		CustomActivityTitle title = new CustomActivityTitle(findViewById(R.id.activity_title_panel_messages));
		// The display-name extra wins; without it the name is looked up from the address.
		title.setTitle(name != null ? name : VippieApplication.getDisplayName(mAddress));
		title.setIcon(R.drawable.icon);
		findViewById(R.id.activity_title_typing).setVisibility(View.GONE);
		findViewById(R.id.contact_input_panel).setVisibility(View.GONE);
		findViewById(R.id.btn_message_toggle_emot_icons_picker).setVisibility(View.GONE);
		findViewById(R.id.btn_message_add_att).setVisibility(View.GONE);
		((TextView) findViewById(R.id.messages_message)).setText(R.string.messages_empty_list);

		mMessageEditText = (EditText) findViewById(R.id.edt_message_content);
		mMessageEditText.setText(getIntent().getStringExtra(EXTRA_TEXT));
		View sendButton = findViewById(R.id.btn_message_send);
		// Keeps the send button disabled while the field is empty, including right away when no
		// EXTRA_TEXT was given.
		new ViewEnableController(sendButton).addMonitoredView(mMessageEditText);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(mMessageEditText.getText().toString());
			}
		});

		// Starts with no cursor; refresh in onResume supplies the first one.
		mAdapter = new MessagesAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sRunning = true;
		// Registering before refresh means no change made after the read is missed.
		VippieApplication.getMessagesRepository().registerListener(mRepositoryListener);
		refresh();
	}

	@Override
	protected void onPause() {
		sRunning = false;
		VippieApplication.getMessagesRepository().unregisterListener(mRepositoryListener);
		// changeCursor closes the previous cursor, so the list has no data while paused.
		mAdapter.changeCursor(null);
		super.onPause();
	}

	/**
	 * The text goes out through the SIP engine and is kept as the user's own message; while the
	 * account can't send, it stays in the field.
	 */
	private void send(String text) {
		// When sendMessage returns false, the text stays in the field and nothing is stored.
		if (!VippieApplication.getSipManager().sendMessage(mAddress, text)) {
			Toast.makeText(this, R.string.xmpp_not_registered_error, Toast.LENGTH_LONG).show();
			return;
		}
		// Id 0 because the database assigns the real one; the status carries only STATUS_OUTGOING,
		// and add with read true ORs in STATUS_READ, so the user's own text never counts as
		// unread.
		Message message = new AndroidMessage(0, MESSAGES_TYPE_SIP, mAddress, VippieApplication.getSettings().getUserName(), text,
				new Date(), Message.STATUS_OUTGOING, AndroidMessage.FOLDER_SENT, -1, "");
		VippieApplication.getMessagesRepository().add(message, true);
		// Clearing the field also disables the send button through ViewEnableController.
		mMessageEditText.setText("");
	}

	/**
	 * Reads the thread and marks it read, as the user sees it.
	 */
	private void refresh() {
		// The UPDATE runs before the SELECT so the rows read already carry STATUS_READ; OR-ing
		// keeps the other bits, so outgoing messages stay outgoing.
		VippieDatabase.getDatabase().execSQL("UPDATE " + VippieDatabase.TABLE_MESSAGES + " SET status = status | ? WHERE address = ?",
				new Object[] { Message.STATUS_READ, mAddress });
		// The id column is aliased to _id, which CursorAdapter needs; rows with the same date
		// string fall back to id order.
		Cursor cursor = VippieDatabase.getDatabase().rawQuery(
				"SELECT id AS _id, address, login, body, status, date, folder FROM " + VippieDatabase.TABLE_MESSAGES
						+ " WHERE address = ? ORDER BY date, id", new String[] { mAddress });
		// changeCursor closes the cursor it replaces.
		mAdapter.changeCursor(cursor);
		// The empty-list message shows only when the thread has no rows.
		findViewById(R.id.messages_message_view).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private final IMessagesRepository.IMessagesRepositoryChangeListener mRepositoryListener = new IMessagesRepository.IMessagesRepositoryChangeListener() {
		@Override
		public void onMessageRepositoryChanged(int type) {
			refreshOnUiThread();
		}

		@Override
		public void onMessageChanged(Message message) {
			refreshOnUiThread();
		}

		// Repository callbacks can arrive on any thread, so the refresh is posted to the UI
		// thread, and the sRunning check there skips it if the screen was paused before the post
		// ran.
		private void refreshOnUiThread() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sRunning) {
						refresh();
					}
				}
			});
		}
	};

	private static class MessagesAdapter extends CursorAdapter {

		/**
		 * Same pattern as the stored dates; a date that fails to parse is logged and the row is
		 * bound with a null date.
		 */
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		MessagesAdapter(Context context) {
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.message_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Date date = null;
			try {
				date = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
			} catch (ParseException e) {
				Log.w(e);
			}
			// Column 0 is _id; the type, attachment type -1 and empty delivery id are fixed here,
			// not read from the row.
			SocialHubMessagesAdapter.bindMessageRow(view, new AndroidMessage(cursor.getLong(0), MESSAGES_TYPE_SIP,
					cursor.getString(cursor.getColumnIndex("address")), cursor.getString(cursor.getColumnIndex("login")),
					cursor.getString(cursor.getColumnIndex("body")), date, cursor.getInt(cursor.getColumnIndex("status")),
					cursor.getString(cursor.getColumnIndex("folder")), -1, ""));
		}
	}

}
