/*
 * Pairs a stored message with the contact it belongs to and a time-separator string, all built
 * from one joined cursor row. fromCursor reads the Message-prefixed columns into an AndroidMessage
 * of type XMPP, lets HubContactDAO read the contact columns from the same row, and reads
 * TimeSeparator as it is.
 */
package com.dalromex.calldirek2.service.social;

import android.database.Cursor;

import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SocialHubMessage {

    private Message mMessage;
    private HubContact mContact;
    private String mTimeSeparator;
    private static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SocialHubMessage(Message message, HubContact contact, String timeSeparator) {
        mMessage = message;
        mContact = contact;
        mTimeSeparator = timeSeparator;
    }

    public Message getMessage() {
        return mMessage;
    }

    public HubContact getContact() {
        return mContact;
    }

    public static SocialHubMessage fromCursor(Cursor cursor) {
        Message message = messageFromCursor(cursor);
        HubContact contact = HubContactDAO.fromCursor(cursor);
        String timeSeparator = timeSeparatorFromCursor(cursor);
        return new SocialHubMessage(message, contact, timeSeparator);
    }

    private static Message messageFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("MessageId"));
        String address = cursor.getString(cursor.getColumnIndex("MessageAddress"));
        String body = cursor.getString(cursor.getColumnIndex("MessageBody"));
        int status = cursor.getInt(cursor.getColumnIndex("MessageStatus"));
        Date date = getDate(cursor);
        String folder = cursor.getString(cursor.getColumnIndex("MessageFolder"));

        // Only the id, address, body, date, status and folder come from the row; the other
        // constructor arguments are fixed values.
        return new AndroidMessage(id, Message.TYPE_XMPP, address, "", body, date, status, folder, -1, "");
    }

    /**
     * MessageDate text that cannot be parsed is logged and gives a null date rather than an
     * exception, so the row still produces a message.
     */
    private static Date getDate(Cursor cursor) {
        Date date;
        try {
            date = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("MessageDate")));
        } catch (ParseException e) {
            Log.e(e);
            date = null;
        }
        return date;
    }

    /**
     * Taken from the wrapped message rather than stored separately.
     */
    public int getDirection() {
        return mMessage.getDirection();
    }

    /**
     * Returned unchanged, so a null column gives a null separator.
     */
    private static String timeSeparatorFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("TimeSeparator"));
    }

    public String getTimeSeparator() {
        return mTimeSeparator;
    }
}
