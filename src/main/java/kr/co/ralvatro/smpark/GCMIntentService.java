/*
 * Receives GCM messages and registration callbacks and turns them into notifications or in-process
 * broadcasts. onMessage reads the "title" extra of a regular message. A title of "design" goes to
 * sendNotification and "event" goes to sendNotificationEvt; each posts a notification whose tap
 * opens MainActivity with the "link" extra as the intent data. onRegistered reports the device to
 * the backend through Utils, stores the id only on success, and broadcasts the outcome to
 * SetupActivity's receiver. onError broadcasts the error action instead.
 */
package kr.co.ralvatro.smpark;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import kr.co.ralvatro.smpark.activity.MainActivity;
import kr.co.ralvatro.smpark.activity.SetupActivity;
import kr.co.ralvatro.smpark.utils.DevLog;
import kr.co.ralvatro.smpark.utils.Utils;

public class GCMIntentService extends GCMBaseIntentService {

	private final static String TAG = "GCMIntentService";

	/**
	 * Both notification methods post under this single id, so a newer message replaces the one
	 * still shown instead of stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 0;
	
	public static final int HANDLER_MSG_ONE = 1;
	
	public static final String PROJECT_ID = "0";
	
	private NotificationManager mNotificationManager;
	
	NotificationCompat.Builder builder;

	/**
	 * The platform creates services through a no-argument constructor, so this one forwards
	 * PROJECT_ID to the base class as the sender id.
	 */
	public GCMIntentService() {
		this(PROJECT_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send errors and deleted-message notices are ignored; only
			// regular GCM messages are turned into notifications.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				String title = extras.getString("title");
				Log.i(TAG,"##### onMessage , title : "+title);
				
				// Any other title, including a missing one that comes back null, fails both equals
				// checks and is dropped after the log line, with no notification.
				if ("design".equals(title)) {
					String message = extras.getString("message");
					DevLog.i(TAG,"##### onMessage , message : "+message);
					String link = extras.getString("link");
					sendNotification(message, link);
				} else if ("event".equals(title)) {
					String message = extras.getString("message");
					DevLog.i(TAG,"##### onMessage, event , message : "+message);
					String link = extras.getString("link");
					sendNotificationEvt(message, link);
				}
				
			}
		}
	}

	@Override
	public void onDestroy() {
		
		DevLog.i(TAG, "##### onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onError(Context context, String msg) {
	
		DevLog.e(TAG,"onError => msg : "+msg);
		
		// GCMIntentService never sends this action with a true extra; SetupActivity's receiver
		// acts on the action alone and posts HANDLER_MSG_GCMINIT_ERROR.
		Intent i = new Intent(SetupActivity.INTENT_ACTION_GCM_ERROR);
		i.putExtra("GCMRegister", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);

	} // onError.

	@Override
	protected void onRegistered(Context context, String regId) {

		sendRegistrationIdToBackend(context, regId);

		DevLog.i(TAG,"##### onRegistered. regId : "+regId);

	} // onRegistered.

	@Override
	protected void onUnregistered(Context context, String regId) {
		
		DevLog.i(TAG,"onUnregistered. regId : "+regId);

	} // onUnregistered.

	/**
	 * The registration id is stored only when Utils.insertDeviceGCMRegistNumber returns true, so a
	 * failed backend call leaves nothing stored. The broadcast goes out in both cases, with the
	 * outcome carried in "GCMRegister".
	 */
	private void sendRegistrationIdToBackend(Context context,
			String deviceRegId) {

		boolean rValue = Utils
				.insertDeviceGCMRegistNumber(context);

		if (rValue) {
			Utils.storeRegistrationId(this, deviceRegId);
			DevLog.i(TAG,"##### RegistrationIdToBackend, success");
		} else {
			DevLog.i(TAG,"##### RegistrationIdToBackend, failed");
		}

		Intent i = new Intent(SetupActivity.INTENT_ACTION_GCM_REGISTERED);
		i.putExtra("GCMRegister", rValue);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);

	} // sendRegistrationIdToBackend

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String link) {
		DevLog.i(TAG,"##### onMessage , link : "+link);
		
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The link becomes the intent data, which takes part in PendingIntent matching. Distinct
		// links get distinct pending intents, while with flags 0 a repeat of the same link reuses
		// the existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).setData(Uri.parse(link)), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		// notify with the shared NOTIFICATION_ID overwrites any notification already posted by
		// either method.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	private void sendNotificationEvt(String msg, String link) {
		DevLog.i(TAG,"##### onMessage, event , link : " + link);
		
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);
		intent.setData(Uri.parse(link));
		// MainActivity reads this extra in onCreate and onNewIntent to send HANDLER_MSG_EVT_LINK,
		// which loads through loadDefaultEvtUrl instead of loadDefaultUrl.
		intent.putExtra("gcmevent", true);
		
		// Extras are not part of PendingIntent matching. FLAG_UPDATE_CURRENT therefore makes an
		// existing pending intent for the same link pick up this intent's "gcmevent" extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	// Handler for UI.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			DevLog.i(TAG,"##### locationHandler, message.what : "
					+ message.what);

			// Every case only breaks, so handling a message here has no effect beyond the log line
			// above.
			switch (message.what) {
			case HANDLER_MSG_ONE:
				break;
			default:
				break;
			} // switch
		}

	}; // public Handler mHandler = new Handler()

}
