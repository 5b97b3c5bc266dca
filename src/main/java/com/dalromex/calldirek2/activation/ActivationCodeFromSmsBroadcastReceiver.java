/*
 * Rebuilds each incoming SMS from its raw parts and checks the joined text with
 * ActivationCodeFromSms.findActivationCode. Only a found code is rebroadcast, to this package,
 * under ACTIVATION_CODE_ACTION with the code in the ACTIVATION_CODE extra.
 */
package com.dalromex.calldirek2.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Reads each incoming SMS and hands the activation code of the provider's SMS on to the open
 * registration screen, through an app-internal broadcast.
 */
public class ActivationCodeFromSmsBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTIVATION_CODE_ACTION = "com.dalromex.calldirek2.ACTIVATION_CODE";
	public static final String ACTIVATION_CODE = "activation_code";

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		// An intent without the "pdus" extra is ignored.
		if (pdus == null) {
			return;
		}
		// A long SMS comes in parts; the code may be in any of them.
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			// Parts are joined in the order given, with nothing placed between them.
			body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
		}
		String code = ActivationCodeFromSms.findActivationCode(context, body.toString());
		if (code != null) {
			Intent codeIntent = new Intent(ACTIVATION_CODE_ACTION);
			// Limited to this package, so the code is not delivered to other apps.
			codeIntent.setPackage(context.getPackageName());
			codeIntent.putExtra(ACTIVATION_CODE, code);
			context.sendBroadcast(codeIntent);
		}
	}

}
