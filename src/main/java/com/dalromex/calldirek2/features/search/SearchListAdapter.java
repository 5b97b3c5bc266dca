/*
 * Fills search result rows from a list of FoundUser, choosing one of three row layouts by the type
 * given to the constructor. getView inflates a row only when no recycled view is offered and keeps
 * its three child views in a ViewHolder stored as the tag. It then hands the row to the builder
 * for the adapter type, with the mail layout used for any unknown type. Each builder fills the
 * second text line from the first available of full name, phone number, email and country. It then
 * sets the avatar from a thumbnail file or the default icon.
 */
package com.dalromex.calldirek2.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An adapter for list of users found by search. The displayed rows depend
 * on the adapter type.
 * 
 */
public class SearchListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * setEntries keeps this list by reference without copying it, so clearAdapter empties the
	 * caller's list too.
	 */
	private ArrayList<FoundUser> mEntries;
	public static final int TYPE_VIPPIE_ID = 1;
	public static final int TYPE_PHONE_NO = 2;
	public static final int TYPE_MAIL = 3;
	private int adapterType;

	private Context mContext;

	/**
	 * type should be one of the TYPE_ constants; any other value shows rows in the mail layout.
	 */
	public SearchListAdapter(Context context, int type) {
		adapterType = type;
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setEntries(ArrayList<FoundUser> fUsers) {
		mEntries = fUsers;
	}

	@Override
	public int getCount() {
		// The count is zero until setEntries is called, so the list asks for no rows before data
		// arrives.
		return (mEntries != null) ? mEntries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void clearAdapter() {
		if (mEntries != null) {
			mEntries.clear();
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		View result = null;
		// Only a fresh row is inflated and searched for its children; a recycled row already
		// carries its ViewHolder as the tag.
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.search_list_row,
					null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.search_row_avatar);
			holder.firstRow = (TextView) convertView
					.findViewById(R.id.search_first_row);
			holder.secondRow = (TextView) convertView
					.findViewById(R.id.search_second_row);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FoundUser entry = mEntries.get(position);

		switch (adapterType) {
		case TYPE_VIPPIE_ID:
			result = getVippieIDView(mEntries.get(position), convertView, holder);
			break;

		case TYPE_PHONE_NO:
			result = getPhoneNumberView(entry, convertView, holder);
			break;

		case TYPE_MAIL:
			result = getMailView(entry, convertView, holder);
			break;

		default:
			result = getMailView(entry, convertView, holder);
			break;
		}

		return result;
	}

	private View getMailView(FoundUser entry, View convertView,
			ViewHolder holder) {
		holder.secondRow.setText(entry.getEmail());
		// Cleared first, so a recycled row shows no name left from its last user.
		holder.firstRow.setText("");
		// The space joins the two names, so two empty names give " ", which counts as empty after
		// trimming and moves on to the next choice.
		final String fullName = entry.getFirstName() + " " + entry.getLastName();
		// If a name is shown, the second line keeps the email set above. Otherwise the first line
		// stays cleared and the second line takes the phone, email or country.
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.firstRow.setText(fullName);
			holder.firstRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())){
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())){
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}
		// When no avatar file is flagged, the default icon is set explicitly so a recycled row
		// does not keep the previous user's picture.
		if (entry.isFileExist()) {
			final String vippieID = String.valueOf(entry.getLogin());	
			loadAvatarIfFound(vippieID, holder.avatar);
	
		} else {	
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;

	}

	private View getPhoneNumberView(FoundUser entry, View convertView,
			ViewHolder holder) {
		// The phone number goes on the first line, and when there is no full name the fallback
		// repeats it on the second line.
		holder.firstRow.setText(entry.getPhoneNumber());
		final String fullName = entry.getFirstName() + " " + entry.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.secondRow.setText(fullName);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())){
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())){
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}
		if (entry.isFileExist()) {
			final String vippieID = String.valueOf(entry.getLogin());	
			loadAvatarIfFound(vippieID, holder.avatar);		
		} else {
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;
	}

	private View getVippieIDView(FoundUser entry, View convertView,
			ViewHolder holder) {
		// The user name heads the row; the second line follows the same full name, phone, email,
		// country order as the other builders.
		holder.firstRow.setText(entry.getUserName());
		holder.firstRow.setVisibility(View.VISIBLE);
		final String fullName = entry.getFirstName() + " " + entry.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.secondRow.setText(fullName);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())){
			holder.secondRow.setText(entry.getPhoneNumber());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isNullOrEmpty(entry.getEmail())){
			holder.secondRow.setText(entry.getEmail());
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			holder.secondRow.setText(entry.getCountry());
			holder.secondRow.setVisibility(View.VISIBLE);
		}
		if (entry.isFileExist()) {
			final String vippieID = String.valueOf(entry.getLogin());	
			loadAvatarIfFound(vippieID, holder.avatar);			
		} else {
			resetAvatarToDefault(holder.avatar);
		}
		return convertView;
	}
	
	private void loadAvatarIfFound(String vippieID, ImageView avatarView) {
		
			if (!StringUtils.isNullOrEmpty(vippieID)) {
				loadAvatar(vippieID, avatarView);			
			}
	}

	//loads avatar for particular person from sdcard, if not resets to default icon
	private void loadAvatar(String vippieID, ImageView avatarView) {

		try {
			Bitmap av = null;
			// The file name comes from the login, e.g. login 12345 reads 12345_thumbnail.jpg in
			// that folder.
			final String iconPath = "/sdcard/Vippie/avatars/temp/"+vippieID+"_thumbnail.jpg";
			BufferedInputStream buf = new BufferedInputStream(
					new FileInputStream(iconPath));
		
			if (buf != null) {
				av = BitmapFactory.decodeStream(buf);
				buf.close();
			}
			if (av != null) {
				avatarView.setImageBitmap(av);
			}
		} catch (FileNotFoundException e) {
			// A missing file falls back to the default icon; other read errors are only logged.
			resetAvatarToDefault(avatarView);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	protected void resetAvatarToDefault(ImageView avatarView) {
		avatarView.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.ic_list_contact));
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	private static class ViewHolder {
		private TextView firstRow;
		private TextView secondRow;
		private ImageView avatar;
	}

}
