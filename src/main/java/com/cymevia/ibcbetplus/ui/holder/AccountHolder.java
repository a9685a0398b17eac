/*
 * Plain container of public view references and two string values for one account row; it has no
 * methods or behavior of its own.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AccountHolder {
	public ImageView icon;
	public TextView name;
	public TextView message;
	public TextView message_counts;
	public ImageView arrow;
	public ImageView action_status;
	public ImageView action_bg;
	public Button btn_delete;
	public RelativeLayout action;
	/**
	 * Stored as raw strings beside the views; nothing here parses or checks them.
	 */
	public String color;
	public String site_id;
}
