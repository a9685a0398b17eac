/*
 * Forwards each GCM push broadcast to GCMIntentService with its action and extras; broadcasts with
 * any other action are ignored.
 */
package com.cymevia.ibcbetplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymevia.ibcbetplus.services.GCMIntentService;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent service = new Intent(context, GCMIntentService.class);
			service.setAction(intent.getAction());
			// putExtras(Intent) copies every extra of the broadcast, so the service receives the
			// whole push payload.
			service.putExtras(intent);
			context.startService(service);
		}
	}

}
