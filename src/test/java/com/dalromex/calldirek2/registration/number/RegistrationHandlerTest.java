/*
 * Checks which IRegistrationStateProvider callbacks RegistrationHandler makes for each server
 * answer in the two registration steps. A dynamic proxy records every callback as its method name
 * plus its bracketed arguments in mCalls. stepOne and stepTwo clear that list and feed in one
 * answer. They then check and strip the callback that every answer gets first, and return the rest
 * joined by commas. A null answer is sent directly instead, because it skips that first callback.
 */
package com.dalromex.calldirek2.registration.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.calldirek2.VippieApplication;

/**
 * Which callbacks each answer of the service ends in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationHandlerTest {

	/**
	 * Filled by the proxy and read by the helpers; an entry looks like "onSmsState[true]", or a
	 * bare name such as "onSmsPending" when the method has no arguments.
	 */
	private final List<String> mCalls = new ArrayList<String>();
	private RegistrationHandler mHandler;

	@Before
	public void setUp() {
		IRegistrationStateProvider provider = (IRegistrationStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRegistrationStateProvider.class }, (proxy, method, args) -> {
					// args is null for methods without parameters, so those are recorded without
					// brackets.
					mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
		mHandler = new RegistrationHandler(RuntimeEnvironment.getApplication(), provider);
		// Every test starts from an opened handler; the SMS test shows that closing it makes
		// wasSmsSent answer false.
		mHandler.open("device");
	}

	@Test
	public void stepOneAnswers() {
		assertEquals("onSmsState[true]", stepOne("200"));
		assertEquals("onSmsPending", stepOne("202"));
		assertEquals("onCallbackStarted", stepOne("203"));
		assertEquals("onWrongNumberSmsSentError", stepOne("411"));
		assertEquals("onSmsState[false]", stepOne("412"));
		assertEquals("onBlacklistedNumberSmsSentError", stepOne("413"));
		assertEquals("onTooManySmsRequests", stepOne("414"));
		assertEquals("onCallbackUsed", stepOne("415"));
		assertEquals("onAlreadyExistNumberError", stepOne("416"));
		assertEquals("onAlreadyAssignedNumberError", stepOne("417"));
		assertEquals("onApiErrorSmsSentError", stepOne("420"));
		assertEquals("onBadlyDeactivatedAccount", stepOne("446"));
		assertEquals("onServerInternalError", stepOne("500"));
		// A text that is no known code falls through to onUnknownError.
		assertEquals("onUnknownError", stepOne("busy"));
		mCalls.clear();
		// No answer at all gives only onConnectionError, without the leading step-one callback, so
		// the helper's check is bypassed here.
		mHandler.handleStepOneResponse(null, "600700800", "48");
		assertEquals("[onConnectionError]", mCalls.toString());
	}

	@Test
	public void sentSmsIsRememberedForItsNumber() {
		stepOne("200");
		assertEquals("600700800", VippieApplication.getSettings().getRegistrationNumber());
		// The international, spaced form of the number still matches the remembered number, while
		// a number one digit off does not.
		assertTrue(mHandler.wasSmsSent("+48 600 700 800"));
		assertFalse(mHandler.wasSmsSent("600700801"));
		mHandler.close();
		assertFalse(mHandler.wasSmsSent("600700800"));
		mHandler.open("device");
		// After reopening, clearSavedStates leaves no sent SMS remembered.
		mHandler.clearSavedStates();
		assertFalse(mHandler.wasSmsSent("600700800"));
	}

	@Test
	public void stepTwoAnswers() {
		// A 200 answer activates with the prefix plus the number as login, and passes on the
		// password, prefix and number.
		assertEquals("onAccountActivated[48600700800, secret, 48, 600700800]", stepTwo("200"));
		// A JSON answer with l and p means the account exists, and its login and password replace
		// the sent ones.
		assertEquals("onAccountAlreadyExists[old, pass, 48, 600700800]", stepTwo("{\"l\":\"old\",\"p\":\"pass\"}"));
		// Every step-two failure ends with onAccountActivationError after the specific callback.
		assertEquals("onWrongAuthorizationCode,onAccountActivationError", stepTwo("421"));
		assertEquals("onTooManyAuthorizationAttempts,onAccountActivationError", stepTwo("422"));
		assertEquals("onAlreadyAssignedNumberError,onAccountActivationError", stepTwo("417"));
		// Text that starts like JSON but does not parse counts as an unknown error.
		assertEquals("onUnknownError,onAccountActivationError", stepTwo("{broken"));
		mCalls.clear();
		mHandler.handleStepTwoResponse(null, "48600700800", "secret", "600700800", "48");
		assertEquals("[onConnectionError, onAccountActivationError]", mCalls.toString());
	}

	/**
	 * @return the callbacks after the one every answer gets, comma separated
	 */
	private String stepOne(String response) {
		mCalls.clear();
		mHandler.handleStepOneResponse(response, "600700800", "48");
		assertEquals("onRegistrationStepOneResponse", mCalls.remove(0));
		return String.join(",", mCalls);
	}

	private String stepTwo(String response) {
		mCalls.clear();
		mHandler.handleStepTwoResponse(response, "48600700800", "secret", "600700800", "48");
		// Each step-two answer first triggers this callback, spelled as the interface has it; it
		// is removed so only the specific callbacks are returned.
		assertEquals("onRedistrationStepTwoResponse", mCalls.remove(0));
		return String.join(",", mCalls);
	}

}
