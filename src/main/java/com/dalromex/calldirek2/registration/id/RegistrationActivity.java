/*
 * Sign-up screen for an account id: the register button reads user, password, confirmation and
 * email, checks them locally, and only then asks RegistrationHandler to register. Answers come
 * back on the handler's worker thread through the state provider built here; a connection error,
 * wrong credentials or a waiting-for-activation answer is posted to mHandler, the last opening a
 * dialog that leads to LoginActivity with the new id and password prefilled. Several callbacks
 * have empty bodies.
 */
package com.dalromex.calldirek2.registration.id;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.registration.BaseRegistrationActivity;
import com.dalromex.calldirek2.registration.RegistrationUtils;
import com.dalromex.calldirek2.util.EmailValidator;
import com.dalromex.calldirek2.widget.DefocusableEditText;

public class RegistrationActivity extends BaseRegistrationActivity {
	/**
	 * Both minimums are inclusive: a value of exactly six characters passes.
	 */
	private static final int MIN_USERNAME_LENGTH = 6;
	private static final int MIN_PASSWORD_LENGTH = 6;

	private ImageButton mRegisterBtn;
	private TextView modeText;
	private TextView email;
	private DefocusableEditText mPassword;
	private DefocusableEditText mPasswordConf;
	private DefocusableEditText mUsername;
	private DefocusableEditText mEmail;
	private RegistrationHandler mRegistrationHandler;

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLoginComponent();
		setupRegistrationHandler();
	}

	private void setupLoginComponent() {

		modeText = (TextView) findViewById(R.id.registration_mode);
		email = (TextView) findViewById(R.id.registration_email);

		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);
		mPasswordConf = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value_conf);
		mEmail = (DefocusableEditText) findViewById(R.id.registration_vippie_email_value);
		mRegisterBtn = (ImageButton) findViewById(R.id.registration_vippie_button);

		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();

				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				String passConf = mPasswordConf.getText().toString();
				String email = mEmail.getText().toString();

				// When a check fails, its toast is shown and no request is sent.
				if (areRegistrationParamsValid(user, pass, passConf, email)) {
					mRegistrationHandler.register(user, pass, email, getChosenCountryPrefix());
				}
			}
		});

		// Each format string takes the app name as its one placeholder.
		modeText.setText(String.format(mContext.getString(R.string.registration_sign_id), mContext.getString(R.string.app_name)));
		mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_set), mContext.getString(R.string.app_name)));
		email.setText(String.format(mContext.getString(R.string.registration_activation_by_email), mContext.getString(R.string.app_name)));
	}

	/**
	 * The && chain stops at the first failure, so only one toast appears; for user "abc" the
	 * username toast shows and password, match and email are not checked.
	 */
	protected boolean areRegistrationParamsValid(String user, String pass, String passConf, String email) {
		return isValidUser(user, true) &&
				isValidPassword(pass, true) &&
				arePasswordsMatching(pass, passConf, true) &&
				isValidEmail(email, true);

	}

	private void showInvalidToast(String msg) {
		Toast tost = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		tost.show();
	}

	/**
	 * Each check has a pair of overloads: the one with a flag shows its error toast on failure,
	 * the plain one only tests.
	 */
	private boolean isValidEmail(String email, boolean showToastError) {
		boolean result = false;

		if (isValidEmail(email)) {
			result = true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_invalid_email));
			}
		}

		return result;
	}

	private boolean isValidEmail(String email) {
		return EmailValidator.isValidEmail(email);
	}

	private boolean isValidPassword(String pass, boolean showToastError) {
		boolean result = false;

		if (isValidPassword(pass)) {
			result = true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_password_bad));
			}
		}

		return result;
	}

	/**
	 * Length is the only password rule applied here.
	 */
	private boolean isValidPassword(String password) {
		return isPasswordLongEnough(password);
	}

	private boolean isPasswordLongEnough(String password) {
		return password.length() >= MIN_PASSWORD_LENGTH;
	}

	private boolean arePasswordsMatching(String pass, String passConf, boolean showToastError) {
		boolean result = false;

		if (arePasswordsMatching(pass, passConf)) {
			result = true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_password_not_match));
			}
		}

		return result;
	}

	private boolean arePasswordsMatching(String pass, String passConf) {
		// Exact, case-sensitive comparison; "Secret1" and "secret1" do not match.
		return pass.equals(passConf);
	}

	private boolean isValidUser(String username, boolean showToastError) {
		boolean result = false;

		if (isValidUser(username)) {
			result = true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_invalid_user));
			}
		}

		return result;
	}

	/**
	 * "abc123" passes: six characters, a leading letter, only letters and digits; "1abcde" also
	 * has six characters but fails because it starts with a digit.
	 */
	private boolean isValidUser(String username) {
		return isUsernameLongEnough(username)
				&& RegistrationUtils.containsOnlyLetersAndNumbers(username);
	}

	private boolean isUsernameLongEnough(String username) {
		return username.length() >= MIN_USERNAME_LENGTH;
	}


	/**
	 * finish() closes this screen so going back does not return to it.
	 */
	protected void startRegisterByNumber() {
		Intent intent = new Intent(this,
				com.dalromex.calldirek2.registration.number.RegistrationActivity.class);
        startActivity(intent);
		finish();
	}

	/**
	 * The extras use LoginActivity's keys so its form opens with the new account filled in.
	 */
	protected void startLoginByVippie(String login, String password) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(LoginActivity.USER_ID, login);
		intent.putExtra(LoginActivity.USER_PASSWROD, password);
        startActivity(intent);
		finish();
	}

	private void setupRegistrationHandler() {
		IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);
	}

	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {

			@Override
			public void onServerInternalError() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					public void run() {

						Toast tost = Toast.makeText(RegistrationActivity.this.mContext,
								RegistrationActivity.this.getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}


			@Override
			public void onAccount(String sipLogin, String sipPassword, String userCountryCode, String vippieId) {
				// Called without posting to mHandler, so showAccountActivated runs on whichever
				// thread delivered the callback.
				showAccountActivated(sipLogin, sipPassword, userCountryCode, vippieId);
			}


			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {
					public void run() {

						Toast tost = Toast.makeText(RegistrationActivity.this.mContext,
								RegistrationActivity.this.getText(R.string.registration_wrong_user_pass),
								Toast.LENGTH_LONG);
						tost.show();
					}
				});

			}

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
			public void onWaitingForActivation(String vippieId, String pass) {
				// Posted because the dialog has to be built on the UI thread and this call comes
				// from the request thread.
				mHandler.post(new Runnable() {
					public void run() {
						showAccountActivationInProgress(vippieId, pass);
					}
				});
			}

			@Override
			public void onNotActivated() {

			}
		};
	}

	protected void showAccountActivationInProgress(String login, String password) {
		// The reply can arrive after the screen has begun finishing; then no dialog is shown.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The message reuses the activation-by-email text also shown on the form, with the app
			// name filled in.
			String dialogText = String.format(getString(R.string.registration_activation_by_email), getString(R.string.app_name));

			builder.setTitle(R.string.app_name)
					.setMessage(dialogText)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming opens the login screen with the id and password the user
							// just registered.
							startLoginByVippie(login, password);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

}
