/*
 * Robolectric tests of the dialer tab, driven through its dialpad keys, its menu and its dialogs
 * against the local web services. Setup registers APP_USER with the sign-in service before the
 * tabs open, so that number is found as an app user while other numbers are not. A call attempt
 * shows one dialog whose sections switch: searching first, then either the app user section or the
 * other-number section. Each section is held for at least SEARCH_MESSAGE_MIN_SHOW_TIME, which the
 * tests pass by advancing the main looper's clock.
 */
package com.dalromex.calldirek2.dialer;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.idle;
import static com.dalromex.calldirek2.Screens.isShown;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.dalromex.calldirek2.HomeTabs;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.dialer.widget.Dialpad;
import com.dalromex.calldirek2.features.recharge.RechargeActivity;
import com.dalromex.calldirek2.features.search.LastSearchUser;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabs.NoSdkSandbox.class)
public class DialerActivityTest {

	private static final String APP_USER = "15551234";

	private WebServices mServices;
	private DialerActivity mDialer;
	private Dialpad mDialpad;

	@Before
	public void setUp() throws Exception {
		mServices = WebServices.start();
		// Registered before the tabs open, so the user lookup run by the call key finds this
		// number.
		HomeTabs.registerAppUser(mServices, APP_USER);
		new SipServiceHost();
		mDialer = HomeTabs.dialer(HomeTabs.openAsRegisteredUser());
		mDialpad = (Dialpad) mDialer.findViewById(R.id.dialer_dialpad);
	}

	@After
	public void tearDown() {
		mServices.stop();
	}

	/**
	 * For each character, clicks every touchable text view on the dialpad whose text is that
	 * character, so digits arrive as key presses; characters with no matching key are dropped.
	 */
	private void type(String number) {
		for (char digit : number.toCharArray()) {
			for (View key : mDialpad.getTouchables()) {
				if (key instanceof TextView && String.valueOf(digit).equals(((TextView) key).getText().toString())) {
					key.performClick();
				}
			}
		}
		idle();
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private boolean sectionShown(int id) {
		// dialog() is the latest dialog of any kind, so this checks the call dialog only while it
		// is the newest one.
		return dialog().isShowing() && dialog().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void clickInDialog(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	private static void waitMinimumShowTime() {
		// idleFor moves the paused looper's clock ahead by the minimum time, so delayed messages
		// due by then run at once instead of after a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DialerActivity.SEARCH_MESSAGE_MIN_SHOW_TIME));
	}

	@Test
	public void typingShowsAddAndClearWhichAddAContactOrEmptyTheNumber() {
		assertFalse(isShown(mDialer, R.id.add_contact_icon));
		type("123");
		assertTrue(isShown(mDialer, R.id.add_contact_icon));
		assertTrue(isShown(mDialer, R.id.clear_number_icon));

		click(mDialer, R.id.add_contact_icon);
		// The add icon starts an ACTION_INSERT intent carrying the typed number in the phone
		// extra.
		Intent add = nextStarted();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("123", add.getStringExtra("phone"));

		click(mDialer, R.id.clear_number_icon);
		// Clearing empties the number and hides the clear icon again.
		assertEquals("", mDialpad.getNumber());
		assertFalse(isShown(mDialer, R.id.clear_number_icon));
	}

	/**
	 * The searching section stays up for the minimum showing time, then the app user's section
	 * offers free calls to the user's login.
	 */
	@Test
	public void callKeyOnAnAppUsersNumberOffersFreeCalls() {
		type(APP_USER);
		click(mDialer, R.id.dialpad_btn_dialer_call);
		assertTrue(sectionShown(R.id.search_msg_section));
		// Polls until the dialpad holds a SIP result for the number other than SIP_NOT_FOUND.
		waitFor(() -> !LastSearchUser.SIP_NOT_FOUND.equals(mDialpad.getSipForNumber(APP_USER)));
		idle();
		// Even with the result in, the searching section stays up until the minimum time has
		// passed.
		assertTrue(sectionShown(R.id.search_msg_section));

		waitMinimumShowTime();
		assertTrue(sectionShown(R.id.found_vippie_msg_section));
		clickInDialog(R.id.callmode_dialog_freevideo);
		assertFalse(dialog().isShowing());
		Intent call = nextStarted();
		// The free video choice starts the calling screen with the user's number as a SIP URI on
		// the service domain and with the video flag set.
		assertEquals("sip:" + APP_USER + "@sip.voip-service.example", call.getStringExtra(NewCallingActivity.EXTRA_URI));
		assertTrue(call.getBooleanExtra(NewCallingActivity.EXTRA_VIDEO, false));
	}

	/**
	 * The CALL key, held by the dialer, dials as the call key does; BACK is left to the system.
	 */
	@Test
	public void callKeyOnAnyOtherNumberOffersThePaidCallAtTheRate() {
		type("15559999");
		// Down and up of CALL both return true, so the dialer consumes the key; the BACK up
		// returns false, so it goes to the system.
		assertTrue(mDialer.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		assertTrue(mDialer.onKeyUp(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CALL)));
		assertFalse(mDialer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		idle();
		final TextView rate = (TextView) dialog().findViewById(R.id.non_vippie_tv);
		// The rate text arrives from the web services; the wait ends as soon as the field holds
		// any text.
		waitFor(() -> rate.length() > 0);
		waitMinimumShowTime();

		assertTrue(sectionShown(R.id.non_vippie_msg_section));
		assertEquals("A call through CallDirek costs 0.05 $/min.", rate.getText().toString());
		clickInDialog(R.id.paid_call);
		// The paid call goes out as a SIP URI on the service domain, with the typed number
		// prefixed by 011.
		assertEquals("sip:01115559999@sip.voip-service.example", nextStarted().getStringExtra(NewCallingActivity.EXTRA_URI));

		// A second call key press opens the dialog again; invite starts an SMS compose intent to
		// the typed number.
		click(mDialer, R.id.dialpad_btn_dialer_call);
		clickInDialog(R.id.invite_dialog);
		Intent invite = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, invite.getAction());
		assertEquals("smsto:15559999", invite.getDataString());
	}

	@Test
	public void balanceButtonOpensTheRechargeWhichTheBillingRefuses() {
		click(mDialer, R.id.dialpad_btn_balance);
		Intent recharge = nextStarted();
		assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());

		RechargeActivity screen = Screens.start(RechargeActivity.class, recharge);
		click(screen, R.id.recharge_button);
		final TextView result = (TextView) screen.findViewById(R.id.recharge_result);
		// The refusal text comes back from the billing request, and waitFor gives it up to ten
		// seconds to arrive.
		waitFor(() -> result.length() > 0);
		assertEquals(screen.getString(R.string.recharge_refused), result.getText().toString());
	}

}
