/*
 * Shows the social chat contacts of one account type, Facebook or Google, in a list, and lets the
 * user switch type, search, open a conversation and manage the account. A SocialHubProvider is
 * built with the active type and mHandler. It returns cursors through mProviderListener, which
 * swaps them into the adapter on the UI thread, and it posts roster progress and error codes to
 * mHandler. Every type switch goes through setFacebookAccountType or setGmailAccountType: each
 * updates the header, register area and tab selection, then re-queries, filtering by the search
 * text when that text is non-empty. The provider is released and nulled in onPause and rebuilt in
 * onResume, and the activity listens for contact sync changes to re-query.
 */
package com.dalromex.calldirek2.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.contacts.XmppContactActivity;
import com.dalromex.calldirek2.service.social.AccountProvider;
import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.SocialHubProvider;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppAccount.XmppAccountType;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.jalvatra.util.Log;

public class SocialHubActivity extends Activity implements IOnSyncSocialContactsListener {
	/**
	 * Message codes read from msg.what by mHandler's switch, so the values 0 to 4 must stay
	 * distinct.
	 */
	public static final int FACEBOOK_ROSTER = 0;
	public static final int GMAIL_ROSTER = 1;
	public static final int START_GETTING_ROSTER = 2;
	public static final int SOCIAL_WRONG_CREDINTIONALS = 3;
	public static final int CONNECTION_ERROR = 4;
	
	/**
	 * Item ids for the list's context menu, matched in onContextItemSelected.
	 */
	private static final int MENU_REMOVE_CONTACT = 0;
	private static final int MENU_DELETE_THREAD = 1;

	/**
	 * Facebook is only the starting value; setRightAccoutType, at the end of onCreate, picks the
	 * type from the stored account counts.
	 */
	private XmppAccount.XmppAccountType mActiveAccount = XmppAccountType.FACEBOOK;
	private ImageButton mFacebookButton;
	private ImageButton mGmailButton;
	private RelativeLayout mRegisterArea;
	private ImageButton mRegisterButton;
	private AccountsRegister mAccountRegister;
	private ImageButton mMore;
	private ImageView mSocialHostLogo;
	private CursorAdapter mAdapter;
	private SocialHubProvider mProvider;
	private ListView mListView;
	private EditText mShearchInput;
	/**
	 * Holds the last search text, but every re-query reads the EditText directly rather than this
	 * field.
	 */
	private String mFilter;
	private TextView mTitleBar;
	private Context mContext;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sh_contacts);

		mContext = this;

		mFacebookButton = (ImageButton) findViewById(R.id.sh2_contacts_filter_facebook);
		mGmailButton = (ImageButton) findViewById(R.id.sh2_contacts_filter_gmail);
		mRegisterArea = (RelativeLayout) findViewById(R.id.sh2_contacts_register_area);
		mRegisterButton = (ImageButton) findViewById(R.id.sh2_contacts_register);
		mSocialHostLogo = (ImageView) findViewById(R.id.sh2_host_logo);
		mProgressBar = (ProgressBar) findViewById(R.id.sh2_contacts_progress);
		mMore = (ImageButton) findViewById(R.id.sh2_messages_more);
		
		// The handler is passed in so the provider can post roster and error codes, and the
		// listener is set at once so its cursors reach the adapter.
		mProvider = new SocialHubProvider(mActiveAccount, mHandler);
		mProvider.setListener(mProviderListener);

		mAccountRegister = new AccountsRegister(this, this, mHandler);

		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Registration follows the type on screen; a type other than these two does
				// nothing.
				if (mActiveAccount.equals(XmppAccountType.FACEBOOK))
					mAccountRegister.registerFacebookAccount();
				else if (mActiveAccount.equals(XmppAccountType.GOOGLE))
					mAccountRegister.registerGmailAccount();

			}
		});

		// Starts with no cursor; rows appear once the provider answers a request through
		// mProviderListener.
		mAdapter = new SocialHubAdapter(this, null, mProvider);
		mListView = (ListView) findViewById(R.id.sh2_contacts_list);

		if (mListView != null) {
			registerForContextMenu(mListView);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					CursorAdapter cadapter = (CursorAdapter) parent
							.getAdapter();
					// A CursorAdapter's getItem returns its cursor moved to that position, so
					// fromCursor reads the tapped row.
					Cursor c = (Cursor) cadapter.getItem(position);
					HubContact hubContact = HubContactDAO
							.fromCursor(c);

					final Intent intent = new Intent(SocialHubActivity.this,
							SocialHubMessagesActivity.class);
					intent.putExtra(SocialHubMessagesActivity.EXTRA_CONTACT, hubContact);
					startActivity(intent);
				}
			});
		}

		mShearchInput = (EditText) findViewById(R.id.sh2_contacts_search);

		if (mShearchInput != null) {

			mShearchInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Queries run only while the field has focus, so text set from code without
					// focus starts no query. Empty text lists every contact of the active type;
					// text such as "an" asks for a filtered list.
					if (mShearchInput.isFocused()) {
						mFilter = s.toString();
						if (mFilter.equals(""))
							mProvider.requestHubContacts(mActiveAccount);
						else
							mProvider.requestFilteredContacts(mFilter,
									mActiveAccount);
					}
				}
			});

			mShearchInput
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mFilter = mShearchInput.getText().toString();
							}
						}
					});
			
			// This runs only when the search field exists, so without that field the tab and more
			// buttons get no click handlers.
			setBarsListeners();
		}

		// Connect comes before setRightAccoutType, which reads account counts from the provider
		// and issues the first contact request.
		mProvider.connect();
		
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addSocialContactListener(this);
		setRightAccoutType();
	}

	@Override
	protected void onResume() {
		
		// onPause nulls the provider, so each resume after a pause builds and connects a new one
		// for the current type. The first resume after onCreate keeps the existing provider.
		if (mProvider == null) {
			mProvider = new SocialHubProvider(mActiveAccount, mHandler);
			mProvider.connect();
		}

		mProvider.setListener(mProviderListener);
		
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addSocialContactListener(this);
		
		// Re-queries with the current search text so the list matches what the field shows.
		if (mShearchInput.getText().toString().equals(""))
			mProvider.requestHubContacts(mActiveAccount);
		else
			mProvider.requestFilteredContacts(mShearchInput.getText()
					.toString(), mActiveAccount);

		NotificationHelper.clearSocialHubMessageNotification(this);

		Log.d("Czy jest XMPP = true");
		System.out.println("Czy jest XMPP = true");
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		// While the activity is paused no provider exists; onResume recreates it.
		if (mProvider != null) {
			mProvider.release();
			mProvider = null;
		}
		
		// Removed here because notifyContactChanged calls mProvider, which stays null until
		// onResume.
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeSocialContactListener(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The provider is usually already released by onPause; the null check avoids a second
		// release.
		if (mProvider != null) {
			mProvider.release();
			mProvider = null;
		}

		unregisterForContextMenu(mListView);
		// Closes the list's cursor.
		mAdapter.changeCursor(null);
		
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeSocialContactListener(this);

		super.onDestroy();
	}

	/**
	 * This field is initialised during construction on the UI thread, so messages run there and
	 * may touch views. Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case FACEBOOK_ROSTER:
				// A finished roster refreshes the view only when it belongs to the active type.
				// For example, a Gmail roster that arrives while Facebook is shown only hides the
				// progress bar.
				if (mActiveAccount.equals(XmppAccountType.FACEBOOK))
					setFacebookAccountType();
				mProgressBar.setVisibility(View.GONE);
				break;

			case GMAIL_ROSTER:
				if (mActiveAccount.equals(XmppAccountType.GOOGLE))
					setGmailAccountType();
				mProgressBar.setVisibility(View.GONE);
				break;

			case START_GETTING_ROSTER:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case SOCIAL_WRONG_CREDINTIONALS:
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(
						mContext,
						getResources().getString(
								R.string.xmpp_wrong_credintionals),
						Toast.LENGTH_SHORT).show();
				break;
			// This is the last case, so leaving out a break changes nothing.
			case CONNECTION_ERROR:
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(
						mContext,
						getResources().getString(
								R.string.xmpp_connection_error),
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}
	});

	/**
	 * Cursors may arrive off the UI thread, so both request callbacks hand them to changeCurrsor,
	 * which posts the swap to the UI thread.
	 */
	private SocialHubProvider.ISocialProviderListener mProviderListener = new SocialHubProvider.ISocialProviderListener() {

		@Override
		public void onHubContactsRequested(Cursor cursor) {
			changeCurrsor(cursor);
		}

		@Override
		public void onFilteredContactsRequested(Cursor cursor) {
			changeCurrsor(cursor);
		}

		private void changeCurrsor(final Cursor cursor) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// changeCursor closes the cursor it replaces, so older query results are
					// released.
					mAdapter.changeCursor(cursor);
				}
			});
		}

		@Override
		public void onConnectionError(final XmppAccount account,
				final XmppError error) {

			runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(), error.toString(),
							Toast.LENGTH_LONG).show();
				}

			});

		}
	};

	/**
	 * Selects the tab matching the given view id and clears the other one; any other id changes
	 * nothing.
	 */
	private void setBottomButtonSelected(int id) {
		switch (id) {
		case R.id.sh2_contacts_filter_facebook:
			mFacebookButton.setSelected(true);
			mGmailButton.setSelected(false);
			break;
		case R.id.sh2_contacts_filter_gmail:
			mFacebookButton.setSelected(false);
			mGmailButton.setSelected(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Facebook wins when it has any account, then Gmail. With neither, Facebook is shown together
	 * with its register area. For example, counts of 0 and 2 select Gmail.
	 */
	private void setRightAccoutType() {
		if (mProvider != null) {
			int facebookAccounts = mProvider.getFacebookAccountsCount();
			int gmailAccounts = mProvider.getGmailAccountsCount();

			Log.d(String.format(
					"xxxA AccountType Facebook= %s  Gmail= %s", facebookAccounts,
					gmailAccounts));

			if (facebookAccounts > 0)
				setFacebookAccountType();
			else if (gmailAccounts > 0){
				setGmailAccountType();
			}
			else
				setFacebookAccountType();
		}
	}
	
	private void setFacebookAccountType() {

		if (mProvider != null) {
			mActiveAccount = XmppAccountType.FACEBOOK;

			// The register prompt shows only when no Facebook account exists.
			mRegisterArea.setVisibility(mProvider.getFacebookAccountsCount() > 0 ? View.GONE
					: View.VISIBLE);
			mSocialHostLogo.setBackgroundResource(R.drawable.icon_fb_small);
			mRegisterButton
					.setBackgroundResource(R.drawable.tell_facebook);

			// The provider's type is set before the request below, so the query runs for the new
			// type.
			mProvider.setAccountType(mActiveAccount);
			setBottomButtonSelected(R.id.sh2_contacts_filter_facebook);

			if (mShearchInput.getText().toString().equals(""))
				mProvider.requestHubContacts(mActiveAccount);
			else
				mProvider.requestFilteredContacts(mShearchInput.getText()
						.toString(), mActiveAccount);
			Log.d("xxxA Ustawiono Facebook jako konto!");
		} else
			Log.d("xxxA Provider is null!");
	}

	private void setGmailAccountType() {

		if (mProvider != null) {
			mActiveAccount = XmppAccountType.GOOGLE;

			mProvider.setAccountType(mActiveAccount);

			// The register area is visible only when there is no Gmail account.
			mRegisterArea.setVisibility(mProvider.getGmailAccountsCount() > 0 ? View.GONE
					: View.VISIBLE);
			mRegisterButton.setBackgroundResource(R.drawable.tell_chat);
			mSocialHostLogo.setBackgroundResource(R.drawable.icon_gtalk_small);

			setBottomButtonSelected(R.id.sh2_contacts_filter_gmail);

			if (mShearchInput.getText().toString().equals(""))
				mProvider.requestHubContacts(mActiveAccount);
			else
				mProvider.requestFilteredContacts(mShearchInput.getText()
						.toString(), mActiveAccount);
			Log.d("xxxA Ustawiono Gmail jako konto!");
		} else
			Log.d("xxxA Provider is null!");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both items are offered for every row, in group 0 with order 0.
		menu.add(0, MENU_REMOVE_CONTACT, 0, getResources().getString(
				R.string.sh_remove_contact));
		menu.add(0, MENU_DELETE_THREAD, 0, getResources().getString(
				R.string.sh_delete_thread));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position is the long-pressed row, which is available because onCreate registered
		// the list for context menus.
		Cursor c = (Cursor) mAdapter.getItem(info.position);
		HubContact hubContact = HubContactDAO.fromCursor(c);

		// This uses mProvider, which is non-null only between onResume and onPause.
		if (item.getItemId() == MENU_REMOVE_CONTACT)
			mProvider.removeContact(hubContact);

		else if (item.getItemId() == MENU_DELETE_THREAD)
			mProvider.deleteMessageThread(hubContact);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.social_hub, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every option item is reported as handled without any action, so no default handling
		// runs.
		return true;
	}

	private void setBarsListeners() {
		mFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the tab that is already active does nothing, which avoids a repeated
				// query.
				if (mActiveAccount != XmppAccountType.FACEBOOK)
					setFacebookAccountType();
			}
		});

		mGmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActiveAccount != XmppAccountType.GOOGLE)
					setGmailAccountType();
			}
		});

		mMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialHubActivity.this.showMoreOptions();
			}
		});
	}

	private void showMoreOptions() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.tab_label_more);

		// Index 0 edits the stored account of the active type and index 1 removes it, so the order
		// of the social_more_options array must match these cases.
		builder.setItems(R.array.social_more_options,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							// The account for the active type is looked up from the database; if
							// none is stored, the edit dialog is skipped.
							final SQLiteDatabase db = VippieDatabase
									.getDatabase();
							final XmppAccount account = AccountDAO
									.getAccountByType(db, mActiveAccount);
							if (account != null && mAccountRegister != null)
								mAccountRegister.handleEditAccount(account);

							break;
						case 1:
							// switch to the other account, then remove the current one
							RemoveAccount removeAccount = new RemoveAccount();
							// The view switches to the other type first, then the account being
							// left is removed by type off the UI thread.
							if (mActiveAccount
									.equals(XmppAccountType.GOOGLE)) {
								setFacebookAccountType();
								removeAccount.execute(new XmppAccountType[] { XmppAccountType.GOOGLE });
							} else {
								setGmailAccountType();
								removeAccount.execute(new XmppAccountType[] { XmppAccountType.FACEBOOK });
							}

							break;

						default:
							break;
						}
					}
				});
		builder.show();
	}

	/**
	 * Request code 101 must match the case in onActivityResult, which expects "contact" and
	 * "account" extras in the result.
	 */
	private void launchAddXmppContact() {

		final Intent intent = new Intent(this, XmppContactActivity.class);

		XmppContactActivity.setupStartIntent(intent, 101);

		intent.putExtra("choose.account", true);

		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A provider is created only for an OK result and is released after the switch, even
			// when the request code is unknown.
			AccountProvider provider = new AccountProvider();
			switch (requestCode) {

			case 101:

				final XmppContact xmppContact = (XmppContact) data
						.getParcelableExtra("contact");

				final XmppAccount account = (XmppAccount) data
						.getSerializableExtra("account");

				Log.d(String.format("XMPP adding contact: %s", xmppContact));
				provider.addContact(account, xmppContact);
				break;
			}
			provider.release();
		}
	}

	/**
	 * Runs the database lookup and the account removal on a background thread; only params[0] is
	 * read, and a missing account is skipped.
	 */
	private class RemoveAccount extends
			AsyncTask<XmppAccountType, Void, Void> {

		@Override
		protected Void doInBackground(XmppAccountType... params) {
			final SQLiteDatabase db = VippieDatabase.getDatabase();
			final XmppAccount account = AccountDAO.getAccountByType(db,
					params[0]);

			if (account != null)
				XmppManager.getInstance().removeAccount(account);

			return null;
		}

	}

	/**
	 * Called on contact sync changes; it re-queries with the current search text, the same way
	 * onResume does, and relies on mProvider being non-null.
	 */
	@Override
	public void notifyContactChanged(String vippieNumber) {
		if (mShearchInput.getText() != null && !mShearchInput.getText().toString().equals(""))
			mProvider.requestFilteredContacts(mShearchInput.getText()
					.toString(), mActiveAccount);
		else
			mProvider.requestHubContacts(mActiveAccount);
			
	}

}
