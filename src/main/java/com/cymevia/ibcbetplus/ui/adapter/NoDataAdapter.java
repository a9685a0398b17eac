/*
 * Fills a list with one placeholder row saying there is no data. The row shows a translated title,
 * a translated description chosen through the constructor, and the current time with its GMT
 * offset. Subclasses pick another description string through the protected constructor.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.holder.NoDataHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoDataAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int descriptionId;

	public NoDataAdapter(Context context) {
		this(context, R.string.msg_noinfodesc);
	}

	protected NoDataAdapter(Context context, int descriptionId) {
		super();
		this.context = context;
		this.descriptionId = descriptionId;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Always one row, the placeholder, whatever the list holds.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The placeholder has no backing item, so callers get null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoDataHolder holder;
		// Views are inflated and cached in a NoDataHolder only when the list offers no recycled
		// view; a recycled view carries its holder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.no_data_item, parent, false);
			holder = new NoDataHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (NoDataHolder) convertView.getTag();
		}

		holder.title.setText(ConstantUtil.getTransString(context, context.getString(R.string.msg_noinfo)));
		holder.description.setText(ConstantUtil.getTransString(context, context.getString(descriptionId)));
		// The time is formatted on every bind, so it shows when the row was last drawn. For
		// example, a row drawn at 13:05 shows "yyyy-MM-dd 13:05 GMT" followed by
		// getTimeZoneOffset(); the pattern's trailing space separates the minutes from "GMT".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm ", new Locale("en_US"));
		holder.time.setText(sdf.format(new Date()) + "GMT" + CommonOperationUtil.getTimeZoneOffset());

		return convertView;
	}
}
