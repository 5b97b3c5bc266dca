/*
 * Runs the dialer screen: a dialpad whose number shows or hides the add and clear icons, a status
 * bar for SIP registration, a balance button, and a dialog that decides whether the typed number
 * is called free or paid. Callbacks from the balance handler, presence manager and image
 * repository do not touch views; they post messages to mHandler, which applies them on the thread
 * that created it. Presence listening and dialpad feedback are turned on in onResume and off in
 * onPause, while the balance listener lives from onCreate to onDestroy. A dialpad call runs
 * initDialog, posts WAIT_FOR_SEARCH_RESULT and asks the dialpad to check the number. The answer
 * comes back through DialpadListener and is delayed so the searching state stays up for at least
 * SEARCH_MESSAGE_MIN_SHOW_TIME.
 */
package com.dalromex.calldirek2.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.activation.SilentCodeActivationHandler;
import com.dalromex.calldirek2.callslog.CallsLogActivity;
import com.dalromex.calldirek2.contacts.ContactEntry;
import com.dalromex.calldirek2.contacts.ContactInfoActivity;
import com.dalromex.calldirek2.contacts.ContactNumbers;
import com.dalromex.calldirek2.contacts.ContactsActivity;
import com.dalromex.calldirek2.contacts.IRegularContactEntryHandler;
import com.dalromex.calldirek2.contacts.RegularContactEntry;
import com.dalromex.calldirek2.dialer.widget.Dialpad;
import com.dalromex.calldirek2.dialer.widget.StatusBar;
import com.dalromex.calldirek2.features.balance.IBalanceHandler;
import com.dalromex.calldirek2.features.checkrate.ICheckRateHandler;
import com.dalromex.calldirek2.features.recharge.RechargeActivity;
import com.dalromex.calldirek2.features.tellfriend.TellFriendUtils;
import com.dalromex.calldirek2.features.voicemail.MainVoicemailActivity;
import com.dalromex.calldirek2.messages.MsgThreadsActivity;
import com.dalromex.calldirek2.settings.SettingsActivity;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.util.IImageRepository;
import com.dalromex.calldirek2.util.LogCollector;
import com.dalromex.calldirek2.util.NativeActionInterceptHelper;
import com.dalromex.calldirek2.util.VersionManager;
import com.dalromex.calldirek2.widget.BottomBar;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;

/**
 * Implements OnDismissListener only so onDismiss can clear mPresenceSubscriptionRequestDialog when
 * that dialog closes.
 */
public class DialerActivity extends BaseDialerActivity implements DialogInterface.OnDismissListener {

	/**
	 * onOptionsItemSelected matches this id, so customMenuItemAction runs only if the inflated
	 * menu has an item with id 10.
	 */
	private static final int CUSTOM_MENU_ITEM_ID = 10;
	private Animation mShowAnim;
	private Animation mHideAnim;
	private Dialpad mDialpad;
	private ImageView mAddIcon;
	private ImageView mClearIcon;
	/**
	 * "0.00" gives at least one integer digit and exactly two decimals, for example 7.5 becomes
	 * "7.50" and 0.3 becomes "0.30". The decimal separator comes from the default locale.
	 */
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
	private IBalanceHandler mBalanceHandler;

	/**
	 * These are the "what" codes of mHandler and share one space with the codes below, so each
	 * value must differ from every other mHandler code.
	 */
	private static final int MSG_SET_CONTACTS = 2;
	private static final int MSG_LOAD_CONTACTS = 3;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 4;

	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
	private static final int MSG_UPDATE_STATUS_BAR = 8;
	private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
	private static final int MSG_GET_BALANCE = 10;

	private StatusBar mStatusBar;
	private Button mBalanceButton;
	private WebView mAdvertView;
	private Button mAddContactButton;
	private com.dalromex.calldirek2.widget.Button mButtonDialpad;
	private com.dalromex.calldirek2.widget.Button mButtonMore;
	/**
	 * These callbacks are kept in fields so the same instance can be unregistered later, for
	 * example the presence listener removed in onPause.
	 */
	private RegularContactEntryHandler mRegularContactEntryHandler = new RegularContactEntryHandler();
	private RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	private final ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
	private BottomBar mBottomBar;

	/**
	 * Formats the raw balance string and hands it to mHandler instead of setting the button text
	 * here.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

		@Override
		public void onBalance(String balance) {
			// The formatted string travels as msg.obj and is read back by the MSG_SET_BALANCE
			// case.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, trimBalanceToFromat(balance)));

		}

		// An unparsable value is logged and shown as zero, so "7.5" gives "$7.50" and "abc" gives
		// "$0.00".
		private String trimBalanceToFromat(String balance) {
			double bal = 0.0;
			try {
				bal = Double.parseDouble(balance);
			} catch (NumberFormatException e) {
				Log.w("Cannot parse balance:" + balance);
			}
			return "$" + VALUE_TOP_BALANCE.format(bal);
		}

		// On error the button keeps whatever text it last showed.
		@Override
		public void onError() {
		}

	};

	/**
	 * The Handler built with no Looper argument binds to the looper of the thread that creates the
	 * activity, so every case below runs on that thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_BALANCE: {
				String balance = (String) msg.obj;
				mBalanceButton.setText(balance);
				break;
			}
			// This case and MSG_HIDE_NUMBER_ACTIONS toggle the icons as a pair, driven by
			// onNumberChanged.
			case MSG_SHOW_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.VISIBLE);
				mClearIcon.setVisibility(View.VISIBLE);
				break;
			// arg1 holds a string resource id, which is used both for the text and to choose the
			// icon. onSipManagerClose sends account_not_registered this way.
			case MSG_UPDATE_STATUS_BAR:
				if (mStatusBar != null) {
					mStatusBar.setRegisterStateText(msg.arg1);
					mStatusBar.setStatusIcon(msg.arg1);
				}
				break;
			case MSG_HIDE_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.INVISIBLE);
				mClearIcon.setVisibility(View.INVISIBLE);
				break;
			// Fetches the balance handler from the features manager each time rather than using
			// mBalanceHandler. When no handler is available, no refresh happens.
			case MSG_GET_BALANCE: {
				IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
				if (bh != null) {
					bh.check(IBalanceHandler.OnAction.REFRESH);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * findViewById below finds these views only if the content view is set by the time
	 * super.onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fade animations are used by showDialpad only when it is asked to animate.
		mShowAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mHideAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mStatusBar = (StatusBar) findViewById(R.id.dialpad_status_bar);
		mDialpad = (Dialpad) findViewById(R.id.dialer_dialpad);
		mDialpad.setListener(mDialpadListener);
		mDialpad.setVisibility(View.VISIBLE);

		mAddIcon = (ImageView) findViewById(R.id.add_contact_icon);
		mClearIcon = (ImageView) findViewById(R.id.clear_number_icon);
		mBalanceButton = (Button) findViewById(R.id.dialpad_btn_balance);
		mBalanceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startRechargeActivity();
			}
		});

		// Opens the system contact insert screen with the number currently typed on the dialpad.
		mAddIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contactAdd(mDialpad.getNumber());
			}
		});

		mClearIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialpad.clearNumber();
			}
		});

		// If registration already started before this activity existed, the onRegistrationStarted
		// callback has passed, so it is called here to show the "trying" state.
		if (getSipManager().isRegistering()) {
			onRegistrationStarted();
		}

		// The listener is registered once here and unregistered in onDestroy. A null handler means
		// no balance updates reach the button.
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
		}

		// request a balance refresh
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);

	}

	/**
	 * Re-enabling flushes a notification that was held back while notifications were disabled.
	 * Synchronized on the activity, like notifyDataSetChanged, so the two flags change together.
	 */
	private synchronized void setDataChangeNotificationsEnabled(boolean enabled) {
		mDataSetChangedNotificationEnabled = enabled;
		if (enabled && mDataSetChangedNotificationRequested)
			notifyDataSetChanged(false);
	}

	/**
	 * A count change always posts. Otherwise a disabled state only records the request. For
	 * example, with notifications disabled, a presence change sets requested to true and posts
	 * nothing. A later setDataChangeNotificationsEnabled(true) then posts once and clears the
	 * flag.
	 */
	private synchronized void notifyDataSetChanged(boolean entriesCountChanged) {
		if (entriesCountChanged || mDataSetChangedNotificationEnabled) {
			mDataSetChangedNotificationRequested = false;
			mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
		} else
			mDataSetChangedNotificationRequested = true;
	}

	/**
	 * Order matters: listeners come first so presence changes during the rest of resume are seen.
	 * Dialpad feedback is restored from settings because onPause turned it off.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		registerListeners();
		updateRegistrationStatus();

		Settings settings = VippieApplication.getSettings();
		mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());

		checkPresenceSubscriptionAllowanceRequests();

		checkBalance();
		// Passing true posts the refresh even while data-change notifications are disabled.
		notifyDataSetChanged(true);

		mDialpad.registerRate();
	}

	private void registerListeners() {
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);
	}

	/**
	 * The request dialog is shown only when at least one subscription request is pending. Zero
	 * does nothing.
	 */
	private void checkPresenceSubscriptionAllowanceRequests() {
		int count = VippieApplication.getSipManager().getPresenceManager().getPendingPresenceSubscriptionRequestCount();
		if (0 < count)
			showPresenceSubscriptionAllowanceRequestDialog(count);
	}

	/**
	 * Feedback is silenced and held buttons are cancelled so no tone or vibration continues while
	 * paused. onResume reads the settings again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		unregisterListeners();
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		mDialpad.cancelAllButtons();

		mDialpad.unRegisterRate();

	}

	private void unregisterListeners() {
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);
	}

	private void showPresenceSubscriptionAllowanceRequestDialog(int count) {
	}

	/**
	 * The first comparison is an unlocked quick filter. The second, under the lock, makes sure the
	 * field still holds this dialog before it is cleared, so a dialog stored in between is not
	 * lost.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == mPresenceSubscriptionRequestDialog)
			synchronized (this) {
				if (mPresenceSubscriptionRequestDialog == dialog)
					mPresenceSubscriptionRequestDialog = null;
			}
	}

	/**
	 * Posts to mHandler so the status views change on the handler's thread whatever thread reports
	 * the registration event.
	 */
	protected final void updateRegistrationStatus() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mStatusBar) {
					SilentCodeActivationHandler activationHandler = null;
					if (false && activationHandler.isActivationNeeded()) {
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_activation_required);
						mStatusBar.setStatusIcon(R.string.account_activation_required);
					} else if (isRegistered()) {
						mStatusBar.setRegisterStateText(R.string.account_registered);
						mStatusBar.setStatusIcon(R.string.account_registered);
					} else if (isTryingToRegister()) {
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_trying_register);
						mStatusBar.setStatusIcon(R.string.account_trying_register);
					} else {
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_not_registered);
						mStatusBar.setStatusIcon(R.string.account_not_registered);
					}
				}
			}
		});

	}

	/**
	 * The image callback is marked destroyed first so late photos no longer post refreshes.
	 * mBalanceHandler is nulled so a later checkBalance does nothing.
	 */
	@Override
	protected void onDestroy() {
		mRegularContactImageReadyCallback.destroy();
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}

		super.onDestroy();
	}

	/**
	 * Any new intent with an action resets the screen: dialpad shown without animation and the
	 * number cleared. Call interception is handled first.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleActivityStartIntent(intent);
		if (intent.getAction() != null) {
			if (mDialpad != null) {
				showDialpad(false);
				mDialpad.clearNumber();
			}

		}

	}

	/**
	 * A null intent is ignored; otherwise the helper decides whether the intent carries a call to
	 * intercept.
	 */
	private void handleActivityStartIntent(Intent intent) {
		if (null != intent) {
			NativeActionInterceptHelper nativeActionInterceptHelper = new NativeActionInterceptHelper(this);
			nativeActionInterceptHelper.handleCallInterceptFromIntentIfProvided(intent);
		}
	}

	/**
	 * BACK is reported as not handled without calling the superclass. CALL is always consumed but
	 * places a call only while the dialpad is visible.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = false;
			break;
		case KeyEvent.KEYCODE_CALL:
			if (isDialpadVisible()) {
				callFromDialpad();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * A fresh dialog is built on each call. The searching state is queued before the lookup
	 * starts, and the lookup's answer arrives later through isVippieNumber or onRateResult.
	 */
	private void callFromDialpad() {

		if (mDialpad != null) {
			initDialog();
			String number = mDialpad.getNumber();
			// This message is handled after the current call returns; that handling sets
			// showSearchMessageTime, which handleMsg measures against.
			mSearchHandler.sendEmptyMessage(WAIT_FOR_SEARCH_RESULT);
			mDialpad.checkForVippie(number);
		}
	}

	/**
	 * Uses the SIP address the dialpad maps to the normalised number and passes the raw number as
	 * a further argument to SipUri.create.
	 */
	private void makeFreeCall() {
		SipUri sipuri = SipUri.create(
				mDialpad.getSipForNumber(SipContactsSynchronizationManager.prepareNumber(mDialpad.getNumber())), "",
				mDialpad.getNumber(), "");
		// 1 = audio call
		VippieApplication.makeCall(this, sipuri, 1);
	}

	private void makeFreeVideoCall() {
		SipUri sipuri = SipUri.create(
				mDialpad.getSipForNumber(SipContactsSynchronizationManager.prepareNumber(mDialpad.getNumber())), "",
				mDialpad.getNumber(), "");
		// 2 = video call
		VippieApplication.makeCall(this, sipuri, 2);
	}

	/**
	 * Sends an SMS invitation to the number typed on the dialpad.
	 */
	private void inviteBySMS() {
		TellFriendUtils tellFriendUtils = new TellFriendUtils(DialerActivity.this);
		tellFriendUtils.tellBySms(mDialpad.getNumber());
	}

	/**
	 * Stages of the search dialog, used as "what" codes of mSearchHandler. The dialog's dismiss
	 * removes pending messages of all three.
	 */
	public static final int WAIT_FOR_SEARCH_RESULT = 0;
	public static final int FOUND_VIPPIE = 1;
	public static final int NORMAL_NB = 2;

	/**
	 * Builds the dialog if none exists yet. Each stage makes exactly one of the three message
	 * sections visible.
	 */
	private Handler mSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog == null) {
				initDialog();
			}
			switch (msg.what) {
			case WAIT_FOR_SEARCH_RESULT:
				Log.d("handling wait for search result");
				title.setText(R.string.calling_searching);

				searchingMsgSection.setVisibility(View.VISIBLE);
				foundVippieMsgSection.setVisibility(View.GONE);
				nonVippieMsgSection.setVisibility(View.GONE);
				if (!dialog.isShowing()) {
					dialog.show();
				}

				// Start time of the searching state; handleMsg delays the next stage relative to
				// it.
				showSearchMessageTime = System.currentTimeMillis();
				break;
			case FOUND_VIPPIE:
				Log.d("handling found Vippie");

				// The format string receives the application name as its argument.
				title.setText(String.format(getString(R.string.calling_found_vippie), getString(R.string.app_name)));

				searchingMsgSection.setVisibility(View.GONE);
				foundVippieMsgSection.setVisibility(View.VISIBLE);
				nonVippieMsgSection.setVisibility(View.GONE);
				if (!dialog.isShowing()) {
					dialog.dismiss();
				}

				break;
			// nonVippieTV was already filled by onRateResult before this stage was scheduled.
			case NORMAL_NB:
				Log.d("handling normal number");
				title.setText(String.format(getString(R.string.calling_found_nonvippie), getString(R.string.app_name)));

				searchingMsgSection.setVisibility(View.GONE);
				foundVippieMsgSection.setVisibility(View.GONE);
				nonVippieMsgSection.setVisibility(View.VISIBLE);

				if (!dialog.isShowing()) {
					dialog.show();
				}
				break;

			}
		}
	};

	/**
	 * The dialog and its views are replaced by every initDialog call, so they always belong to the
	 * current dialog.
	 */
	private Dialog dialog;
	TextView title;
	TextView nonVippieTV;
	LinearLayout searchingMsgSection;
	LinearLayout foundVippieMsgSection;
	LinearLayout nonVippieMsgSection;
	TextView vippieTv;

	/**
	 * dismiss is overridden to drop delayed stage messages. Without that, a pending NORMAL_NB
	 * would show the dialog again after the user had already chosen an action.
	 */
	private void initDialog() {
		Log.d("init dialog in handler");
		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			public void dismiss() {
				super.dismiss();
				mSearchHandler.removeMessages(NORMAL_NB);
				mSearchHandler.removeMessages(FOUND_VIPPIE);
				mSearchHandler.removeMessages(WAIT_FOR_SEARCH_RESULT);
			}

		};
		dialog.setContentView(R.layout.searching_dialog);

		title = (TextView) dialog.findViewById(R.id.dialog_title_custom);
		nonVippieTV = (TextView) dialog.findViewById(R.id.non_vippie_tv);

		vippieTv = (TextView) dialog.findViewById(R.id.vippie_tv);
		vippieTv.setText(String.format(getString(R.string.dialer_msg_number_is_vippie), getString(R.string.app_name)));

		title.setText(R.string.callmode_dialog_title);
		searchingMsgSection = (LinearLayout) dialog.findViewById(R.id.search_msg_section);
		foundVippieMsgSection = (LinearLayout) dialog.findViewById(R.id.found_vippie_msg_section);
		nonVippieMsgSection = (LinearLayout) dialog.findViewById(R.id.non_vippie_msg_section);

		// The button listeners look up views in this dialog, so they must be set after
		// setContentView.
		setDialogListeners();

	}

	private long showSearchMessageTime;

	private DialpadListener mDialpadListener = new DialpadListener();

	private class DialpadListener implements Dialpad.DialpadListener {

		/**
		 * A non-empty number shows the add and clear icons; an empty one hides them.
		 */
		@Override
		public void onNumberChanged(String number, int action) {
			if (number.length() > 0)
				mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
			else
				mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
		}

		@Override
		public void onVoiceMail() {
			callVoiceMail();
		}

		@Override
		public void onKeyPressed(int buttonId) {
			if (buttonId == R.id.dialpad_btn_dialer_call)
				callFromDialpad();
		}

		@Override
		public void onHideDialpad() {
		}

		/**
		 * The rate text gets the application name, the rate and a "$" plus suffix string. It is
		 * written before NORMAL_NB is scheduled so that stage shows it.
		 */
		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
			nonVippieTV.setText(String.format(String.format(getString(R.string.dialer_msg_number_non_vippie),
					getString(R.string.app_name), rateInfo.mRate, "$" + getResources().getString(R.string.dialpad_rate_suffix))));
			handleMsg(NORMAL_NB);

		}

		@Override
		public void isVippieNumber(boolean isVippie) {
			// Acts only while the dialog is showing. A false answer schedules nothing here; the
			// paid stage comes from onRateResult.
			if (isVippie && dialog != null && dialog.isShowing()) {
				handleMsg(FOUND_VIPPIE);
			}
		}

		// keeps the searching message visible for at least SEARCH_MESSAGE_MIN_SHOW_TIME
		private void handleMsg(int whatMsg) {
			if (dialog != null && dialog.isShowing()) {
				// Example: searching shown at t=1000 ms and result at t=1800 gives a delay of
				// 2500-800=1700, so the stage appears at 3500. A result at t=4000 gives a negative
				// delay, which is clamped to 0.
				long delayMessage = SEARCH_MESSAGE_MIN_SHOW_TIME - (System.currentTimeMillis() - showSearchMessageTime);
				mSearchHandler.sendEmptyMessageDelayed(whatMsg, delayMessage > 0 ? delayMessage : 0);
			}

		}

	}

	/**
	 * Minimum time, in milliseconds, that the searching state stays visible before a result stage
	 * replaces it.
	 */
	public static final long SEARCH_MESSAGE_MIN_SHOW_TIME = 2500;

	/**
	 * Each action runs and then dismisses the dialog, which also clears pending stage messages.
	 * Both paid buttons share one listener.
	 */
	private void setDialogListeners() {
		ImageButton invite = (ImageButton) dialog.findViewById(R.id.invite_dialog);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteBySMS();
				dialog.dismiss();
			}
		});

		View.OnClickListener paidListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				makeDialpadCall(mDialpad.getNumber());
				dialog.dismiss();
			}
		};

		ImageButton paidCall = (ImageButton) dialog.findViewById(R.id.paid_call);
		paidCall.setOnClickListener(paidListener);

		ImageButton paidCall2 = (ImageButton) dialog.findViewById(R.id.callmode_dialog_audio);
		paidCall2.setOnClickListener(paidListener);

		ImageButton freeCall = (ImageButton) dialog.findViewById(R.id.callmode_dialog_freeaudio);
		freeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a free audio or video call, the dialpad's last user is cleared.
				makeFreeCall();
				mDialpad.clearLastUser();
				dialog.dismiss();
			}
		});
		ImageButton buttonVideo = (ImageButton) dialog.findViewById(R.id.callmode_dialog_freevideo);
		buttonVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeFreeVideoCall();
				mDialpad.clearLastUser();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reports CALL as handled, matching onKeyUp, which consumes it. Other keys are left to the
	 * base class.
	 */
	@Override
	protected boolean isKeyHandled(int keyCode) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			handled = true;
			break;
		default:
			handled = super.isKeyHandled(keyCode);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hidden each time the menu is prepared, before the superclass adds its changes.
		menu.findItem(R.id.dialer_menu_collect_logs).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The three ids below are consumed here; any other item is passed to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {

		case CUSTOM_MENU_ITEM_ID: {
			customMenuItemAction();
			break;
		}
		case R.id.dialer_menu_quit:
			exit();
			break;
		case R.id.dialer_menu_collect_logs:
			collectAndSendLogs();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void customMenuItemAction() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		String contactListUrl = "";

		Uri data = Uri.parse(contactListUrl);

		intent.setData(data);
		startActivity(intent);
	}

	private void collectAndSendLogs() {
		LogCollector.handleSystemLog(this);
	}

	@Override
	protected void onSipManagerOpen() {
		super.onSipManagerOpen();
	}

	@Override
	protected void onSipManagerClose() {
		// Sends the not-registered state directly, without querying the manager, because the
		// manager is closing.
		super.onSipManagerClose();
		Message msg = mHandler.obtainMessage(MSG_UPDATE_STATUS_BAR, R.string.account_not_registered, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onRegistrationStarted() {
		// The base class runs first; the status is then recomputed from the current registration
		// state.
		super.onRegistrationStarted();

		updateRegistrationStatus();
	}

	@Override
	protected void onRegistrationResult(int isRegister, int code, String[] info) {
		super.onRegistrationResult(isRegister, code, info);
		updateRegistrationStatus();
	}

	/**
	 * Runs on every resume with the ON_REGISTRATION action. It does nothing when there is no
	 * handler or after onDestroy cleared it.
	 */
	private void checkBalance() {
		if (mBalanceHandler != null) {
			mBalanceHandler.check(IBalanceHandler.OnAction.ON_REGISTRATION, "");

		}
	}

	@Override
	protected void onNewVoiceMessages(int newCount, int oldCount) {
		super.onNewVoiceMessages(newCount, oldCount);

	}

	@Override
	protected void onMwiOpen(ISipMwiManager mwiManager) {
		super.onMwiOpen(mwiManager);

	}

	@Override
	protected void onMwiClose() {
		// Closes any voicemail dialog still open once the message-waiting manager is gone.
		super.onMwiClose();

		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
	 */
	public boolean isDialpadVisible() {
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing when the dialpad is already visible; otherwise it also switches the dialpad
	 * button to its "hide" icon.
	 */
	public void showDialpad(boolean animation) {
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			if (animation)
				mDialpad.startAnimation(mShowAnim);

			mButtonDialpad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_dialer_hide, 0, 0, 0);
		}
	}

	/**
	 * Context menu ids used by RegularContactEntryHandler. MENU_ITEM_FIRST is one past the last of
	 * them.
	 */
	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_ADD_CONTACT = 2;
	private static final int MENU_ITEM_EDIT = 3;
	private static final int MENU_ITEM_CALL = 4;
	private static final int MENU_ITEM_SEND_MESSAGE = 5;
	private static final int MENU_ITEM_SEND_CHECKRATE = 6;
	protected static final int MENU_ITEM_FIRST = 7;

	/**
	 * Tells the application to exit, then closes this activity.
	 */
	protected void exit() {
		VippieApplication.exitApp();
		finish();
	}

	protected void settings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	protected void callslog() {
		startActivity(new Intent(this, CallsLogActivity.class));
	}

	protected void contacts() {
		startActivity(new Intent(this, ContactsActivity.class));
	}

	/**
	 * The prefix extra is added only when it is non-empty, so null and "" both open the screen
	 * without it.
	 */
	protected void checkRate(String prefix) {
		Intent intent = new Intent(this, CheckrateActivity.class);
		if (null != prefix && prefix.length() > 0)
			intent.putExtra("EXTRA_PREFIX", prefix);
		startActivity(intent);
	}

	protected void messages() {
		startActivity(new Intent(this, MsgThreadsActivity.class));
	}

	protected void callVoiceMail() {
	}

	private void more() {
		callslog();
	}

	/**
	 * Runs on a minimum-priority thread. Call log entries go first, then address book contacts
	 * that have at least one phone number. Example: 3 log entries and 5 contacts, 4 of them with
	 * phones, gives 7 slots, filled 0 to 2 from the log and 3 to 6 from contacts.
	 */
	private void loadContacts() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				ContactsRepository repo = VippieApplication.getContactsRepository();
				Contact[] contacts = repo.fetch();

				CallsLogEntry[] callLogEntries = VippieApplication.getCallLog().getNumbers();

				int sz = 0;
				if (null != contacts) {
					for (Contact c : contacts) {
						if (0 < ContactNumbers.getNumbersCount(c, ContactNumbers.KIND_PHONE))
							++sz;
					}
				}

				final ContactEntry[] entries = 0 < callLogEntries.length + sz ? new ContactEntry[callLogEntries.length
						+ sz]
						: null;

				int i = 0;

				if (null != callLogEntries) {
					for (CallsLogEntry entry : callLogEntries) {
						Contact c = repo.fetch(entry.getNumber(), false);
						// Tagging with the log entry lets isAvatarSupported and
						// isPresenceSupported recognise rows that came from the call log.
						c.setTag(entry);
						entries[i++] = RegularContactEntry.create(c, mRegularContactEntryHandler);
					}
				}

				if (null != contacts) {
					for (Contact c : contacts) {
						if (0 < ContactNumbers.getNumbersCount(c, ContactNumbers.KIND_PHONE))
							entries[i++] = RegularContactEntry.create(c, mRegularContactEntryHandler);
					}
				}

				// The finished array is handed over as msg.obj of an MSG_SET_CONTACTS message.
				Message msg = mHandler.obtainMessage(MSG_SET_CONTACTS, entries);
				mHandler.sendMessage(msg);
			}
		};

		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Opens the system insert-contact screen with the given number prefilled in the "phone" extra.
	 */
	private void contactAdd(String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("phone", number);
		startActivity(intent);
	}

	/**
	 * Same target as contactDetails, but with ACTION_EDIT so ContactInfoActivity opens for
	 * editing.
	 */
	private void contactEdit(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	private void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	/**
	 * Any earlier voicemail dialog is cancelled first, so at most one is open. The count is
	 * formatted into the message text.
	 */
	@SuppressWarnings("deprecation")
	private void showVoiceMessagesDialog(int newMessagesCount) {
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_messages_title);
		builder.setMessage(String.format(getString(R.string.new_messages_voice_msg), newMessagesCount));
		builder.setPositiveButton(R.string.new_messages_voice_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Context context = getApplicationContext();
				Intent intent = new Intent(context, MainVoicemailActivity.class);
				startActivity(intent);
				// The field is cleared once the user goes to voicemail. The cancel button instead
				// tells the message-waiting manager, when it exists, that the user dismissed it.
				mAlertDialog = null;
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ISipMwiManager mwiManager = VippieApplication.getSipManager().getMwiManager();
				if (null != mwiManager)
					mwiManager.setCancel(true);

			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	private void showAddContactActivity() {
		Intent intent = VippieApplication.getContactsRepository().requestAddNew();
		// Uses the repository's own add-contact intent with request code 0.
		startActivityForResult(intent, 0);
	}

	private void startRechargeActivity() {
		Intent intent = new Intent(getApplicationContext(), RechargeActivity.class);
		startActivity(intent);
	}

	private AlertDialog mAlertDialog;
	private boolean mDataSetChangedNotificationEnabled;
	private boolean mDataSetChangedNotificationRequested;
	/**
	 * Read and cleared in onDismiss, where the clearing is synchronized on the activity.
	 */
	private AlertDialog mPresenceSubscriptionRequestDialog;

	/**
	 * Connects list rows to actions: a click calls the contact, and the side button opens details
	 * or adds the number.
	 */
	private class RegularContactEntryHandler implements IRegularContactEntryHandler {

		@Override
		public void onContactEntryClick(ContactEntry contactEntry) {
			final RegularContactEntry entry = (RegularContactEntry) contactEntry;
			makeCall(entry.getContact());
		}

		@Override
		public void onContactButtonClick(Contact contact) {
			// A non-negative id means a stored contact, so details open. Otherwise the current
			// phone's URI, if there is one, goes to the add screen.
			if (contact.getId() >= 0) {
				contactDetails(contact);
			} else if (contact.getCurrentPhone() != null) {
				contactAdd(contact.getCurrentPhone().getUri().getUriString());
			}
		}

		/**
		 * The photo may not be ready yet; when it arrives, the image callback requests a list
		 * refresh.
		 */
		@Override
		public Bitmap getAvatarBitmap(Contact contact) {
			return VippieApplication.getContactsRepository().getContactPhoto(contact,
					mRegularContactImageReadyCallback);
		}

		@Override
		public int getIconForContact(Contact contact) {
			return getDefaultIconForContact();
		}

		/**
		 * Contacts without a CallsLogEntry tag always support avatars. Log entries of other types
		 * do too.
		 */
		@Override
		public boolean isAvatarSupported(Contact contact) {
			if (contact.getTag() instanceof CallsLogEntry) {
				// no avatars for call log entries of these types
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
				case 0:
				case 1:
				case 2:
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean isPresenceSupported(Contact contact) {
			if (contact.getTag() instanceof CallsLogEntry) {
				// no presence for call log entries of these types
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
				case 0:
				case 1:
				case 2:
					return false;
				}
			}
			return true;
		}

		@Override
		public int getDefaultIconForContact() {
			return R.drawable.ic_list_contact;
		}

		@Override
		public int getIconButtonIconForContact(Contact contact) {
			// The icon follows the same id rule as onContactButtonClick: negative shows "add",
			// otherwise "details".
			return contact.getId() < 0 ? R.drawable.ic_list_add : R.drawable.ic_list_details;
		}

		/**
		 * The header falls back to the default contact name. Message and check-rate items appear
		 * only when VersionManager allows those features.
		 */
		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			final Contact contact = entry.getContact();

			menu.setHeaderTitle(VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default)));

			// An id of zero or below offers Add; a positive id offers Details and Edit.
			if (contact.getId() <= 0) {
				menu.add(0, MENU_ITEM_ADD_CONTACT, 0, R.string.menu_add_contact);
			} else {
				menu.add(0, MENU_ITEM_DETAILS, 0, R.string.menu_details);
				menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
			}
			menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
			if (VersionManager.isMessagesSupported()) {
				menu.add(0, MENU_ITEM_SEND_MESSAGE, 0, R.string.menu_send_msg);
			}

			if (VersionManager.isCheckRateSupported()) {
				menu.add(0, MENU_ITEM_SEND_CHECKRATE, 0, R.string.menu_checkrate);
			}

		}

		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item) {

			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			final Contact contact = entry.getContact();

			boolean handled;
			switch (item.getItemId()) {
			case MENU_ITEM_DETAILS:
				contactDetails(contact);
				handled = true;
				break;
			case MENU_ITEM_ADD_CONTACT:
				contactAdd(contact.getCurrentPhone().getUri().getUriString());
				handled = true;
				break;
			case MENU_ITEM_EDIT:
				contactEdit(contact);
				handled = true;
				break;
			case MENU_ITEM_CALL:
				makeCall(contact);
				handled = true;
				break;
			case MENU_ITEM_SEND_MESSAGE:
				sendMessage(contact);
				handled = true;
				break;
			case MENU_ITEM_SEND_CHECKRATE:
				checkRate(contact.getCurrentPhone().getUri().getUriString());
				handled = true;
				break;
			default:
				// Ids this handler does not know go to the activity's own onMenuItemSelected.
				handled = DialerActivity.super.onMenuItemSelected(featureId, item);
			}
			return handled;
		}

	}

	/**
	 * Requests a list refresh when a contact photo loads, until destroy is called from onDestroy.
	 */
	private class RegularContactImageReadyCallback implements
			IImageRepository.IImageRepositoryCallback<Contact> {

		private boolean mDestroyed;

		@Override
		public void onImageReady(Contact contact, Bitmap image) {
			if (!mDestroyed) {
				// A null image changes nothing, so it causes no refresh. The refresh still obeys
				// the enabled flag in notifyDataSetChanged.
				if (null != image)
					notifyDataSetChanged(false);
			}
		}

		public void destroy() {
			mDestroyed = true;
		}

	}

	/**
	 * Presence changes become list refreshes that obey the enabled flag. A permission change shows
	 * the request dialog again when requests are pending.
	 */
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

		@Override
		public void onPresenceChanged(SipUri uri, int status, String statusText) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onAllPresencesChanged() {
			notifyDataSetChanged(false);
		}

		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri sip, int presPermission) {
			int count = VippieApplication.getSipManager().getPresenceManager()
					.getPendingPresenceSubscriptionRequestCount();
			if (0 < count)
				showPresenceSubscriptionAllowanceRequestDialog(count);
		}

		@Override
		public void onPresenceHasAlc(SipUri uri, String alc) {
		}

	}

}
