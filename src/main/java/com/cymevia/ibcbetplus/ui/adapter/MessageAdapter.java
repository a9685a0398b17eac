/*
 * Shows Message objects as rows with their content and a formatted date. addDatas prepends new
 * messages and setDatas swaps in a whole list. Both then call notifyDataSetChanged so the list
 * redraws. getView reuses rows through a MessageHolder kept in the view's tag.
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
import com.cymevia.ibcbetplus.ui.holder.MessageHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tw.cymevia.atlas.bean.Message;

public class MessageAdapter extends BaseAdapter {

    private String TAG = "MessageAdapter";
    private ArrayList<Message> dataList;
    private LayoutInflater inflater;

    public MessageAdapter(Context context, ArrayList<Message> dataList) {
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Each message is inserted at index 0 in turn, so a batch lands in reverse order ahead of the
     * older entries. Example: adding [a, b] to [x] gives [b, a, x].
     */
    public void addDatas(ArrayList<Message> data) {
        for (int i = 0; i < data.size(); i++) {
            dataList.add(0, data.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps the reference rather than copying, so later addDatas calls insert into the caller's
     * new list.
     */
    public void setDatas(ArrayList<Message> data) {
        dataList = data;
        notifyDataSetChanged();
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
        MessageHolder holder;
        // Without a recycled row, the layout is inflated and its views are looked up once;
        // otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item, parent, false);
            holder = new MessageHolder();
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.date = (TextView) convertView.findViewById(R.id.date);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }

        Message message = dataList.get(position);
        if (holder != null) {
            holder.message.setText(message.getContent());
            // Date reads getLastUpdate as epoch milliseconds.
            Date date = new Date(message.getLastUpdate());
            // The pattern ends with a space, which separates the time from the "GMT" and offset
            // suffix added on the next line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm ", new Locale("en_US"));
            holder.date.setText(sdf.format(date) + "GMT" + CommonOperationUtil.getTimeZoneOffset());
        }

        convertView.setTag(holder);
        return convertView;
    }
}
