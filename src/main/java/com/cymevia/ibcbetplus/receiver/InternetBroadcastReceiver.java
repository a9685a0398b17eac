/*
 * Reacts to connectivity broadcasts by checking the active network and switching the MainActivity
 * given at construction between online and offline modes.
 */
package com.cymevia.ibcbetplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymevia.ibcbetplus.ui.activity.MainActivity;

public class InternetBroadcastReceiver extends BroadcastReceiver {
	private MainActivity activity;

	public InternetBroadcastReceiver(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// A null network info means there is no active network, so it counts as offline, just like
		// an unavailable one.
		boolean online = (info != null && info.isAvailable());
		if (online) activity.setOnlineMode();
		else activity.setOfflineMode();
	}

}
