/*
 * Listens to connectivity broadcasts from construction until close. Each time the data connection
 * goes from down to up, it tells the XMPP manager, on a new thread, to log in again.
 */
package com.dalromex.calldirek2.service.xmpp.core.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.jalvatra.util.Log;

/**
 * Watches the phone's data connection for the XMPP manager: the sessions die with it, so when it
 * comes back the accounts log in again.
 */
public class XmppOnPhoneStateListeners {

	private final XmppManager mManager;
	private final Context mContext;
	/**
	 * The last state seen, seeded in the constructor from the active network, so a broadcast that
	 * repeats a known state starts no login.
	 */
	private boolean mConnected;

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the no-connectivity extra counts as connected.
			boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (connected && !mConnected) {
				Log.d("XMPP: data connection is back, logging in again");
				// Logging in is network work, which the main thread must not do.
				new Thread() {
					@Override
					public void run() {
						mManager.reLogin();
					}
				}.start();
			}
			mConnected = connected;
		}
	};

	public XmppOnPhoneStateListeners(XmppManager manager) {
		mManager = manager;
		mContext = VippieApplication.getContext();
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		mConnected = network != null && network.isConnected();
		mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void close() {
		// Must follow the constructor's registration exactly once; Android throws
		// IllegalArgumentException when a receiver that isn't registered is unregistered.
		mContext.unregisterReceiver(mConnectivityReceiver);
	}

}
