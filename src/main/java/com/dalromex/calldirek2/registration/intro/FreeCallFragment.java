/*
 * First intro page: shows the free-calls text and wires the tweet, face and skip controls.
 * onCreateView inflates the layout and caches the views, and onActivityCreated then fills the text
 * and attaches listeners, so it relies on those views already existing. The tweet and face buttons
 * delegate to TellFriendUtils, while skip opens Main, finishes the host and marks the intro as
 * shown in settings.
 */
package com.dalromex.calldirek2.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.features.tellfriend.TellFriendUtils;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.util.Log;

public class FreeCallFragment extends Fragment {
    /**
     * Built in onActivityCreated from the host activity; both share buttons call into it when
     * clicked.
     */
    private TellFriendUtils mTFUtils = null;
    private Activity mActivity;
    private ImageButton mTweetBtn;
    private ImageButton mFaceBtn;
    private LinearLayout mSkip;
    private TextView mInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_free_call, container, false);
		mTweetBtn = (ImageButton)view.findViewById(R.id.tweet);
		mFaceBtn = (ImageButton)view.findViewById(R.id.face);
		mSkip = (LinearLayout)view.findViewById(R.id.skip);
		mInfo = (TextView)view.findViewById(R.id.info_text);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment call activity created");
        mActivity = getActivity();
        if (mActivity != null) {
            mTFUtils = new TellFriendUtils(mActivity);
        }
		// The string resource is a format template whose placeholder receives the app name, so a
		// %s in intro_free_calls becomes the app_name text; Html.fromHtml then turns its markup
		// into styled text.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_free_calls), mActivity.getString(R.string.app_name))));
		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Listeners are attached once per activity creation; each one reads the fields at click time,
	 * not when it is registered.
	 */
	private void setupBtnListeners() {
		mTweetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mTFUtils.tellByTwitter();
			}
		});
		mFaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTFUtils.tellByFacebook();
			}
		});
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					mActivity.startActivity(new Intent(mActivity, Main.class));
					mActivity.finish();
                }
                // The flag is written whether or not an activity was attached, and because
                // finish() only schedules teardown, this call still runs after it.
                setIntroShowed();
            }
		});
	}
	
    private void setIntroShowed() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The change is held in the editor and is only persisted by commit().
        editor.get("was_intro").setValue(true);
        editor.commit();
    }
}
