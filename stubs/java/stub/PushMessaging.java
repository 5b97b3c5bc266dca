package stub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the push-messaging service, an outside service that can't be had here. It keeps
 * this install's registration, which the service's client makes when the app is installed and the
 * app may drop, and delivers push messages to a registered app as the service does: a broadcast
 * of ACTION_RECEIVE to the app, with the message's fields as text extras.
 */
public final class PushMessaging {

	public static final String ACTION_RECEIVE = "stub.push.RECEIVE";

	private PushMessaging() {
	}

	private static SharedPreferences registration(Context context) {
		return context.getSharedPreferences("push_messaging", Context.MODE_PRIVATE);
	}

	/**
	 * The service sends this device no more push messages.
	 */
	public static void unregister(Context context) {
		registration(context).edit().putBoolean("unregistered", true).commit();
	}

	public static boolean isRegistered(Context context) {
		return !registration(context).getBoolean("unregistered", false);
	}

	/**
	 * Delivers a push message to the app while it is registered.
	 * @param fields the message's field names, each followed by its value
	 */
	public static void deliver(Context context, String... fields) {
		if (!isRegistered(context)) {
			return;
		}
		Intent message = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		for (int i = 0; i < fields.length; i += 2) {
			message.putExtra(fields[i], fields[i + 1]);
		}
		context.sendBroadcast(message);
	}

}
