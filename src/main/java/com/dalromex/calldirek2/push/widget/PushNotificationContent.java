/*
 * Base class for push bodies inflated from layout XML. The three constructors are the ones the
 * inflater and code use, subclasses fill themselves from the push intent, and setAvatar gives them
 * a shared way to show the contact's photo.
 */
package com.dalromex.calldirek2.push.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.jalvatra.contacts.ContactsRepository;

/**
 * The body of a push that the push popup shows. It is the root of its own layout
 * (getNotificationLayout), so its children are found in onFinishInflate, and it is then filled
 * from the push's intent.
 */
public abstract class PushNotificationContent extends LinearLayout {

	public PushNotificationContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PushNotificationContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PushNotificationContent(Context context) {
		super(context);
	}

	public abstract void setNotificationContentFromIntent(Intent intent);

	protected abstract int getNotificationLayout();

	/**
	 * Shows the address book's photo of the contact with this name or address, else the unknown
	 * caller's image.
	 */
	protected void setAvatar(ImageView avatar, String displayName) {
		ContactsRepository contacts = VippieApplication.getContactsRepository();
		// The contact is fetched by the display name string; both branches set an image, so the
		// view never keeps an earlier one.
		Bitmap photo = contacts.getContactPhoto(contacts.fetch(displayName, true), null);
		if (photo != null) {
			avatar.setImageBitmap(photo);
		} else {
			avatar.setImageResource(R.drawable.calling_unknown_image);
		}
	}

}
