/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves.
 * It hands the GCM broadcasts that the manifest routes to it on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Takes no wake lock here, unlike the GCM library's receiver.
		context.startService(service);
	}
}
