/*
 * Shows the same placeholder row as NoDataAdapter, with the no-live-game description.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.content.Context;

import com.cymevia.ibcbetplus.R;

public class NoLiveDataAdapter extends NoDataAdapter {

	public NoLiveDataAdapter(Context context) {
		super(context, R.string.msg_nolivegame);
	}
}
