/*
 * Supplies one list row per entry in ConstantUtil.STRING_MESSAGE_CATEGORIES, each showing a
 * translated category label and a count badge. getView reuses recycled rows through a
 * MessageCategoryHolder kept as the view tag. It asks getCounts for the badge number from the
 * current Accounts object and hides the badge when that number is not positive.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.holder.MessageCategoryHolder;
import com.cymevia.ibcbetplus.utils.ConstantUtil;

import java.util.ArrayList;

import tw.cymevia.atlas.bean.Account;
import tw.cymevia.atlas.bean.Accounts;

public class MessageCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;

	public MessageCategoryAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return ConstantUtil.STRING_MESSAGE_CATEGORIES.length;
	}

	@Override
	public Object getItem(int position) {
		return ConstantUtil.STRING_MESSAGE_CATEGORIES[position];
	}

	@Override
	public long getItemId(int position) {
		// Each row's id is simply its position in the category array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageCategoryHolder holder;

		// Only a freshly inflated row looks up its child views; a recycled row gets the holder
		// back from the tag set at the end of this method.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_category_item,
					parent, false);
			holder = new MessageCategoryHolder();
			holder.category = (TextView) convertView
					.findViewById(R.id.category);

			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.message_counts = (TextView) convertView
					.findViewById(R.id.message_counts);
		} else {
			holder = (MessageCategoryHolder) convertView.getTag();
		}

		// The array holds string resource ids, so each is resolved first and then passed through
		// getTransString for translation.
		holder.category.setText(ConstantUtil.getTransString(
				context,
				context.getString(ConstantUtil.STRING_MESSAGE_CATEGORIES[position])));

		// Accounts is read again for every row, so redrawing the list picks up changed counts.
		Accounts accounts = ConstantUtil.getAccounts();
		int counts = getCounts(position, accounts);
		if (counts > 0) {
			holder.message_counts.setText("" + counts);
			holder.message_counts.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a row with no count keeps no space for the badge.
			holder.message_counts.setVisibility(View.GONE);
		}
		convertView.setTag(holder);

		return convertView;
	}

	private int getCounts(int position, Accounts accounts) {
		int counts = 0;
		// With no accounts loaded, every category reports 0 and shows no badge.
		if (accounts == null) {
			return counts;
		}

		ArrayList<Account> list = accounts.getList();

		// Position 0 sums the per-account message badges, so two accounts with 3 and 4 give 7.
		// Positions 1 and 2 read account-wide announcement counters. Any other position stays 0.
		switch (position) {
		case 0:
			for (Account account : list) {
				counts = counts + account.getBagdeMsg();
			}
			break;
		case 1:
			counts = accounts.getBadgeAnnc();
			break;
		case 2:
			counts = accounts.getBadgeSpAnnc();
			break;
		}

		return counts;
	}
}
