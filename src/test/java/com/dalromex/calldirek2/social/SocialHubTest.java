/*
 * Drives the social hub screens under Robolectric against a ChatServer created for each test, with
 * extra XMPP connections acting as the contacts on the other side. Each test first builds the
 * server-side state (users, roster friendships, presence, messages), then opens the hub tab and
 * acts on it through clicks, dialogs and context items. XMPP traffic and the app's reactions
 * arrive asynchronously, so results are checked with waitFor on list rows, toasts, notifications
 * or the database rather than asserted at once. fillAccountDialog supplies the account dialog's
 * input, and contextItem supplies what a long press on a list row would hand over.
 */
package com.dalromex.calldirek2.social;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.isShown;
import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import com.dalromex.calldirek2.HomeTabs;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.service.social.SocialHubListenerStub;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.service.xmpp.core.XmppService;
import com.jalvatra.messages.Message;

/**
 * The social hub tab against the local XMPP server: adding accounts, their contact lists, search,
 * the contact and account menus, a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabs.NoSdkSandbox.class)
public class SocialHubTest {

	/**
	 * Created before and closed after every test, so each test starts with a server of its own.
	 */
	private ChatServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new ChatServer();
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
	}

	/**
	 * Acts on whichever alert dialog was shown last, so it must follow the click that opens the
	 * account dialog; it ends with Screens.idle, so the caller's checks come after that.
	 */
	private static void fillAccountDialog(String login, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.accountdetails_login)).setText(login);
		((EditText) dialog.findViewById(R.id.accountdetails_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	@Test
	public void googleAccountConnectsAndListsItsContactsWithTheirPresence() throws Exception {
		XMPPTCPConnection bob = mServer.user("bob@gmail.com");
		mServer.befriend("alice@gmail.com", bob);
		// Bob sets his presence before alice's account exists, so the test needs the app to pick
		// up presence that is already there when it connects, not only later changes.
		bob.sendStanza(PresenceBuilder.buildPresence().setMode(Presence.Mode.away).setStatus("lunch").build());

		SocialHubActivity hub = mServer.openHubTab();
		// With no Google account stored yet, the Gmail filter shows the register area instead of
		// contacts.
		click(hub, R.id.sh2_contacts_filter_gmail);
		assertTrue(isShown(hub, R.id.sh2_contacts_register_area));
		click(hub, R.id.sh2_contacts_register);
		fillAccountDialog("alice", "secret");

		ListView list = (ListView) hub.findViewById(R.id.sh2_contacts_list);
		// The wait is on the presence text "lunch", which needs both the roster and bob's presence
		// to have reached the list.
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_presence).equals("lunch"));
		assertEquals("bob", ChatServer.rows(list, R.id.contacts_row_name));
		// getView with no convertView builds a fresh row from the adapter's current data, so the
		// icon reflects the latest presence; getCreatedFromResId gives the resource the drawable
		// was loaded from.
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.contacts_row_status_icon);
		assertEquals(R.drawable.presence_away, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(isShown(hub, R.id.sh2_contacts_progress));
		assertFalse(isShown(hub, R.id.sh2_contacts_register_area));

		// An unavailable presence must turn the same row's icon to offline; the row is rebuilt on
		// every poll for the reason given above.
		bob.sendStanza(PresenceBuilder.buildPresence().ofType(Presence.Type.unavailable).build());
		waitFor(() -> shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.contacts_row_status_icon))
				.getDrawable()).getCreatedFromResId() == R.drawable.presence_offline);
	}

	@Test
	public void wrongPasswordIsToldAndTheAccountDropped() throws Exception {
		SocialHubActivity hub = mServer.openHubTab();
		click(hub, R.id.sh2_contacts_filter_gmail);
		click(hub, R.id.sh2_contacts_register);
		// The server refuses the password "wrong", where "secret" is accepted in the other tests.
		fillAccountDialog("alice", "wrong");

		waitFor(() -> hub.getString(R.string.xmpp_wrong_credintionals).equals(Screens.toast()));
		assertFalse(isShown(hub, R.id.sh2_contacts_progress));
		// The refused account must not be kept: no Gmail account is left in the database.
		assertEquals(0, AccountDAO.getGmailAccountsCount(VippieDatabase.getDatabase()));
	}

	@Test
	public void facebookSignInAddsTheAccountAndTabsShowEachAccountsContacts() throws Exception {
		XMPPTCPConnection bob = mServer.user("bob@gmail.com");
		XMPPTCPConnection carol = mServer.user("carol@localhost");
		// bob goes on the Facebook user's roster and carol on alice's, so each filter tab lists a
		// different single contact and the two can be told apart.
		mServer.befriend(ChatServer.FRANK, bob);
		mServer.befriend("alice@gmail.com", carol);
		ChatServer.addGoogleAccount("alice");

		SocialHubActivity hub = mServer.openHubTab();
		ListView list = (ListView) hub.findViewById(R.id.sh2_contacts_list);
		click(hub, R.id.sh2_contacts_filter_facebook);
		assertTrue(isShown(hub, R.id.sh2_contacts_register_area));
		// Register on the Facebook tab goes through Facebook.authorize and AsyncFacebookRunner,
		// which answer without any dialog, so there is nothing to fill in here.
		click(hub, R.id.sh2_contacts_register);

		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob"));
		XmppAccount account = AccountDAO.getAccountByType(VippieDatabase.getDatabase(), XmppAccount.XmppAccountType.FACEBOOK);
		// Name, login and avatar must come from the signed-in Facebook user: the username
		// "frank.book", the address in ChatServer.FRANK, and a non-empty picture.
		assertEquals("frank.book", account.getName());
		assertEquals(ChatServer.FRANK, account.getLogin());
		assertTrue(account.getAvatar().length > 0);
		assertFalse(isShown(hub, R.id.sh2_contacts_register_area));

		// Switching tabs must swap the list between the two accounts' contacts in both directions
		// and mark the tapped filter as selected.
		click(hub, R.id.sh2_contacts_filter_gmail);
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("carol"));
		assertTrue(hub.findViewById(R.id.sh2_contacts_filter_gmail).isSelected());
		click(hub, R.id.sh2_contacts_filter_facebook);
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob"));
	}

	/**
	 * The context menu's item for the list row, as the menu hands it over.
	 */
	private static MenuItem contextItem(int id, final int position) {
		// The menu info carries only a position (no view, row id 0), which is how
		// onContextItemSelected can be reached for a given row without a real long press.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void searchFiltersContactMenuRemovesOrClearsAndMoreEditsOrRemovesTheAccount() throws Exception {
		XMPPTCPConnection bob = mServer.user("bob@gmail.com");
		XMPPTCPConnection carol = mServer.user("carol@localhost");
		// bob and carol are both on alice's roster and are listed in that order, which the row
		// positions used below depend on.
		mServer.befriend("alice@gmail.com", bob, carol);
		ChatServer.addGoogleAccount("alice");
		SocialHubActivity hub = mServer.openHubTab();
		ListView list = (ListView) hub.findViewById(R.id.sh2_contacts_list);
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob carol"));

		EditText search = (EditText) hub.findViewById(R.id.sh2_contacts_search);
		search.requestFocus();
		// Typing "car" must narrow the list to carol, and emptying the box must bring bob back.
		search.setText("car");
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("carol"));
		search.setText("");
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob carol"));

		// An unread incoming message from bob adds "(1)" to his row and gives the clear-history
		// item something to delete.
		VippieApplication.getMessagesRepository().add(AndroidMessage.createNewIncoming(Message.TYPE_XMPP, "bob@gmail.com", "alice", "hi", new Date(), -1), false);
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob (1) carol"));
		// Item 1 on row 0 (bob) clears his conversation, so the xmpp_messages table drops to 0
		// rows.
		hub.onContextItemSelected(contextItem(1, 0));
		waitFor(() -> DatabaseUtils.queryNumEntries(VippieDatabase.getDatabase(), "xmpp_messages") == 0);
		// Item 0 on row 1 (carol) removes the contact, both from the list and from the server.
		hub.onContextItemSelected(contextItem(0, 1));
		waitFor(() -> ChatServer.rows(list, R.id.contacts_row_name).equals("bob"));
		// A second login as alice reads the roster back from the server, which must now hold only
		// bob; it is disconnected at once so it does not stay logged in beside the app's
		// connection.
		XMPPTCPConnection alice = mServer.user("alice@gmail.com");
		Roster roster = Roster.getInstanceFor(alice);
		roster.reloadAndWait();
		assertEquals(1, roster.getEntries().size());
		alice.disconnect();

		click(hub, R.id.sh2_messages_more);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.idle();
		assertEquals("alice", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountdetails_login)).getText().toString());
		fillAccountDialog("alice@gmail.com", "secret");
		waitFor(() -> "alice@gmail.com".equals(AccountDAO.getAccountByType(VippieDatabase.getDatabase(), XmppAccount.XmppAccountType.GOOGLE).getLogin())
				&& ChatServer.rows(list, R.id.contacts_row_name).equals("bob"));

		// Item 1 removes the account; with no Gmail account left, the Facebook filter must become
		// the selected one.
		click(hub, R.id.sh2_messages_more);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> AccountDAO.getGmailAccountsCount(VippieDatabase.getDatabase()) == 0);
		assertTrue(hub.findViewById(R.id.sh2_contacts_filter_facebook).isSelected());
	}

	/**
	 * Sends a chat message with a body from the given connection to alice, the account the app
	 * logs in as in these tests.
	 */
	private static void write(XMPPTCPConnection from, String text) throws Exception {
		from.sendStanza(MessageBuilder.buildMessage().to("alice@gmail.com").ofType(org.jivesoftware.smack.packet.Message.Type.chat).setBody(text).build());
	}

	@Test
	public void messagesGoBothWaysAreNotifiedAndKeptAndTheTitleFollowsThePresence() throws Exception {
		XMPPTCPConnection bob = mServer.user("bob@gmail.com");
		mServer.befriend("alice@gmail.com", bob);
		LinkedBlockingQueue<String> bobGot = new LinkedBlockingQueue<String>();
		// Collects the bodies of the messages bob receives; the filter skips stanzas without a
		// body, so only chat text lands in the queue.
		bob.addAsyncStanzaListener(stanza -> bobGot.add(((org.jivesoftware.smack.packet.Message) stanza).getBody()), MessageWithBodiesFilter.INSTANCE);
		ChatServer.addGoogleAccount("alice");
		SocialHubActivity hub = mServer.openHubTab();
		ListView contacts = (ListView) hub.findViewById(R.id.sh2_contacts_list);
		waitFor(() -> ChatServer.rows(contacts, R.id.contacts_row_name).equals("bob"));

		write(bob, "hi alice");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE));
		// The incoming message must raise the notification looked up under id 4, with the message
		// text as its ticker.
		waitFor(() -> notifications.getNotification(4) != null);
		Notification notification = notifications.getNotification(4);
		assertEquals("hi alice", notification.tickerText.toString());
		// Opening the chat from the notification's content intent, as a tap would, must also
		// cancel that notification.
		SocialHubMessagesActivity chat = mServer.start(SocialHubMessagesActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		assertNull(notifications.getNotification(4));
		ListView messages = chat.getListView();
		waitFor(() -> ChatServer.rows(messages, R.id.message_row_body).equals("hi alice"));

		Screens.type(chat, R.id.edt_message_content, "hello bob");
		Screens.click(chat, R.id.btn_message_send);
		// poll waits up to 10 seconds and gives null if nothing came, which then fails the
		// assertion.
		assertEquals("hello bob", bobGot.poll(10, TimeUnit.SECONDS));
		write(bob, "how are you");
		// All three messages, from both directions, must show in order and be stored as 3 rows in
		// xmpp_messages.
		waitFor(() -> ChatServer.rows(messages, R.id.message_row_body).equals("hi alice hello bob how are you"));
		assertEquals(3, DatabaseUtils.queryNumEntries(VippieDatabase.getDatabase(), "xmpp_messages"));

		// Position 1 is the first message, "hi alice", as the clipboard check shows: item 2 copies
		// it, then item 1 deletes it, leaving the two later messages.
		chat.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(2, 1));
		assertEquals("hi alice", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		chat.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(1, 1));
		waitFor(() -> ChatServer.rows(messages, R.id.message_row_body).equals("hello bob how are you"));

		// The title icon follows bob's presence: online while he is available, and busy once he
		// sets do-not-disturb.
		ImageView icon = (ImageView) chat.findViewById(R.id.activity_title_icon);
		assertEquals(R.drawable.presence_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
		bob.sendStanza(PresenceBuilder.buildPresence().setMode(Presence.Mode.dnd).build());
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.presence_busy);
	}

	@Test
	public void storedAccountsLogInWhenTheAppStartsAndAgainWhenTheDataConnectionComesBack() throws Exception {
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin("alice");
		account.setPassword("secret");
		// The account is written straight to the database, and its id is taken from the insert so
		// that isRegistered can be asked about it below.
		account.setId(AccountDAO.insertAccount(VippieDatabase.getDatabase(), account));
		// Closing and re-initialising the manager replays an app start with the stored account
		// already in place.
		XmppManager.getInstance().close();
		XmppManager.getInstance().init(VippieDatabase.getDatabase());
		Application app = RuntimeEnvironment.getApplication();
		// init must ask for XmppService to be started; Robolectric only records that request, so
		// the next line creates and starts the service itself.
		assertEquals(XmppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
		waitFor(() -> VippieApplication.getXmppManager().isRegistered(account.getId()));

		// A CopyOnWriteArrayList is used because the listener may add states on another thread
		// while waitFor reads them.
		List<XmppManager.XmppLoginState> states = new CopyOnWriteArrayList<XmppManager.XmppLoginState>();
		SocialHubListenerStub listener = new SocialHubListenerStub() {
			@Override
			public void onConnectionChanged(XmppAccount accountData, XmppManager.XmppLoginState state, XmppError error) {
				states.add(state);
			}
		};
		VippieApplication.getXmppManager().addSocialHubListener(listener);
		// Losing and then regaining the data connection must report DISCONNECTED first and
		// CONNECTED later; the listener is removed before the order is checked, so no further
		// state can land in the list.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idle();
		waitFor(() -> states.contains(XmppManager.XmppLoginState.CONNECTED));
		VippieApplication.getXmppManager().removeSocialHubListener(listener);
		assertEquals(XmppManager.XmppLoginState.DISCONNECTED, states.get(0));
	}

}
