/*
 * Fills a push-notification panel for a voicemail. onFinishInflate finds the avatar and name views
 * and wires listen, call and SMS buttons. setNotificationContentFromIntent then stores the caller
 * address and display name from the intent, shows the name, plays the notification sound and sets
 * the avatar. The buttons report to the PushVoiceMailContentListener given to setListener, reading
 * the stored address and name at tap time.
 */
package com.dalromex.calldirek2.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;

public class PushVoiceMailContent extends PushNotificationContent
{
    /**
     * Kept from whichever constructor created the view.
     */
    private Context mContext;
    /**
     * Filled from the cl and cdn extras, and null until content is first set.
     */
    private String mAddress;
    private String mMessageDisplayName;
    private ImageView mAvatar;
    private TextView  mDisplayNameTextView;
    private TextView  mVoiceMailInfoTextView;
    private ImageButton mListenButton;
    private ImageButton mCall, mSms;
    
    private PushVoiceMailContentListener mListener;

    public PushVoiceMailContent(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public PushVoiceMailContent(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public PushVoiceMailContent(final Context context)
    {
        super(context);
        mContext = context;
    }
    
    /**
     * Releases the view and listener references once the panel is off the window.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mAvatar = null;
        mDisplayNameTextView = null;
        mDisplayNameTextView = null;
        mVoiceMailInfoTextView = null;
        mListenButton = null;
        mCall = null;
        mSms = null;
        mListener = null;
    };

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mAvatar = (ImageView) findViewById(R.id.call_avatar);
        mDisplayNameTextView = (TextView) findViewById(R.id.push_voicemail_display_name);

        mListenButton = (ImageButton) findViewById(R.id.push_voicemail_listen_btn);
        // The null checks let a layout omit a button without breaking inflation.
        if (null != mListenButton)
        {
            mListenButton.setOnClickListener(new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    // The listen action always passes index 0 together with the caller address.
                    mListener.onListenButtonClick(0, mAddress);
                }
            });
        }

        mCall = (ImageButton) findViewById(R.id.push_voicemail_freecall);
        if (null != mCall)
        {
            mCall.setOnClickListener(new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the address and name at tap time, so they reflect the last intent.
                    mListener.onCallButtonClick(mAddress, mMessageDisplayName);
                }
            });
        }

        mSms = (ImageButton) findViewById(R.id.push_voicemail_freesms);
        if (null != mSms)
        {
            mSms.setOnClickListener(new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    // Same arguments as the call action, routed to the SMS callback.
                    mListener.onSmsButtonClick(mAddress, mMessageDisplayName);
                }
            });
        }
    }

    /**
     * Needed before any tap, because the handlers call the listener directly.
     */
    public void setListener(PushVoiceMailContentListener listener)
    {
        mListener = listener;
    }

    /**
     * Requires onFinishInflate to have run, since it writes to the name view. The resolved contact
     * name is only displayed, while the raw cdn value goes to setAvatar.
     */
    @Override
    public void setNotificationContentFromIntent(Intent intent)
    {
        mAddress = intent.getStringExtra("cl");
        mMessageDisplayName = intent.getStringExtra("cdn");
        
        final String contactName = VippieApplication.getDisplayName(mMessageDisplayName);
        mDisplayNameTextView.setText(contactName);

        VippieApplication.getSipManager().getAudioManager().playNotification();
        setAvatar(mAvatar, mMessageDisplayName);
    }

    @Override
    protected int getNotificationLayout()
    {
        return R.layout.push_notification_voicemail_content;
    }
    
    /**
     * Receives the three button actions. The address and display name come from the last intent
     * passed to setNotificationContentFromIntent.
     */
    public static interface PushVoiceMailContentListener
    {
        public void onListenButtonClick(int index, String address);
        public void onCallButtonClick(String address, String displayName);
        public void onSmsButtonClick(String address, String displayName);
    }
}
