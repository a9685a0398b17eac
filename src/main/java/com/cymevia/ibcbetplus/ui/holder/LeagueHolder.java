/*
 * Holds a league's id string with its label and status image.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class LeagueHolder {
	public String league_id;
	public TextView league;
	public ImageView status;
}
