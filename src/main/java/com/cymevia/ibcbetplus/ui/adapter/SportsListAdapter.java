/*
 * Shows Sport objects as rows with an icon, name and match count. getView inflates sport_item only
 * when no row is recycled and caches the views in a SportHolder kept as the view's tag. It then
 * asks ThumbnailUtil to load the sport's icon into the row's ImageView, using that view's current
 * size. setData swaps the list and notifies so the list redraws.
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
import com.cymevia.ibcbetplus.ui.holder.SportHolder;
import com.cymevia.ibcbetplus.utils.ThumbnailUtil;

import java.util.ArrayList;

import tw.cymevia.atlas.bean.Sport;

public class SportsListAdapter extends BaseAdapter {

    private ArrayList<Sport> dataList;
    private LayoutInflater inflater;
    private Context context;

    public SportsListAdapter(Context context, ArrayList<Sport> dataList) {
        this.context = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    /**
     * Replaces the reference rather than copying, so the adapter reads from the caller's list from
     * then on.
     */
    public void setData(ArrayList<Sport> items) {
        dataList = items;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SportHolder holder;
        // Inflation and view lookup happen only for new rows. Recycled rows get their holder back
        // from the tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sport_item, parent, false);
            holder = new SportHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.sport = (TextView) convertView.findViewById(R.id.sprot);
            holder.count = (TextView) convertView.findViewById(R.id.counts);
        } else {
            holder = (SportHolder) convertView.getTag();
        }

        Sport item = dataList.get(position);
        // The ImageView's current width and height are passed as the target size, along with the
        // sport's icon value.
        ThumbnailUtil.getInstance(context)
                .loadThumbnail(holder.icon, holder.icon.getWidth(),
                        holder.icon.getHeight(), item.getIcon());
        holder.sport.setText(item.getName());
        // Concatenating with "" yields a String, so setText shows the count as text and never
        // treats a number as a resource ID.
        holder.count.setText(item.getMaches() + "");
        // The key is stored on the holder, which travels with the row view as its tag.
        holder.key = item.getKey();

        convertView.setTag(holder);
        return convertView;
    }
}
