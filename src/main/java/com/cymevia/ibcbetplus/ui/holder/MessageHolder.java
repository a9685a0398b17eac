/*
 * Holds one message row's icon, text and date views.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class MessageHolder {
    public ImageView icon;
    public TextView message;
    public TextView date;
}
