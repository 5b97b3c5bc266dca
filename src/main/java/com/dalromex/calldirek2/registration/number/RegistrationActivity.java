/*
 * Runs phone-number registration: the user enters a number and confirms it in a dialog,
 * RegistrationHandler requests a code by SMS or callback, and the code (typed, read from the inbox
 * or received by broadcast) is sent back to activate the account. Listeners and dialogs call
 * registerStepOne, registerStepTwo and doNeverGot, and the handler reports results through an
 * IRegistrationStateProvider whose callbacks post toasts, dialogs and state changes to mHandler.
 * RegistrationActivityStateHandler sets a fixed visibility and enabled layout for each state, but
 * only between its open() and close(), which follow onCreate/onResume and onPause. A two-minute
 * countdown runs after a callback starts. Numbers lose non-digits, international or trunk prefixes
 * and a duplicated country prefix before length checks and requests.
 */
package com.dalromex.calldirek2.registration.number;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.activation.ActivationCodeFromSms;
import com.dalromex.calldirek2.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.dalromex.calldirek2.registration.BaseRegistrationActivity;
import com.dalromex.calldirek2.registration.RegistrationUtils;
import com.dalromex.calldirek2.registration.id.LoginActivity;
import com.dalromex.calldirek2.widget.DefocusableEditText;
import com.jalvatra.util.Log;

public class RegistrationActivity extends BaseRegistrationActivity {
	
	public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";
	public static final String ACTION_LOGIN = "action_login";
	/**
	 * Passed as the code argument of registerStepOne to choose how the activation code is
	 * delivered: this value asks for an SMS and the next one asks for a callback.
	 */
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
	public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";
	
	/**
	 * Inclusive bounds that isNumberProperLength applies to the normalized number, which usually
	 * has no country prefix (see getRawNumberNormalized).
	 */
	public static final int NUMBER_MAX_LENGTH = 15;
	public static final int NUMBER_MIN_LENGTH = 5;
	
	/**
	 * When the chosen country prefix equals this value, getRawNumberNormalized never strips a
	 * leading prefix from the number.
	 */
	private static final String KAZAKHSTAN_CC = "7";
	
	
	/**
	 * Length of the countdown started in the PENDING state; with the one-second tick the display
	 * steps from 02:00 down to 00:00.
	 */
	private static final int REGISTRATION_TIMEOUT = 120 * 1000; // 2 minutes
	private static final int REGISTRATION_TIMEOUT_TICK = 1 * 1000; // 1 seconds
	
	private DefocusableEditText mNumber;
	private DefocusableEditText mCode;
	private ImageButton mCreateSend;
	private ImageButton mActivateSend;


	private ProgressBar mProgress;
	private TextView mCodeSent;
	private TextView mCountdown;
	private TextView mNeverGet;
	private TableRow mCodeSection;
	/**
	 * Replaced by a new timer each time PENDING is entered and never set back to null, so
	 * finishCounter may call end() on a timer that has already been cancelled.
	 */
	private RegistrationTimeoutCounter mCounter;
	private ActivationCodeReceiver mActivationCodeReceiver;
	
	//Reads a not yet read activation code text message from the inbox
	private ActivationCodeFromSms mActivationCodeFromSms = new ActivationCodeFromSms(this);
	
	private RegistrationHandler mRegistrationHandler;
	/**
	 * Gates every UI state change: setRegistrationState does nothing unless open() was called more
	 * recently than close().
	 */
	private RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();

	/**
	 * Passed to RegistrationHandler.open and to doNeverGot; it falls back to a build identifier
	 * when the telephony id is null.
	 */
	private String mDeviceId;
	
	/**
	 * Set when the handler reports that a callback was used, which switches the "never got" link
	 * from offering a callback to offering feedback. It lives only in this field, so a recreated
	 * activity starts at false again.
	 */
	private boolean isCallbackUsed = false;
	/**
	 * True when the launching intent carries ACTION_UPDATE_PHONE_NUMBER. It is forwarded to both
	 * registration steps and hides the navigation row on resume.
	 */
	private boolean isPhoneNumberAdd = false;
	private TextView mLoginIdText;
	private TableRow mLoginId;
	private TextView mRegisterIdText;
	private TableRow mRegisterId;
	private LinearLayout mNavigation;
	
	/**
	 * Method adds action for showing for updating phone number
	 */
	public static Intent addNumberUpdateAction(Intent intent) {
		// Returns the same intent so callers can chain it. The action is read back in onCreate to
		// set isPhoneNumberAdd.
		return intent.setAction(ACTION_UPDATE_PHONE_NUMBER);
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_number;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
		// the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		mDeviceId = tManager.getDeviceId();
		
		// Some weird devices does not provide IMEI.
		if (mDeviceId == null) {
			// Build.SERIAL exists only from API level 9, so older releases fall back to Build.ID.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				mDeviceId = Build.SERIAL;
			} else {
				mDeviceId = Build.ID;
			}
		}
		
		Log.d("ANdorid version: " + Build.VERSION.RELEASE  
				+ ", Device model: " + Build.MANUFACTURER + " "
				+ Build.MODEL + ", device Id is: " + mDeviceId);
		
		// Compared with the constant first so that an intent with no action gives false instead of
		// throwing.
		isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(getIntent().getAction());
		
		// The handler is created and opened before the views are bound. The views must be bound
		// before setupSavedNumber and setupListeners use them.
		setupRegistrationHandler();
		setupActivityLayout();
		setupSavedNumber();
		setupListeners();
		
		// The state handler ignores setRegistrationState while closed, so it must be opened before
		// START is applied or the initial layout would be skipped.
		mStatehandler.open();
		
		mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reopens what onPause closed. Callbacks that arrive while paused can still show toasts or
		// dialogs, but their state changes are dropped.
		mStatehandler.open();
		mRegistrationHandler.open(mDeviceId);
		
		setupVippieIdBtnVisibility();
		
		// Only checks the inbox when the handler reports that an SMS was already sent to the
		// number currently in the field, for example after the user returns from the messaging
		// app.
		if(mRegistrationHandler.wasSmsSent(getNumberFromTextView())) {
			readActivationCodeFromInbox();
		}
		// Registered here and unregistered in onPause, so broadcast activation codes only reach
		// the field while the activity is in the foreground.
		registerActivationCodeReceiver();
		hideOnPhoneAdd();
	}
	
	private void hideOnPhoneAdd() {
		if(isPhoneNumberAdd) hideVippieIdComponents();
	}

	private void setupVippieIdBtnVisibility() {
		// Hides the navigation row every time, whatever the action, so hideOnPhoneAdd repeats the
		// same change.
		hideVippieIdComponents();
	}
	
	private void hideVippieIdComponents() {
		mNavigation.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs before the handlers are closed so that no broadcast can arrive after the state
		// handler stops applying changes.
		unRegisterActivationCodeReceiver();
		
		mStatehandler.close();
		mRegistrationHandler.close();
	}
	
	//===================================================================================
	// PRIVATE
	//===================================================================================
	
	private void setupListeners() {
		setupCreateSendListener();
		setupActivateSendListener();
		setupNeverGetCodeListener();
		
	}
	
	private void setupCreateSendListener() {
		mCreateSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden and focus cleared before validating, so the confirmation
				// dialog or error toast is not covered by the keyboard.
				hideKeyboard();
				mNumber.clearFocus();
				
				// The length is measured on the normalized number, so separators and a duplicated
				// country prefix do not count. For example, "0048 123-456" with prefix 48 becomes
				// "123456", which has 6 digits and passes.
				if(isNumberProperLength()) {
					showSmsAskDialog();
				} else {
					showWrongLengthError();
				}
			}
		});
	}
	
	
	
	protected void showWrongLengthError() {
		Toast tost = Toast.makeText(mContext, getString(R.string.registration_wrong_number_length), Toast.LENGTH_LONG);
		tost.show();
	}
	
	private boolean isNumberProperLength() {
		// Normalizes with the chosen prefix. With prefix 7 (KAZAKHSTAN_CC) the prefix is never
		// stripped, so "87012345678" stays 11 digits.
		String number = getRawNumberNormalized();
		
		return number.length() >= NUMBER_MIN_LENGTH && number.length() <= NUMBER_MAX_LENGTH;
	}
	
	private void setupActivateSendListener() {
		mActivateSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = mCode.getText().toString();
				
				// The button is disabled and the progress bar shown before step two starts, so the
				// code cannot be submitted again while the request is pending.
				if(RegistrationUtils.isCodeValid(code)) {
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
					mRegistrationHandler.registerStepTwo(getRawNumberNormalized(),
							getChosenCountryPrefix(), code, isPhoneNumberAdd);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							getText(R.string.registration_invalid_verification_code), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}
	
	private void setupNeverGetCodeListener() {
		mNeverGet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap offers a callback. Once onCallbackUsed has set the flag, later
				// taps offer to send feedback instead.
				if(!isCallbackUsed) {
					showCallbackAskDialog();
				} else {
					showFeedbackSendDialog();
				}
			}
		});
	}
	
	private void setupSavedNumber() {
		final String number = getRegistrationNumber();
		
		// An empty saved number falls back to the SIM line number with its country code removed,
		// which may itself be empty.
		if("".equals(number)) mNumber.setText(getPhoneNumberWithoutCc());
		else mNumber.setText(number);
	}
	
	private String getPhoneNumberWithoutCc() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The line number can be null when the SIM does not expose it; that case and an empty SIM
		// country ISO both give an empty field.
		String number = tManager.getLine1Number();
		String countryIso = tManager.getSimCountryIso();
		String countryCc = findCountryCcByIso(countryIso);
		
		Log.e("Obtained phone number is: " + number);
		
		if( number == null || "".equals(countryIso)) {
			number = "";
		} else {
			// Example: if the line number is "+48123456789" and findCountryCcByIso returns "48",
			// removing "+" gives "48123456789" and removing the leading code gives "123456789".
			number = number.replace("+", "");
			if(number.startsWith(countryCc)) {
				// replaceFirst treats its first argument as a regular expression, which matches
				// literally for an all-digit code; only the first occurrence is removed, and the
				// startsWith check ensures it is the leading one.
				number = number.replaceFirst(countryCc, "");
			}
			Log.d("RegistrationActivity setting number as: " + number);
		}
		
		return number;
	}
	
	private void setupActivityLayout() {
		mNumber = (DefocusableEditText)findViewById(R.id.registration_phone_number_value);
	    mCode = (DefocusableEditText)findViewById(R.id.verification_code_value);
		mCreateSend = (ImageButton)findViewById(R.id.registration_register_button);
		mActivateSend = (ImageButton)findViewById(R.id.registration_send_code_button);
		mProgress = (ProgressBar)findViewById(R.id.registration_progressBar);
		mCodeSection = (TableRow)findViewById(R.id.verification_code_section);
		mCodeSent = (TextView)findViewById(R.id.registration_code_sent);
		mNeverGet = (TextView)findViewById(R.id.registration_never_get);
		mCountdown = (TextView)findViewById(R.id.registration_countdown);
		mLoginIdText = (TextView) findViewById(R.id.login_id_text);
		// Fills the app name into the localized "have an id" label; the register label below is
		// built the same way.
		mLoginIdText.setText(String.format(mContext.getString(R.string.registration_have_id),
				mContext.getString(R.string.app_name)));
		mLoginId = (TableRow) findViewById(R.id.login_id);
		mLoginId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startLoginByVippie();
				
			}
		});
		
		mRegisterIdText = (TextView) findViewById(R.id.register_id_text);
		mRegisterIdText.setText(String.format(mContext.getString(R.string.registration_sign_id),
				mContext.getString(R.string.app_name)));
		mRegisterId = (TableRow) findViewById(R.id.register_id);
		mRegisterId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRegisterByVippie();
			}
		});
		
		mNavigation = (LinearLayout) findViewById(R.id.navigation);
	}
	
	protected void startLoginByVippie() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	protected void startRegisterByVippie() {
		Intent intent = new Intent(this, com.dalromex.calldirek2.registration.id.RegistrationActivity.class);
		startActivity(intent);
	}

	private void setupRegistrationHandler() {
		// The provider is an anonymous class tied to this activity, so every callback reaches
		// these views and fields through mHandler.
		final IRegistrationStateProvider provider = createStateProvider();
		
		mRegistrationHandler = new RegistrationHandler(this, provider);
		mRegistrationHandler.open(mDeviceId);
	}
	
	
	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {
			@Override
			public void onAccountAlreadyExists(final String login, final String password, 
					final String countryCode, final String rawNumber) {
				// Each callback posts its work to mHandler instead of changing views directly.
				// State changes inside still pass through the mWorking gate when the Runnable
				// runs.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String phoneNumber = prepareDisplayName(countryCode, rawNumber);
						
						mProgress.setVisibility(View.INVISIBLE);
						showExistingAccountDialog(login, password, countryCode, phoneNumber);
					}
				});
			}
			
			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, "Badly deactivated account error", Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}

			@Override
			public void onAccountActivationError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An activation error goes back to the SENT layout, which enables the
						// activate button again so another code can be entered.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				});
			}
			
			@Override
			public void onServerInternalError() {
			}
			
			@Override
			public void onApiErrorSmsSentError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, R.string.registration_try_in_hour, Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}
			
			@Override
			public void onWrongNumberSmsSentError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, R.string.registration_wrong_number, Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}
			
			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_problem_with_internet_connection), 
								Toast.LENGTH_LONG);
						
						toast.show();
					}
				});
			}
			
			@Override
			public void onAccountActivated(final String login, final String password, 
					final String countryCode, final String rawNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String phoneNumber = prepareDisplayName(countryCode, rawNumber);
						
						showAccountActivated(login, password, countryCode, phoneNumber);
					}
				});
			}
			
			@Override
			public void onCallbackUsed() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The flag is set before the dialog is shown, so any later tap on the
						// "never got" link also goes to the feedback dialog.
						isCallbackUsed = true;
						showFeedbackSendDialog();
					}
				});
			}

			
			@Override
			public void onFeedbackSent(final boolean isSent) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast;
						
						if(isSent) {
							toast = Toast.makeText(mContext, 
									getText(R.string.registration_we_will_get), 
									Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(mContext, 
									getText(R.string.registration_we_will_get_error), 
									Toast.LENGTH_LONG);
						}
						
						toast.show();
					}
				});
				
				
			}
			
			@Override
			public void onCallbackStarted() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_callback_started), 
								Toast.LENGTH_LONG);
						
						toast.show();
						
						// PENDING starts the two-minute countdown. When it ends, or when a code
						// arrives, the layout moves to SENT_TIMEOUT.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
					}
				});
			}
			
			@Override
			public void onBlacklistedNumberSmsSentError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showCallbackAskDialog();
					}
				});
			}
			
			@Override
			public void onSmsState(final Boolean isSent) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// isSent is a Boolean, so a null value would throw when unboxed here. A
						// false value offers a callback instead of the SMS.
						if(isSent) {
							mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);							
						} else {
							showCallbackAskDialog();
						}
					}
				});
			}
			
			@Override
			public void onRegistrationStepOneResponse() {
			}
			
			@Override
			public void onAlreadyExistNumberError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_already_exist_number), 
								Toast.LENGTH_LONG);
						
						toast.show();
					}
				});
				
			}

			@Override
			public void onUnknownError() {

			}

			@Override
			public void onTooManySmsRequests() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_too_many_sms_request_from_the_same_device), 
								Toast.LENGTH_LONG);
						
						toast.show();
						
						// After the SMS limit is hit, the callback dialog follows the toast as the
						// remaining way to get a code.
						showCallbackAskDialog();
					}
				});
				
			}

			@Override
			public void onWrongAuthorizationCode() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_wrong_authorisation_code), 
								Toast.LENGTH_LONG);
						
						toast.show();
					}
				});
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_too_many_authorisation_attempts), 
								Toast.LENGTH_LONG);
						
						toast.show();
					}
				});
			}

			
			

			@Override
			public void onSmsPending() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A pending SMS uses the same layout as a sent one, so the code section
						// and activate button become available at once.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);							
					}
				});	
			}

			@Override
			public void onAlreadyAssignedNumberError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, 
								getText(R.string.registration_already_assigned_number), 
								Toast.LENGTH_LONG);
						
						toast.show();
					}
				});
				
			}

			@Override
			public void onRedistrationStepTwoResponse() {
			}
		};
	}
	
	//===================================================================================
	// ASSISTANT METHODS
	//===================================================================================	
	
	private String getNumberFromTextView() {
		return mNumber.getText().toString();
	}
	
	/**
	 * Returns the national part of the entered number. prepareNumberForRegistration may add the
	 * chosen prefix for a leading 0, and this method removes that prefix again unless it equals
	 * KAZAKHSTAN_CC.
	 */
	private String getRawNumberNormalized() {
		final String cc = getChosenCountryPrefix();
		final String number = getNumberFromTextView();
		// Example with prefix 48: "0 123-456" becomes "0123456", then "48123456" through the
		// trunk-zero branch, and finally "123456" after the prefix is stripped.
		String normalizedNumber = prepareNumberForRegistration(number);
		
		//number could be with cc or without - we need to avoid duplicating cc in number
		if(normalizedNumber.startsWith(cc) && !cc.equals(KAZAKHSTAN_CC)) {
			// replaceFirst with a regex of digits matches literally; startsWith guarantees the
			// match removed is the leading one.
			normalizedNumber = normalizedNumber.replaceFirst(cc, "");
		}
		
		return normalizedNumber;
	}

	public String prepareNumberForRegistration(String number) {
		// Removes every non-digit, including spaces, dashes and "+", so the branches below only
		// ever see a string of digits, possibly empty.
		number = number.replaceAll("\\D", "");
		
		if(number.startsWith("+")) {
			number = number.substring(1);
		} else if(number.startsWith("00")) {
			number = number.substring(2);
		} else if(number.startsWith("011")) {
			number = number.substring(3);	
		} else if(number.startsWith("0")) {
			// A single leading zero is read as a national trunk prefix and replaced by the chosen
			// country prefix, for example "0123456" with prefix 48 becomes "48123456".
			number = getChosenCountryPrefix() + number.substring(1);
		}
		
		return number;
	}
		
	/**
	 * Sentence before, "+" followed by the prefix and number run together, then the question, as
	 * in "... +48123456 ...".
	 */
	private static final String dialogTextFormat = "%s +%s %s";
	
	private void showSmsAskDialog() {
		// Avoids building and showing a dialog on an activity that is already finishing.
		if(!isFinishing()) {
			// The number and prefix are captured when the dialog is built, so the OK button
			// registers exactly what the dialog displayed.
			final String rawNumber = getRawNumberNormalized();
			final String cPrefix = getChosenCountryPrefix();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String dialogText = String.format(dialogTextFormat, getText(R.string.registration_we_will_send_you_an_sms), (cPrefix+rawNumber), getText(R.string.registration_is_this_number_correct));
			
			builder.setTitle(R.string.app_name)
			.setMessage(dialogText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// The progress bar is shown only after the request is made; the layout changes
					// again when onSmsState, onSmsPending or an error callback reports back.
					mRegistrationHandler.registerStepOne(rawNumber, 
							cPrefix, 
							REGISTRATION_CREATE_CODE_SMS, isPhoneNumberAdd);
					mProgress.setVisibility(View.VISIBLE);
				}
			})
			.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
	        alert.show();
		}
	}
	
	protected void showCallbackAskDialog() {
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.app_name)
			.setMessage(getText(R.string.registration_we_will_call_you))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Unlike the SMS dialog, this reads the number and prefix when OK is pressed,
					// so it uses the field's content at that moment.
					mRegistrationHandler.registerStepOne(getRawNumberNormalized(), 
							getChosenCountryPrefix(), 
							REGISTRATION_CREATE_CODE_CALLBACK, isPhoneNumberAdd);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	
	
	private void showFeedbackSendDialog() {
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.app_name)
			.setMessage(getText(R.string.registration_feedback_sending))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The feedback goes out through the handler, and its result comes back through
					// onFeedbackSent as one of two toasts.
					sendNeverGot();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	
	private void sendNeverGot() {
		final String number = getRawNumberNormalized();
		final String cPrefix = getChosenCountryPrefix();
		
		// The prefix and national number are joined with no separator or "+", as in "48123456".
		mRegistrationHandler.doNeverGot(cPrefix+number, mDeviceId);
	}
	
	//=========================================
	// ACTIVATION CODE FROM SMS
	//=========================================
	
	private void readActivationCodeFromInbox() {
		// A null result leaves the code field untouched and shows no toast.
		final String code = mActivationCodeFromSms.readActivationCodeFromInbox();
		
		if (code != null) {
			mCode.setText(code);
			
			Toast toast = Toast.makeText(this, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	
	private void registerActivationCodeReceiver() {
		try {
			final IntentFilter filter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE_ACTION);
			
			mActivationCodeReceiver = new ActivationCodeReceiver();
			
			// Any failure is logged and swallowed. mActivationCodeReceiver is still assigned, so
			// onPause will try to unregister it.
			registerReceiver(mActivationCodeReceiver, filter);
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}
	
	private void unRegisterActivationCodeReceiver() {
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is caught here. The field is cleared only when unregistering succeeds.
			unregisterReceiver(mActivationCodeReceiver);
			
			mActivationCodeReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}
	
	//=========================================
	// TIMERS
	//=========================================
	
	protected void fireCountdown() {
		// Each call creates and starts a new timer without cancelling the previous one; the new
		// one replaces the reference held in mCounter.
		mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
		mCounter.start();
	}
	
	protected void finishCounter() {
		if(mCounter != null) {
			try {
				// end() both cancels the timer and applies SENT_TIMEOUT, so calling finishCounter
				// always changes the layout when a timer exists, even one that has already run
				// out.
				mCounter.end();
			} catch(Exception e) {
				Log.w("RegistrationActivityStepTwo error finish counter: " + e);
			}
		}
	}
	
	//===================================================================================
	// INNER CLASSES
	//===================================================================================
	private class RegistrationActivityStateHandler {
		
		
		public static final int REGISTRATION_STATE_START          = 1;
		public static final int REGISTRATION_STATE_SENT           = 2;
		public static final int REGISTRATION_STATE_SENT_TIMEOUT   = 3;
		public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
		public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE   = 5;
		public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;
		public static final int REGISTRATION_STATE_PENDING        = 7;
		public static final int REGISTRATION_STATE_PROBLEM        = 8;
		public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;
		
		/**
		 * Starts closed; onCreate opens it before applying START.
		 */
		private boolean mWorking = false;
		
		public void open() {
			mWorking = true;
		}
		
		public void close() {
			mWorking = false;
		}
		
		public void showErrorMessagePopup(String msg) {
			    
		}
		
		public void setRegistrationState(int state) {
			// Calls made while closed are dropped, not queued, so a state reported during pause is
			// lost and the layout stays as it was.
			if(mWorking) {
				switch(state) {
					case REGISTRATION_STATE_START:
						mNumber.setEnabled(true);
						mCreateSend.setVisibility(View.VISIBLE);
						mCodeSection.setVisibility(View.INVISIBLE);
						mProgress.setVisibility(View.INVISIBLE);
						mActivateSend.setVisibility(View.GONE);
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.GONE);
						break;
					case REGISTRATION_STATE_SENT:
						// finishCounter calls end(), which applies SENT_TIMEOUT inside this call
						// first; the steps below then override that layout with the SENT one.
						finishCounter();
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(true);
						mProgress.setVisibility(View.INVISIBLE);
						mCodeSent.setVisibility(View.VISIBLE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.VISIBLE);
						break;
					case REGISTRATION_STATE_SENT_TIMEOUT:
						mNumber.setEnabled(true);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(true);
						mProgress.setVisibility(View.INVISIBLE);
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.VISIBLE);
						break;
					case REGISTRATION_STATE_CODE_BTN_PRESSED:
						finishCounter();
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(false);
						mProgress.setVisibility(View.VISIBLE);
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mCreateSend.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.VISIBLE);
						break;
					case REGISTRATION_STATE_PENDING:
						mNumber.setEnabled(false);
						mCodeSection.setVisibility(View.VISIBLE);
						mActivateSend.setVisibility(View.VISIBLE);
						mActivateSend.setEnabled(true);
						mProgress.setVisibility(View.INVISIBLE);
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.VISIBLE);
						mCreateSend.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.GONE);
						// Runs after the countdown view is made visible so that the first tick has
						// a visible field to write to.
						fireCountdown();
						
						break;
					case REGISTRATION_STATE_PROBLEM:
						finishCounter();
						mNumber.setEnabled(true);
						mCreateSend.setVisibility(View.VISIBLE);
						mProgress.setVisibility(View.INVISIBLE);
						mCodeSection.setVisibility(View.INVISIBLE);
						mActivateSend.setVisibility(View.GONE);
						mCodeSent.setVisibility(View.GONE);
						mCountdown.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.VISIBLE);
						mNeverGet.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		}
	}
	
	private class RegistrationTimeoutCounter extends CountDownTimer {
		
		public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		/**
		 * Cancelling stops further ticks and onFinish, so this method applies SENT_TIMEOUT itself
		 * to leave the layout as a finished countdown would.
		 */
		public void end() {
			cancel();
			
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}
		
		@Override
		public void onFinish() {
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The division truncates. With 2000 ms ticks from 120000 ms, an early call with 119500
			// ms left shows 119 seconds, "01:59".
			mCountdown.setText(convertToTime( (int)(millisUntilFinished / 1000) ) );
		}
		
		private String convertToTime(int time) {
			String newTime;
			
			// Formats whole seconds as mm:ss with zero padding. For example, 7 gives "00:07", 45
			// gives "00:45" and 125 gives "02:05" (2 minutes, 5 seconds). Minutes are not capped,
			// so 6000 gives "100:00".
			if(time < 60) {
				if(time < 10) {
					newTime =  "00:0" + time;
				} else {
					newTime =  "00:" + time;
				}
			} else {
				Integer mins = time / 60;
				if(mins < 10) {
					newTime = "0" + mins + ":";
				} else {
					newTime = mins + ":";
				}
				
				Integer sec = time % 60;
				if(sec < 10) {
					newTime += "0" + sec;
				} else {
					newTime += sec;
				}	
			}
			
			return newTime;
		}
	}
	
	class ActivationCodeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null and empty extras are ignored, so a broadcast without a code changes nothing.
			String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
			
			if((activationCode != null) && (!"".equals(activationCode))) {				
				mCode.setText(activationCode);
				
				// Stops a running countdown, which also switches the layout to SENT_TIMEOUT, so
				// the field is enabled and the activate button is shown for the filled-in code.
				finishCounter();
				
				Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
}
