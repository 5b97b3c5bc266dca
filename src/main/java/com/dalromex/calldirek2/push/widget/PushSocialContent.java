/*
 * Fills a push-notification panel that shows a caller's name with an icon for the caller's
 * platform, and offers audio call, video call and SMS buttons. onFinishInflate looks up the views,
 * writes the app name into the body text and wires the three buttons.
 * setNotificationContentFromIntent then stores the caller address and display name from the
 * intent, shows the name and platform icon, and plays the notification sound. Each button forwards
 * the stored address and name to the listener given to setListener, so both the listener and the
 * content must be in place before a tap.
 */
package com.dalromex.calldirek2.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.push.VippiePushNotification;

public class PushSocialContent extends PushNotificationContent
{
    /**
     * Kept from the constructor so that onFinishInflate can read string resources without asking
     * the view for its context again.
     */
    private Context mContext;

    /**
     * Caller address and display name from the most recent intent. The click handlers read them at
     * tap time, and they stay null until setNotificationContentFromIntent runs.
     */
    private String mAddress;
    private String mMessageDisplayName;

    private TextView  mDisplayNameTextView;
    private TextView  mSocialBodyTextView;

    private LinearLayout mVippieActionsView;

    private ImageButton mAudioCallButton;
    private ImageButton mVideoCallButton;
    private ImageButton mSendSmsButton;
    
    //listener on button clicks
    private PushCallInfoContent.PushCallInfoContentListener mListener;

    public PushSocialContent(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public PushSocialContent(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public PushSocialContent(final Context context)
    {
        super(context);
        mContext = context;
    }

    /**
     * Drops the references to the child views and the listener once the panel leaves the window,
     * so a detached panel does not keep them reachable.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mDisplayNameTextView = null;
        mSocialBodyTextView = null;
        mVippieActionsView = null;
        mAudioCallButton = null;
        mVideoCallButton = null;
        mSendSmsButton = null;
        mListener = null;
    };

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mDisplayNameTextView = (TextView) findViewById(R.id.push_call_info_display_name);
        mSocialBodyTextView = (TextView) findViewById(R.id.push_social_info_text);
        // Each lookup is null-checked, so a layout that lacks a view leaves that part unset
        // instead of failing during inflation.
        if (null != mSocialBodyTextView)
        {
            // The body resource is used as a format string with the application name as its single
            // argument, so the text is built once per inflation and not once per intent.
            final String msg = String.format(mContext.getString(R.string.push_notification_social_text),
                    mContext.getString(R.string.app_name));
            mSocialBodyTextView.setText(msg);
        }

        mVippieActionsView = (LinearLayout) findViewById(R.id.push_social_info_actions);

        mAudioCallButton = (ImageButton) findViewById(R.id.push_social_vippie_call);
        if (null != mAudioCallButton)
        {
            // The handler reads mAddress and mMessageDisplayName when tapped, not when wired, so a
            // single inflation serves every later intent.
            mAudioCallButton.setOnClickListener(new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    mListener.onMissedCallCall(mAddress, mMessageDisplayName);
                }
            });
        }

        mVideoCallButton = (ImageButton) findViewById(R.id.push_social_vippie_video_call);
        if (null != mVideoCallButton)
        {
            mVideoCallButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Video action, with the same address and name as the audio call.
                    mListener.onMissedCallVideo(mAddress, mMessageDisplayName);
                }
            });
        }

        mSendSmsButton = (ImageButton) findViewById(R.id.push_social_vippie_freesms);
        if (null != mSendSmsButton)
        {
            mSendSmsButton.setOnClickListener(new OnClickListener ()
            {
                @Override
                public void onClick(View v)
                {
                    // SMS action, also passed the stored address and display name.
                    mListener.onMissedCallSMS(mAddress, mMessageDisplayName);
                }
            });
        }
    }

    /**
     * Must be called before any button is tapped, because the click handlers call the listener
     * directly.
     */
    public void setListener(PushCallInfoContent.PushCallInfoContentListener listener)
    {
        mListener = listener;
    }

    /**
     * Writes to mDisplayNameTextView, so onFinishInflate must already have run. The cdn value is
     * passed through VippieApplication.getDisplayName before it is shown, while the raw value is
     * kept for the buttons.
     */
    @Override
    public void setNotificationContentFromIntent(Intent intent)
    {
        mAddress = intent.getStringExtra("cl"); //cl = caller address
        mMessageDisplayName = intent.getStringExtra("cdn"); // cdn = caller display name 
        
        final String contactName = VippieApplication.getDisplayName(mMessageDisplayName);
        mDisplayNameTextView.setText(contactName);

        // The os extra is turned into a platform id and then into a drawable at the right side of
        // the name. An id outside 0 to 4 gives resource 0, which leaves that side without a
        // drawable.
        final String platform = intent.getStringExtra("os");
        mDisplayNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                getImageForPlatform(VippiePushNotification.SocialPushNotification.getPlatrofmFromKey(platform)), //image resource for compound drawable
                0);

        // The sound plays each time content is set, so setting content twice plays it twice.
        VippieApplication.getSipManager().getAudioManager().playNotification();
    }

    /**
     * Maps platform ids 0 to 4 to their icons, and any other id to 0. For example, id 2 returns
     * R.drawable.platform_bb and id 7 returns 0.
     */
    private int getImageForPlatform(int platformId)
    {
        int icon = 0;
        
        switch (platformId)
        {
            case 0:
                icon = R.drawable.platform_android;
                break;
                
            case 1:
                icon = R.drawable.platform_iphone;
                break;
                
            case 2:
                icon = R.drawable.platform_bb;
                break;
                
            case 3:
                icon = R.drawable.platform_symbian;
                break;
                
            case 4:
                icon = R.drawable.platform_pc;
                break;
        }        
        
        return icon;
    }

    @Override
    protected int getNotificationLayout()
    {
        return R.layout.push_notification_social_content;
    }
}
