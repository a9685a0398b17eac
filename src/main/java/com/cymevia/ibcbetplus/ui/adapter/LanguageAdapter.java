/*
 * Lists LocaleBean entries as language_item rows and shows a check image beside the locale saved
 * in SharedPreferenceUtil. The constructor scans the list once to record whether the saved locale
 * appears in it. When it does not, the en_US row is checked instead. Unchecked rows use INVISIBLE,
 * so every row keeps the image's space and the names stay aligned.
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
import com.cymevia.ibcbetplus.ui.holder.LanguageHolder;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.util.ArrayList;

import tw.cymevia.atlas.bean.LocaleBean;

public class LanguageAdapter extends BaseAdapter {
	private ArrayList<LocaleBean> localeList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set only in the constructor; it is not updated if the saved locale changes later.
	 */
	private boolean localeFound = false;
	
	@Override
	public int getCount() {
		return localeList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return localeList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanguageHolder languageHolder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.language_item, parent, false);
			
			languageHolder = new LanguageHolder();
			languageHolder.language = (TextView) convertView.findViewById(R.id.language);
			languageHolder.check = (ImageView) convertView.findViewById(R.id.check_img);
		}
		else {
			languageHolder = (LanguageHolder) convertView.getTag();
		}
		
		LocaleBean localeBean = localeList.get(position);
		
		languageHolder.language.setText(localeBean.getLocaleName());
		
		// The saved locale is read again for every row, so a change made after construction moves
		// the check when the list redraws, as long as localeFound was true.
		if (localeFound) {
			if (SharedPreferenceUtil.getInstance(context).getLocale().equals(localeBean.getLocaleKey())) {
				languageHolder.check.setVisibility(View.VISIBLE);
			}
			else {
				languageHolder.check.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// Example: a saved key absent from the list checks the en_US row. If en_US is not in
			// the list either, no row is checked.
			if (localeBean.getLocaleKey().equals("en_US")) {
				languageHolder.check.setVisibility(View.VISIBLE);
			}
			else {
				languageHolder.check.setVisibility(View.INVISIBLE);
			}
		}
		
		convertView.setTag(languageHolder);
		
		return convertView;
	}
	
	public LanguageAdapter(Context context, ArrayList<LocaleBean> localeList) {
		super();
		this.context = context;
		this.localeList = localeList;
		this.inflater = LayoutInflater.from(this.context);
		
		// The loop does not stop at the first match; any match sets the flag.
		for (LocaleBean locale : localeList) {
			if (SharedPreferenceUtil.getInstance(context).getLocale().equals(locale.getLocaleKey())) {
				localeFound = true;
			}
		}
		
	}
	
}
