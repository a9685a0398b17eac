/*
 * Shows the list of match events for one account and keeps it current. onCreate builds a
 * MessengerAdapter from an asset stream and reads the account, colour and activity bundle.
 * onCreateView then inflates the list and starts loadMatches, unless the global UM flag is set.
 * loadMatches runs on a background thread, sends the request with the last-update value, caches
 * the first response and hands each outcome to UiHandler, which does all view work on the main
 * thread. A CountDownTimer started in onResume and cancelled in onStop repeats loadMatches each
 * interval. Failed or offline loads fall back to the cached JSON.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.MatchAdapter;
import com.cymevia.ibcbetplus.ui.adapter.NoDataAdapter;
import com.cymevia.ibcbetplus.ui.holder.MachesHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;
import com.cymevia.ibcbetplus.widget.RefreshableListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Event;
import tw.cymevia.atlas.bean.Events;
import tw.cymevia.atlas.bean.MatchesParam;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

public class MatchesFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "MatchesFragment";

	private RefreshableListView matchList;

	private Button back;
	private TextView title, offLine;

	private String account;
	private String color;

	/**
	 * Built once in onCreate and then used by every loadMatches thread for its requests.
	 */
	private MessengerAdapter adapter = null;
	/**
	 * Last-update value from the latest parsed response, sent as lastUpdate on the next request; 0
	 * is its starting value and is also what the full refetch sends. Written from background
	 * threads.
	 */
	private long loadTimes = 0;
	/**
	 * True until the first successful parsed response. While it is true, the raw data is saved as
	 * the offline cache and the list is replaced through LOAD_MATCH_LIST rather than updated in
	 * place.
	 */
	private boolean fisrtTime = true;
	private UiHandler uiHandler;
	/**
	 * Taken from MainActivity in onCreate. While non-null, the next LOAD_MATCH_LIST scrolls to the
	 * event whose ID equals its "id" string, then clears it and releases the activity's copy.
	 */
	private Bundle bundle = null;

	/**
	 * Set by the reload timer so timed reloads show no progress dialog; onCreateView resets it so
	 * the first load does.
	 */
	private boolean isRefresh = false;
	private ImageView background;
	// Cleared once state is saved so the next onResume skips setting the current fragment
	private boolean fSetCurrentFragment = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonOperationUtil.log(TAG, "onCreate:" + savedInstanceState);
		// Created on the thread running onCreate, so handleMessage runs there and the background
		// loads can post view work to it.
		uiHandler = new MatchesFragment.UiHandler(this);

		try {
			// The asset stream and the password resource are passed to
			// MessengerAdapter.getAdapter, together with the first element of the array returned
			// by getDefaultAdapter for the stored site ID.
			InputStream is = getActivity().getAssets().open(
					ConstantUtil.getBKSFile(getActivity()));
			adapter = MessengerAdapter.getAdapter(
					ConstantUtil.getDefaultAdapter(getActivity(),
							SharedPreferenceUtil.getInstance(getActivity())
									.getSiteID())[0], is,
					getString(R.string.passwd), false);

			adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()),
					"DEVELOP_KEY_PLACEHOLDER", SharedPreferenceUtil.getInstance(
							getActivity()).getRegistrationId(),
					ConstantUtil.getResolution(getActivity()),
					ConstantUtil.SVN_VERSION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The arguments must carry KEY_ACCOUNT and KEY_COLOR; color later goes to
		// Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
		Bundle tempBundle = getArguments();
		account = tempBundle.getString("KEY_ACCOUNT");
		color = tempBundle.getString("KEY_COLOR");

		// The cast requires the host activity to be a MainActivity.
		bundle = ((MainActivity) getActivity()).getBundle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG,"ConstantUtil.isUM():"+ConstantUtil.isUM());
		View v;
		// With the UM flag set, no list is inflated and no load is started here, so matchList is
		// not initialised.
		if(!ConstantUtil.isUM()){
			v = inflater.inflate(R.layout.matches_fragment, null);
			initView(v);
			setEvent(v);
			isRefresh = false;
			loadMatches(false);
		}else{
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		}
		
		return v;
	}

	/**
	 * Shows the progress dialog only for a first or plain load, not for timer reloads (isRefresh)
	 * or pull-to-refresh. The network work then runs on a new thread, and every outcome becomes a
	 * UiHandler message.
	 */
	private void loadMatches(final boolean fManualRefresh) {
		if(!isRefresh){
			if(!fManualRefresh){
				CommonOperationUtil.showProgress(getActivity());
			}
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				// With no network, the cached JSON is shown instead, or the no-data view if the
				// cache is empty.
				if (ConstantUtil.isNetworkAvailable(getActivity())) {
					MatchesParam params = new MatchesParam();
					params.setAccountName(account);
					params.setLocale(SharedPreferenceUtil.getInstance(
							getActivity()).getLocale());
					params.setLastUpdate(loadTimes);

					CommonOperationUtil.log(TAG, "loadTimes:" + loadTimes);
					try {
						HttpResult result = adapter.listMatches(params);
						if (result.getServerStatus() == ServerStatus.SUCCESS) {
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							if (result.getData() != null) {
								// Only the response to the first request, sent with loadTimes
								// still 0, is cached, so the offline fallback holds that first
								// result.
								if (fisrtTime)
									SharedPreferenceUtil.getInstance(getActivity())
											.saveMatches(account,
													result.getData().toString());
								try {
									Events events = new Events(
											result.getData());
									// Updated before branching, so the next timed request asks
									// only for changes since this response.
									loadTimes = events.getLastUpdate();
									if (fisrtTime) {
										fisrtTime = false;
										uiHandler
												.obtainMessage(
														UiHandler.LOAD_MATCH_LIST,
														events.getList())
												.sendToTarget();
									} else {
										// Example: the list shows IDs {A,B} and the response holds
										// {B,C}. C is unknown, so the full list is fetched again
										// and shown through RELOAD_MATCH_LIST. A response of {A}
										// instead posts UPDATE_MATCH_LIST.
										if (checkHasNewEvent(events.getList())) {
											loadTimes = 0;
											// params is reused with lastUpdate 0 to ask for the
											// full list. loadTimes is not updated from this second
											// response, so the next timed request is also sent
											// with 0.
											params.setLastUpdate(loadTimes);
											HttpResult result1 = adapter
													.listMatches(params);
											if (result1.getServerStatus() == ServerStatus.SUCCESS) {
												uiHandler
														.obtainMessage(
																UiHandler.RELOAD_MATCH_LIST,
																new Events(result1.getData()).getList())
														.sendToTarget();
											} else if (result1
													.getServerStatus() == ServerStatus.SERVER_UM) {
												uiHandler
														.sendEmptyMessage(UiHandler.SET_ONLINE);
												ConstantUtil.setUM(true);
												if (result1.getData() != null) {
													ConstantUtil.getUMData()
															.parse(result1
																	.getData());
												}
												uiHandler
														.sendEmptyMessage(UiHandler.UM);
											} else if (result1
													.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
												uiHandler
														.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
											} else if (result1
													.getServerStatus() == ServerStatus.SERVER_ERROR) {
												uiHandler
														.sendEmptyMessage(UiHandler.SET_OFFLINE);
											} else {
												uiHandler
														.obtainMessage(
																UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
																result1
																		.getContent())
														.sendToTarget();
											}

										} else {
											uiHandler
													.obtainMessage(
															UiHandler.UPDATE_MATCH_LIST,
															events.getList())
													.sendToTarget();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									uiHandler.obtainMessage(
											UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
											e.getMessage()).sendToTarget();
								}
							} else {
								// A success with no data replaces the list with an empty
								// MatchAdapter only on the first load; later loads post nothing
								// beyond SET_ONLINE.
								if (fisrtTime) {
									uiHandler.obtainMessage(
											UiHandler.LOAD_MATCH_LIST,
											new ArrayList<Event>()).sendToTarget();
								}
							}
						} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
							// Sets the global UM flag and parses any UM data. The UM message then
							// swaps this fragment for AccountFragment.
							ConstantUtil.setUM(true);
							if (result.getData() != null) {
								ConstantUtil.getUMData().parse(result.getData());
							}
							uiHandler.sendEmptyMessage(UiHandler.UM);
						} else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
							// On a server error the cached list is shown, or the no-data view if
							// the cache is empty, and then offline mode is set.
							String events = SharedPreferenceUtil.getInstance(
									getActivity()).getMatches(account);
							if (!events.isEmpty()) {
								uiHandler.obtainMessage(
										UiHandler.LOAD_MATCH_LIST,
										new Events(new JSONObject(events))
												.getList()).sendToTarget();
							} else {
								uiHandler
										.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
							}
							uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
						} else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
							uiHandler
									.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
							String events = SharedPreferenceUtil.getInstance(getActivity()).getMatches(account);
							if (!events.isEmpty()) {
								uiHandler.obtainMessage(
										UiHandler.LOAD_MATCH_LIST,
										new Events(new JSONObject(events))
												.getList()).sendToTarget();
							} else {
								uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
							}
						} else {
							// Any other status shows the server's content as an error toast, then
							// falls back to the cache just as the timeout branch does.
							uiHandler
									.obtainMessage(
											UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
											result.getContent()).sendToTarget();
							
							String events = SharedPreferenceUtil.getInstance(getActivity()).getMatches(account);
							if (!events.isEmpty()) {
								uiHandler.obtainMessage(
										UiHandler.LOAD_MATCH_LIST,
										new Events(new JSONObject(events))
												.getList()).sendToTarget();
							} else {
								uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
							}
						}
					} catch (MissingParameterException e) {
						e.printStackTrace();
						uiHandler
								.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										e.getMessage()).sendToTarget();
						uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
					} catch (NoDataException e) {
						e.printStackTrace();
						uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler
								.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										e.getMessage()).sendToTarget();
						uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
					}
				} else {
					String events = SharedPreferenceUtil.getInstance(
							getActivity()).getMatches(account);
					if (!events.isEmpty()) {
						try {
							uiHandler.obtainMessage(UiHandler.LOAD_MATCH_LIST,
									new Events(new JSONObject(events))
											.getList()).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									e.getMessage()).sendToTarget();
						}
					} else {
						uiHandler.sendEmptyMessage(UiHandler.NO_DATA_EXCEPTION);
					}
				}
				// Posted after all result messages of this load. The handler processes messages in
				// order, so the pull-to-refresh indicator closes only after the list has changed.
				if(fManualRefresh){
					uiHandler.sendEmptyMessage(UiHandler.REFRESH_LIST);
				}
			}
		}.start();
	}

	/**
	 * Also run by refresh(). The offline banner is shown when there is no network or offline mode
	 * is on.
	 */
	private void initView(View v) {
		title = (TextView) v.findViewById(R.id.title);
		title.setText(account);
		offLine = (TextView) v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(), getActivity().getString(R.string.btn_offline)));
		back = (Button) v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		matchList = (RefreshableListView) v.findViewById(R.id.match_list);
		background = (ImageView) v.findViewById(R.id.background);
		background.setBackgroundColor(Color.parseColor(color));
		if (ConstantUtil.isNetworkAvailable(getActivity())&&!ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.GONE);
		} else {
			offLine.setVisibility(View.VISIBLE);
		}
	}

	private void setEvent(View v) {
		back.setOnClickListener(this);
		
		// Online, the refresh calls loadMatches(true), which starts its own thread. Otherwise it
		// only closes the refresh indicator.
		matchList.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
				CommonOperationUtil.log(TAG,"refresh");
				if (ConstantUtil.isNetworkAvailable(getActivity())&&!ConstantUtil.isOfflineMode()) {
					new Thread(){
						public void run() {
							loadMatches(true);
						}
					}.start();
				}else{
					uiHandler.sendEmptyMessage(UiHandler.REFRESH_LIST);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CommonOperationUtil.log(TAG, "onActivityCreated");
	}

	/**
	 * Holds a direct reference to the fragment. Each message first checks getActivity(), so
	 * messages arriving after detach skip view work but still hide the progress dialog.
	 */
	private static class UiHandler extends Handler {
		public static final int LOAD_MATCH_LIST = 0;
		public static final int UPDATE_MATCH_LIST = 1;
		public static final int RELOAD_MATCH_LIST = 2;
		public static final int NO_DATA_EXCEPTION = 3;
		public static final int TOAST_TIME_OUT_MESSAGE = 4;
		public static final int TOAST_SYSTEM_ERROR_MESSAGE = 5;
		public static final int UM = 6;
		public static final int SET_OFFLINE = 7;
		public static final int SET_ONLINE = 8;
		public static final int SET_CURRENT_FRAGMENT = 9;
		public static final int REFRESH_LIST = 10;
		
		private MatchesFragment matchesFragment;

		public UiHandler(MatchesFragment matchesFragment) {
			this.matchesFragment = matchesFragment;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Object obj = msg.obj;
			CommonOperationUtil.log(TAG, msg.what + "");
			if (matchesFragment.getActivity() != null) {
				switch (msg.what) {
				case LOAD_MATCH_LIST:
					matchesFragment.matchList.setAdapter(new MatchAdapter(
							matchesFragment.getActivity(), matchesFragment.getActivity(), (ArrayList<Event>) obj));

					// Scroll to the event requested through the activity bundle, then release it
					if (matchesFragment.bundle != null) {
						int position = matchesFragment.findIDPosition((ArrayList<Event>) obj);
						if (position >= 0) {
							// findIDPosition indexes the raw event list, while list positions
							// include header rows. Example: with 1 header and the ID at index 3,
							// the selection is 4.
							matchesFragment.matchList.setSelection(position + matchesFragment.matchList.getHeaderViewsCount());
						}

						matchesFragment.bundle = null;
						((MainActivity) matchesFragment.getActivity()).releaseBundle();
					}
					break;
				// Requires the list's adapter to be a HeaderViewListAdapter wrapping a
				// MatchAdapter, as set by LOAD_MATCH_LIST or RELOAD_MATCH_LIST; the wrapped
				// adapter takes the new data, then the visible rows are redrawn.
				case UPDATE_MATCH_LIST:
					((MatchAdapter) ((HeaderViewListAdapter) matchesFragment.matchList.getAdapter()).getWrappedAdapter())
							.setData((ArrayList<Event>) obj);
					matchesFragment
							.updateMatchViews((ArrayList<Event>) obj);
					break;
				case RELOAD_MATCH_LIST:
					// Captures the first visible event, never a header row, before the adapter is
					// replaced, so the list can reselect it by ID. Example: 1 header with first
					// visible 0 gives position 1.
					int position = Math.max(matchesFragment.matchList
							.getFirstVisiblePosition(), matchesFragment.matchList.getHeaderViewsCount());
					Event event = (Event) matchesFragment.matchList.getAdapter()
							.getItem(position);
					matchesFragment.matchList.setAdapter(new MatchAdapter(
							matchesFragment.getActivity(), matchesFragment.getActivity(), (ArrayList<Event>) obj));
					matchesFragment.moveToPreviousPosition(event);
					break;
				case NO_DATA_EXCEPTION:
					matchesFragment.matchList.setAdapter(new NoDataAdapter(
							matchesFragment.getActivity()));
					break;
				case TOAST_TIME_OUT_MESSAGE:
					Toast.makeText(
							matchesFragment.getActivity(),
							ConstantUtil.getTransString(matchesFragment
									.getActivity(), matchesFragment
									.getString(R.string.msg_fetchfail)), Toast.LENGTH_LONG)
							.show();
					break;
				case TOAST_SYSTEM_ERROR_MESSAGE:
					// The raw message is shown only when showErrorMessage is set; otherwise a
					// generic translated message is shown.
					if (ConstantUtil.showErrorMessage) {
						if (msg.obj != null) {
							Toast.makeText(matchesFragment.getActivity(),
									msg.obj.toString(), Toast.LENGTH_LONG)
									.show();
						}

					} else {
						Toast.makeText(
								matchesFragment.getActivity(),
								ConstantUtil.getTransString(matchesFragment
										.getActivity(), matchesFragment
										.getString(R.string.msg_exception)), Toast.LENGTH_LONG)
								.show();
					}
					break;
				case UM:
					// Replaces the tab content with AccountFragment and clears the activity's back
					// stack.
					matchesFragment
							.getFragmentManager()
							.beginTransaction()
							.replace(R.id.realtabcontent, new AccountFragment(),
									"AccountFragment").commit();
					((MainActivity) matchesFragment.getActivity())
							.clearAllBackStack();
					break;
				case SET_OFFLINE:
					((MainActivity) matchesFragment.getActivity())
							.setOfflineMode();
					break;
				case SET_ONLINE:
					((MainActivity) matchesFragment.getActivity())
							.setOnlineMode();
					break;
				case SET_CURRENT_FRAGMENT:
					((MainActivity) matchesFragment.getActivity())
							.setCurrentFragment(matchesFragment);
					break;
				case REFRESH_LIST:
					matchesFragment.matchList.completeRefreshing();
					break;
				}

			}
			// Every message except SET_CURRENT_FRAGMENT hides the progress dialog, so the first
			// result message of any load dismisses it.
			if (msg.what != SET_CURRENT_FRAGMENT) {
				CommonOperationUtil.hideProgress();
			}
		}
	}

	/**
	 * Returns true as soon as one incoming event's ID is absent from the adapter's items; header
	 * positions are skipped. An empty list also returns true, because findNew starts true.
	 * Example: adapter {1,2} and list {2,5}: ID 2 is found, ID 5 is not, so the method returns
	 * true.
	 */
	public boolean checkHasNewEvent(ArrayList<Event> eventList) {
		boolean findNew = true;
		for (int i = 0; i < eventList.size(); i++) {
			findNew = true;
			for (int j = matchList.getHeaderViewsCount(); j < matchList.getAdapter().getCount(); j++) {
				if (eventList.get(i).getID().equals(
						((Event) matchList.getAdapter().getItem(j)).getID())) {
					findNew = false;
				}
			}
			if (findNew) {
				break;
			}
		}
		return findNew;
	}

	/**
	 * Searches the new adapter from past the headers for the saved event's ID. Its index already
	 * includes headers, so it is passed to setSelection unchanged; if the ID is gone, the position
	 * is left as it is.
	 */
	public void moveToPreviousPosition(Event event) {
		ListAdapter matchAdapter = matchList.getAdapter();
		for (int i = matchList.getHeaderViewsCount(); i < matchAdapter.getCount(); i++) {
			Event adapterEvent = (Event) matchAdapter.getItem(i);
			if (adapterEvent.getID().equals(event.getID())) {
				matchList.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Returns the index within list, or -1 when no event has the bundle's ID; bundle must be
	 * non-null.
	 */
	public int findIDPosition(ArrayList<Event> list) {
		int position = -1;
		String id = bundle.getString("id");
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getID().equals(id)) {
				position = i;
				break;
			}
		}
		return position;
	}

	public void updateMatchViews(ArrayList<Event> eventList) {
		int start = matchList.getFirstVisiblePosition();
		int end = matchList.getLastVisiblePosition();
		ListAdapter matchesAdapter = matchList.getAdapter();
		// Child index i maps to adapter position start + i, and the lower bound skips header
		// children. Example: first visible 3, last 7, 1 header: i runs 0..4 over positions 3..7;
		// with first visible 0, i starts at 1.
		for (int i = Math.max(0, matchList.getHeaderViewsCount() - start); i <= end - start; i++) {
			CommonOperationUtil.initMatcheView(getActivity(), getActivity(), (Event) matchesAdapter
					.getItem(start + i), (MachesHolder) matchList
					.getChildAt(i).getTag());
			for (int j = 0; j < eventList.size(); j++) {
				if (eventList.get(j).getID()
						.equals(((Event) matchesAdapter.getItem(start + i))
								.getID())) {
					// A row is redrawn from the incoming event only when checkUpdate reports a
					// change for the matching ID; that event is then flagged as updated.
					if (CommonOperationUtil.checkUpdate(eventList.get(j),
							(Event) matchesAdapter.getItem(start + i))) {
						eventList.get(j).setUpdate(true);
						CommonOperationUtil.initMatcheView(getActivity(), getActivity(), eventList
								.get(j),
								(MachesHolder) matchList.getChildAt(i).getTag());
					}
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			((MainActivity) getActivity()).onBackPressed();
			break;
		}
	}

	/**
	 * Tick and total length are both reloadTimeInterval, so onTick does nothing and onFinish fires
	 * once per interval. Restarting in onFinish makes the timer repeat until onStop cancels it.
	 */
	private CountDownTimer reloadTimer = new CountDownTimer(ConstantUtil.reloadTimeInterval,
			ConstantUtil.reloadTimeInterval) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			isRefresh = true;
			loadMatches(false);
			start();
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		reloadTimer.cancel();
		CommonOperationUtil.log(TAG, "onStop");
	}

	/**
	 * Re-applies account, colour and the online banner to the current view, which must already
	 * exist.
	 */
	public void refresh() {
		initView(getView());
	}

	@Override
	public void onResume() {
		CommonOperationUtil.log(TAG, "onResume");
		super.onResume();
		reloadTimer.start();
		// Tells MainActivity this is the current fragment, except on the first resume after
		// onSaveInstanceState, which only resets the flag.
		if (fSetCurrentFragment) {
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT)
					.sendToTarget();
		} else {
			fSetCurrentFragment = true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fSetCurrentFragment = false;
		CommonOperationUtil.log(TAG, "onSaveInstanceState()");
	}
}
