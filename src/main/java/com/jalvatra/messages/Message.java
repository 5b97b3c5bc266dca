/*
 * Defines the fields every stored message exposes and the constants that code tests them against.
 * Status flags combine bitwise, so a sent message that was seen carries 1 | 2 = 3, while direction
 * is a separate 0 or 1 value.
 */
package com.jalvatra.messages;

import java.util.Date;

/**
 * A stored text message. The status is a bit set: STATUS_OUTGOING marks a message the user sent,
 * STATUS_READ one the user has seen; a message is unread while both are clear.
 */
public interface Message {

	int STATUS_OUTGOING = 1;
	int STATUS_READ = 2;

	int DIRECTION_INCOMING = 0;
	int DIRECTION_OUTGOING = 1;

	/** Messages of an XMPP chat; the others are SIP text messages. */
	int TYPE_XMPP = 1;

	long getId();

	int getType();

	String getAddress();

	String getLogin();

	String getBody();

	Date getDate();

	int getStatus();

	String getFolder();

	int getAttType();

	String getDeliveryConfId();

	/**
	 * @return DIRECTION_OUTGOING or DIRECTION_INCOMING, from the status
	 */
	int getDirection();
}
