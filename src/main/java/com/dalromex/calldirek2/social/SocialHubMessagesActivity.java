/*
 * Shows and sends the XMPP messages of one social hub contact. The contact comes from the
 * EXTRA_CONTACT intent extra, read in onNewIntent both at creation and on later intents. onResume
 * asks the SocialHubMessagesProvider to open that contact's conversation, and the provider answers
 * through mListener, which swaps the fetched cursor into the list adapter on the UI thread.
 * onPause detaches the cursor, so each resume fetches again, and onDestroy releases the provider.
 * Sending goes through the application's XMPP message sender only when the provider reports the
 * contact's account as registered, and a long press on a message offers copy or delete.
 */
package com.dalromex.calldirek2.social;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.contacts.CustomActivityTitle;
import com.dalromex.calldirek2.messages.ViewEnableController;
import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.SocialHubMessage;
import com.dalromex.calldirek2.service.social.SocialHubMessagesProvider;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.dalromex.calldirek2.widget.SendingIndicator;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class SocialHubMessagesActivity extends ListActivity {

	/**
	 * Intent key for the serialized HubContact whose conversation is shown.
	 */
	public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

	/**
	 * Item ids of the message context menu, matched in onMenuItemSelected.
	 */
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_COPY = 2;

	private TextView mMessage;
	private ImageButton mMessageSendButton;
	private LinearLayout mMessageView;
	
	private EditText mMessageEditText;

	private SocialHubMessagesAdapter mAdapter;
	private HubContact mContact;
	private SocialHubMessagesProvider mProvider;

	private ImageButton mEmote;

	private ImageButton mAttachments;

	private TextView mPresence;
	private CustomActivityTitle mActivityTitle;

	private LinearLayout mContactInputPanel;

	private ViewEnableController mViewEnableController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messages);
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
		initViews();
		mProvider = new SocialHubMessagesProvider();
		// The listener is set before onResume opens any conversation, so the first fetch result
		// reaches it.
		mProvider.setListener(mListener);
		registerForContextMenu(getListView());

		// Reads the launching intent here because mContact must be set before onResume uses it.
		onNewIntent(getIntent());
	}

	private void initViews() {
		mMessage = (TextView) findViewById(R.id.messages_message);

		mMessageSendButton = (ImageButton) findViewById(R.id.btn_message_send);

		mMessageView = (LinearLayout) findViewById(R.id.messages_message_view);
		mMessageSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String messageText = mMessageEditText.getText().toString();
				// Empty input is ignored without any message to the user.
				if ((messageText == null) || (messageText.length() == 0)) {
					//message empty nothing send
					return;
				}
				
				// Registration is checked per account id; when it is not registered a toast is
				// shown and the typed text is kept.
				if (!mProvider.isRegistered(mContact.getAccountId())) {
					showXmppAccountNotConnectedError();
				} else {
					VippieApplication.getXmppMessageSender().send(mContact.getJid(), messageText, mContact.getAccountId());
					// Only after handing the text to the sender is the input cleared and the
					// keyboard hidden.
					updateViewsAfterMessageSend();
				}
			}
		});

		mMessageEditText = (EditText) findViewById(R.id.edt_message_content);

		mViewEnableController = new ViewEnableController(mMessageSendButton);
		mViewEnableController.addMonitoredView(mMessageEditText);
		
		mAdapter = new SocialHubMessagesAdapter(this);
		setListAdapter(mAdapter);

		mActivityTitle = new CustomActivityTitle(findViewById(R.id.activity_title_panel_messages));
		
		
		mContactInputPanel = (LinearLayout) findViewById(R.id.contact_input_panel);
		// This screen uses text only, so the contact input panel, emoticon picker, attachments
		// button and typing indicator are hidden.
		mContactInputPanel.setVisibility(View.GONE);
		
		mPresence = (TextView) findViewById(R.id.activity_title_presence);


		mEmote = (ImageButton) findViewById(R.id.btn_message_toggle_emot_icons_picker);
		mEmote.setVisibility(View.GONE);

		mAttachments = (ImageButton) findViewById(R.id.btn_message_add_att);
		mAttachments.setVisibility(View.GONE);
		
		SendingIndicator indicator =  (SendingIndicator) findViewById(R.id.activity_title_typing);
		indicator.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loading text stays until the fetch callback replaces or hides it.
		setMessage(R.string.msg_loading);

		openConversation();

		mPresence.setText(mContact.getPresenceText());

		NotificationHelper.clearSocialHubMessageNotification(getApplicationContext());
	}

	private void openConversation() {
		mProvider.openConversation(mContact);
	}

	private void setMessageView(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.GONE;
		mMessageView.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		if (mAdapter != null) {
			// changeCursor closes the old cursor, so the list holds no open cursor while paused.
			mAdapter.changeCursor(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mProvider != null) {
			// Set to null so a repeated onDestroy does not release twice.
			mProvider.release();
			mProvider = null;
		}

		super.onDestroy();
	}

	private SocialHubMessagesProvider.IMessageProviderListener mListener = new SocialHubMessagesProvider.IMessageProviderListener() {

		@Override
		public void onConversationFetch(HubContact contact, Cursor cursor) {
			// Results for any other contact are closed unused. The callback may run off the UI
			// thread, so views are updated through runOnUiThread.
			if (mContact.equals(contact)) {
				final Cursor msgCursor = cursor;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateMessage(msgCursor);
						mAdapter.changeCursor(msgCursor);
					}

					private void updateMessage(Cursor cursor) {
						// A null or empty cursor shows the empty-list text and the message view;
						// any rows hide both.
						if (cursor == null || cursor.getCount() == 0) {
							setMessage(R.string.messages_empty_list);
							setMessageView(true);
						} else {
							setMessage(0);
							setMessageView(false);
						}
					}
				});
			} else if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		public void onPresenceChanged(HubContact contact, XmppPresence presence) {
			// Only the open conversation's contact sets the title icon.
			if (!mContact.equals(contact)) {
				return;
			}
			// The icon id is computed on the callback's thread; only the view change runs on the
			// UI thread.
			final int iconResId = XmppPresence.getIconForPresence(presence.getPresence());
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mActivityTitle.setIcon(iconResId);
				}
			});
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// On the first call mContact is null, and by the equals contract a contact never equals
		// null, so the title is always set then. An intent for the same contact changes nothing
		// here, though onResume still fetches again.
		HubContact contact = (HubContact) intent.getSerializableExtra(EXTRA_CONTACT);
		
		if (!contact.equals(mContact)) {
			Log.d("MessagesActivity: Loading messages for addres: " + contact.getJid());
			
			mContact = contact;
			setupViews();
		}
		
		Log.v(String.format("MessagesActivity address: %s ", contact.getJid()));
	}

	private void setupViews() {

		if (mContact.getName() != null) {
			mActivityTitle.setTitle(mContact.getName());
		} else {
			mActivityTitle.setTitle(mContact.getJid());
		}
		
		int presence = mContact.getPresence();
		final int iconResId = XmppPresence.getIconForPresence(presence);
		mActivityTitle.setIcon(iconResId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;

		// Menu info that is not from the list gives no menu.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(e);
			return;
		}

		// Copy and delete act on the long-pressed message, resolved later from the menu info
		// position.
		menu.setHeaderTitle(mContact.getName());

		menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Items without adapter menu info do not come from the message list and get the default
		// handling.
		if (info == null) {
			return super.onMenuItemSelected(featureId, item);
		} else {
			// CursorAdapter.getItem returns the adapter's cursor moved to that row, which is
			// decoded into a message.
			Cursor cursor = (Cursor) mAdapter.getItem(info.position);
			SocialHubMessage entry = SocialHubMessage.fromCursor(cursor);
			switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				
				mProvider.deleteMessage(entry.getMessage());				
				handled = true;
				break;
			case MENU_ITEM_COPY:
				
				copyMessageToClipboard(entry.getMessage());
				handled = true;
				break;
			default:
				handled = super.onMenuItemSelected(featureId, item);
			}
		}

		return handled;
	}
	
	private void copyMessageToClipboard(Message message) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies only the message body text.
		clipboard.setText(message.getBody());
	};

	/**
	 * Takes a string resource id; 0 hides the status text instead of showing one.
	 */
	protected void setMessage(int message) {
		if (message == 0) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
			mMessage.setText(message);
		}
	}
	
	private void updateViewsAfterMessageSend() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard and clears the input after a send.
		imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
		mMessageEditText.setText("");
	}
	
	private void showXmppAccountNotConnectedError() {
		int errorMsgResId = R.string.xmpp_not_registered_error;
		Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
		toast.show();
	}
}
