/*
 * Fills each row of the accounts list from an XmppAccountWrapper: name, presence text, avatar,
 * provider icon, presence icon and connection state. It also turns taps on a row's images and
 * presence text into presence changes. getView inflates a row once, caches its child views in a
 * ViewHolder and installs click listeners, then on every call re-tags the clickable views with the
 * current wrapper and calls bindData. The listeners read that tag when tapped, so a recycled row
 * acts on the account it shows now. Presence changes from either dialog go to the IAccountProvider
 * given at construction.
 */
package com.dalromex.calldirek2.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.service.social.IAccountProvider;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.jalvatra.util.Log;

class AccountsAdapter extends ArrayAdapter<XmppAccountWrapper> {

    /**
     * Receives every presence change made from this list, both from the presence list dialog and
     * from the text dialog.
     */
    private IAccountProvider mProvider;
    /**
     * The row layout must contain all six sh_* views looked up in getView.
     */
    private int mLayoutId;
    private LayoutInflater mInflater;

    /**
     * Passes 0 as the resource to ArrayAdapter because getView inflates mLayoutId itself.
     */
    public AccountsAdapter(Context context, IAccountProvider provider, int layoutId) {
        super(context, 0);

        mProvider = provider;
        mLayoutId = layoutId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get copy of XmppAccountWrapper from the adapter
        XmppAccountWrapper data = getItem(position);
        
        ViewHolder holder;

        // Check if we can recycle view, if not try to inflate it
        if (convertView == null) {
            // Only a freshly inflated row gets listeners. They are not bound to one item, because
            // each reads its wrapper from the clicked view's tag at click time.
            convertView = mInflater.inflate(mLayoutId, null);
            
            holder = new ViewHolder();
            
            ImageView avatar = (ImageView) convertView.findViewById(R.id.sh_account_avatar);
            // Tapping the avatar or the presence icon opens the same dialog for choosing a
            // presence value.
            avatar.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					handleStatusOnClickEvent(v);
				}
			});
            ImageView provider = (ImageView) convertView.findViewById(R.id.sh_account_provider);            
            ImageView status = (ImageView) convertView.findViewById(R.id.sh_account_status);
            status.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					handleStatusOnClickEvent(v);
				}
			});
            TextView connectionState = (TextView) convertView.findViewById(R.id.sh_connection_state);
            TextView presence = (TextView) convertView.findViewById(R.id.sh_account_presence_text);
            // Tapping the presence text opens a dialog for editing the status text, and its result
            // goes straight to the provider.
            presence.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					showEditPresenceTextDialog(((XmppAccountWrapper)v.getTag()).getAccount(), new SetPresenceTextDialog.IPresenceChangedDialogListener() {						
						public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
							mProvider.setPresence(account, presence);
							
						}
					});
				}
			});
            TextView login = (TextView) convertView.findViewById(R.id.sh_account_name);
            
            holder.setAvatar(avatar);
            holder.setProvider(provider);
            holder.setStatus(status);
            holder.setConnectionState(connectionState);
            holder.setPresence(presence);
            holder.setLogin(login);
            
            // The holder is stored in the row's tag so a recycled row can skip the findViewById
            // lookups in the else branch.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Store copy of data object to recognize which status have been clicked
        holder.mAvatar.setTag(data);
        holder.mStatus.setTag(data);
        holder.mPresence.setTag(data);

        // Binding runs on every call, recycled or not, because a recycled row still shows its
        // previous account.
        bindData(data, holder);
        
        return convertView;
    }
    
    /**
     * Event handler for onClick event on avatar or
     * status image view.
     * 
     * @param v
     */
    private void handleStatusOnClickEvent(View v) {
    	// The tag is the wrapper set in getView, so v must be one of the views tagged there.
    	XmppAccountWrapper a = (XmppAccountWrapper) v.getTag();
    	showPresenceDialog(a.getAccount());
    }
    
    /**
     * Binds data to the view holder
     * 
     * @param wrapper
     * @param holder
     */
    private void bindData(XmppAccountWrapper wrapper, ViewHolder holder) {
    	
    	XmppAccount account = wrapper.getAccount();
    	
        // Falls back to the login when the account has no display name.
        holder.mLogin.setText(account.getName() == null ? account.getLogin() : account.getName());
        // This text is provisional: handleError runs last and sets mPresence again, either to an
        // error message or to this same status text.
        holder.mPresence.setText(account.getPresenceStatus());
        
        byte[] avatar = account.getAvatar();
        
        // With no avatar bytes the placeholder is set explicitly, so a recycled row does not keep
        // the previous account's picture.
        if (avatar != null) {
        	Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            holder.mAvatar.setImageBitmap(bmp);
        }
        else {
        	holder.mAvatar.setImageResource(R.drawable.calling_unknown_image);
        }
        
        // handleLoginState runs after this line and may replace this icon, so the two calls must
        // stay in this order.
        holder.mStatus.setImageResource(getStatusIcon(account.getPresence()));
        // Types without a case in getAccountIcon yield resource 0, which clears the background.
        holder.mProvider.setBackgroundResource(getAccountIcon(account.getType()));
        
        handleLoginState(holder, wrapper);
        handleError(holder, wrapper);
    }
    
    private void handleLoginState(ViewHolder holder, XmppAccountWrapper wrapper) {
    	XmppManager.XmppLoginState state = wrapper.getLoginState();
    	holder.mConectionState.setText(getLoginState(state));
    	// Any state declared at or before CONNECTING in XmppLoginState shows the away icon instead
    	// of the real presence. CONNECTING itself is one such state.
    	if (state.ordinal() <= XmppManager.XmppLoginState.CONNECTING.ordinal()) {
    		holder.mStatus.setImageResource(R.drawable.ic_list_contact_away);
    	}
    }
    
    private String getLoginState(XmppManager.XmppLoginState loginState) {
    	
    	Resources res = getContext().getResources();
    	
    	// Starts at the disconnected text so that a state outside the switch still maps to a
    	// string.
    	int resId = R.string.xmpp_disconnected;
    	
    	switch(loginState) {
    	case CONNECTING:
    		resId = R.string.xmpp_connecting;
    		break;
    	case CONNECTED:
    		resId = R.string.xmpp_connected;
    		break;
    	case DISCONNECTED:
    		resId = R.string.xmpp_disconnected;
    		break;
    	case CONNECTION_ERROR:
    		resId = R.string.xmpp_connection_error;
    		break;
    	}
    	
    	return res.getString(resId);
    }
    
    private void handleError(ViewHolder holder, XmppAccountWrapper wrapper) {
    	String presence;
    	
    	Log.d(String.format("account [%s] -> error: %s", wrapper.getAccount(), wrapper.getError()));
    	
    	Resources res = getContext().getResources();
    	XmppError error = wrapper.getError();
    	// An error takes over the presence line. Without an error the account's status text is
    	// shown, or empty text when that status is null.
    	if (error != null) {
    		int id = getErrorId(error);
    		presence = res.getString(id);
    	}
    	else {
    		presence = "";
    		if (wrapper.getAccount().getPresenceStatus() != null) {
    			presence = wrapper.getAccount().getPresenceStatus();
    		}
    	}
    	
    	holder.mPresence.setText(presence);
    }
    
    private int getErrorId(XmppError error) {
    	// Each code the account handler reports has a message; any other leaves id at 0.
    	int id = 0;
    	switch(error.getErrorCode()) {
	    	case XmppError.CONNECTION_FAILED:
	    		id = R.string.xmpp_error_connection_failed;
	    		break;
	    	case XmppError.REQUEST_FAILED:
	    		id = R.string.xmpp_error_request_failed;
	    		break;
	    	case XmppError.INVALID_JID:
	    		id = R.string.xmpp_error_invalid_jid;
	    		break;
	    	case XmppError.INVALID_CREDENTIALS:
	    		id = R.string.xmpp_error_invalid_credentials;
	    		break;
    	}
    	return id;
    }

    /**
     * Returns Icon resource id of particular account.
     *  
     * @param type Account type
     * @return Resource id
     */
    private int getAccountIcon(XmppAccount.XmppAccountType type) {
    	int icon = 0;
    	switch(type) {
    	case FACEBOOK:
    		icon = R.drawable.facebook_icon;
    		break;
    	case GOOGLE:
    		icon = R.drawable.google_icon;
    		break;
    	case CUSTOM:
    		icon = R.drawable.ic_message_type_xmpp;
    		break;
    	}
    	return icon;
    }

    /**
     * Returns Icon resource id of particular presence type
     * 
     * @param presence Presence type
     * @return Resource id
     */
    private int getStatusIcon(int presence) {
        return XmppPresence.getIconForPresence(presence);
    }
    
    private void showPresenceDialog(final XmppAccount account) {
        final Resources res = getContext().getResources();
    	// Labels and values come from parallel arrays picked by the same account type, so the
    	// tapped index selects the matching value. For example, tapping the second Facebook label
    	// sends Integer.valueOf of the second entry in xmpp_presence_values_fb.
    	String[] params = getPresence(res, account.getType());
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(params, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String[] values = getPresenceValue(res, account.getType());
            	int presence = Integer.valueOf(values[which]);
            	// Only the presence value changes; the account's current status text is carried
            	// over.
            	mProvider.setPresence(account, new XmppPresence(account.getJid(), presence, account.getPresenceStatus()));            	
            }
        });

        builder.create().show();
    }
    
    /**
     * Facebook has its own presence list, while GOOGLE and every other type share the generic one.
     * This must choose the same kind of array as getPresenceValue so the indices line up.
     */
    private String[] getPresence(Resources res, XmppAccount.XmppAccountType type) {
    	String[] presence;
    	
    	switch(type) {
    	case FACEBOOK:
    		presence = res.getStringArray(R.array.xmpp_presence_fb);
    		break;
    	case GOOGLE:
    		presence = res.getStringArray(R.array.xmpp_presence);
    		break;
    	default:
    		presence = res.getStringArray(R.array.xmpp_presence);
    		break;    			
    	}
        return presence;
    }
    
    private String[] getPresenceValue(Resources res, XmppAccount.XmppAccountType type) {
    	String[] values;
    	
    	switch(type) {
    	case FACEBOOK:
    		values = res.getStringArray(R.array.xmpp_presence_values_fb);
    		break;
    	case GOOGLE:
    		values = res.getStringArray(R.array.xmpp_presence_values);
    		break;
    	default:
    		values = res.getStringArray(R.array.xmpp_presence_values);
    		break;    			
    	}
        return values;
    }
    
    private void showEditPresenceTextDialog(XmppAccount account, SetPresenceTextDialog.IPresenceChangedDialogListener l) {
    	// A new dialog is built on each tap, and it calls the listener only when its save button
    	// is pressed.
    	new SetPresenceTextDialog(getContext(), account, l).show();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * ViewHolder pattern for storing data to avoid
     * lack of performance for findViewById method
     */
    private static class ViewHolder {

        /**
         * The row's cached child views are set once when the row is inflated and reused each time
         * the row is recycled.
         */
        private ImageView mAvatar;
        private ImageView mStatus;
        private ImageView mProvider;
        private TextView mLogin;
        private TextView mPresence;
        private TextView mConectionState;

        public void setAvatar(ImageView avatar) {
            mAvatar = avatar;
        }
        
        public void setConnectionState(TextView connectionState) {
        	mConectionState = connectionState;
        }
        
        public void setLogin(TextView login) {
        	mLogin = login;
        }

        public void setPresence(TextView presence) {
            mPresence = presence;
        }

        public void setStatus(ImageView status) {
            mStatus = status;
        }
        
        public void setProvider(ImageView provider) {
            mProvider = provider;
        }
    }

}
