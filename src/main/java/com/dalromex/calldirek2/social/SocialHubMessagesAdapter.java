/*
 * Binds a conversation cursor to a list whose rows are either day headers or message bubbles, and
 * tells the two apart by whether the TimeSeparator column is null. getViewTypeCount,
 * getItemViewType and newView all apply that one test, so a recycled view always has the layout
 * its row needs. The static bindMessageRow draws message rows, aligning and coloring each by its
 * direction.
 */
package com.dalromex.calldirek2.social;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.service.social.SocialHubMessage;
import com.jalvatra.messages.Message;

import java.text.SimpleDateFormat;

/**
 * Lists a conversation as MessageDAO.getConversation returns it: a header row for each day, then
 * that day's messages, the user's own on the right.
 */
public class SocialHubMessagesAdapter extends CursorAdapter {

	private static final int VIEW_TYPE_MESSAGE = 0;
	private static final int VIEW_TYPE_DAY = 1;

	private final LayoutInflater mInflater;

	public SocialHubMessagesAdapter(Context context) {
		// Starts with no cursor and without auto-requery, so rows appear only once a cursor is
		// handed in.
		super(context, null, false);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Header rows carry their day in TimeSeparator; message rows carry NULL there.
	 */
	private static boolean isDayRow(Cursor cursor) {
		return !cursor.isNull(cursor.getColumnIndex("TimeSeparator"));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to the position and returns it, so the same column
		// test works here.
		return isDayRow((Cursor) getItem(position)) ? VIEW_TYPE_DAY : VIEW_TYPE_MESSAGE;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(isDayRow(cursor) ? R.layout.message_day_row : R.layout.message_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SocialHubMessage entry = SocialHubMessage.fromCursor(cursor);
		if (entry.getTimeSeparator() != null) {
			((TextView) view).setText(entry.getTimeSeparator());
		} else {
			bindMessageRow(view, entry.getMessage());
		}
	}

	/**
	 * Also used by the SIP conversation, whose rows are the same.
	 */
	public static void bindMessageRow(View view, Message message) {
		// Direction decides both the bubble's background color and whether the row's LinearLayout
		// aligns it right or left.
		boolean outgoing = message.getDirection() == Message.DIRECTION_OUTGOING;
		TextView body = (TextView) view.findViewById(R.id.message_row_body);
		body.setText(message.getBody());
		body.setBackgroundColor(outgoing ? 0xffc8e6c9 : 0xffe3f2fd);
		((TextView) view.findViewById(R.id.message_row_date)).setText(
				message.getDate() != null ? new SimpleDateFormat("HH:mm").format(message.getDate()) : "");
		((LinearLayout) view).setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
	}

}
