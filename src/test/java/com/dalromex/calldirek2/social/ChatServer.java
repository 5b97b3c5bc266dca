package com.dalromex.calldirek2.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalromex.calldirek2.DialerTabsActivity;
import com.dalromex.calldirek2.HomeTabs;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.core.XmppAccountHandler;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.WebServices;

/**
 * The host's part for the chat tests: the local XMPP server and web services with the app pointed
 * at them, and other users of the server driven through Smack. Closing it ends the app's
 * connections and empties the rosters the test filled.
 */
public class ChatServer {

	/** The Facebook stand-in's user, who logs in with the token. */
	static final String FRANK = "-100001@chat.facebook.com";

	private final WebServices mServices;
	/**
	 * Every jid passed to user, kept in first-use order without duplicates, so close empties each
	 * roster once.
	 */
	private final Set<String> mUsers = new LinkedHashSet<String>();
	/**
	 * Connections opened by user, including those befriend already disconnected; close disconnects
	 * them all.
	 */
	private final List<XMPPTCPConnection> mConnections = new ArrayList<XMPPTCPConnection>();
	/**
	 * Controllers of the screens opened here, destroyed first in close.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	public ChatServer() throws Exception {
		startAfresh();
		// The script must exit with 0; a failed start fails this assertion before the web services
		// start.
		assertEquals(0, new ProcessBuilder("stubs/xmpp/server", "start").inheritIO().start().waitFor());
		mServices = WebServices.start();
		// The app's XMPP host is pointed at the local server through this property, which close
		// clears.
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:5222");
	}

	/**
	 * The database and the XMPP manager outlive each test's application, so a test that reads
	 * what they keep starts them afresh.
	 */
	public static void startAfresh() {
		// The order matters: the manager closes against the old database, the database is released
		// and reopened, and only then is the manager initialised with the new one.
		XmppManager.getInstance().close();
		VippieDatabase.release();
		VippieDatabase.open(RuntimeEnvironment.getApplication());
		XmppManager.getInstance().init(VippieDatabase.getDatabase());
	}

	/**
	 * Opens the screen; closing the server closes it, so its providers stop listening.
	 */
	<T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		mScreens.add(screen);
		// Drains posted work so the screen has finished starting before it is returned.
		Screens.idle();
		return screen.get();
	}

	<T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/**
	 * Opens the home tabs of a registered user and their social hub tab, as TabHost does; the
	 * test class runs with HomeTabs' shadow.
	 */
	SocialHubActivity openHubTab() {
		// Binds the SIP service and listens, which a registered user's home tabs need; the host
		// itself is not kept.
		new SipServiceHost();
		ActivityController<DialerTabsActivity> tabs = HomeTabs.openAsRegisteredUser();
		mScreens.add(tabs);
		TabHost tabHost = tabs.get().getTabHost();
		tabHost.setCurrentTabByTag("social");
		// The current tab's content intent is started by hand in the tab's local activity manager
		// under the same tag, so getActivity("social") finds it.
		tabs.get().getLocalActivityManager().startActivity("social", shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent());
		Screens.idle();
		return (SocialHubActivity) tabs.get().getLocalActivityManager().getActivity("social");
	}

	/**
	 * Logs the user in as another client would, answering every subscription request.
	 */
	XMPPTCPConnection user(String jid) throws Exception {
		mUsers.add(jid);
		// FRANK logs in with the token and every other user with secret; TLS is disabled for the
		// local server.
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppAddressAndPassword(jid, jid.equals(FRANK) ? "fb-token-100001" : "secret")
				.setHostAddressByNameOrIp("127.0.0.1").setPort(5222).setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
		// Set before connecting, so subscription requests that arrive from login on are accepted.
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect().login();
		mConnections.add(connection);
		return connection;
	}

	/**
	 * Makes the user a contact of each of the others and they of the user, named by their local
	 * parts; the user logs out again, so the app is the user's only client.
	 */
	void befriend(String jid, XMPPTCPConnection... others) throws Exception {
		XMPPTCPConnection user = user(jid);
		for (XMPPTCPConnection other : others) {
			// Both sides request a subscription, and the wait lasts until each roster shows it can
			// see the other's presence.
			Roster.getInstanceFor(user).createItemAndRequestSubscription(other.getUser().asBareJid(), other.getUser().getLocalpart().toString(), null);
			Roster.getInstanceFor(other).createItemAndRequestSubscription(user.getUser().asBareJid(), user.getUser().getLocalpart().toString(), null);
			Screens.waitFor(() -> sees(user, other) && sees(other, user));
		}
		user.disconnect();
	}

	private static boolean sees(XMPPTCPConnection connection, XMPPTCPConnection other) {
		// False while the other is missing from the roster or its presence is not yet visible.
		RosterEntry entry = Roster.getInstanceFor(connection).getEntry(other.getUser().asBareJid());
		return entry != null && entry.canSeeHisPresence();
	}

	/**
	 * Signs up an app user with this number, whose app registers the user's Google account with
	 * the social service.
	 */
	void appUserWithGoogleAccount(String number, String login) {
		HomeTabs.registerAppUser(mServices, number);
		// The form registers the login and number with the social service, together with a fixed
		// password, the network name and the register action.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("sid", login));
		form.add(new BasicNameValuePair("l", number));
		form.add(new BasicNameValuePair("p", "pw"));
		form.add(new BasicNameValuePair("sns", "google"));
		form.add(new BasicNameValuePair("a", "register"));
		new FastPostHttp().request(form, "https://social.service.example/sn.ashx");
	}

	/**
	 * Stores a Google account of the user as the account dialog does; it logs in at once.
	 */
	static XmppAccount addGoogleAccount(String login) {
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin(login);
		account.setPassword("secret");
		VippieApplication.getXmppManager().addAccount(account);
		return account;
	}

	/**
	 * @return the text of the view with the id in each row of the list that has one, as the
	 * adapter binds it
	 */
	static String rows(ListView list, int id) {
		StringBuilder rows = new StringBuilder();
		// The adapter check gives an empty string for an unset adapter; rows without the view are
		// skipped, and texts are joined by single spaces, as in "bob carol".
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			if (text != null) {
				rows.append(rows.length() > 0 ? " " : "").append(text.getText());
			}
		}
		return rows.toString();
	}

	public void close() throws Exception {
		for (ActivityController<?> screen : mScreens) {
			screen.pause().stop().destroy();
		}
		XmppManager.getInstance().close();
		for (XMPPTCPConnection connection : mConnections) {
			connection.disconnect();
		}
		// A copy is iterated because user adds the jid to mUsers again.
		for (String jid : new ArrayList<String>(mUsers)) {
			// Each user logs in afresh, since its connections were closed above, and reloads the
			// roster so every entry is removed.
			XMPPTCPConnection user = user(jid);
			Roster roster = Roster.getInstanceFor(user);
			roster.reloadAndWait();
			for (RosterEntry entry : roster.getEntries()) {
				roster.removeEntry(entry);
			}
			user.disconnect();
		}
		mServices.stop();
		System.clearProperty(XmppAccountHandler.HOST_PROPERTY);
	}

}
