package com.dalromex.calldirek2;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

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

import com.dalromex.calldirek2.service.xmpp.core.XmppAccountHandler;

import stub.WebServices;

/**
 * Starts the app as a user does, with Robolectric as the host: the local web services, then Main
 * from the launcher, following each screen it opens. Prints the screen that shows with its texts
 * and saves what it looks like to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		WebServices services = WebServices.start();
		new ProcessBuilder("stubs/xmpp/server", "start").inheritIO().start().waitFor();
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:5222");
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), Main.class);
			Activity activity = null;
			while (intent != null) {
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			System.out.println("Showing: " + activity.getClass().getName());
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/start.png");
		} finally {
			services.stop();
		}
	}

	private static void printTexts(View view) {
		// Off-screen pages of a pager are shown but lie outside the window.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.length() > 0) {
				System.out.println("  " + text.getText());
			} else if (view instanceof EditText && text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

}
