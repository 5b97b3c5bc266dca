/*
 * Second intro page: shows the invite text plus skip and offer controls. Views are cached in
 * onCreateView and used in onActivityCreated, which fills the text with the app name and attaches
 * listeners. Skip launches Main, finishes the host and stores the was_intro flag; offer opens the
 * intro_offer_link string resource as a URI in whichever app handles ACTION_VIEW.
 */
package com.dalromex.calldirek2.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.util.Log;

public class InviteFragment extends Fragment {
    private Activity mActivity;
    private LinearLayout mSkip;
    private LinearLayout mOffer;
    private TextView mInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_invite, container, false);
		mSkip = (LinearLayout)view.findViewById(R.id.skip);
		mOffer = (LinearLayout)view.findViewById(R.id.offer);
		mInfo = (TextView)view.findViewById(R.id.info_text);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment invite activity created");
        // Kept for the click handlers, which run later and need the activity to start intents and
        // read resources.
        mActivity = getActivity();
		// Fills the intro_invite template with the app name, then renders its HTML markup into the
		// text view.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_invite), mActivity.getString(R.string.app_name))));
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
                setIntroShowed();
            }
		});
		mOffer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOfferPage();
			}
		});
	}
	
    protected void startOfferPage() {
    	// The target address lives in resources, so changing it needs only a string change; the
    	// system picks the app that resolves the intent.
    	Uri uri = Uri.parse(mActivity.getString(R.string.intro_offer_link));
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	mActivity.startActivity(intent);
    }

    /**
     * Same write as the other intro pages' skip handlers: was_intro becomes true and is persisted
     * by commit().
     */
    private void setIntroShowed() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("was_intro").setValue(true);
        editor.commit();
    }
	
}
