/*
 * Lets the user edit the app's settings and applies them to the running SIP and XMPP services. On
 * create, the app settings are copied into the default shared preferences that back the preference
 * screen, and the screen is pruned and labelled. Each preference change sets flags (re-register,
 * restart, XMPP account change) that onPause reads after copying the preferences back into the app
 * settings. It also shows or hides the custom XMPP server fields, and handles the website, legal
 * and account-deactivation entries. Deactivation posts the stored credentials to a web service on
 * a worker thread, then resets local state when the reply is "200".
 */
package com.dalromex.calldirek2.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippiePreferenceActivity;
import com.dalromex.calldirek2.dialer.SimpleWebView;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.http.HttpAction;
import com.dalromex.calldirek2.http.HttpActionResponse;
import com.dalromex.calldirek2.http.HttpRequestAsyncTask;
import com.dalromex.calldirek2.http.HttpResponseBodyFromXmlParser;
import com.dalromex.calldirek2.http.IHttpAction;
import com.dalromex.calldirek2.registration.number.RegistrationHandler;
import com.dalromex.calldirek2.util.VersionManager;
import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as the listener for the screen's shared preferences and as the click listener for a
 * few entries, so both flows run through this instance.
 */
public class SettingsActivity extends VippiePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Set by nearly every preference change. onPause unregisters and registers again only when
	 * this is set and no restart is pending.
	 */
	private boolean mReRegister;
	/**
	 * Set by transport, proxy, security, STUN/ICE/TURN, presence-publish and video keys. In
	 * onPause it takes precedence over a plain re-registration, because the SIP manager is closed
	 * and reopened instead.
	 */
	private boolean mServiceRestart;
    /**
     * Accumulated with |= so that once any XMPP account key changes, onPause re-adds the XMPP
     * account even if later changes touch other keys.
     */
    private boolean mXmppAccountSettingsChanged;
    /**
     * Set only for the two SIP presence keys, which are also the only keys that do not set
     * mReRegister.
     */
    private boolean mSipPresenceChanged;
    /**
     * Holds the custom XMPP server preferences while they are detached from their category. A key
     * mapped to null, or absent, means the preference is on screen (see
     * areXmppServerCustomSettingsVisible).
     */
    private Map<String, Preference> mPreferenceStore = new HashMap<String, Preference>();
	
	protected void onCreate(Bundle savedInstanceState) {
		// Pushes the current app settings into the default shared preferences before the screen
		// inflates, so every widget reads the current values.
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
		PreferenceScreen ps = getPreferenceScreen();
		// Registered before initSettings, so values that setup writes through setPreferenceValue
		// also reach onSharedPreferenceChanged.
		ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);				
		initSettings();
		updateStunServerSetting();
		// The flags are cleared after setup because initSettings can commit XMPP values that fire
		// the listener. Without this, merely opening the screen could force a re-registration on
		// close.
		mReRegister = false;
		mServiceRestart = false;
        mXmppAccountSettingsChanged = false;
    }

    @Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

    @Override
	protected void onResume() {
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	
		// The preferences are the editing copy, so they are written back into the app settings and
		// committed before anything re-registers with them.
		AndroidSettings settings = VippieApplication.getSettings();
		SettingsEditor editor = settings.getEditor();
		editor.loadFromPreferences(getPreferenceScreen().getSharedPreferences());		
		editor.commit();

		boolean isRegistered = settings.isRegistered();
		try {
			// only reregister self when user is registered
			if (isRegistered) {
				ISipManager mgr = VippieApplication.getSipManager();				
				try{
					// Codecs are re-initialised on every close while registered, so codec choices
					// apply without a restart. A failure here is logged and does not stop the
					// re-registration.
					mgr.getCodecsManager().initCodecs();
				}catch(Exception e)	{
					Log.w("SettingsActivity call initCodecs: " + e);
				}
				if(mServiceRestart) {
					// Close then open(false) rebuilds the SIP stack so that transport, proxy, NAT
					// and video changes take effect.
					mgr.close();
					mgr.open(false);
				} else {
					if(mReRegister) {
						Log.d("SettingsActivity onPause() reregistering");
						VippieApplication.unregister();
						Log.d("Register triggered by settings activity close");
						VippieApplication.register();
					}
				}
				if (mXmppAccountSettingsChanged) {
					// The account is rebuilt from the just-committed settings, so it reflects the
					// values edited on this screen.
					VippieApplication.getXmppManager().addAccount(settings.createXmppAccount());
				}
			}
		}
		catch(Exception ex) {
			// Any failure while re-applying settings is logged only. The settings have already
			// been committed above.
			Log.e(ex);
		}		
	}
		
	/**
	 * Runs for every committed key, including writes this class makes itself. Example: changing
	 * "settings_key_transport" sets mReRegister and mServiceRestart, so onPause restarts the
	 * manager rather than only re-registering. Changing "settings_key_sip_presence" sets just
	 * mSipPresenceChanged.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(!key.equals("settings_key_sip_presence_status") && !key.equals("settings_key_sip_presence")) {
			mReRegister = true;
		}
		if( (key.equals("settings_key_outbound_proxy")) ||
			(key.equals("settings_key_transport")) || 
			(key.equals("settings_key_call_security_mode")) ||
			(key.equals("settings_disable_auto_server")) ) {
			mServiceRestart = true;
		} else if(key.equals("settings_key_stun_mode")) {
			// Refreshes whether the STUN server field is enabled before the restart is flagged, so
			// the screen reflects the new mode at once.
			updateStunServerSetting();
			mServiceRestart = true;
		}  else if(	(key.equals("settings_key_stun_server")) ||
					(key.equals("settings_key_enabled_ice")) ||					
					(key.equals("settings_key_enabled_turn")) ||
					(key.equals("settings_key_turn_realm")) ||
					(key.equals("settings_key_turn_server")) ||
					(key.equals("settings_key_turn_username")) ) {
			mServiceRestart = true;
		}else if(key.equals("settings_key_sip_presence_publish_method")){
			mServiceRestart = true;
		} else if(key.equals("settings_key_push_notifications")){
			// Acts immediately rather than deferring to onPause.
			VippieApplication.unregisterPushNotificationService();
		} else if( (key.equals("settings_key_video_bps")) 		||
					(key.equals("settings_key_video_res")) 		||
					(key.equals("settings_key_video_fps")) 		){
				mServiceRestart = true;
		} else if( (key.equals("settings_key_sip_presence") 		||
				   (key.equals("settings_key_sip_presence_status")))) {
			mSipPresenceChanged = true;
		}
		
		// All summaries are recomputed on each change, so an edit to any field updates its label.
		updateSummaries();
		
	    if ("settings_key_xmpp_server_list".equals(key)) {
	    	Log.d("xxxd setting equal to key, handle xmpp serer list selection");
	        // A server-list change may rewrite the server, port and service keys. Those nested
	        // commits re-enter this method and also set mXmppAccountSettingsChanged.
	        handleXmppServerListSelection();
	    } else {
	    	Log.d("xxxd setting NOT equal to key!");
	    }
	    
	    mXmppAccountSettingsChanged |= isXmppAccountSetting(key);
	}
	
	/**
	 * Enables the STUN server field only when the stored mode parses to 2. An empty or non-numeric
	 * mode fails parseInt, is logged, and counts as 0, which disables the field.
	 */
	private void updateStunServerSetting() {
		Preference p = getPreferenceScreen().findPreference("settings_key_stun_server");
		if(p!=null) {
			int stunMode = 0;
			try{
				 // List preferences store their values as strings, hence the parse.
				 stunMode = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_key_stun_mode", ""));
			}catch(Exception e){
				Log.e(e);
			}
			p.setEnabled(stunMode==2);
		}
	}

    /**
     * Linear match of the key against the eight keys that make up the XMPP account. A null key
     * returns false because equals is called on the array entries.
     */
    private boolean isXmppAccountSetting(String settingKey) {
    	// return true if it is one of preference keys that affect xmpp account settings
    	String[] xmppSettingsKeys = new String[] {
    			"settings_key_xmpp_user_name",
    			"settings_key_xmpp_password",
    			"settings_key_xmpp_server_list",
    			"settings_key_xmpp_server",
    			"settings_key_xmpp_port",
    			"settings_key_xmpp_service",
    			"settings_key_xmpp_presence",
    			"settings_key_xmpp_presence_status"
    	};
    	// Example: "settings_key_xmpp_port" matches on its fifth comparison and returns true. An
    	// unrelated key checks all eight entries and returns false.
    	for (String key : xmppSettingsKeys) {
    		if (key.equals(settingKey)) {
    			return true;
    		}
    	}
    	return false;
    }
	
	private void initSettings() {
		PreferenceScreen ps = getPreferenceScreen();

		//check if messaging is supported
		if(!VersionManager.isMessagesSupported()) {
			removeFromPreferenceScreen("settings_sms_key_ringtone", "settings_screen_audio", ps);			
		}
		
		// SIP server settings are not shown
		removeFromPreferenceScreen("settings_key_category_sip_server", "settings_screen_sip", ps);
		
		// The SIP sub-screen is detached from the root after its server category has been removed
		// from it.
		PreferenceScreen ps1 = (PreferenceScreen)ps.findPreference("settings_screen_sip");
		if (ps1 != null) {
			ps.removePreference(ps1);			
		}
		
		// the advanced SIP field mask is empty in this build, so no fields are removed
		if(!"".equals("")) {
			try{
				int advanced = Integer.parseInt("",2);
				for(SettingField.SipAdvancedField field : SettingField.SipAdvancedField.values()) {
					if((field.getBitPosition() & advanced) == 0) {
						field.removeField(ps);
					}
				}
			} catch(NumberFormatException nfe) {
				Log.w("SettingActivity Cannot convert binary to int", nfe);
			}			
		}
		
		//if feature is not supported then remove from preference screen
		if(!"".equals("")) {
			removeFromPreferenceScreen("settings_key_user_name", "settings_screen_sip", ps);
		}

		// auto answer is not offered
		removeFromPreferenceScreen("settings_key_auto_answer_audio", "settings_screen_sip", ps);
		removeFromPreferenceScreen("settings_key_auto_answer_video", "settings_screen_sip", ps);
		
		//if feature is not supported then remove from preference screen
		if(!"".equals("")) {
			removeFromPreferenceScreen("settings_key_password", "settings_screen_sip", ps);			
		}
		
		// if setting is not supported then don't show it in settings
		if (VersionManager.getApiLevel() < Build.VERSION_CODES.FROYO) {
			Preference p = ps.findPreference("settings_key_push_notifications");
			if (p != null)
				ps.removePreference(p);
		}
		
		// Unlike the push-notification case, this lookup is used without a null check, so the
		// layout must contain "settings_key_bluetooth" whenever Bluetooth is unsupported.
		if (!Bluetooth.isBluetoothSupported())
			{
			Preference p = ps.findPreference("settings_key_bluetooth");		
			ps.removePreference(p);
		}
		
		PreferenceScreen screen = 
			(PreferenceScreen)ps.findPreference("settings_screen_presence_subscriptions");

		// The version, website, legal and deactivation entries are dereferenced directly, so the
		// settings layout must define them.
		PreferenceScreen versionPref = (PreferenceScreen)ps.findPreference("settings_key_version");
		versionPref.setSummary(VippieApplication.getAppVersion());

		PreferenceScreen websitePref = (PreferenceScreen)ps.findPreference("settings_key_website");
		websitePref.setOnPreferenceClickListener(this);

		PreferenceScreen legalPref = (PreferenceScreen)ps.findPreference("settings_key_legal");
		legalPref.setOnPreferenceClickListener(this);

		ps.findPreference("settings_deactivate_acount").setOnPreferenceClickListener(this);
		
		CheckBoxPreference ringtoneCheckBox = (CheckBoxPreference)ps.findPreference("settings_use_vippie_ringtone");
		// The title and summary resources are format strings filled with the app name, giving
		// titles that name the app's own ringtone.
		String text = String.format(getString(R.string.settings_use_vippie_ringtone), getString(R.string.app_name));
		ringtoneCheckBox.setTitle(text);
		text = String.format(getString(R.string.settings_use_vippie_ringtone_summary), getString(R.string.app_name));
		ringtoneCheckBox.setSummary(text);
		
		CheckBoxPreference smsRingCheckBox = (CheckBoxPreference)ps.findPreference("settings_use_vippie_sms_ring");
		text = String.format(getString(R.string.settings_use_vippie_sms_ring), getString(R.string.app_name));
		smsRingCheckBox.setTitle(text);
		text = String.format(getString(R.string.settings_use_vippie_sms_ring_summary), getString(R.string.app_name));
		smsRingCheckBox.setSummary(text);
		
		// call-through settings are not offered
		if (true) {
			// The system sub-screen must exist. Each call-through entry is removed only if it is
			// present.
			PreferenceScreen screenSystem = (PreferenceScreen) ps.findPreference("settings_screen_system");
			Preference preferenceCallThru = screenSystem.findPreference("settings_key_callthru_enabled");
			if (preferenceCallThru != null) {
				screenSystem.removePreference(preferenceCallThru);
			}
			Preference preferenceCallThruNumber = screenSystem.findPreference("settings_key_callthru_number");
			if (preferenceCallThruNumber != null) {
				screenSystem.removePreference(preferenceCallThruNumber);
			}
		}
		
		CheckBoxPreference ringtoneClickPref = (CheckBoxPreference)ps.findPreference("settings_use_vippie_ringtone");
		if (ringtoneClickPref != null) {
			ringtoneClickPref.setOnPreferenceClickListener(this);
		}
		
		CheckBoxPreference smsRingClickPref = (CheckBoxPreference)ps.findPreference("settings_use_vippie_sms_ring");
		if (smsRingClickPref != null) {
			smsRingClickPref.setOnPreferenceClickListener(this);
		}
		
		// Sets the ringtone pickers' enabled state from the stored checkbox values before the
		// first display. The click listener keeps it in sync afterwards.
		handleVippieRingtoneState();
		handleVippieSmsRingtoneState();

		updateSummaries();
		
		// Applies the stored XMPP server choice at startup, hiding the custom fields unless
		// "custom" is selected.
		handleXmppServerListSelection();
	}

	/**
	 * Text preferences show their stored value, or a fallback resource string when the value is
	 * empty. List preferences show the label of the selected entry. Each preference is skipped
	 * when initSettings removed it or the layout lacks it.
	 */
	private void updateSummaries() {
		PreferenceScreen ps = getPreferenceScreen();
		SharedPreferences sp = ps.getSharedPreferences();

		String userName = sp.getString("settings_key_user_name", "");
		Preference p = getPreferenceScreen().findPreference("settings_key_user_name");
		if (p != null) {
			if (isNullOrEmpty(userName))
				userName = getString(R.string.settings_key_user_name_summary);
			p.setSummary(userName);
		}

		String displayName = sp.getString("settings_key_display_name", "");
		p = getPreferenceScreen().findPreference("settings_key_display_name");
		if (p != null) {
			if (isNullOrEmpty(displayName))
				displayName = getString(R.string.settings_key_display_name_summary);
			p.setSummary(displayName);
		}

		String sipServer = sp.getString("settings_key_sip_server", "");
		p = getPreferenceScreen().findPreference("settings_key_sip_server");
		if (p != null) {
			if (isNullOrEmpty(sipServer))
				sipServer = getString(R.string.settings_key_server_summary);
			p.setSummary(sipServer);
		}

		String sipPort = sp.getString("settings_key_sip_port", "");
		p = getPreferenceScreen().findPreference("settings_key_sip_port");
		if (p != null) {
			if (isNullOrEmpty(sipPort))
				sipPort = getString(R.string.settings_key_sip_port_summary);
			p.setSummary(sipPort);
		}

		ListPreference transportPref = (ListPreference) getPreferenceScreen().findPreference("settings_key_transport");
		if (transportPref != null) {
			// getEntry maps the stored value back to its display label. It returns null when the
			// value matches no entry, which leaves the summary blank.
			transportPref.setSummary(transportPref.getEntry());
		}

		ListPreference securityModePref = 
			(ListPreference)getPreferenceScreen().findPreference("settings_key_call_security_mode");
		if (securityModePref != null)
			securityModePref.setSummary(securityModePref.getEntry());

		ListPreference dtmfModePref = 
			(ListPreference)getPreferenceScreen().findPreference("settings_key_dtmf_mode");
		if (dtmfModePref != null)
			dtmfModePref.setSummary(dtmfModePref.getEntry());

		ListPreference messageTypePref = 
			(ListPreference)getPreferenceScreen().findPreference("settings_key_message_type");
		if (messageTypePref != null)
			messageTypePref.setSummary(messageTypePref.getEntry());

		String authUserName = sp.getString("settings_key_auth_user_name", "");
		p = getPreferenceScreen().findPreference("settings_key_auth_user_name");
		if (p != null) {
			if (isNullOrEmpty(authUserName))
				authUserName = getString(R.string.settings_key_auth_user_name_summary);
			p.setSummary(authUserName);
		}

		String outboundProxy = sp.getString("settings_key_outbound_proxy", "");
		p = getPreferenceScreen().findPreference("settings_key_outbound_proxy");
		if (p != null) {
			if (isNullOrEmpty(outboundProxy))
				outboundProxy = getString(R.string.settings_key_outbound_proxy_summary);
			p.setSummary(outboundProxy);
		}

		ListPreference stunModePref = (ListPreference)getPreferenceScreen().findPreference("settings_key_stun_mode");
		if (stunModePref != null)
			stunModePref.setSummary(stunModePref.getEntry());		
		
		String stunServer = sp.getString("settings_key_stun_server", "");
		p = getPreferenceScreen().findPreference("settings_key_stun_server");
		if (p != null) {
			if (isNullOrEmpty(stunServer))
				stunServer = getString(R.string.settings_key_stun_server_summary);
			p.setSummary(stunServer);
		}		

		String turnServer = sp.getString("settings_key_turn_server", "");
		p = getPreferenceScreen().findPreference("settings_key_turn_server");
		if (p != null) {
			if (isNullOrEmpty(turnServer))
				turnServer = getString(R.string.settings_key_turn_server_summary);
			p.setSummary(turnServer);
		}
		
		String turnRealm = sp.getString("settings_key_turn_realm", "");
		p = getPreferenceScreen().findPreference("settings_key_turn_realm");
		if (p != null) {
			if (isNullOrEmpty(turnRealm))
				turnRealm = getString(R.string.settings_key_turn_realm_summary);
			p.setSummary(turnRealm);
		}
		
		String turnUsername = sp.getString("settings_key_turn_username", "");
		p = getPreferenceScreen().findPreference("settings_key_turn_username");
		if (p != null) {
			if (isNullOrEmpty(turnUsername))
				turnUsername = getString(R.string.settings_key_turn_user_summary);
			p.setSummary(turnUsername);
		}
		
		String turnPassword = sp.getString("settings_key_turn_password", "");
		p = getPreferenceScreen().findPreference("settings_key_turn_password");
		if (p != null) {
			if (isNullOrEmpty(turnPassword))
				turnPassword = getString(R.string.settings_key_turn_pass_summary);
			p.setSummary(turnPassword);
		}
		
		ListPreference sipPresencePref = (ListPreference) getPreferenceScreen().findPreference("settings_key_sip_presence");
		if (sipPresencePref != null) {
			sipPresencePref.setSummary(sipPresencePref.getEntry());
		}

		sp.getString("settings_key_sip_presence_status", "");
		
		ListPreference presencePublishMethodPref = (ListPreference) 
				getPreferenceScreen().findPreference("settings_key_sip_presence_publish_method");
		if (presencePublishMethodPref != null) {
			presencePublishMethodPref.setSummary(presencePublishMethodPref.getEntry());
		}
		
		String voice = sp.getString("settings_key_voice", "");
		p = getPreferenceScreen().findPreference("settings_key_voice");
		if (p != null) {
			if (isNullOrEmpty(voice))
				voice = getString(R.string.settings_key_voice_summary);
			p.setSummary(voice);
		}

		ListPreference defaultCallPref = (ListPreference)getPreferenceScreen().findPreference("settings_key_default_call");
		if (defaultCallPref != null)
			defaultCallPref.setSummary(defaultCallPref.getEntry());

		ListPreference videoBpsPref = (ListPreference)getPreferenceScreen().findPreference("settings_key_video_bps");
		if (videoBpsPref != null)
			videoBpsPref.setSummary(videoBpsPref.getEntry());

		ListPreference videoResPref = (ListPreference)getPreferenceScreen().findPreference("settings_key_video_res");
		if (videoResPref != null)
			videoResPref.setSummary(videoResPref.getEntry());

		ListPreference videoFpsPref = (ListPreference)getPreferenceScreen().findPreference("settings_key_video_fps");
		if (videoFpsPref != null)
			videoFpsPref.setSummary(videoFpsPref.getEntry());

		ListPreference nativeCallModePref = (ListPreference)getPreferenceScreen().findPreference("settings_key_native_call_mode");
		if (nativeCallModePref != null)
			nativeCallModePref.setSummary(nativeCallModePref.getEntry());
		
		// The XMPP summaries are refreshed separately so that the server-list handling can refresh
		// them alone.
		updateXmppSummaries();
	}

	/**
	 * The key is searched from the root screen, which also finds nested preferences, but it is
	 * removed from the given parent. When the parent is absent nothing is removed.
	 */
	private void removeFromPreferenceScreen(String key, String parent, PreferenceScreen ps) {
		PreferenceScreen parentScreen = (PreferenceScreen) ps.findPreference(parent);
		if(parentScreen != null){
			Preference p = ps.findPreference(key);
			parentScreen.removePreference(p);
		}
	}

	/**
	 * Uses the same value-or-fallback rule as updateSummaries for the XMPP fields.
	 */
	private void updateXmppSummaries() {
		PreferenceScreen ps = getPreferenceScreen();
		SharedPreferences sp = ps.getSharedPreferences();
		
		String xmppUserName = sp.getString("settings_key_xmpp_user_name", "");
		Preference p = ps.findPreference("settings_key_xmpp_user_name");
		if (p != null) {
			if (isNullOrEmpty(xmppUserName))
				xmppUserName = getString(R.string.settings_key_xmpp_user_name_summary);
			p.setSummary(xmppUserName);
		}
		
		ListPreference xmppServerList = (ListPreference)ps.findPreference("settings_key_xmpp_server_list");
		if (xmppServerList != null)
			xmppServerList.setSummary(xmppServerList.getEntry());		
		
		String xmppServer = sp.getString("settings_key_xmpp_server", "");
		p = ps.findPreference("settings_key_xmpp_server");
		if (p != null) {
			if (isNullOrEmpty(xmppServer))
				xmppServer = getString(R.string.settings_key_xmpp_server_summary);
			p.setSummary(xmppServer);
		}
		
		String xmppPort = sp.getString("settings_key_xmpp_port", "");
		p = ps.findPreference("settings_key_xmpp_port");
		if (p != null) {
			if (isNullOrEmpty(xmppPort))
				xmppPort = getString(R.string.settings_key_xmpp_port_summary);
			p.setSummary(xmppPort);
		}
		
		String xmppService = sp.getString("settings_key_xmpp_service", "");
		p = ps.findPreference("settings_key_xmpp_service");
		if (p != null) {
			if (isNullOrEmpty(xmppService))
				xmppService = getString(R.string.settings_key_xmpp_service_summary);
			p.setSummary(xmppService);
		}
		
		ListPreference xmppPresencePref = (ListPreference) getPreferenceScreen().findPreference("settings_key_xmpp_presence");
		if (xmppPresencePref != null) {
			xmppPresencePref.setSummary(xmppPresencePref.getEntry());
		}

		sp.getString("settings_key_xmpp_presence_status", "");
	}


	/**
	 * The list value "custom" reveals the server, port and service fields for manual entry. Any
	 * other value is used as the host, and the fields are hidden.
	 */
	private void handleXmppServerListSelection() {
		Log.d("xxxd handle Xmpp Serer List Selection");
	    ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("settings_key_xmpp_server_list");
	    if (lp != null) {
	    	Log.d("xxxd list preference != null");
	        String host = lp.getValue();
	        com.jalvatra.util.Log.v(String.format("Selected server: %s", host));
	    
	        // A null list value would throw here, so the list needs a value or a default.
	        if (host.equals("custom")) {
	            // custom server selected, show server settings
	            boolean settingsVisible = areXmppServerCustomSettingsVisible();
	            // Fields are reset only on the transition from hidden to shown. Reselecting
	            // "custom" while the fields are visible keeps what the user typed. At startup the
	            // store is empty, so the fields count as visible and stored custom values survive.
	            if (!settingsVisible) {
	            	// show custom settings
		            setXmppServerCustomSettingsVisible(true);
		            // user selected custom server option, delete all server settings, user will provide them manually
		            setPreferenceValue("settings_key_xmpp_server", "");
		            // 5222 is the standard XMPP client port, written as the default for a new
		            // custom server.
		            setPreferenceValue("settings_key_xmpp_port", String.valueOf(5222));
		            setPreferenceValue("settings_key_xmpp_service", "");
		            updateXmppSummaries();
	            }
	        } else {
	            // fixed server selected, store server settings, hide server settings
	            setXmppServerCustomSettingsVisible(false);
	            // The selected host becomes the stored server and the port returns to 5222, so the
	            // account built in onPause points at the listed server.
	            setPreferenceValue("settings_key_xmpp_server", host);
	            setPreferenceValue("settings_key_xmpp_port", String.valueOf(5222));
	            setPreferenceValue("settings_key_xmpp_service", "");
	        }
	    }
	    else {
	    	Log.d("xxxd list preference == null");
	    }
	}
	
	/**
	 * Commits synchronously, which fires onSharedPreferenceChanged for a changed value. It then
	 * pushes the text into an attached EditTextPreference, whose own copy of the text would
	 * otherwise show the old value in its edit dialog.
	 */
	private void setPreferenceValue(String preferenceKey, String value) {
	    SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
	    editor.putString(preferenceKey, value);
	    editor.commit();
	    
		PreferenceScreen ps = getPreferenceScreen();	    
	    Preference p = ps.findPreference(preferenceKey);
	    if (p != null) {
	        // When the preference is detached (hidden), findPreference returns null and only the
	        // stored value changes.
	        updateEditTextPreferenceText(p, value);
	    }
	}
	
	private void updateEditTextPreferenceText(Preference p, String text) {
	    if (p instanceof EditTextPreference) {
	    	try {
	            EditTextPreference edtp = (EditTextPreference)p;
	            edtp.setText(text);
	    	} catch (Exception e) {
	    		Log.w(e);
	    	}
	    }
	}
	
	/**
	 * Visibility is inferred from the store rather than from the screen. The server preference is
	 * only non-null in the map while it is detached.
	 */
	private boolean areXmppServerCustomSettingsVisible() {
		return mPreferenceStore.get("settings_key_xmpp_server") == null;
	}
	
	/**
	 * Hiding moves the three preference objects from the category into mPreferenceStore. Showing
	 * re-adds them and marks their entries null, so a later hide or show is a no-op for keys
	 * already in that state. Nothing happens if the category is absent.
	 */
	private void setXmppServerCustomSettingsVisible(boolean visible) {
		PreferenceScreen ps = getPreferenceScreen();	
		String prefKeys[] = new String[] {
	    		"settings_key_xmpp_server",
	    		"settings_key_xmpp_port",
	    		"settings_key_xmpp_service"
		};
		
		PreferenceCategory pc = (PreferenceCategory)ps.findPreference("settings_key_category_xmpp_server");
		if (pc != null) {
			Preference p;
			if (visible) {
				for (String key : prefKeys) {
					p = mPreferenceStore.get(key);
					if (p != null) {
						// The entry is set to null rather than removed, which keeps
						// areXmppServerCustomSettingsVisible's null test meaningful.
						mPreferenceStore.put(key, null);
						pc.addPreference(p);
					}
				}
			} else {
				for (String key : prefKeys) {
					p = pc.findPreference(key);
					if (p != null) {
						mPreferenceStore.put(key, p);
						pc.removePreference(p);
					}
				}
			}
		}
	}
	
	private boolean isNullOrEmpty(String string) {
		return string == null || string.equals("");
	}
	
	/**
	 * Returns false so that the platform's normal click handling still runs, for example toggling
	 * a checkbox or opening a nested screen.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if ("settings_deactivate_acount".equals(key)) {
			showSureDialog();
		} else if ("settings_key_website".equals(key)) { 
			openVippieWebsite();
		} else if ("settings_key_legal".equals(key)) {
			openLegalWebView(); 
		} else if ("settings_use_vippie_ringtone".equals(key)) {
			// The checkbox state read here is the one produced by this click, so the ringtone
			// picker is enabled exactly when the app ringtone is unchecked.
			handleVippieRingtoneState();
		} else if ("settings_use_vippie_sms_ring".equals(key)) {
			handleVippieSmsRingtoneState();
		}

		return false;
	}
	
	private void handleVippieSmsRingtoneState() {
		CheckBoxPreference cpf = (CheckBoxPreference) findPreference("settings_use_vippie_sms_ring");
		Preference pf = findPreference("settings_sms_key_ringtone");
		// Removed from the screen when messaging is not supported.
		if (pf != null) {
			pf.setEnabled(!cpf.isChecked());
		}
	}
	
	private void handleVippieRingtoneState() {
		CheckBoxPreference cpf = (CheckBoxPreference) findPreference("settings_use_vippie_ringtone");
		Preference pf = findPreference("settings_key_ringtone");
		// The plain ringtone preference is never removed by initSettings, so it is used without a
		// null check.
		pf.setEnabled(!cpf.isChecked());
	}
	
	/**
	 * "Yes" only posts a message; mHandler then sends the deactivation request off the UI thread.
	 */
	public void showSureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(getString(
				R.string.settings_deactivate_msg));
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			// An empty listener simply lets the dialog dismiss.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void openVippieWebsite() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dialer_website)));
		startActivity(intent);
	}
	
	private void openLegalWebView() {
		String uri = getString(com.dalromex.calldirek2.R.string.dialer_eula);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		startActivity(intent);
	}
	
	/**
	 * Message codes for mHandler: TRY starts the network request, and RESPONSE carries its result
	 * back.
	 */
	public static final int MESSAGE_TRY_DEACTIVATE = 0;
	private static final int MESSAGE_DEACTIVATE_RESPONSE = 1;
	
	/**
	 * Created with the activity, so messages are handled on the thread that constructed it. The
	 * request runs on a thread of its own, and its response comes back here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case MESSAGE_TRY_DEACTIVATE:	
					// The HTTP post blocks, so it runs on a new thread. Its result, which may be
					// null, returns to this handler as the message object.
					new Thread() {
						public void run() {
							mHandler.obtainMessage(MESSAGE_DEACTIVATE_RESPONSE, deactivateAccount()).sendToTarget();
						}
					}.start();
					break;
				case MESSAGE_DEACTIVATE_RESPONSE:
					// Casts the message object back to the body string, or to null after a failed
					// request.
					tryDeactivateAccount((String) msg.obj);
					break;
			}
		}
	};
	
	/**
	 * Compared with the whole response body, not with an HTTP status line.
	 */
	public static final String WS_RESPONSE_OK = "200";
	public static final String DEACTIVATE_WS_LINK = "https://account.service.example/remove.ashx";
	/**
	 * A null response, which means the request threw, is logged and ignored with no message to the
	 * user. "200" exits the app, wipes local state and closes the screen. Any other body shows an
	 * error toast.
	 */
	private void tryDeactivateAccount(String response) {
		Log.d("SettingsActivity: ws response after deactivate: " + response);
		if (response != null) {
			if (WS_RESPONSE_OK.equals(response)) {
				VippieApplication.exitApp();
				vippiedeactivate();
				finish();
			}
			else {
				Toast.makeText(this, getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Posts the stored user name and password as form fields "l" and "p" to DEACTIVATE_WS_LINK.
	 * Returns the response text, or null if the request throws.
	 */
	private String deactivateAccount() {
		String response = null;
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    Settings settings = VippieApplication.getSettings();
	    nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
	    
	    nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
	    FastPostHttp http = new FastPostHttp();
	    
    	try {
    		response = http.request(nameValuePairs, DEACTIVATE_WS_LINK);
    	} catch (Exception e) {
    		Log.e("Error deactivating account ", e);
    	}
    	return response;
	}
	
	/**
	 * Resets settings to defaults and commits them, then copies them into the default shared
	 * preferences so the preference storage matches. It then clears folders, SIP servers and saved
	 * registration states, in that order.
	 */
	public void vippiedeactivate(){
		Log.e("VippieApplication: deactivating dialer! ");
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.resetToDefaults();
		settings.commit();
		settings.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		Log.e("VippieApplication: clearing folders! ");
		clearVippieFolders();
		clearServers();
		clearRegistrationStates();
	}

	private void clearRegistrationStates() {
		// The handler is opened, cleared and closed within this method, so no handle outlives the
		// call.
		RegistrationHandler regHandler = new RegistrationHandler(this);
		regHandler.open("-1");
		regHandler.clearSavedStates();
		regHandler.close();
	}
	
	private void clearVippieFolders(){
	}
	
	private void clearServers() {
		ISipManager sm = VippieApplication.getSipManager();
		sm.getSipServersManager().clearServersList();
	}
	
	/**
	 * Fetches call-through numbers and fills the call-through number list, showing a progress
	 * dialog for the duration of the request.
	 */
	private class GetCallThruNumbersAsyncTask extends HttpRequestAsyncTask {
		private ProgressDialog mProgress = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown on the UI thread before the request starts, and dismissed in onPostExecute
			// whether or not the result was OK.
			mProgress = ProgressDialog.show(SettingsActivity.this, SettingsActivity.this.getText(R.string.callthruget_title), SettingsActivity.this.getText(R.string.callthruget_message));			
		}

		@Override
		protected void onPostExecute(HttpActionResponse response) {
			super.onPostExecute(response);
			
			mProgress.dismiss();
		}
		
		@Override
		public IHttpAction getAction() {
			return HttpAction.CallThru;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
				String[] result = response.getResults();
				
				ListPreference lp = (ListPreference) SettingsActivity.this.getPreferenceScreen().findPreference("settings_key_callthru_number");
				// Only the first result string is parsed. Countries become the labels and numbers
				// become the stored values, matched by index as ListPreference requires. An empty
				// result leaves the list unchanged.
				if (result.length > 0) {
					HttpResponseBodyFromXmlParser parser = new HttpResponseBodyFromXmlParser();
					HttpResponseBodyFromXmlParser.CallThruNumberArray callThruNumbers = parser.parseCallThruNumbersFromXml(result[0]);
					lp.setEntries(callThruNumbers.countries);
					lp.setEntryValues(callThruNumbers.numbers);				
				}
			}			
		}
	}
}
