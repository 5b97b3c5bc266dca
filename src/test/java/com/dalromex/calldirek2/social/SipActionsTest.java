/*
 * Exercises the social hub's SIP actions and the notifications the SIP side posts, with the
 * database restarted and the SIP service bound before each test. register stores the user with a
 * password and registers, and the status notification with id 1 follows the result. receive
 * broadcasts an incoming message from BOB_SIP, which posts notification 2 and starts the popup
 * intent that the tests take through Screens.nextStarted. The chat tests build a ChatServer for
 * local XMPP users and the social service, and close it in finally so rosters and the host
 * property don't leak into later tests.
 */
package com.dalromex.calldirek2.social;

import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import com.dalromex.calldirek2.HomeTabs;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.push.PushNotificationActivity;
import com.dalromex.calldirek2.service.SipServiceCallbacks;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.sip.SipServiceHost;

/**
 * What the social hub and the notifications do over SIP: calls and messages to a contact that
 * has the app, the status and call notifications, the popup for a message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabs.NoSdkSandbox.class)
public class SipActionsTest {

	/**
	 * The address the SIP actions and incoming messages use for the number that
	 * appUserWithGoogleAccount registers.
	 */
	private static final String BOB_SIP = "sip:48600700801@sip.voip-service.example";

	private Application mApp;
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() {
		// Comes first so each test reads a fresh database and XMPP manager.
		ChatServer.startAfresh();
		mApp = RuntimeEnvironment.getApplication();
		mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// Not kept: it only needs to bind the service and listen before any registration.
		new SipServiceHost();
	}

	private void register(String password) {
		SipServiceHost.storeUser("48600700800", password);
		VippieApplication.register();
		Screens.idle();
	}

	private String statusTitle() {
		// Notification id 1 is the status notification; its title follows registration and calls.
		return String.valueOf(shadowOf(mNotifications.getNotification(1)).getContentTitle());
	}

	private static String text(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * @return the list's row as its adapter binds it
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean hasActions(ListView list, int position) {
		// A row offers the SIP actions exactly when this view is visible.
		return row(list, position).findViewById(R.id.contacts_actions_clicable).getVisibility() == View.VISIBLE;
	}

	private static void clickAction(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		// Running an action also dismisses the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void registrationChangesShowInTheStatusNotificationAndExitHidesIt() {
		// An empty password fails registration, and the stored secret then succeeds; the same
		// notification id is updated in place.
		register("");
		assertEquals(mApp.getString(R.string.account_not_registered), statusTitle());
		register("secret");
		assertEquals(mApp.getString(R.string.account_registered), statusTitle());
		assertEquals(R.drawable.icon, mNotifications.getNotification(1).icon);

		VippieApplication.exitApp();
		// exitApp removes the status notification.
		assertNull(mNotifications.getNotification(1));
	}

	/**
	 * The contact whose chat account an app user registered gets the SIP actions once the social
	 * service's answer comes in; the other contact doesn't.
	 */
	@Test
	public void contactWithTheAppCallsVideoCallsAndOpensTheSipConversation() throws Exception {
		ChatServer server = new ChatServer();
		try {
			XMPPTCPConnection bob = server.user("bob@gmail.com");
			server.befriend("alice@gmail.com", bob, server.user("carol@gmail.com"));
			// Only bob's login is registered with the social service, under 48600700801, so only
			// his row gets the actions.
			server.appUserWithGoogleAccount("48600700801", "bob");
			SocialHubActivity hub = server.openHubTab();
			Screens.click(hub, R.id.sh2_contacts_filter_gmail);
			ChatServer.addGoogleAccount("alice");
			ListView contacts = (ListView) hub.findViewById(R.id.sh2_contacts_list);
			// Waits until both names are listed in the order bob, carol and the social answer has
			// given bob's row its actions.
			waitFor(() -> "bob carol".equals(ChatServer.rows(contacts, R.id.contacts_row_name)) && hasActions(contacts, 0));
			assertFalse(hasActions(contacts, 1));

			row(contacts, 0).findViewById(R.id.contacts_actions_clicable).performClick();
			clickAction(R.id.contact_actions_call);
			Intent call = Screens.nextStarted();
			assertEquals(BOB_SIP, call.getStringExtra(NewCallingActivity.EXTRA_URI));
			// The default of true makes a missing extra fail here, so a plain call must set video
			// to false explicitly.
			assertFalse(call.getBooleanExtra(NewCallingActivity.EXTRA_VIDEO, true));
			NewCallingActivity calling = Screens.start(NewCallingActivity.class, call);
			// The status notification shows calling while the calling screen is up, and hang-up
			// returns it to registered.
			assertEquals(mApp.getString(R.string.calling_notification_title), statusTitle());
			Screens.click(calling, R.id.calling_hang_up);
			assertEquals(mApp.getString(R.string.account_registered), statusTitle());

			// This view opens the same action popup as the clickable area used for the call.
			row(contacts, 0).findViewById(R.id.contacts_actions).performClick();
			clickAction(R.id.contact_actions_video);
			// Default false here: the video action must set the extra to true.
			assertTrue(Screens.nextStarted().getBooleanExtra(NewCallingActivity.EXTRA_VIDEO, false));
			row(contacts, 0).findViewById(R.id.contacts_actions).performClick();
			clickAction(R.id.contact_actions_sms);
			Intent sms = Screens.nextStarted();
			assertEquals(MessagesActivity.class.getName(), sms.getComponent().getClassName());
			assertEquals(BOB_SIP, sms.getStringExtra(MessagesActivity.EXTRA_ADDRESS));
		} finally {
			server.close();
		}
	}

	private void receive(String body) {
		mApp.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_MESSAGE_RECEIVED).putExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM, BOB_SIP)
				.putExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY, body));
		Screens.idle();
	}

	@Test
	public void messageThatComesInPopsUpAndTheReplyGoesOutOverSip() {
		register("secret");
		receive("http://files.example/cat.jpg");
		// A link to an image is shown in the notification as the image attachment text, not as the
		// URL.
		assertEquals(mApp.getString(R.string.image_attachment), String.valueOf(shadowOf(mNotifications.getNotification(2)).getContentText()));
		// The popup intent for the first message is discarded, so the next nextStarted returns the
		// one for "call me".
		Screens.nextStarted();
		receive("call me");
		assertEquals("call me", String.valueOf(shadowOf(mNotifications.getNotification(2)).getContentText()));
		PushNotificationActivity popup = Screens.start(PushNotificationActivity.class, Screens.nextStarted());
		assertEquals(BOB_SIP, text(popup, R.id.push_notification_from));
		assertEquals("call me", text(popup, R.id.push_notification_message));
		Screens.click(popup, R.id.push_notification_call);
		assertEquals(BOB_SIP, Screens.nextStarted().getStringExtra(NewCallingActivity.EXTRA_URI));

		Screens.click(popup, R.id.push_notification_reply);
		MessagesActivity conversation = Screens.start(MessagesActivity.class, Screens.nextStarted());
		// The conversation lists both received messages in order, the link as its raw text.
		assertEquals("http://files.example/cat.jpg call me", ChatServer.rows(conversation.getListView(), R.id.message_row_body));
		Screens.type(conversation, R.id.edt_message_content, "on my way");
		Screens.click(conversation, R.id.btn_message_send);
		receive("thanks");
		// No popup starts for a message that arrives while the conversation is open.
		assertNull(Screens.nextStarted());
		assertEquals("http://files.example/cat.jpg call me on my way thanks", ChatServer.rows(conversation.getListView(), R.id.message_row_body));
		// Every stored message, sent or received, has the 2 bit of status set.
		assertEquals(0, DatabaseUtils.queryNumEntries(VippieDatabase.getDatabase(), "messages", "status & 2 = 0"));
	}

	@Test
	public void sipCredentialsReplaceTheHandlerOfTheAppsOwnChatAccount() throws Exception {
		ChatServer server = new ChatServer();
		try {
			XmppAccount predefined = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.PREDEFINED);
			predefined.setLogin("old");
			// A predefined account with another login is stored before registering.
			VippieApplication.getXmppManager().addAccount(predefined);
			register("secret");
			// Registration rewrites the predefined account's login to the SIP user name and leaves
			// a single active handler, so the old handler was replaced rather than joined.
			assertEquals("48600700800", AccountDAO.getAccountByType(VippieDatabase.getDatabase(), XmppAccount.XmppAccountType.PREDEFINED).getLogin());
			assertEquals(1, ((XmppManager) XmppManager.getInstance()).getActiveAccountHandlers().size());
		} finally {
			server.close();
		}
	}

}
