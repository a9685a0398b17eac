/*
 * Public references to a message category's icon, name and count.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class MessageCategoryHolder {
	public ImageView icon;
	public TextView category;
	public TextView message_counts;
}
