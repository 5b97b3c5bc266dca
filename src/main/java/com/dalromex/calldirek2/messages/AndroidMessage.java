/*
 * Immutable Message value that the repository stores and the screens rebuild from cursor rows.
 * Every field is set once in the constructor, and getDirection derives the direction from the
 * status bits.
 */
package com.dalromex.calldirek2.messages;

import com.jalvatra.messages.Message;

import java.util.Date;

/**
 * A message as the app's tables keep it, one field a column.
 */
public class AndroidMessage implements Message {

	public static final String FOLDER_INBOX = "inbox";
	public static final String FOLDER_SENT = "sent";

	private final long mId;
	private final int mType;
	private final String mAddress;
	private final String mLogin;
	private final String mBody;
	private final Date mDate;
	private final int mStatus;
	private final String mFolder;
	private final int mAttType;
	private final String mDeliveryConfId;

	public AndroidMessage(long id, int type, String address, String login, String body, Date date, int status,
			String folder, int attType, String deliveryConfId) {
		mId = id;
		mType = type;
		mAddress = address;
		mLogin = login;
		mBody = body;
		mDate = date;
		mStatus = status;
		mFolder = folder;
		mAttType = attType;
		mDeliveryConfId = deliveryConfId;
	}

	/**
	 * A message just received from the address, unread and not stored yet.
	 */
	public static Message createNewIncoming(int type, String from, String login, String body, Date date, int attType) {
		// Id 0 marks a message not yet stored; status 0 has neither the read nor the outgoing bit,
		// so getDirection reports it as incoming and it counts as unread.
		return new AndroidMessage(0, type, from, login, body, date, 0, FOLDER_INBOX, attType, "");
	}

	public long getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getBody() {
		return mBody;
	}

	public Date getDate() {
		return mDate;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getFolder() {
		return mFolder;
	}

	public int getAttType() {
		return mAttType;
	}

	public String getDeliveryConfId() {
		return mDeliveryConfId;
	}

	public int getDirection() {
		// Only the STATUS_OUTGOING bit decides: a status of STATUS_OUTGOING | STATUS_READ is still
		// outgoing, and any status without that bit is incoming.
		return (mStatus & STATUS_OUTGOING) != 0 ? DIRECTION_OUTGOING : DIRECTION_INCOMING;
	}

	@Override
	public String toString() {
		// Used in log lines, such as the repository's message for a failed insert.
		return String.format("id: %d address: %s status: %d body: %s", mId, mAddress, mStatus, mBody);
	}
}
