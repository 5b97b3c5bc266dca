/*
 * Checks that VippieApplication.exitApp finishes every open screen: two VippieActivity instances
 * are set up under Robolectric, the exit is called, the main looper is idled, and then both must
 * report that they are finishing.
 */
package com.dalromex.calldirek2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExitAppTest {

	@Test
	public void exitAppFinishesEveryOpenScreen() {
		ActivityController<VippieActivity> first = Robolectric.buildActivity(VippieActivity.class).setup();
		ActivityController<VippieActivity> second = Robolectric.buildActivity(VippieActivity.class).setup();
		assertFalse(first.get().isFinishing());

		VippieApplication.exitApp();
		// Idles the main looper so that any work exitApp queued there has run before isFinishing
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(first.get().isFinishing());
		assertTrue(second.get().isFinishing());
	}

}
