/*
 * A compound view that holds the number field and every key of the inflated layout; the keys are
 * found by walking the view tree. A key press vibrates, plays a DTMF tone, appends the key's text
 * and is passed to the listener. The number check has two steps. CheckNumberForVippie reports
 * through NumberSearch on its own thread, which stores the found user in LastSearchUser and starts
 * a rate request for a number that no user has. Both answers go through a Handler to the listener
 * on the thread that made the view. setListener must come before any key press or clearNumber.
 */
package com.dalromex.calldirek2.dialer.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.features.checkrate.CheckRateHandler;
import com.dalromex.calldirek2.features.checkrate.ICheckRateHandler;
import com.dalromex.calldirek2.features.search.CheckNumberForVippie;
import com.dalromex.calldirek2.features.search.FoundUser;
import com.dalromex.calldirek2.features.search.INumberSearch;
import com.dalromex.calldirek2.features.search.LastSearchUser;
import com.jalvatra.util.Log;

/**
 * The number pad: the typed number, the keys with their tone and vibration, and the call key.
 * It finds out whether a number belongs to a user of the app, and for other numbers what a call
 * costs; its listener hears both on the UI thread.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

	public interface DialpadListener {

		/**
		 * @param action NUMBER_TYPED or NUMBER_CLEARED
		 */
		void onNumberChanged(String number, int action);

		void onVoiceMail();

		void onKeyPressed(int buttonId);

		void onHideDialpad();

		void onRateResult(ICheckRateHandler.RateInfo rateInfo);

		void isVippieNumber(boolean isVippie);
	}

	public static final int NUMBER_TYPED = 0;
	public static final int NUMBER_CLEARED = 1;

	/**
	 * The keys in the order of ToneGenerator's DTMF tones, TONE_DTMF_0 to TONE_DTMF_P.
	 */
	private static final String TONE_KEYS = "0123456789*#";
	/**
	 * Tone and vibration lengths, in milliseconds.
	 */
	private static final int TONE_LENGTH_MS = 150;
	private static final int VIBRATION_MS = 30;

	private final TextView mNumber;
	private final List<View> mKeys = new ArrayList<View>();
	/**
	 * Made together with the view, so it posts to the thread that built the view.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Written by the search thread, and read or cleared through getSipForNumber and clearLastUser.
	 */
	private final LastSearchUser mLastSearchUser = new LastSearchUser();
	private final CheckNumberForVippie mNumberSearch = new CheckNumberForVippie(new NumberSearch());
	private final ICheckRateHandler mRateHandler = new CheckRateHandler();
	private DialpadListener mListener;
	private boolean mVibration;
	/**
	 * Null while key tones are off or when the generator could not be made; every use checks for
	 * null.
	 */
	private ToneGenerator mToneGenerator;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		mNumber = (TextView) findViewById(R.id.dialpad_number);
		findKeys(this);
	}

	/**
	 * Depth-first walk. Every Button at any depth counts as a key, the call key included, and it
	 * gets this view as its click listener. Views that are neither a Button nor a group are
	 * skipped.
	 */
	private void findKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				child.setOnClickListener(this);
				mKeys.add(child);
			} else if (child instanceof ViewGroup) {
				findKeys((ViewGroup) child);
			}
		}
	}

	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	/**
	 * A digit key adds its text to the number; every key is then reported, the call key too.
	 */
	@Override
	public void onClick(View key) {
		if (mVibration) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
		}
		// The call key adds nothing to the number and plays no tone, but it is still reported to
		// the listener below.
		if (key.getId() != R.id.dialpad_btn_dialer_call) {
			CharSequence digit = ((Button) key).getText();
			if (mToneGenerator != null) {
				// The key's first character is looked up in TONE_KEYS, so '5' gives 5 and '#'
				// gives 11, its place in the DTMF order.
				mToneGenerator.startTone(TONE_KEYS.indexOf(digit.charAt(0)), TONE_LENGTH_MS);
			}
			mNumber.append(digit);
			// The listener gets the whole number after the append, for example "12" and then
			// "123".
			mListener.onNumberChanged(getNumber(), NUMBER_TYPED);
		}
		mListener.onKeyPressed(key.getId());
	}

	public String getNumber() {
		return mNumber.getText().toString();
	}

	public void clearNumber() {
		mNumber.setText("");
		// A clear is reported with an empty number and NUMBER_CLEARED.
		mListener.onNumberChanged("", NUMBER_CLEARED);
	}

	public void setVibration(boolean enabled) {
		mVibration = enabled;
	}

	/**
	 * The tone generator is held only while key tones are on.
	 */
	public void setSounds(boolean enabled) {
		// Calling again with the same value does nothing. If the generator cannot be made, the
		// field stays null and the keys stay silent.
		if (enabled && mToneGenerator == null) {
			try {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
			} catch (RuntimeException e) {
				Log.w("Dialpad no key tones", e);
			}
		} else if (!enabled && mToneGenerator != null) {
			// Releasing frees the audio resource; a later setSounds(true) makes a new generator.
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/**
	 * Lets go of every key held down and stops its tone.
	 */
	public void cancelAllButtons() {
		for (View key : mKeys) {
			key.setPressed(false);
		}
		if (mToneGenerator != null) {
			mToneGenerator.stopTone();
		}
	}

	/**
	 * Rates come to the listener only between registerRate and unRegisterRate.
	 */
	public void registerRate() {
		mRateHandler.registerListener(mRateListener);
	}

	public void unRegisterRate() {
		mRateHandler.unregisterListener(mRateListener);
	}

	/**
	 * Asks whether the number is an app user's; the listener hears isVippieNumber, and for any
	 * other number onRateResult.
	 */
	public void checkForVippie(String number) {
		mNumberSearch.checkForVippie(number);
	}

	/**
	 * @param preparedNumber a number in SipContactsSynchronizationManager.prepareNumber's form
	 * @return the SIP login of the user last found with that number, else
	 * LastSearchUser.SIP_NOT_FOUND
	 */
	public String getSipForNumber(String preparedNumber) {
		return mLastSearchUser.getSipOnVippieNumber(preparedNumber);
	}

	public void clearLastUser() {
		// Once the user is forgotten, getSipForNumber no longer matches that user's number.
		mLastSearchUser.setUser(null);
	}

	private void tellIsVippieNumber(final boolean isVippie) {
		// The search thread posts here, so the listener runs on the Handler's thread instead.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.isVippieNumber(isVippie);
			}
		});
	}

	/**
	 * Runs on the search's own thread.
	 */
	private class NumberSearch implements INumberSearch {

		@Override
		public void onSearchStart() {
			mLastSearchUser.setSearchInProgress(true);
		}

		@Override
		public void onSearchEnd() {
			mLastSearchUser.setSearchInProgress(false);
		}

		@Override
		public void onFoundVippieByNb(FoundUser fUser) {
			mLastSearchUser.setUser(fUser);
			tellIsVippieNumber(true);
		}

		@Override
		public void onNotFoundVippieByNb(String phoneNumber) {
			mLastSearchUser.setUser(null);
			tellIsVippieNumber(false);
			// Only a number with no user gets a rate lookup. Its answer reaches the listener only
			// while registerRate is in force.
			mRateHandler.checkRate(phoneNumber);
		}
	}

	private final ICheckRateHandler.IRateListener mRateListener = new ICheckRateHandler.IRateListener() {
		@Override
		public void onRateResult(final ICheckRateHandler.RateInfo rateInfo) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onRateResult(rateInfo);
				}
			});
		}
	};

}
