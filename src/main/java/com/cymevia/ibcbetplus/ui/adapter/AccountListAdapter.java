/*
 * Binds Account beans to account_item rows, drawing each account's colour swatch and choosing
 * which of a message preview, a count badge, an arrow or an action area is visible. What a row
 * shows depends on three switches. The first is edit mode, toggled through setEditMode. The second
 * is fShowMessage, fixed at construction. The third is type, which chooses match or message badges
 * when messages are hidden. setData and addItem replace or grow the list and redraw. The list is
 * held by reference, so addItem also changes the caller's list. Each row's action_bg gets an
 * AccountOnActionClickListener carrying the activity, fragment, row position and holder.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.holder.AccountHolder;
import com.cymevia.ibcbetplus.ui.listener.AccountOnActionClickListener;
import com.cymevia.ibcbetplus.utils.ConstantUtil;

import java.util.ArrayList;

import tw.cymevia.atlas.bean.Account;
import tw.cymevia.atlas.bean.Attr;

public class AccountListAdapter extends BaseAdapter {
	private ArrayList<Account> dataList;
	private LayoutInflater inflater;
	private Context context;
	private MainActivity activity;
	/**
	 * In edit mode rows show the action area instead of the arrow and message.
	 */
	private boolean fEditMode = false;
	/**
	 * Chooses between the latest-match preview with a match badge, and the badge picked by type.
	 */
	private boolean fShowMessage;
	private Fragment fragment;
	/**
	 * Read only when fShowMessage is false: 1 shows the match badge and 2 shows the message badge.
	 * Any other value shows no badge.
	 */
	private int type;
	
	public AccountListAdapter(MainActivity activity, Fragment fragment, ArrayList<Account> dataList, boolean showMessage, int type) {
		super();
		this.dataList = dataList;
		this.activity = activity;
		this.fShowMessage = showMessage;
		this.fragment = fragment;
		this.context = activity;
		this.type = type;
		this.inflater = LayoutInflater.from(this.activity);
	}
	
	public void setData(ArrayList<Account> dataList) {
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	
	public void addItem(Account account) {
		dataList.add(account);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setEditMode(boolean isEdit) {
		this.fEditMode = isEdit;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AccountHolder accountholder;
		
		// A new row gets a fresh holder. Every bind stores it with setTag, so recycled rows get it
		// back from getTag.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.account_item, parent, false);
			
			accountholder = new AccountHolder();
			accountholder.message = (TextView) convertView.findViewById(R.id.message);
			accountholder.icon = (ImageView) convertView.findViewById(R.id.icon);
			accountholder.message_counts = (TextView) convertView.findViewById(R.id.message_counts);
			accountholder.name = (TextView) convertView.findViewById(R.id.name);
			accountholder.action_status = (ImageView) convertView.findViewById(R.id.action_status);
			accountholder.action_bg = (ImageView) convertView.findViewById(R.id.action_bg);
			accountholder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			accountholder.action = (RelativeLayout) convertView.findViewById(R.id.action);
			accountholder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
			
		}
		else {
			accountholder = (AccountHolder) convertView.getTag();
		}
		
		final Account account = dataList.get(position);
		accountholder.name.setText(account.getName());
		accountholder.color = account.getBgColor();
		
		// A new drawable is made on each bind. It fills the whole icon area with the account
		// colour as a rounded rectangle whose radius is 4 scaled by ConstantUtil.getDensity; for
		// example, density 2 gives an 8-pixel radius.
		ShapeDrawable d = new ShapeDrawable();
		d.setShape(new Shape() {
			@Override
			public void draw(Canvas canvas, Paint paint) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.parseColor(account.getBgColor()));
				RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawRoundRect(rect, 4 * ConstantUtil.getDensity(context), 4 * ConstantUtil.getDensity(context), paint);
			}
		});
		
		accountholder.icon.setBackgroundDrawable(d);
		
		// In edit mode btn_delete keeps whatever visibility it already has; only normal mode hides
		// it.
		if (fEditMode) {
			accountholder.action.setVisibility(View.VISIBLE);
			accountholder.arrow.setVisibility(View.GONE);
			// The badge is hidden in both modes first, so a recycled row never keeps an old count.
			// The branches below show it again when needed.
			accountholder.message_counts.setVisibility(View.GONE);
			accountholder.message.setVisibility(View.GONE);
		}
		else {
			accountholder.action.setVisibility(View.GONE);
			accountholder.arrow.setVisibility(View.VISIBLE);
			accountholder.message_counts.setVisibility(View.GONE);
			accountholder.message.setVisibility(View.VISIBLE);
			accountholder.btn_delete.setVisibility(View.GONE);
		}
		
		// With no latest match content, the preview is hidden even outside edit mode.
		if (fShowMessage) {
			
			Attr msg = account.getLatestMatchContent();
			if (msg != null) {
				accountholder.message.setText(msg.getValue().toString());
				accountholder.message.setTextSize(msg.getFontSize().intValue());
				accountholder.message.setTextColor(Color.parseColor(msg.getFrontgroundColor()));
			}
			else {
				accountholder.message.setVisibility(View.GONE);
			}
			
			// The match badge shows only for a positive count outside edit mode; a count of 0
			// leaves it hidden.
			if (account.getBadgeMatch() > 0 && !fEditMode) {
				accountholder.message_counts.setVisibility(View.VISIBLE);
				accountholder.message_counts.setText(account.getBadgeMatch() + "");
			}
			
		}
		else {
			accountholder.message.setVisibility(View.GONE);
			
			if (type == 1) {
				if (account.getBadgeMatch() > 0 && !fEditMode) {
					accountholder.message_counts.setVisibility(View.VISIBLE);
					accountholder.message_counts.setText(account.getBadgeMatch() + "");
				}
			}
			else if (type == 2) {
				// Unlike type 1, the message badge is not checked against edit mode, so it can
				// still show while editing.
				if (account.getBagdeMsg() > 0) {
					accountholder.message_counts.setVisibility(View.VISIBLE);
					accountholder.message_counts.setText(account.getBagdeMsg() + "");
				}
			}
			
		}
		// A new listener is attached on every bind, so a recycled row always carries its current
		// position and holder.
		accountholder.action_bg.setOnClickListener(new AccountOnActionClickListener(activity, this, fragment, position, accountholder));
		
		convertView.setTag(accountholder);
		return convertView;
		
	}
	
}
