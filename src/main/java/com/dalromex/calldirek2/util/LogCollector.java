/*
 * Dumps the current system log through logcat into one string and offers it to another app through
 * a share chooser. On a read error it logs a warning and shares nothing.
 */
package com.dalromex.calldirek2.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

/**
 * Hands the system log to an app the user picks, e.g. to mail it to support.
 */
public class LogCollector {

	public static void handleSystemLog(Context context) {
		StringBuilder log = new StringBuilder();
		try {
			// The -d flag makes logcat print the buffered log and exit, so readLine reaches the
			// end instead of waiting for new lines.
			Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.w("LogCollector cannot read the system log", e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, log.toString());
		context.startActivity(Intent.createChooser(intent, null));
	}

}
