/*
 * Holds a sport row's icon, name, count and a key string.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class SportHolder {
	public ImageView icon;
	public TextView sport;
	public TextView count;
	public String key;
}
