/*
 * Declares what a contacts screen supplies for its rows: the response to a row or its button, the
 * avatar and icons to show, whether avatar and presence apply to a contact, and the building and
 * handling of a row's context menu.
 */
package com.dalromex.calldirek2.contacts;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalvatra.contacts.Contact;

/**
 * What a contact row does and shows, decided by the screen that lists it.
 */
public interface IRegularContactEntryHandler {

	void onContactEntryClick(ContactEntry contactEntry);

	void onContactButtonClick(Contact contact);

	Bitmap getAvatarBitmap(Contact contact);

	int getIconForContact(Contact contact);

	boolean isAvatarSupported(Contact contact);

	boolean isPresenceSupported(Contact contact);

	int getDefaultIconForContact();

	int getIconButtonIconForContact(Contact contact);

	void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item);

}
