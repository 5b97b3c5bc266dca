/*
 * On each start command, starts a thread that registers the chat accounts through the XMPP
 * manager; no binding is offered.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalromex.calldirek2.VippieApplication;

/**
 * Keeps the app's process alive while the chat accounts are connected, and logs the accounts in
 * when it starts.
 */
public class XmppService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Logging in is network work, which the main thread must not do.
		new Thread() {
			@Override
			public void run() {
				VippieApplication.getXmppManager().registerAccounts();
			}
		}.start();
		// START_STICKY has the system recreate the service after killing it, and each new start
		// runs the login again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
