/*
 * Checks the two-way mapping between XmppPresence codes and Smack presence modes, the fallback for
 * unknown codes, and the icon choice. It also checks that XmppUri reduces any address to a
 * lowercase bare JID and rejects one without a local part.
 */
package com.dalromex.calldirek2.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalromex.calldirek2.R;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppPresenceTest {

	@Test
	public void codesMapToXmppAndBack() {
		// The codes pair by position with the modes below: 1 chat, 2 available, 3 away, 4 xa, 5
		// dnd.
		int[] codes = { 1, 2, 3, 4, 5 };
		Presence.Mode[] modes = { Presence.Mode.chat, Presence.Mode.available, Presence.Mode.away, Presence.Mode.xa, Presence.Mode.dnd };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(modes[i], XmppPresence.getMode(codes[i]));
			Presence presence = new Presence(Presence.Type.available);
			presence.setMode(modes[i]);
			assertEquals(codes[i], XmppPresence.fromPresence(presence));
		}
		// Code 7 has no mode, yet it is what an unavailable presence maps to.
		assertEquals(null, XmppPresence.getMode(7));
		assertEquals(7, XmppPresence.fromPresence(new Presence(Presence.Type.unavailable)));
		// Code 0 falls back to available.
		assertEquals(Presence.Mode.available, XmppPresence.getMode(0));
		assertEquals(R.drawable.presence_offline, XmppPresence.getIconForPresence(7));
		// Both 7 and an unmapped 9 get the offline icon.
		assertEquals(R.drawable.presence_offline, XmppPresence.getIconForPresence(9));
		assertNotEquals(XmppPresence.getIconForPresence(2), XmppPresence.getIconForPresence(3));
		assertNotEquals(XmppPresence.getIconForPresence(3), XmppPresence.getIconForPresence(5));
	}

	@Test
	public void urisAreBareJids() throws Exception {
		// The scheme, the resource and letter case are all dropped.
		assertEquals("bob@example.com", XmppUri.parse("xmpp:Bob@Example.com/phone").getUriString());
		assertEquals(XmppUri.parse("bob@example.com"), XmppUri.parse("bob@example.com/desk"));
		try {
			// A domain with no local part must throw.
			XmppUri.parse("example.com");
			// Reached only if parse accepted the address.
			throw new AssertionError();
		} catch (XmppException e) {
			assertEquals(XmppError.INVALID_JID, e.getError().getErrorCode());
		}
	}
}
