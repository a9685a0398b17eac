/*
 * Holds the three text views of an empty-data placeholder row.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.TextView;

public class NoDataHolder {
    public TextView title;
    public TextView description;
    public TextView time;
}
