/*
 * Static helpers that drive activities under Robolectric from the test thread. The main looper is
 * paused, so after each action that may post work (starting a screen, clicking, confirming a
 * dialog), idle runs the queued messages. waitFor repeats that idle for results coming back from
 * background threads. nextStarted, toast and dialogMessage read, from Robolectric's shadows, what
 * the screens asked for.
 */
package com.dalromex.calldirek2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for the tests: starting screens, clicking, idling the main looper while the
 * background requests come back.
 */
public final class Screens {

	private Screens() {
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, post-create, resume and visible; the
		// idle that follows runs whatever those steps posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	public static Intent nextStarted() {
		// Each call removes the intent it returns, so a second call gets the next one, or null
		// when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Types into the field through its input connection, as a keyboard does, so that the field's
	 * input type applies.
	 */
	public static void typeKeys(Activity activity, int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		// The field takes focus first so that it is the active editor; commitText with a cursor
		// position of 1 leaves the cursor after the inserted text.
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	public static boolean isShown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown or the latest one is dismissed; otherwise the
		// dialog's message as a string.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void clickOk() {
		// Assumes a dialog was shown; with none, getLatestAlertDialog gives null and this line
		// throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Idles the main looper until the condition holds; fails after ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is checked before each 20 ms sleep, so a condition that never holds fails
		// with "timed out" after about ten seconds, while a condition that is already true returns
		// without idling at all.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
	}

}
