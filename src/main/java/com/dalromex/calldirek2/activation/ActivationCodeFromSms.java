/*
 * Pulls an activation code either from the inbox on demand or from a single message body. Both
 * paths share findActivationCode, which requires the app's name in the text and then takes the
 * first standalone four-digit run.
 */
package com.dalromex.calldirek2.activation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalromex.calldirek2.R;
import com.jalvatra.util.Log;

/**
 * Finds the activation code in the provider's SMS: a message that names the app and holds a
 * four-digit code. The context is used only when the inbox is read, so an activity may build this
 * before it is created.
 */
public class ActivationCodeFromSms {

	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	/**
	 * Word boundaries keep longer numbers from matching: "code 1234." gives "1234", while "12345"
	 * gives nothing.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("\\b(\\d{4})\\b");

	private final Context mContext;

	public ActivationCodeFromSms(Context context) {
		mContext = context;
	}

	/**
	 * @return the code of the newest unread activation SMS, or null when there is none
	 */
	public String readActivationCodeFromInbox() {
		Cursor cursor = null;
		try {
			// Only the bodies of unread messages are read, newest first, so an older unread code
			// is returned only when no newer unread message holds one.
			cursor = mContext.getContentResolver().query(INBOX, new String[] { "body" }, "read = ?", new String[] { "0" }, "date DESC");
			while (cursor != null && cursor.moveToNext()) {
				String code = findActivationCode(mContext, cursor.getString(0));
				if (code != null) {
					return code;
				}
			}
		} catch (Exception e) {
			// Any exception while querying or reading is logged, and the method then returns null,
			// as it does when nothing matches.
			Log.w("ActivationCodeFromSms: the inbox cannot be read", e);
		} finally {
			// Closed on every path, including the early return from inside the loop.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * @return the four-digit code of an SMS body that names the app, else null
	 */
	public static String findActivationCode(Context context, String body) {
		// The name check is a plain, case-sensitive substring test against the app_name string
		// resource.
		if (body == null || !body.contains(context.getString(R.string.app_name))) {
			return null;
		}
		Matcher matcher = CODE_PATTERN.matcher(body);
		// Only the first match counts: "App 1111 and 2222" gives "1111".
		return matcher.find() ? matcher.group(1) : null;
	}

}
