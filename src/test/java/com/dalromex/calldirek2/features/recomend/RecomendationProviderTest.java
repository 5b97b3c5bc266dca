/*
 * Drives the recommendation provider against WebServices, with the test itself registered as the
 * provider's listener so that every callback becomes a short string in a queue. setUp starts the
 * services and stores a user name before wiring the listener. Each test then reads the callbacks
 * in the order it triggered them, waiting up to ten seconds for each answer.
 */
package com.dalromex.calldirek2.features.recomend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.settings.SettingsEditor;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
public class RecomendationProviderTest implements IRecomendationProvider {

	/**
	 * Filled by the three callbacks below; JUnit makes a new instance for every test, so the queue
	 * starts empty each time.
	 */
	private final LinkedBlockingQueue<String> mHeard = new LinkedBlockingQueue<String>();
	private final RecomendationProvider mProvider = new RecomendationProvider();
	private WebServices mServices;

	@Before
	public void setUp() throws Exception {
		mServices = WebServices.start();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue("48600700800");
		editor.commit();
		mProvider.setRecomendationProvider(this);
	}

	@After
	public void tearDown() {
		mServices.stop();
	}

	private String next() throws InterruptedException {
		// Returns null after ten seconds without a callback, so a missing answer fails the
		// assertion instead of hanging the test.
		return mHeard.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void recommenderIsSetOnceAndToldBack() throws Exception {
		mProvider.setRecomenderFromUsername("abcdef");
		assertEquals("set 200", next());
		mProvider.setRecomenderFromPhonenumber("1234567");
		assertEquals("already 1234567", next());
		mProvider.getRecomender();
		assertEquals("who un abcdef", next());
		// Index 2 is the third form sent to that path, one for each provider call above, and its l
		// field must carry the user name stored in setUp.
		assertEquals("48600700800", mServices.received("/reco.ashx").get(2).get("l"));
	}

	@Test
	public void inputTheRulesRejectSendsNothing() {
		// Five letters, letters with a digit, six digits and sixteen digits are all refused, while
		// the first test shows that six letters and seven digits get through.
		mProvider.setRecomenderFromUsername("abcde");
		mProvider.setRecomenderFromUsername("abcde1");
		mProvider.setRecomenderFromPhonenumber("123456");
		mProvider.setRecomenderFromPhonenumber("1234567890123456");

		assertTrue(mServices.received("/reco.ashx").isEmpty());
		assertTrue(mHeard.isEmpty());
	}

	@Override
	public void onRecomenderAlreadySet(String identifier) {
		mHeard.add("already " + identifier);
	}

	@Override
	public void onRecomenderSetResponse(String statusCode) {
		mHeard.add("set " + statusCode);
	}

	@Override
	public void onWhoRecomendsResponse(String type, String value) {
		mHeard.add("who " + type + " " + value);
	}

}
