/*
 * A runnable walk through app start-up rather than a check: it asserts nothing and reports by
 * printing and by writing screenshots. It starts the web services, the XMPP server script and the
 * SIP host, then follows the launcher intent through every screen it opens until none starts
 * another. It prints the last screen's visible texts and draws that screen to a PNG; if the screen
 * is the intro, it clicks Skip and repeats the walk. The web services are stopped in finally, even
 * when a step throws.
 */
package com.dalromex.calldirek2;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.dalromex.calldirek2.registration.intro.Intro;
import com.dalromex.calldirek2.service.xmpp.core.XmppAccountHandler;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.WebServices;

/**
 * Starts the app as a user does, with Robolectric as the host: the local web services, then Main
 * from the launcher, following each screen it opens. Prints the screen that shows with its texts
 * and saves what it looks like to target/start.png; on the intro it taps Skip and does the same
 * for the next screen (target/start-skip.png). Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		WebServices services = WebServices.start();
		// Blocks until the server script returns; its exit code is ignored.
		new ProcessBuilder("stubs/xmpp/server", "start").inheritIO().start().waitFor();
		// Set before any screen starts, so the XMPP code connects to the local server at this
		// address.
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:5222");
		// Only creating the SIP host matters here; the instance is not kept.
		new SipServiceHost();
		try {
			// The explicit launcher intent, aimed at Main.
			Activity activity = follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), Main.class));
			show(activity, "target/start.png");
			// A new user sees the intro; Skip, as the user taps it, goes on to the registration.
			if (activity instanceof Intro) {
				activity.findViewById(R.id.skip).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				// Skip starts the next screen; its intent is taken off the queue and followed in
				// the same way as the first.
				show(follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), "target/start-skip.png");
			}
		} finally {
			services.stop();
		}
	}

	/**
	 * Starts the screen the intent names and each screen that one opens in turn, as the system
	 * does; returns the last.
	 */
	private static Activity follow(Intent intent) throws ClassNotFoundException {
		Activity activity = null;
		while (intent != null) {
			// Each intent must name its component; the class is loaded by name and built through
			// create, start and resume.
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// The loop ends when a screen starts nothing, so the result is the last screen in the
			// chain.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return activity;
	}

	private static void show(Activity activity, String screenshot) throws IOException {
		System.out.println("Showing: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the decor view's laid-out size, and the native graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(screenshot);
		// PNG is lossless and ignores the quality argument.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + screenshot);
	}

	private static void printTexts(View view) {
		// Off-screen pages of a pager are shown but lie outside the window.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Non-empty text is printed as it is; an empty edit field prints its hint in brackets
			// instead, and an empty label prints nothing.
			if (text.length() > 0) {
				System.out.println("  " + text.getText());
			} else if (view instanceof EditText && text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			// Visits children depth first, in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

}
