/*
 * Login screen for an existing account id: it reads user and password, hands them to
 * RegistrationHandler together with the chosen country prefix, and shows a progress bar while the
 * button stays disabled. The handler answers on its own thread through the state provider built
 * here, which posts every UI change to mHandler. Each answer that is acted on hides the progress
 * bar and re-enables the button, and an intent may prefill both fields.
 */
package com.dalromex.calldirek2.registration.id;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.registration.BaseRegistrationActivity;
import com.dalromex.calldirek2.util.StringUtils;
import com.dalromex.calldirek2.widget.DefocusableEditText;

public class LoginActivity extends BaseRegistrationActivity {

	/**
	 * Intent extra keys read by setUserFromIntent; RegistrationActivity fills them so this form
	 * opens prefilled.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_PASSWROD = "user_password";
	private ImageButton mLoginBtn;
	private TextView modeText;
	private DefocusableEditText mPassword;
	private DefocusableEditText mUsername;
	private ProgressBar mProgressBar;
	private RegistrationHandler mRegistrationHandler;

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_login;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are looked up before the handler exists; the click listener only reads
		// mRegistrationHandler when clicked, after onCreate has set it.
		setupLoginComponent();
		setupRegistrationHandler();

		Intent i = getIntent();
		setUserFromIntent(i);
	}

	private void setupLoginComponent() {

		modeText = (TextView) findViewById(R.id.registration_mode);
		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);
		mLoginBtn = (ImageButton) findViewById(R.id.registration_vippie_pass_button);
		mProgressBar = (ProgressBar) findViewById(R.id.registration_progressBar);
		mProgressBar.setVisibility(View.GONE);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();

				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				// The request runs in the background, and the button stays disabled until a
				// callback re-enables it, so a second login cannot be started meanwhile.
				mRegistrationHandler.loginWithVippieIdFP(user, pass, getChosenCountryPrefix());
				mLoginBtn.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});

		// The app name fills the one placeholder in the mode text.
		modeText.setText(String.format(mContext.getString(R.string.registration_have_id), mContext.getString(R.string.app_name)));
		mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_your)));
	}

	private void setUserFromIntent(Intent i) {
		String user = i.getStringExtra(USER_ID);
		String password = i.getStringExtra(USER_PASSWROD);

		// Absent or empty extras leave the field unchanged.
		if (!StringUtils.isNullOrEmpty(user)) {
			mUsername.setText(user);
		}

		if (!StringUtils.isNullOrEmpty(password)) {
			mPassword.setText(password);
		}
	}

	private void setupRegistrationHandler() {
		IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);
	}

	private IRegistrationStateProvider createStateProvider() {
		// Callbacks arrive on the handler's worker thread, so each UI change is posted through
		// mHandler rather than made directly.
		return new IRegistrationStateProvider() {

			@Override
			public void onServerInternalError() {
				// Shown the same as an unknown error, including re-enabling the button.
				onUnknownError();
			}

			@Override
			public void onUnknownError() {
				mHandler.post(new Runnable() {
					public void run() {
						Toast tost = Toast.makeText(LoginActivity.this.mContext,
								LoginActivity.this.getText(R.string.registration_unknown_error),
								Toast.LENGTH_LONG);
						tost.show();
						mLoginBtn.setEnabled(true);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					public void run() {
						Toast tost = Toast.makeText(LoginActivity.this.mContext,
								LoginActivity.this.getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG);
						tost.show();
						mLoginBtn.setEnabled(true);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				onUnknownError();
			}


			@Override
			public void onAccount(String sipLogin, String sipPassword, String userCountryCode, String vippieId) {

				mHandler.post(new Runnable() {
					public void run() {
						// The dialog receives the SIP credentials from the server reply and the id
						// the user typed.
						showExistingAccountDialog(sipLogin, sipPassword, userCountryCode, vippieId);
						mLoginBtn.setEnabled(true);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}


			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {
					public void run() {

						Toast tost = Toast.makeText(LoginActivity.this.mContext,
								LoginActivity.this.getText(R.string.registration_wrong_user_pass),
								Toast.LENGTH_LONG);
						tost.show();
						mLoginBtn.setEnabled(true);
						mProgressBar.setVisibility(View.GONE);
					}
				});

			}

			// The login path of RegistrationHandler never calls these four, so they do nothing
			// here.
			@Override
			public void onUsedVippieId(String vippieId) {

			}

			@Override
			public void onUsedEmail(String email) {

			}

			@Override
			public void onWrongEmail(String email) {

			}

			@Override
			public void onWaitingForActivation(String login, String password) {

			}

			@Override
			public void onNotActivated() {

				// Reached when the login service answers with status code 445.
				mHandler.post(new Runnable() {
					public void run() {

						Toast tost = Toast.makeText(LoginActivity.this.mContext,
								LoginActivity.this.getText(R.string.registration_not_activated), Toast.LENGTH_LONG);
						tost.show();
						mLoginBtn.setEnabled(true);
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		};
	}

}
