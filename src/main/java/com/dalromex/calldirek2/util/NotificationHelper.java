/*
 * Builds and cancels the app's status bar notifications. Each kind has its own fixed ID, so
 * posting it again replaces the previous notification of that kind instead of stacking another.
 * Status, in-call and registration state share one ongoing ID; SMS, voicemail and XMPP messages
 * use their own IDs. Static block fields suppress SMS or social notifications for one sender at a
 * time. XMPP notifications come from a summary read from the database and are laid out with
 * RemoteViews by the nested factory.
 */
package com.dalromex.calldirek2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.dalromex.calldirek2.DialerTabsActivity;
import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.features.attachment.AttachmentManager;
import com.dalromex.calldirek2.features.voicemail.MainVoicemailActivity;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.messages.MsgThreadsActivity;
import com.dalromex.calldirek2.push.PushNotificationActivity;
import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.NotificationDTO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.social.database.NotificationDAO;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.social.SocialHubActivity;
import com.dalromex.calldirek2.social.SocialHubMessagesActivity;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper {
	
	/**
	 * Longest notification text; longer texts keep their first 29 characters plus "...", for
	 * example a 40-character body becomes 29 + 3 = 32 characters.
	 */
	private static final int NOTIFICATION_THUMBNAIL_LENGTH = 32;
	/**
	 * Shared by showRegisterNotification and showCallNotification, so whichever runs last replaces
	 * the other.
	 */
	private static final int STATUS_NOTIFICATION_ID	   = 1;
	private static final int MESSAGE_NOTIFICATION_ID = 2;
	private static final int VOICEMAIL_NOTIFICATION_ID = 3;
	private static final int XMPP_MESSAGE_NOTIFICATION_ID = 4;
	public static final String CALLED_FROM_NOTIFICATION_BAR_STATE = "CALLED_FROM_NOTIFICATION_BAR_STATE";
	
	public static final int STATE_REGISTRATION = 0;
	public static final int STATE_INCOMING_CALL = 1;
	public static final int STATE_IN_CALL = 2;
	public static final int STATE_UNREAD_MESSAGES = 3;
	
	/**
	 * Sender whose SMS notifications are suppressed until resetSmsNotifications; only one sender
	 * can be blocked at a time.
	 */
	private static String mBlockedNotificationNumber = "";
	/**
	 * Social counterpart of the blocked number, compared with the contact JID in
	 * showXmppMessageNotification.
	 */
	private static String mBlockedSocialNotificationJid = "";
	
	public static void disableSmsNotificationsFor(String number) {
		mBlockedNotificationNumber = number;
	}
	
	public static void resetSmsNotifications() {
		mBlockedNotificationNumber = "";
	}
	
	public static void disableSocialNotificationsFor(String jid) {
		mBlockedSocialNotificationJid = jid;
	}
	
	public static void resetSocialNotificationJid() {
		mBlockedSocialNotificationJid = "";
	}
	
	public static void showRegisterNotification(Context context) {
		// Nothing is shown while the SIP manager reports a start from a push notification.
		if(!VippieApplication.getSipManager().isStartedFromPushNotification()) {
			Log.d("NotificationHelper: showRegisterNotification");
			
			ISipManager sipManager = VippieApplication.getSipManager();
			boolean registered = sipManager.isRegistered();
			boolean registering = sipManager.isRegistering();
			
			String title;
			// Registered takes precedence over registering; the icon is active only when
			// registered.
			if (registered) {
				title = context.getText(R.string.account_registered).toString();
			} else if (registering) {
				title = context.getText(R.string.account_trying_register).toString();
			} else {
				title = context.getText(R.string.account_not_registered).toString();
			}
			
			Settings settings = VippieApplication.getSettings();
			String str = settings.getDisplayName() + ": " + settings.getSipPresenceStatus();
			
			Class<?> classToRun = DialerTabsActivity.class;
			int icon = registered ? R.drawable.icon : R.drawable.icon_inactive;
			
			showStatusNotification(context, classToRun, icon, null, title, str);
		}
	}
	
	
	/**
	 * The XMPP notification is not cancelled here; clearSocialHubMessageNotification does that.
	 */
	public static void hideAllNotifications(Context context) {
		hideNotification(context, STATUS_NOTIFICATION_ID);
		hideNotification(context, MESSAGE_NOTIFICATION_ID);
		hideNotification(context, VOICEMAIL_NOTIFICATION_ID);
	}
	
	public static void hideStatusNotification(Context context) {
		hideNotification(context, STATUS_NOTIFICATION_ID);
	}
	
	public static void showMessageNotification(int messageType, Context context, String from, String body, String login) {	
		// A blocked sender gets no notification or popup, only the notification sound.
		if (!mBlockedNotificationNumber.equals(from)) {
			// The raw address is kept because from is replaced by a display name below; the popup
			// needs the raw address and the notification intent gets the display name.
			String fromAddress =  from;
			
			from = VippieApplication.getDisplayName(VippieApplication.getContactsRepository().fetch(from, true), from);
			
			NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent notificationIntent = new Intent(context, MessagesActivity.class);
			
			 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("MESSAGES_TYPE", messageType);
			notificationIntent.putExtra(MessagesActivity.EXTRA_ADDRESS, from);
	
			
			PendingIntent contentIntent = 
				PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String title = context.getText(R.string.message_notification_title) + ": " + from;
			
			int messageAttType = AttachmentManager.getAttMessageType(body);
			
			// Attachments are shown by a description instead of their raw body
			switch(messageAttType) {
				case 0: {
					body = context.getString(R.string.image_attachment);
					break;
				}
				case 1: {
					body = context.getString(R.string.video_attachment);
					break;
				}
				case 2: {
					body = context.getString(R.string.audio_attachment);
					break;
				}
			}
			
			String text = body;
			
			// Trim the length of the incoming message.
			if ((text != null) && (text.length() > NOTIFICATION_THUMBNAIL_LENGTH)) {
				text = text.substring(0, (NOTIFICATION_THUMBNAIL_LENGTH - 3)) +  "...";
			}

			Notification notification = 
				new Notification(R.drawable.ic_stat_chat_new, context.getText(R.string.message_notification_ticked), 
						System.currentTimeMillis());		
		
			notification.setLatestEventInfo(context, title, text, contentIntent);
			
			try {
				notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
			} catch (Throwable e) {
				Log.w(e);
			}
			
			
			// The popup replaces the sound; without it the sound plays only when no call screen is
			// running.
			if(isMessageNotificationDialogAllowed()) {
				
				Intent messagePopupNotificationIntent = 
					new Intent(VippieApplication.getContext(), PushNotificationActivity.class);
				messagePopupNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// The popup receives the attachment label, not the raw body, when the message is
				// an attachment.
				messagePopupNotificationIntent.putExtra("push_notification_type", 1);
				messagePopupNotificationIntent.putExtra("MESSAGES_TYPE", messageType);
				messagePopupNotificationIntent.putExtra("cdn", fromAddress);
				messagePopupNotificationIntent.putExtra("cdn", fromAddress);
				messagePopupNotificationIntent.putExtra("message", body);
				messagePopupNotificationIntent.putExtra("cl", login);
				messagePopupNotificationIntent.putExtra("extra_message_att_type", messageAttType);
				
				VippieApplication.getContext().startActivity(messagePopupNotificationIntent);
				
			} else {
				if(!NewCallingActivity.isRunning()) {
					ISipAudioManager amgr = VippieApplication.getSipManager().getAudioManager();
					if (amgr != null) {
						amgr.playNotification();
					}
				}
			}
		} else {
			ISipAudioManager amgr = VippieApplication.getSipManager().getAudioManager();
			if (amgr != null) {
				amgr.playNotification();
			}
		}
	}
	
	public static void showXmppMessageNotification(Context context, HubContact contact, 
			XmppMessage msg, Date date) {
		
		// A null summary means nothing is posted.
		NotificationDTO dto = NotificationDAO.getNotification(VippieDatabase.getDatabase());
		
		if(dto != null && !mBlockedSocialNotificationJid.equals(contact.getJid())) {
			
			Notification n = 
				XmppNotificationFactory.create(context, dto, msg);
			NotificationManager systemService = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				systemService.notify(XMPP_MESSAGE_NOTIFICATION_ID, n);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only when popups are enabled in settings and none of the message list, thread list or
	 * call screens is running.
	 */
	private static boolean isMessageNotificationDialogAllowed() {
		return VippieApplication.getSettings().isPopUpNotificationEnabled() && !MessagesActivity.isRunning() && !MsgThreadsActivity.isRunning() && !NewCallingActivity.isRunning(); 
	}
	
	public static void showCallNotification(Context context) {
		Log.d("NotificationHelper: showCallNotification");
		
		Class<?> classToRun = NewCallingActivity.class;
    	String ticker = context.getText(R.string.calling_notification_ticker).toString();
		String title = context.getText(R.string.calling_notification_title).toString();
		String text = context.getText(R.string.calling_notification_text).toString();
		int icon = R.drawable.icon;
		
		showStatusNotification(context, classToRun, icon, ticker, title, text);
	}
	
	/**
	 * Simpler variant without display-name lookup, blocking, attachment labels or popup; it shares
	 * MESSAGE_NOTIFICATION_ID with the other variant and replaces its notification.
	 */
	public static void showMessageNotification(Context context, String from, String body) {
		Log.d("NotificationHelper: showMessageNotification");
		
		NotificationManager notificationManager = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MessagesActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(MessagesActivity.EXTRA_ADDRESS, from);
		
		PendingIntent contentIntent = 
			PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String title = context.getText(R.string.message_notification_title) + ": " + from;
		String text = body;
	
		// Trim the length of the incoming message.
		if ((text != null) && (text.length() > NOTIFICATION_THUMBNAIL_LENGTH)) {
			text = text.substring(0, (NOTIFICATION_THUMBNAIL_LENGTH - 3)) +  "...";
		}

		Notification notification = 
			new Notification(R.drawable.ic_stat_chat, context.getText(R.string.message_notification_ticked), 
					System.currentTimeMillis());		
		
		notification.setLatestEventInfo(context, title, text, contentIntent);
		
		try {
			notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void showMwiNotification(Context context, int newMessages) {
		Log.d("NotificationHelper: showMwiNotification");
		
		NotificationManager notificationManager = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MainVoicemailActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = 
			PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String title = context.getString(R.string.voicemail_notification_title);
		// The count is formatted into the resource string before the 32-character trim is applied.
		String text = String.format(context.getString(R.string.voicemail_notification_text), newMessages);
		
		// Trim the length of the incoming message.
		if ((text != null) && (text.length() > NOTIFICATION_THUMBNAIL_LENGTH)) {
			text = text.substring(0, (NOTIFICATION_THUMBNAIL_LENGTH - 3)) +  "...";
		}

		Notification notification = 
			new Notification(R.drawable.ic_stat_chat, context.getText(R.string.voicemail_notification_ticked), 
					System.currentTimeMillis());		
		
		notification.setLatestEventInfo(context, title, text, contentIntent);
		
		try {
			notificationManager.notify(VOICEMAIL_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void clearMessageNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		
		NotificationManager systemService = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			systemService.cancel(MESSAGE_NOTIFICATION_ID);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void clearSocialHubMessageNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		
		NotificationManager systemService = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			systemService.cancel(XMPP_MESSAGE_NOTIFICATION_ID);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	public static void clearVoicemailNotification(Context context) {
		Log.d("MessagesActivity: clearMessageNotification");
		
		NotificationManager systemService = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			systemService.cancel(VOICEMAIL_NOTIFICATION_ID);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	/**
	 * Common builder for the ongoing status notification; the ticker may be null, as
	 * showRegisterNotification passes it.
	 */
	private static void showStatusNotification(Context context, Class<?> classToRun, int icon, String ticker, String title, String text) {
		NotificationManager notificationManager = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, classToRun);
		// SINGLE_TOP with CLEAR_TOP brings an existing instance of the target activity forward
		// instead of stacking a new one.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The fixed action lets the opened activity tell that it was started from the notification
		// bar.
		notificationIntent.setAction(CALLED_FROM_NOTIFICATION_BAR_STATE);
		
		PendingIntent contentIntent = 
			PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// A timestamp of 0 is used instead of the current time.
		Notification notification = new Notification(icon, ticker, 0);
		
		notification.setLatestEventInfo(context, title, text, contentIntent);
		
		// Ongoing, so the user cannot swipe it away; only hideStatusNotification or
		// hideAllNotifications removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		try {
			notificationManager.notify(STATUS_NOTIFICATION_ID, notification);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	/**
	 * Cancel failures are logged and ignored, as they are for every post and cancel in this class.
	 */
	private static void hideNotification(Context context, int id) {
		NotificationManager notificationManager = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			notificationManager.cancel(id);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
	
	/**
	 * Builds the custom-layout XMPP notification from the database summary; one contact opens that
	 * conversation, several open the social hub list.
	 */
	static private class XmppNotificationFactory {
		
		private static final DateFormat mDateFormatDay = new SimpleDateFormat("MM-dd");
		private static final DateFormat mDateFormatTime = new SimpleDateFormat("HH:mm");
		
		public static Notification create(Context context, NotificationDTO dto, XmppMessage msg) {
			Notification n = new Notification();
			n.icon = R.drawable.ic_stat_chat;
			// Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default
			// sound, vibration and lights.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_ALL;
			n.tickerText = msg.getBody();
			// Exactly one contact gives the single layout; any other count, including 0, gives the
			// group layout.
			if(dto.getContactCount() == 1) {
				initSingleNotification(context, dto, n);
			} else {
				initGroupNotification(context, dto, n);
			}

			return n;
		}

		private static RemoteViews getView(Context context, NotificationDTO dto) {
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.xmpp_message_notification);
			String text = dto.getLastMessage();
			if ((text != null) && (text.length() > NOTIFICATION_THUMBNAIL_LENGTH)) {
				text = text.substring(0, (NOTIFICATION_THUMBNAIL_LENGTH - 3)) +  "...";
			}
			Date date = dto.getDate();
			// Shown as day then time, for example "03-07 14:05".
			view.setTextViewText(R.id.xmpp_timestamp, mDateFormatDay.format(date) + " " + mDateFormatTime.format(date));
			view.setTextViewText(R.id.xmpp_message, text);
			return view;
		}

		private static void initSingleNotification(Context context, NotificationDTO dto,
				Notification n) {
			RemoteViews view = getView(context, dto);
			HubContact contact = HubContactDAO.getContactByJid(VippieDatabase.getDatabase(), dto.getJid());
			Intent notificationIntent = new Intent(context, SocialHubMessagesActivity.class);
			// The contact is looked up again by the summary's JID and passed to the conversation
			// screen.
			notificationIntent.putExtra(SocialHubMessagesActivity.EXTRA_CONTACT, contact);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			n.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			n.contentView = view;
			byte[] avatar = dto.getAvatar();
			// Without avatar bytes, a placeholder image is shown.
			if (avatar != null) {
				view.setImageViewBitmap(R.id.xmpp_avatar, BitmapFactory.decodeByteArray(avatar, 0, avatar.length) );
			} else {
				view.setImageViewResource(R.id.xmpp_avatar, R.drawable.calling_unknown_image);
			}
			// The name falls back to the JID when the summary has no name.
			view.setTextViewText(R.id.xmpp_name, dto.getName() != null ? dto.getName() : dto.getJid());
		}

		private static void initGroupNotification(Context context, NotificationDTO dto,
				Notification n) {
			RemoteViews view = getView(context, dto);

			Intent notificationIntent = new Intent(context, SocialHubActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			n.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			n.contentView = view;

			view.setImageViewResource(R.id.xmpp_avatar, R.drawable.calling_unknown_image);
			// The unread count is prefixed to the resource string, and the result is used as a
			// format string with the contact count as its argument.
			String text = dto.getUnreadCount() + " " + context.getResources().getString(R.string.xmpp_group_notification);
			view.setTextViewText(R.id.xmpp_name, String.format(text, dto.getContactCount()));
		}
	}
}
