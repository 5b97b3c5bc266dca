/*
 * Hands off to the system's contact screen and finishes at once.
 */
package com.dalromex.calldirek2.contacts;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.dalromex.calldirek2.VippieActivity;

/**
 * Shows the contact of "EXTRA_CONTACT_ID" in the address book, or opens it for editing when
 * started with ACTION_EDIT.
 */
public class ContactInfoActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only ACTION_EDIT opens the editor; any other action, or none, views the contact.
		String action = Intent.ACTION_EDIT.equals(getIntent().getAction()) ? Intent.ACTION_EDIT : Intent.ACTION_VIEW;
		long id = getIntent().getLongExtra("EXTRA_CONTACT_ID", -1);
		startActivity(new Intent(action, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		// Finished right after starting, so Back from the contact screen goes past this one.
		finish();
	}

}
