/*
 * Holds the read-only fields of one notification row: a contact's name and JID, last message text,
 * unread and contact counts, avatar bytes and a date. fromCursor reads the current cursor row by
 * column name, parses the Date text through the shared formatter, and hands every field to the
 * constructor.
 */
package com.dalromex.calldirek2.service.social;

import android.database.Cursor;

import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationDTO {
	/**
	 * Pattern for the stored Date column; text that does not match it, such as a value without the
	 * time part, fails to parse.
	 */
	private static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String mName;
	private String mJid;
	private String mLastMessage;
	private int mUnreadCount;
	private int mContactCount;
	private byte[] mAvatar;
	private Date mDate;
	
	public static NotificationDTO fromCursor(Cursor c) {
		String name = c.getString(c.getColumnIndex("Name"));
		String jid = c.getString(c.getColumnIndex("Jid"));
		String lastMessage = c.getString(c.getColumnIndex("LastMessage"));
		int unreadMessagesCount = c.getInt(c.getColumnIndex("UnreadCount"));
		int contactsCount = c.getInt(c.getColumnIndex("ContactsCount"));
		byte[] avatar = c.getBlob(c.getColumnIndex("Avatar"));
		Date date = getDate(c);
		
		return new NotificationDTO(name, jid, lastMessage, unreadMessagesCount, contactsCount, avatar, date);
	}
	
	/**
	 * Returns null instead of throwing when the Date text cannot be parsed, after logging the
	 * ParseException, so one bad row still yields a DTO.
	 */
	private static Date getDate(Cursor cursor) {
		Date date;
		try {
			date = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("Date")));
		} catch (ParseException e) {
			Log.e(e);
			date = null;
		}
		return date;
	}
	
	public NotificationDTO(String name, String jid, String lastMessage, int unreadCount, int contactCount, byte[] avatar, Date date) {
		mName = name;
		mJid = jid;
		mLastMessage = lastMessage;
		mUnreadCount = unreadCount;
		mContactCount = contactCount;
		mAvatar = avatar;
		mDate = date;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getJid() {
		return mJid;
	}
	
	public String getLastMessage() {
		return mLastMessage;
	}
	
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	public int getContactCount() {
		return mContactCount;
	}
	
	public byte[] getAvatar() {
		return mAvatar;
	}
	
	public Date getDate() {
		return mDate;
	}
}
