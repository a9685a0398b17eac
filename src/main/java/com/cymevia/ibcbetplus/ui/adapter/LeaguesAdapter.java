/*
 * Backs an expandable list in which each group is a League in dataList. A group's children are the
 * Event list inside the Events stored in eventList under that group's position. The map key is the
 * position, not a league ID, so dataList order and eventList keys must stay aligned; setChild,
 * removeChild and updateChildDataList all address groups by that index. Child rows are bound by
 * CommonOperationUtil.initMatcheView. Group rows show the league name and an up or down arrow for
 * the expanded state. None of the mutators call notifyDataSetChanged, so the list redraws only
 * when a caller requests it.
 */
package com.cymevia.ibcbetplus.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.holder.LeagueHolder;
import com.cymevia.ibcbetplus.ui.holder.MachesHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;

import java.util.ArrayList;
import java.util.HashMap;

import tw.cymevia.atlas.bean.Event;
import tw.cymevia.atlas.bean.Events;
import tw.cymevia.atlas.bean.League;

public class LeaguesAdapter extends BaseExpandableListAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<League> dataList;	
	/**
	 * A position without an entry counts as having no children. getChild, setChild and removeChild
	 * need the entry to exist.
	 */
	private HashMap<Integer, Events> eventList;
	private Activity activity;
	
	public LeaguesAdapter(Activity activity, Context context, ArrayList<League> leagueList, HashMap<Integer, Events> events) {
		super();
		this.activity = activity;
		this.context = context;
		this.dataList = leagueList;
		this.eventList = events;		
		this.inflater = LayoutInflater.from(this.context);
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return eventList.get(groupPosition).getList().get(childPosition);
	}
	
	public Events getChildList(int groupPosition) { return eventList.get(groupPosition); }
	
	/**
	 * Replaces the event with an equal ID in place, keeping its position, or appends it if none
	 * matches. Example: with IDs [1, 2], event 2 replaces index 1, while event 3 is added at index
	 * 2.
	 */
	public void setChild(int groupPosition, Event event) {
		boolean findExist = false;
		for(int i =0 ; i < eventList.get(groupPosition).getList().size(); i++){
			if(eventList.get(groupPosition).getList().get(i).getID().equals(event.getID())){
				eventList.get(groupPosition).getList().set(i, event);
				findExist =true;
				break;
			}
		}
		if(!findExist)
			this.eventList.get(groupPosition).getList().add(event);
	}
	/**
	 * Removes only the first event with an equal ID; with no match the list is left unchanged.
	 */
	public void removeChild(int groupPosition, Event event) {
		for(int i =0 ; i < eventList.get(groupPosition).getList().size(); i++){
			if(eventList.get(groupPosition).getList().get(i).getID().equals(event.getID())){
				eventList.get(groupPosition).getList().remove(i);
				break;
			}
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {		
		// IDs are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		MachesHolder matchesHolder;
		// New rows get a holder, which setTag stores at the end of every bind; recycled rows take
		// it back from getTag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.match_item, parent, false);

			matchesHolder = new MachesHolder();
			matchesHolder.frame_top = (RelativeLayout) convertView.findViewById(R.id.frame_top);
			matchesHolder.frame_center = (LinearLayout) convertView.findViewById(R.id.frame_center);
			matchesHolder.frame_bottom = (LinearLayout) convertView.findViewById(R.id.frame_bottom);
			
			matchesHolder.time_frame = (RelativeLayout) convertView.findViewById(R.id.time_frame);
			matchesHolder.time_icon = (ImageView) convertView.findViewById(R.id.time_icon);
			
			matchesHolder.frame_function = (LinearLayout) convertView.findViewById(R.id.frame_function);
			
			matchesHolder.sport_icon = (ImageView) convertView.findViewById(R.id.icon);
			matchesHolder.sport_text = (TextView) convertView.findViewById(R.id.sports);
			matchesHolder.home_redcard_text = (TextView) convertView.findViewById(R.id.home_team_redcard_text);
			matchesHolder.home_redcard = (ImageView) convertView.findViewById(R.id.home_team_redcard);
			matchesHolder.home_name = (TextView) convertView.findViewById(R.id.home_team_name);
			matchesHolder.home_score = (TextView) convertView.findViewById(R.id.home_team_score);
			matchesHolder.away_score = (TextView) convertView.findViewById(R.id.away_team_score);
			matchesHolder.time = (TextView) convertView.findViewById(R.id.time);
			matchesHolder.away_name = (TextView) convertView.findViewById(R.id.away_team_name);
			matchesHolder.away_redcard_text = (TextView) convertView.findViewById(R.id.away_team_redcard_text);
			matchesHolder.away_redcard = (ImageView) convertView.findViewById(R.id.away_team_redcard);
			matchesHolder.lastUpdate = (TextView) convertView.findViewById(R.id.date);
			
		}
		else {
			matchesHolder = (MachesHolder) convertView.getTag();
		}
		
		Event match = eventList.get(groupPosition).getList().get(childPosition);
		// All match fields are filled by the shared helper from the Event at this group and child
		// position.
		CommonOperationUtil.initMatcheView(activity, context, match, matchesHolder);
		
		convertView.setTag(matchesHolder);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {		
		// A missing map entry yields 0 children, so the group can still be shown and expanded.
		return eventList.get(groupPosition) != null ? eventList.get(groupPosition).getList().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return dataList.get(groupPosition);
	}

	public ArrayList<League> getGroupList() {
		return dataList;
	}

	/**
	 * Only the League is replaced; its events stay under the same position key.
	 */
	public void setGroup(int groupPosition, League league) {
		this.dataList.set(groupPosition,league);		
	}

	@Override
	public int getGroupCount() {
		return dataList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {		
		LeagueHolder leagueHolder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.league_item, parent, false);

			leagueHolder = new LeagueHolder();
			leagueHolder.league = (TextView) convertView.findViewById(R.id.league);
			leagueHolder.status = (ImageView) convertView.findViewById(R.id.status);

		}
		else {
			leagueHolder = (LeagueHolder) convertView.getTag();
		}		
		
		League league = dataList.get(groupPosition);		
		leagueHolder.league.setText(league.getName());
		// The league ID is kept on the holder that setTag attaches to the row.
		leagueHolder.league_id = league.getID();			
		
		if(isExpanded) {			
			leagueHolder.status.setImageResource(R.drawable.icon_arrow_up);			
		}
		else {
			leagueHolder.status.setImageResource(R.drawable.icon_arrow_down);			
		}

		convertView.setTag(leagueHolder);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return false;
	}

	/**
	 * Replaces the whole Events for a position key; any earlier Events for that key are dropped
	 * from the map.
	 */
	public void updateChildDataList(int groupId, Events events) {
				
		this.eventList.put(groupId, events);
	}
	/**
	 * Returns the live map, so changes made through it also change what this adapter shows.
	 */
	public HashMap<Integer, Events> getChildDataList() {	
		return eventList;
	}

	/**
	 * Visits keys 0 to group count minus 1; for example, with 3 leagues, keys 0, 1 and 2 are
	 * cleared and any higher key is skipped.
	 */
	public void resetUpdate() {
		for(int i=0; i< dataList.size(); i++){
			if(eventList.get(i)!=null){
				ArrayList<Event> ary = eventList.get(i).getList();
				for(Event e:ary){
					e.setUpdate(false);
				}
			}
		}
	}

}
