/*
 * Renders the social hub list from a cursor of hub contacts, where each row is either an account
 * label or a contact. getItemViewType decodes the row at a position to pick one of two layouts.
 * newView inflates the matching layout and caches its child views in a holder stored as the view's
 * tag, and bindView fills that holder from the decoded HubContact. Contact rows that carry a
 * vippie number get an actions icon that opens a popup for a free call, a video call or a message
 * to a SIP URI built for that number. Label rows show the account name and the provider's current
 * login state for that account.
 */
package com.dalromex.calldirek2.social;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.SocialHubProvider;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.sip.SipServersManager;
import com.dalromex.calldirek2.ui.UIHelper;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class SocialHubAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	
	/**
	 * Supplies the login state per account id for label rows.
	 */
	private SocialHubProvider mProvider;
	
	/**
	 * Used for string resources, the database-backed popup context and the actions popup inflater.
	 */
	private Context mContext;

	/**
	 * With two view types the list recycles contact rows only into contact rows and label rows
	 * only into label rows, so the holder casts in bindView hold.
	 */
	private final static int VIEW_TYPE_COUNT = 2;

	private final static int VIEW_TYPE_CONTACT = 0;
	
	private final static int VIEW_TYPE_LABEL = 1;

	public SocialHubAdapter(Context context, Cursor c, SocialHubProvider provider) {
		super(context, c);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProvider = provider;
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;

		// getItemViewType is given the cursor's current position, so the cursor it repositions
		// ends up on the same row.
		int type = getItemViewType(cursor.getPosition());

		switch (type) {
		case VIEW_TYPE_CONTACT:
			view = newContactView();
			break;
		case VIEW_TYPE_LABEL:
			view = newLabelView();
			break;
		default:
			// Reached only if getItemViewType returns something other than the two declared types.
			throw new IllegalStateException("Unsupported type");
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		HubContact contact = HubContactDAO.fromCursor(cursor);

		int type = getItemViewType(cursor.getPosition());

		switch (type) {
		case VIEW_TYPE_CONTACT:
			// Tag set in newContactView; newView picked that layout by the same type test.
			ViewHolder holder = (ViewHolder)view.getTag();
			bindContactView(holder, contact);
			break;
		case VIEW_TYPE_LABEL:
			bindLabelView(view, contact);
			break;
		default:
			throw new IllegalStateException("Unsupported type");
		}
	}

	private void bindContactView(ViewHolder holder, HubContact contact) {
		// Falls back to the jid when the contact has no name.
		String name;
		if (contact.getName() != null) {
			name = contact.getName();
		} else {
			name = contact.getJid();
		}
		
		// Unread messages are shown as a count after the name in bold, e.g. 3 unread gives "name
		// (3)"; zero or fewer resets the typeface to normal, which recycled rows need.
		if (contact.getUnreadMessagesCount() > 0) {
			holder.getName().setText(name + " (" + contact.getUnreadMessagesCount() + ")");
			holder.getName().setTypeface(null, Typeface.BOLD);
		} else {
			holder.getName().setText(name);
			holder.getName().setTypeface(null, Typeface.NORMAL);
		}

		holder.getPresenceText().setText(contact.getPresenceText());

		holder.getPresence().setImageResource(getPresenceStatusIcon(contact.getPresence()));
		
		// Without a vippie number the actions area is hidden, so no popup can be opened for this
		// row.
		if (contact.getVippieNumber() == null) {
			holder.getmVippieActionsArea().setVisibility(View.GONE);
		} else {
			holder.getmVippieActionsArea().setVisibility(View.VISIBLE);
			// Looks up the phone number mapped to this vippie number. When a row exists, its
			// prepared form becomes the display name of the SIP URI; otherwise the contact's name
			// is kept.
			SQLiteDatabase db = VippieDatabase.getDatabase();
			String sql = "SELECT phone_number AS number FROM vippie_numbers WHERE vippie_number = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { contact.getVippieNumber() });
			String contactName = contact.getName();
			if (cursor.moveToFirst()) {
				contactName = SipContactsSynchronizationManager.prepareNumber(cursor.getString(cursor.getColumnIndex("number")));
			}
			// Closed before the URI is built, since only the first row's number is used.
			cursor.close();
			// Listeners are reattached on every bind, so a recycled row always targets the URI of
			// the contact it now shows.
			setupVippieActionsListeners(mContext, holder.getmVippieActions(), holder.getmVippieActionsArea(),
					SipUri.create(contact.getVippieNumber(), 
					SipServersManager.getServerForLogin(contact.getVippieNumber()),
					contactName, ""));
		}

		// Avatar bytes are decoded on every bind; contacts without an avatar get the default list
		// icon.
		if (contact.getAvatar() != null) {
			holder.getAvatar().setImageBitmap(createBitmap(contact.getAvatar()));
		} else {
			holder.getAvatar().setImageResource(R.drawable.ic_list_contact);
		}
	}
	
	/**
	 * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which leaves the
	 * avatar image empty.
	 */
	private Bitmap createBitmap(byte[] avatar) {
		return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
	}

	private void bindLabelView(View view, HubContact contact) {
		SeparatorViewHolder holder = (SeparatorViewHolder) view.getTag();

		TextView separator = holder.getSeparator();
		// A separator equal to the PREDEFINED account type's name is shown as empty text; any
		// other value is shown as is.
		if (contact.getAccountSeparator().equals(XmppAccount.XmppAccountType.PREDEFINED.name())) {
			separator.setText("");
		} else {
			separator.setText(contact.getAccountSeparator());
		}

		TextView conState = holder.getConnectionState();
		// The provider is asked on every bind, so rebinding a label row refreshes its login state.
		XmppManager.XmppLoginState loginState = mProvider.getConnectionState(contact.getAccountId());
		String state = getLoginState(loginState);
		conState.setText(state);
	}

	private View newContactView() {
		// The holder caches each child view once, so binding needs no view lookups.
		View view = mInflater.inflate(R.layout.contacts_list_row, null);

		ViewHolder holder = new ViewHolder();
		holder.setAvatar((ImageView) view.findViewById(R.id.contacts_row_icon_type));
		holder.setName((TextView) view.findViewById(R.id.contacts_row_name));
		holder.setPresenceText((TextView) view.findViewById(R.id.contacts_row_presence));
		holder.setPresence((ImageView) view.findViewById(R.id.contacts_row_status_icon));
		holder.setVippieActionsArea((LinearLayout) view.findViewById(R.id.contacts_actions_clicable));
		holder.setVippieActions((ImageView) view.findViewById(R.id.contacts_actions));

		view.setTag(holder);

		return view;
	}

	private View newLabelView() {
		View view = mInflater.inflate(R.layout.sh_account_separator, null, false);

		TextView separator = (TextView) view.findViewById(R.id.main_text);
		TextView connState = (TextView) view.findViewById(R.id.additional_text);

		SeparatorViewHolder holder = new SeparatorViewHolder();
		holder.setSeparator(separator);
		holder.setConnectionState(connState);

		view.setTag(holder);

		return view;
	}

	@Override
	public final int getItemViewType(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		HubContact contact = HubContactDAO.fromCursor(cursor);
		return contact.getType() == HubContact.ElementType.LABEL ? VIEW_TYPE_LABEL : VIEW_TYPE_CONTACT;
	}
	
	@Override
	public final int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	private int getPresenceStatusIcon(int presence) {
		return XmppPresence.getIconForPresence(presence);
	}
	
	/**
	 * Maps a login state to its display string. A null state and CONNECTION_ERROR share the error
	 * text, and any state not listed falls back to the disconnected text.
	 */
	private String getLoginState(XmppManager.XmppLoginState loginState) {
		Resources res = mContext.getResources();
		String message = null;

		int msgId;
		if (loginState == null) {
			msgId = R.string.xmpp_connection_error;
		} else {
			switch (loginState) {
			case CONNECTING:
				msgId = R.string.xmpp_connecting;
				break;
			case CONNECTED:
				msgId = R.string.xmpp_connected;
				break;
			case DISCONNECTED:
				msgId = R.string.xmpp_disconnected;
				break;
			case CONNECTION_ERROR:
				msgId = R.string.xmpp_connection_error;
				break;
			default:
				msgId = R.string.xmpp_disconnected;
			}
		}

		message = res.getString(msgId);

		return message;
	}

	/**
	 * Child views of a contact row, set once in newContactView and read on each bind.
	 */
	private static class ViewHolder {

		private ImageView mAvatar;

		private TextView mName;

		private TextView mPresenceText;

		private ImageView mPresence;

		private TextView mUnreadMessages;

		private ImageView mVippieActions;
		private LinearLayout mVippieActionsArea;

		public LinearLayout getmVippieActionsArea() {
			return mVippieActionsArea;
		}

		public void setVippieActionsArea(LinearLayout mVippieActionsArea) {
			this.mVippieActionsArea = mVippieActionsArea;
		}

		public ImageView getmVippieActions() {
			return mVippieActions;
		}

		public void setVippieActions(ImageView mVippieActions) {
			this.mVippieActions = mVippieActions;
		}

		public ImageView getAvatar() {
			return mAvatar;
		}

		public void setAvatar(ImageView avatar) {
			mAvatar = avatar;
		}

		public TextView getPresenceText() {
			return mPresenceText;
		}

		public void setPresenceText(TextView presenceText) {
			mPresenceText = presenceText;
		}

		public TextView getName() {
			return mName;
		}

		public void setName(TextView name) {
			mName = name;
		}

		public ImageView getPresence() {
			return mPresence;
		}

		public void setPresence(ImageView presence) {
			mPresence = presence;
		}
	}

	/**
	 * Child views of an account label row: the account name and its connection state text.
	 */
	private static class SeparatorViewHolder {
		
		private TextView mSeparator;
		private TextView mState;

		public void setSeparator(TextView sepator) {
			mSeparator = sepator;
		}

		public TextView getSeparator() {
			return mSeparator;
		}

		public TextView getConnectionState() {
			return mState;
		}

		public void setConnectionState(TextView connState) {
			mState = connState;
		}

	}
	
	/**
	 * A tap on the icon opens the actions popup, and a tap on the surrounding area is forwarded to
	 * the icon's click listener, so both behave the same.
	 */
	private void setupVippieActionsListeners(final Context context, final ImageView vippieActions, LinearLayout vippieActionsArea, final SipUri toUri) {
		vippieActions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showFreeActions(context, vippieActions, toUri);
			}
		});

		vippieActionsArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				vippieActions.performClick();
			}
		});
	}

	/**
	 * Builds a fresh popup of contact actions on each tap and shows it over the tapped icon, aimed
	 * at toUri.
	 */
	protected void showFreeActions(Context context, final ImageView vippieActions, final SipUri toUri) {

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.contact_actions, null);

		final PopupWindow pw = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// Button listeners are wired before the popup is shown.
		setContactActionsPopupListeners(context, pw, layout, toUri);
		
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setAnimationStyle(R.style.contacts_actions_animation);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(false);
		// A touch outside the popup dismisses it; returning false lets the popup still handle the
		// event itself.
		pw.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
			            pw.dismiss();
			        }   
					return false;
			}
		});

		// Places the popup from the icon's on-screen center, e.g. a center of (400, 900) shows the
		// popup at (400 minus the 68 dp offset in pixels, 900 minus the 67 dp offset in pixels).
		final Rect rect = new Rect();
		vippieActions.getGlobalVisibleRect(rect);

		int x = rect.centerX();
		int y = rect.centerY();
		
		Log.d("Contacts: clicked at x,y: " + x + " , " + y);
		int offsetX = UIHelper.getDpAsPx(context, 68);
		int offsetY = UIHelper.getDpAsPx(context, 67);
		
		pw.showAtLocation(vippieActions,
				Gravity.NO_GRAVITY, x - offsetX, y - offsetY);
		
		Log.d("Regular contact Entry: popup width: " + pw.getWidth() + " and height: " + pw.getHeight() + "offset x,y" + x + "," + y);
	}

	/**
	 * Each of the four buttons dismisses the popup first, then starts an audio call, starts a
	 * video call, opens messaging to toUri, or does nothing more.
	 */
	private void setContactActionsPopupListeners(final Context context, final PopupWindow pw,
			final View layout, final SipUri toUri) {
	
	ImageView freeCall = (ImageView) layout.findViewById(R.id.contact_actions_call);
	ImageView freeVid = (ImageView) layout.findViewById(R.id.contact_actions_video);
	ImageView freeSms = (ImageView) layout.findViewById(R.id.contact_actions_sms);
	ImageView dismiss = (ImageView) layout.findViewById(R.id.contact_actions_cancel);
	
	freeCall.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("Contacts: free call clicked");
			pw.dismiss();
			// 1 = audio call
			VippieApplication.makeCall(context, toUri, 1);
		}
	});
	
	
	freeVid.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("Contacts: free vid clicked");
			pw.dismiss();
			// 2 = video call
			VippieApplication.makeCall(context, toUri, 2);
		}
	});
	
	freeSms.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("Contacts: free sms clicked");
			pw.dismiss();
			// Hands the URI to the application's messaging path.
			VippieApplication.sendMessageWithLogin(context, toUri);
		}
	});
	
	dismiss.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("Contacts: free actions popup dismissed");
			pw.dismiss();
		}
	});
}
}
