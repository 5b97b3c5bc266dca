/*
 * Walks an ID account from sign-up to first login against WebServices, with SignInService
 * controlling when the account counts as activated. The screens reply after background requests,
 * so each expected toast or dialog is awaited with waitFor before the next step. The order of the
 * login attempts matters: one comes before activation, then a wrong password, then the right one.
 */
package com.dalromex.calldirek2.registration.id;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.clickOk;
import static com.dalromex.calldirek2.Screens.dialogMessage;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.start;
import static com.dalromex.calldirek2.Screens.toast;
import static com.dalromex.calldirek2.Screens.type;
import static com.dalromex.calldirek2.Screens.typeKeys;
import static com.dalromex.calldirek2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;

import stub.SignInService;
import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
public class IdAccountTest {

	private WebServices mServices;

	@Before
	public void setUp() throws Exception {
		mServices = WebServices.start();
	}

	@After
	public void tearDown() {
		mServices.stop();
	}

	@Test
	public void idAccountIsCreatedThenLogsInOnceActivated() {
		RegistrationActivity register = start(RegistrationActivity.class);
		type(register, R.id.registration_user_login, "alice");
		click(register, R.id.registration_vippie_button);
		// The name alice is refused by the screen itself; the later count of exactly one register
		// request shows it never reached the service.
		assertEquals(register.getString(R.string.registration_invalid_user), toast());

		type(register, R.id.registration_user_login, "alice1");
		type(register, R.id.registration_vippie_pass_value, "secret1");
		type(register, R.id.registration_vippie_pass_value_conf, "secret1");
		type(register, R.id.registration_vippie_email_value, "alice@mail.example");
		click(register, R.id.registration_vippie_button);
		// The expected text is the same resource formatted with the app name, so it matches the
		// dialog exactly.
		String activation = register.getString(R.string.registration_activation_by_email, "CallDirek");
		waitFor(() -> activation.equals(dialogMessage()));
		assertEquals(1, mServices.received("/register.ashx").size());
		clickOk();
		// Confirming the activation dialog moves on to the login screen, carrying the new user ID.
		Intent intent = nextStarted();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("alice1", intent.getStringExtra(LoginActivity.USER_ID));

		LoginActivity login = start(LoginActivity.class);
		typeKeys(login, R.id.registration_user_login, "alice1");
		typeKeys(login, R.id.registration_vippie_pass_value, "secret1");
		click(login, R.id.registration_vippie_pass_button);
		waitFor(() -> login.getString(R.string.registration_not_activated).equals(toast()));
		// Activating only at this point makes the first attempt fail for that reason, while the
		// next two attempts test the password.
		SignInService.of(mServices).activate("alice1");
		type(login, R.id.registration_vippie_pass_value, "wrong1");
		click(login, R.id.registration_vippie_pass_button);
		waitFor(() -> login.getString(R.string.registration_wrong_user_pass).equals(toast()));
		type(login, R.id.registration_vippie_pass_value, "secret1");
		click(login, R.id.registration_vippie_pass_button);
		// The right password leads to the existing-account dialog; only its OK stores the
		// registration and starts Main.
		waitFor(() -> login.getString(R.string.registration_existing_account).equals(dialogMessage()));
		clickOk();
		assertTrue(VippieApplication.getSettings().isRegistered());
		assertEquals("alice1", VippieApplication.getSettings().getUserName());
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loginAnsweredWithAnErrorPageCanBeTriedAgain() {
		// The authorize endpoint answers with an HTML page instead of its usual reply, which the
		// screen treats as an unknown error.
		mServices.on("/authorize.ashx", (form, headers) -> "<html>Service unavailable</html>");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.registration_user_login, "alice1");
		type(login, R.id.registration_vippie_pass_value, "secret1");
		click(login, R.id.registration_vippie_pass_button);
		waitFor(() -> login.getString(R.string.registration_unknown_error).equals(toast()));
		// The login button is enabled again afterwards, so the user can retry.
		assertTrue(login.findViewById(R.id.registration_vippie_pass_button).isEnabled());
	}

}
