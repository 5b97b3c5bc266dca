/*
 * Registers a phone number end to end against WebServices, with SignInService supplying the
 * verification code the service would text. setUp makes the network country Poland, so the country
 * list opens on +48 and 600 700 800 becomes 48600700800. The code then reaches the screen in one
 * of three ways: typed in, in an SMS_RECEIVED broadcast built by pdu(), or read from the Inbox
 * provider when the screen resumes. sendNumber must run first in each test, since it gets the
 * number confirmed and the code sent.
 */
package com.dalromex.calldirek2.registration.number;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.clickOk;
import static com.dalromex.calldirek2.Screens.dialogMessage;
import static com.dalromex.calldirek2.Screens.idle;
import static com.dalromex.calldirek2.Screens.isShown;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.start;
import static com.dalromex.calldirek2.Screens.toast;
import static com.dalromex.calldirek2.Screens.type;
import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.QueryOnlyProvider;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.settings.AndroidSettings;

import stub.SignInService;
import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
public class NumberRegistrationTest {

	private WebServices mServices;
	private SignInService mSignIn;

	@Before
	public void setUp() throws Exception {
		mServices = WebServices.start();
		mSignIn = SignInService.of(mServices);
		Context app = RuntimeEnvironment.getApplication();
		// The preselected country and the +48 in every expected number both depend on this country
		// ISO.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pl");
	}

	@After
	public void tearDown() {
		mServices.stop();
	}

	@Test
	public void numberIsActivatedWithTheCodeFromTheSms() {
		ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
		// A pause and resume before any input must leave Poland selected.
		controller.pause().resume();
		RegistrationActivity screen = controller.get();
		assertEquals("Poland (+48) [PL]", ((Spinner) screen.findViewById(R.id.registration_country_spiner)).getSelectedItem());

		type(screen, R.id.registration_phone_number_value, "6007");
		click(screen, R.id.registration_register_button);
		// Four digits are refused with a length toast.
		assertEquals(screen.getString(R.string.registration_wrong_number_length), toast());
		sendNumber(screen);
		// A fresh screen shows the number without its country code, so the number was kept after
		// sending.
		assertEquals("600700800", text(start(RegistrationActivity.class), R.id.registration_phone_number_value));

		type(screen, R.id.verification_code_value, "12");
		click(screen, R.id.registration_send_code_button);
		assertEquals(screen.getString(R.string.registration_invalid_verification_code), toast());
		String code = mSignIn.codeFor("48600700800");
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The broadcast carries the raw PDUs in the pdus extra, one byte array per message part;
		// here the whole text fits in one.
		sms.putExtra("pdus", new Object[] { pdu("Your CallDirek code: " + code) });
		screen.sendBroadcast(sms);
		idle();
		// The screen has pulled the code out of the message text and put it in the field.
		assertEquals(code, text(screen, R.id.verification_code_value));

		click(screen, R.id.registration_send_code_button);
		waitFor(() -> screen.getString(R.string.registration_activated_account).equals(dialogMessage()));
		clickOk();
		AndroidSettings settings = VippieApplication.getSettings();
		assertTrue(settings.isRegistered());
		assertEquals("48600700800", settings.getUserName());
		assertEquals("48", settings.getRegistrationCountry());
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void callbackAndNeverGotFeedbackReachTheService() {
		RegistrationActivity screen = start(RegistrationActivity.class);
		sendNumber(screen);
		click(screen, R.id.registration_never_get);
		assertEquals(screen.getString(R.string.registration_we_will_call_you), dialogMessage());
		clickOk();
		waitFor(() -> screen.getString(R.string.registration_callback_started).equals(toast()));
		assertTrue(isShown(screen, R.id.registration_countdown));

		// Moving the main looper 121 seconds ahead runs the screen's timed work before the second
		// press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		click(screen, R.id.registration_never_get);
		clickOk();
		waitFor(() -> screen.getString(R.string.registration_feedback_sending).equals(dialogMessage()));
		clickOk();
		waitFor(() -> screen.getString(R.string.registration_we_will_get).equals(toast()));
		// The n field of the first form sent to /nevergot.ashx is the number with its country
		// code.
		assertEquals("48600700800", mServices.received("/nevergot.ashx").get(0).get("n"));
	}

	@Test
	public void codeIsReadFromTheInboxWhenTheScreenComesBack() {
		// Registers Inbox under the sms authority, so the screen's query for messages lands on it.
		Robolectric.setupContentProvider(Inbox.class, "sms");
		ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
		sendNumber(controller.get());
		String code = mSignIn.codeFor("48600700800");
		// Set after the code exists and before the resume, since Inbox returns whatever this field
		// holds at the moment it is queried.
		Inbox.sBody = "Your CallDirek code: " + code;
		controller.pause().resume();
		assertEquals(code, text(controller.get(), R.id.verification_code_value));
		assertEquals(controller.get().getString(R.string.account_activation_sms_obtained), toast());
	}

	/**
	 * The phone's SMS inbox, holding one unread message.
	 */
	public static class Inbox extends QueryOnlyProvider {
		/**
		 * Static because Robolectric creates the provider instance, not the test; it stays null
		 * until a test sets it.
		 */
		static String sBody;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI, projection, selection and order are ignored: every query gets one row with
			// a single body column.
			MatrixCursor cursor = new MatrixCursor(new String[] { "body" });
			cursor.addRow(new Object[] { sBody });
			return cursor;
		}
	}

	private static void sendNumber(RegistrationActivity screen) {
		type(screen, R.id.registration_phone_number_value, "600 700 800");
		click(screen, R.id.registration_register_button);
		assertTrue(dialogMessage().contains("+48600700800"));
		clickOk();
		// The code-sent view appears only after the service answers, so the helper waits for it.
		waitFor(() -> isShown(screen, R.id.registration_code_sent));
	}

	private static String text(RegistrationActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * An SMS-DELIVER PDU from +48100200300 in the GSM 7-bit alphabet, as the modem hands it over.
	 */
	private static byte[] pdu(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = { 0, 4, 11, (byte) 0x91, (byte) 0x84, 0x01, 0x02, 0x00, 0x03, (byte) 0xf0, 0, 0, 0x12, 0x10, 0x10, 0x21, 0, 0, 0 };
		out.write(head, 0, head.length);
		// The user-data length counts characters, because 7-bit text is measured in septets, not
		// bytes.
		out.write(text.length());
		int bits = 0;
		int acc = 0;
		// Packs each character's low 7 bits onto the top of what acc already holds; whenever 8 or
		// more bits are waiting, the low byte is written out and dropped. Worked through: the
		// first character leaves 7 bits and writes nothing, the second brings the total to 14 and
		// writes one byte, leaving 6; eight characters make 56 bits, exactly seven bytes.
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8) {
				out.write(acc & 0xff);
				acc >>= 8;
			}
		}
		// A trailing partial byte holds the leftover bits; with a multiple of eight characters
		// there are none.
		if (bits > 0) {
			out.write(acc);
		}
		return out.toByteArray();
	}

}
