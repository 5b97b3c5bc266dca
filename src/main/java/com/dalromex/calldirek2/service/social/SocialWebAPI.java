package com.dalromex.calldirek2.service.social;

import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.settings.AndroidSettings;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles up to 3rd party social login servers communication layer via REST APi
 */
public class SocialWebAPI {
	private final SQLiteDatabase mDb;
	private final XmppAccount account;

	private final String linkWebAPI  = "https://social.service.example";

	private final String linkContactsAPI = linkWebAPI + "/contacts.ashx";
	private final String linkRegisterSocialUser = linkWebAPI + "/sn.ashx";

	/**
	 * Holds the contacts put into the most recently built array. It is cleared on each build, and
	 * updateMarkValues() walks it after every send that the server answered.
	 */
	List<HubContact> contactsSentList;

	public SocialWebAPI(SQLiteDatabase db, XmppAccount account) {
		mDb = db;
		this.account = account;

		contactsSentList = new LinkedList<>();
	}

	/**
	 * Sends xmpp compatible social contacts to server
	 */
	public String sendSocialContactsToServer() {

		// Passing true sends every stored contact of this account and records each one, so the
		// mark update after the send covers all of them.
		String contactsString   = createXmppContactsJsonArray(true).toString();

		return sendSocialContactsToServer(contactsString);
	}

	/**
	 * Sends only one contact JSON to server The same procedure as with sending
	 * social contacts, but its JSON array with one row
	 *
	 * @param contact
	 *            {@link XmppContact} object
	 *
	 * @return server response or error code
	 */
	public String sendSingleSocialContactToServer(XmppContact contact) {
		JSONArray jarray = new JSONArray();

		try {
			JSONObject jobject = new JSONObject();
			jobject.put("sid", contact.getUri());
			jobject.put("mark", contact.getMark());
			jobject.put("os", "and");
			jarray.put(jobject);
		} catch (Exception e) {
			Log.e("Problem with create XmppContact JSON format");
		}

		// Only this contact is recorded, so the send marks it alone, and only when it went into
		// the array and the server got it.
		contactsSentList.clear();
		if (jarray.length() > 0) {
			contactsSentList.add(new HubContact(contact.getUri().getUriString()));
		}
		String result = sendSocialContactsToServer(jarray.toString());
		Log.d("Sent single contact to server");

		return result;
	}

	private String sendSocialContactsToServer(String contactsString) {
		Log.d(String.format("xxxA host=%s, accountID=%s, contacts=%s", account.getHost(), account.getId(), contactsString));
		// Returned unchanged when reading settings throws; a failed request gives null.
		String response = "001";
		List<NameValuePair> nameValuePairs = new ArrayList<>(4);

		try {
			Settings settings = VippieApplication.getSettings();

			nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("cl", contactsString));
			// The value is "google", "facebook" or "custom", taken from the account host.
			nameValuePairs.add(new BasicNameValuePair("sm", getHostParametr()));

			FastPostHttp http = new FastPostHttp();

			try {
				response = http.request(nameValuePairs, linkContactsAPI);
				// Only contacts that reached the server are marked as sent.
				if (response != null) {
					updateMarkValues();
				}
				VippieApplication.getSipManager().getSipContactsSynchronizationManager().synchronizeSocialContacts(response);
			} catch (Exception e) {
				Log.e("SipContactsSynchronizationManager request error: " +  e);
			}
		} catch (Exception e) {
			Log.e(e);
		}

		Log.d(String.format("xxxA SentXmppContacts %s with response %s", contactsString, response));
		Log.d("xxxA Start change Mark values!");
		
		return response;
	}

	/**
	 * Account complete login data to server (login, password and host)
	 *
	 * @return status code
	 */
	public String sendSocialLoginToServer() {
		return sendOrRemoveSocialLogin("register");
	}

	/**
	 * Message to remove loginData and xmpp accounts from server
	 *
	 * @return status code
	 */
	public String removeSocialLoginFromServer() {
		Log.d("Remove xmpp account from WebAPI " + account.getJid());
		return sendOrRemoveSocialLogin("unregister");
	}

	private String sendOrRemoveSocialLogin(String actionCode) {
		AndroidSettings settings = VippieApplication.getSettings();
	
		String login  = settings.getUserName();
		String psswd  = settings.getPassword();
		String response = "001";
		String host = getHostParametr();
		
		// Custom hosts never reach the server; the caller gets "custom" instead of a status code.
		if (host.equals("custom")) {
			response = "custom";

		} else {
			List<NameValuePair> values = null;
			
			try {
				
				// Register sends sid and sn before the four common fields. Unregister sends only
				// l, p, sns and a.
				if (actionCode.equals("register")) {
					values = new ArrayList<>(6);
					values.add(new BasicNameValuePair("sid", account.getLogin()));
					values.add(new BasicNameValuePair("sn", account.getName()));
				} else {
					values =  new ArrayList<>(4);
				}
				
				values.add(new BasicNameValuePair("l", login));
				values.add(new BasicNameValuePair("p", psswd));
				
				values.add(new BasicNameValuePair("sns", host));
				values.add(new BasicNameValuePair("a", actionCode));

				FastPostHttp http = new FastPostHttp();
				response = http.request(values, linkRegisterSocialUser);
			} catch (Exception e) {
				Log.e("XmppSendOrRemoveLogin request error: " + e);
			}	
			
			// values stays null only when the failure happens before the list is created.
			if (values != null) {
				Log.d(String.format("SendOrRemoveLogin(%s) sns=%s to/from server with result %s",
						actionCode, host, response));
			}else {
				Log.d(String.format("SendOrRemoveLogin(%s) SID=%s from server with result %s",
						actionCode, account.getLogin(), response));
			}
		}
		
		return response;
	}

	/**
	 * Creates JSON array with social contacts to push them server
	 *
	 * @param allContacts
	 *            if we send all contatcs or only those with Mark = 0
	 * @return JSON array with one or more social contacts
	 */

	private JSONArray createXmppContactsJsonArray(boolean allContacts) {
		// Clears contactsSentList before filling it. An account without contacts yields "[]" and
		// an empty list.
		JSONArray jarray = new JSONArray();
		List<HubContact> contacts = HubContactDAO.getContactsByAccountID(mDb, account.getId());
		contactsSentList.clear();

		if (allContacts) {
			for (HubContact c : contacts) {
				jarray.put(createXmppContactJson(c));
				contactsSentList.add(c);
			}
		} else {
			for (HubContact c : contacts) {
				if (c.getMark()==0) {
					jarray.put(createXmppContactJson(c));
					contactsSentList.add(c);
				}
			}
		}

		return jarray;
	}
	
	/**
	 * Creates only one JSON object with social contact
	 * 
	 * @param contact {@link HubContact} object to be processed
	 * @return 	one JSON object
	 */
	private JSONObject createXmppContactJson(HubContact contact) {
		// A failed put is only printed, and the partly filled object is still returned.
		JSONObject json = new JSONObject();
		
		try {
			json.put("sid", contact.getJid());
			json.put("mark", contact.getMark());
			json.put("os", "and");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	private String getHostParametr() {
		Log.d("xxxA Host is = " + account.getHost());
		// Exact, case-sensitive match: "gmail.com" gives "google", "facebook.com" gives
		// "facebook", and anything else, such as "mail.gmail.com", gives "custom".
		return account.getHost().equals("gmail.com") ? "google" : account.getHost().equals("facebook.com") ? "facebook" : "custom";
	}

	private void updateMarkValues() {
		// An empty list means nothing was recorded, so no rows are written. A failed update is
		// logged and the loop goes on.
		if (contactsSentList != null && contactsSentList.size()>0) {

			for (HubContact c : this.contactsSentList){
				boolean result = HubContactDAO.updateMarkValue(mDb, account, c.getJid());
				if (!result) {
					Log.w(String.format("Error while changing Mark value in %s", c.getJid()));
				}
			}
		}
	}
}
