/*
 * Plain container of public view references for one match row, covering the sport, time, last
 * update, both teams, scores and red cards. It has no methods, so whatever fills it must set every
 * field itself.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MachesHolder {
    
    /**
     * Home and away fields come in matching pairs: name, score, red-card image and red-card text
     * for each side.
     */
    public TextView sport_text;
    public ImageView sport_icon;
    public ImageView time_icon;
    public TextView time;
    public TextView lastUpdate;
    public RelativeLayout frame_home_team;
    public RelativeLayout frame_away_team;
    public TextView home_name;
    public TextView away_name;
    public TextView home_score;
    public TextView away_score;
    public ImageView home_redcard;
    public ImageView away_redcard;
    public TextView home_redcard_text;
    public TextView away_redcard_text;
    public LinearLayout frame_function;

    /**
     * Layout containers that group the row's top, center, bottom and time sections.
     */
    public RelativeLayout frame_top;
    public LinearLayout frame_center;
    public LinearLayout frame_bottom;
    public RelativeLayout time_frame;
    
}
