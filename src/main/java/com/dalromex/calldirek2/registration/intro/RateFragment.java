/*
 * Last intro page, with skip and rates controls and no text to fill. The layout views are cached
 * in onCreateView, and listeners are attached in onActivityCreated once the host activity is
 * known. Skip launches Main, finishes the host and stores the was_intro flag as the other pages
 * do; rates opens the intro_rates_link string resource through an ACTION_VIEW intent.
 */
package com.dalromex.calldirek2.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.util.Log;

public class RateFragment extends Fragment {
    private Activity mActivity;
    private LinearLayout mSkip;
    private LinearLayout mRates;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_rates, container, false);
		mSkip = (LinearLayout)view.findViewById(R.id.skip);
		mRates = (LinearLayout)view.findViewById(R.id.rates);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment rate activity created");
        // Kept for the click handlers, which run later and need the activity to start intents and
        // read resources.
        mActivity = getActivity();
		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}
	
	private void setupBtnListeners() {
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					mActivity.startActivity(new Intent(mActivity, Main.class));
					mActivity.finish();
                }
                // The setting is written even when no activity was attached, and finish() only
                // schedules teardown, so this still runs.
                setIntroShowed();
            }
		});
		mRates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRatePage();
			}
		});
	}
	
    protected void startRatePage() {
    	// The rates address comes from resources, and the intent is resolved by the system to a
    	// viewing app.
    	Uri uri = Uri.parse(mActivity.getString(R.string.intro_rates_link));
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	mActivity.startActivity(intent);
    }

    private void setIntroShowed() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("was_intro").setValue(true);
        editor.commit();
    }
}
