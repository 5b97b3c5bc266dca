/*
 * Follows a first start with nothing stored: Main hands off to the three-page intro, whose share
 * and link buttons each start one intent. Skipping the intro records it as shown, so the next Main
 * goes on to registration. Each nextStarted call takes the intent from the latest click, so the
 * assertions follow the clicks in order.
 */
package com.dalromex.calldirek2.registration.intro;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.idle;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.registration.number.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void newUserGoesThroughTheIntroToRegistration() {
		Main main = start(Main.class);
		assertTrue(main.isFinishing());
		Intent intent = nextStarted();
		assertEquals(Intro.class.getName(), intent.getComponent().getClassName());
		Intro intro = start(Intro.class, intent);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());

		click(intro, R.id.tweet);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent, whose text must mention the app name.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("CallDirek"));
		click(intro, R.id.face);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

		click(intro, R.id.offer);
		assertEquals(intro.getString(R.string.intro_offer_link), nextStarted().getDataString());
		// The rates button is pressed only after moving to the last page, index 2, and idling so
		// the pager settles.
		pager.setCurrentItem(2);
		idle();
		click(intro, R.id.rates);
		assertEquals(intro.getString(R.string.intro_rates_link), nextStarted().getDataString());

		click(intro, R.id.skip);
		assertTrue(intro.isFinishing());
		assertTrue(VippieApplication.getSettings().wasIntroShown());
		// Main is started again with the intent that skip produced; with the intro marked as
		// shown, it sends the user to registration.
		start(Main.class, nextStarted());
		assertEquals(RegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

}
