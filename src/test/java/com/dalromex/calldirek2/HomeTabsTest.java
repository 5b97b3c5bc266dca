/*
 * Robolectric tests of the home tabs after a registered user starts the app. Before each test, the
 * local web services and the SIP host are started and the tabs are opened with the dialer tab
 * current; after each test, the web services are stopped. The tests cover the tab contents and the
 * account status line, the quit menu item, and a message intent routed through Main into the
 * messages screen.
 */
package com.dalromex.calldirek2;

import static com.dalromex.calldirek2.Screens.idle;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.dalromex.calldirek2.dialer.DialerActivity;
import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.settings.SettingsActivity;
import com.dalromex.calldirek2.sip.SipServiceHost;
import com.dalromex.calldirek2.social.SocialHubActivity;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabs.NoSdkSandbox.class)
public class HomeTabsTest {

	private WebServices mServices;
	private SipServiceHost mSip;
	private ActivityController<DialerTabsActivity> mTabs;
	private DialerActivity mDialer;

	@Before
	public void setUp() throws Exception {
		mServices = WebServices.start();
		mSip = new SipServiceHost();
		mTabs = HomeTabs.openAsRegisteredUser();
		mDialer = HomeTabs.dialer(mTabs);
	}

	@After
	public void tearDown() {
		mServices.stop();
	}

	private String statusText() {
		// Takes the status bar's child at index 1 as the label showing the account state; a layout
		// that reorders these children breaks this helper.
		return ((TextView) ((ViewGroup) mDialer.findViewById(R.id.dialpad_status_bar)).getChildAt(1)).getText().toString();
	}

	@Test
	public void tabsOpenOnTheDialerWithTheAccountStateAndTheBalance() {
		assertEquals("dialer", mTabs.get().getTabHost().getCurrentTabTag());
		assertEquals(SocialHubActivity.class.getName(), tabContent("social"));
		assertEquals(SettingsActivity.class.getName(), tabContent("settings"));
		assertEquals(mDialer.getString(R.string.account_registered), statusText());

		final Button balance = (Button) mDialer.findViewById(R.id.dialpad_btn_balance);
		// The balance comes back from the web services in the background, so the test idles the
		// looper until the button shows it, for up to ten seconds.
		waitFor(() -> "$0.00".equals(balance.getText().toString()));

		// Closing the SIP manager must switch the status line to not registered once the looper
		// has delivered the change.
		VippieApplication.getSipManager().close();
		idle();
		assertEquals(mDialer.getString(R.string.account_not_registered), statusText());
	}

	private String tabContent(String tag) {
		// Reads the tab's content intent from Robolectric's shadow of the tab spec, so the check
		// sees which activity each tab would start without starting it.
		return shadowOf(shadowOf(mTabs.get().getTabHost()).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void quitFinishesEveryScreenAndClosesTheSipManager() {
		shadowOf(mDialer).clickMenuItem(R.id.dialer_menu_quit);
		idle();

		assertTrue(mDialer.isFinishing());
		assertTrue(mTabs.get().isFinishing());
		// heard records the calls the SIP host received, so the quit path must have closed the SIP
		// service.
		assertTrue(mSip.heard.contains("close"));
		assertFalse(VippieApplication.getSipManager().isRegistered());
	}

	@Test
	public void messageIntentSentToMainOpensTheConversationWithItsText() {
		// A SENDTO sms intent with a body, addressed to Main; the intent Main starts in turn is
		// then handed to the tabs.
		Screens.start(Main.class, new Intent("android.intent.action.SENDTO", Uri.parse("sms:48500600700")).putExtra("sms_body", "see you at 8")
				.setClass(mDialer, Main.class));
		// Delivers Main's started intent to the already open tabs as a new intent, as the system
		// does for an activity that is already running.
		mTabs.newIntent(nextStarted());
		idle();

		// The tabs in turn start MessagesActivity, whose address is the number written as a SIP
		// URI on the service domain.
		MessagesActivity conversation = Screens.start(MessagesActivity.class, nextStarted());
		assertEquals("sip:48500600700@sip.voip-service.example", conversation.getIntent().getStringExtra(MessagesActivity.EXTRA_ADDRESS));
		assertEquals("see you at 8", ((TextView) conversation.findViewById(R.id.edt_message_content)).getText().toString());
		Screens.click(conversation, R.id.btn_message_send);
		// Sending must store exactly one row in the sent folder with this address and body.
		assertEquals(1, DatabaseUtils.queryNumEntries(VippieDatabase.getDatabase(), VippieDatabase.TABLE_MESSAGES, "address = ? AND body = ? AND folder = ?",
				new String[] { "sip:48500600700@sip.voip-service.example", "see you at 8", AndroidMessage.FOLDER_SENT }));
	}

}
