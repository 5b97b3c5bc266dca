package stub;

/**
 * Stand-in for the push-messaging service, an outside service that can't be had here. It keeps
 * this device's registration, which the service's client makes when the app is installed; the app
 * only ever drops it.
 */
public final class PushMessaging {

	private static boolean sRegistered = true;

	private PushMessaging() {
	}

	/**
	 * The service sends this device no more push messages.
	 */
	public static synchronized void unregister() {
		sRegistered = false;
	}

	public static synchronized boolean isRegistered() {
		return sRegistered;
	}

}
