/*
 * Shows every fetched contact's name in a list built once in onCreate, and opens
 * ContactInfoActivity with the touched contact's id.
 */
package com.dalromex.calldirek2.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.jalvatra.contacts.Contact;

/**
 * The address book's contacts with a phone number; a touch shows the contact.
 */
public class ContactsActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Contact[] fetched = VippieApplication.getContactsRepository().fetch();
		// A null result from the repository is treated as no contacts, which gives an empty list.
		final Contact[] contacts = fetched == null ? new Contact[0] : fetched;
		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (Contact contact : contacts) {
			// A contact with no name shows the contact_name_default string instead.
			names.add(VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default)));
		}
		ListView list = new ListView(this);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ContactsActivity.this, ContactInfoActivity.class);
				// Names were added in array order, so the row position indexes the same contact in
				// contacts.
				intent.putExtra("EXTRA_CONTACT_ID", contacts[position].getId());
				startActivity(intent);
			}
		});
		setContentView(list);
	}

}
