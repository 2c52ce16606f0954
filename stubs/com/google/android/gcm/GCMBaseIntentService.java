/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry serves.
 * It hands the registration intents that GCMBroadcastReceiver passes on to onRegistered,
 * onError or onUnregistered, and the message intents to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			if (regId != null) {
				onRegistered(this, regId);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else {
				onError(this, intent.getStringExtra("error"));
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Every RECEIVE intent reaches onMessage here; the GCM library instead sends
			// deleted_messages to onDeletedMessages and drops other message_type values.
			onMessage(this, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
