/*
 * Shows a list of Event objects as match rows and merges fresh event data into that list by ID.
 * getView inflates match_item only when no row is recycled, caches its subviews in a MachesHolder
 * kept as the view's tag, and passes the event and holder to CommonOperationUtil.initMatcheView,
 * which does all the binding. setData first clears every event's update flag. It then replaces
 * each listed event that shares an ID with an incoming one, flagging the incoming copy when
 * CommonOperationUtil.checkUpdate reports a change.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.holder.MachesHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;

import java.util.ArrayList;

import tw.cymevia.atlas.bean.Event;

public class MatchAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, and setData writes into it with set, so the caller
     * sees the merged events too.
     */
    private ArrayList<Event> dataList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Passed with context to initMatcheView on every bind.
     */
    private Activity activity;

    public MatchAdapter(Activity activity, Context context, ArrayList<Event> dataList) {
        this.dataList = dataList;
        this.context = context;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MachesHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated and each
        // subview is looked up once. Recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.match_item, parent, false);
            holder = new MachesHolder();

            holder.frame_top = (RelativeLayout) convertView.findViewById(R.id.frame_top);
            holder.frame_center = (LinearLayout) convertView.findViewById(R.id.frame_center);
            holder.frame_bottom = (LinearLayout) convertView.findViewById(R.id.frame_bottom);

            holder.frame_home_team = (RelativeLayout) convertView.findViewById(R.id.frame_home_team);
            holder.frame_away_team = (RelativeLayout) convertView.findViewById(R.id.frame_away_team);
            holder.time_frame = (RelativeLayout) convertView.findViewById(R.id.time_frame);
            holder.time_icon = (ImageView) convertView.findViewById(R.id.time_icon);
            holder.frame_function = (LinearLayout) convertView.findViewById(R.id.frame_function);


            holder.sport_icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.sport_text = (TextView) convertView.findViewById(R.id.sports);

            holder.home_redcard_text = (TextView) convertView.findViewById(R.id.home_team_redcard_text);
            holder.home_redcard = (ImageView) convertView.findViewById(R.id.home_team_redcard);
            holder.home_name = (TextView) convertView.findViewById(R.id.home_team_name);
            holder.home_score = (TextView) convertView.findViewById(R.id.home_team_score);

            holder.away_score = (TextView) convertView.findViewById(R.id.away_team_score);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.away_name = (TextView) convertView.findViewById(R.id.away_team_name);
            holder.away_redcard_text = (TextView) convertView.findViewById(R.id.away_team_redcard_text);
            holder.away_redcard = (ImageView) convertView.findViewById(R.id.away_team_redcard);
            holder.lastUpdate = (TextView) convertView.findViewById(R.id.date);
        } else {
            holder = (MachesHolder) convertView.getTag();
        }

        Event event = dataList.get(position);
        CommonOperationUtil.initMatcheView(activity, context, event, holder);
        // The tag is set on every call, not only after inflation, so the holder always stays
        // attached to the view it describes.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * For each incoming event, the first listed event with an equal ID is replaced and the inner
     * loop stops. Incoming events whose ID is not already listed are not added, so list size and
     * order never change. Example: list [A1, B1] and newData [B2, C1] give [A1, B2]; C1 is
     * dropped.
     */
    public void setData(ArrayList<Event> newData) {
        // Clearing first means that events not replaced in this call lose any flag left from an
        // earlier merge.
        resetUpdate();
        for (int i = 0; i < newData.size(); i++) {
            for (int j = 0; j < dataList.size(); j++) {
                // getID() is called on the listed event and compared with equals, so that ID must
                // not be null.
                if (dataList.get(j).getID().equals(newData.get(i).getID())) {
                    if(CommonOperationUtil.checkUpdate(dataList.get(j), newData.get(i))) {
                        // The flag goes on the incoming object because that object takes the old
                        // one's slot.
                        newData.get(i).setUpdate(true);
                    }
                    dataList.set(j, newData.get(i));
                    break;
                }
            }
        }
    }

    public void resetUpdate() {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setUpdate(false);
        }
    }
}
