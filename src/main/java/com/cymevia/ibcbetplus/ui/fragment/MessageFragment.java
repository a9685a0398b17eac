/*
 * Shows one message feed in a pull-to-refresh list: personal messages for one account, general
 * announcements or special announcements, chosen by the KEY_TYPE argument. Each fetch runs on a
 * new background thread and asks the messenger adapter for data. On the first load, a good
 * response is cached as raw JSON in shared preferences; that cache is shown when there is no
 * network, or when the server fails or times out. Results return to the main thread as UiHandler
 * messages, which prepend items to dataSet, rebind the list, switch MainActivity between online
 * and offline mode, or swap in the category screen when the server reports UM. Each
 * pull-to-refresh moves the lastUpdate timestamp back by one more week.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.MessageAdapter;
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
import tw.cymevia.atlas.bean.Announcements;
import tw.cymevia.atlas.bean.Message;
import tw.cymevia.atlas.bean.MessageParam;
import tw.cymevia.atlas.bean.Messages;
import tw.cymevia.atlas.bean.PersonalMessageParam;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Fragment that is also the click listener for its back button. The list content lives in dataSet,
 * which only UiHandler changes, so every edit happens on the main thread.
 */
public class MessageFragment extends Fragment implements
		android.view.View.OnClickListener {

	private static final String TAG = "MessageFragment";
	/**
	 * Built in onCreate and used by all three fetch methods. It stays null if opening the key
	 * store asset throws IOException.
	 */
	private MessengerAdapter adapter = null;
	/**
	 * One week in milliseconds: 24 * 60 * 60 * 1000 * 7 = 604,800,000. This is computed in int
	 * arithmetic, where it fits below 2,147,483,647, and is then widened to long.
	 */
	private final long WEEK_MILLISECOND = 24 * 60 * 60 * 1000 * 7;
	/**
	 * Timestamp sent as lastUpdate. The value 0 means no lastUpdate is sent, which is the state
	 * for the first load; each refresh overwrites it with tempLoadTime.
	 */
	private long loadTimes = 0;
	/**
	 * Set to the creation time in onCreate and lowered by WEEK_MILLISECOND on each refresh. For
	 * example, if the fragment was created at time T, the second refresh sends T - 1,209,600,000.
	 */
	private long tempLoadTime;
	/**
	 * Items shown by the list. Each new batch is inserted at the front, and a new adapter is built
	 * over this same list every time.
	 */
	private ArrayList<Message> dataSet = new ArrayList<Message>();
	/**
	 * Values of the KEY_TYPE argument. They equal UiHandler's codes 0, 1 and 2, but the fetch
	 * methods post the UiHandler constants.
	 */
	public static final int PERSONAL_MESSAGE = 0;
	public static final int NORMAL_ANNOUNMENTS = 1;
	public static final int SPECIAL_ANNOUNMENTS = 2;
	/**
	 * Read from the arguments in onCreateView. It picks the fetch method for both the first load
	 * and each refresh.
	 */
	int type;
	/**
	 * Set only for personal messages. It is both the header title and the key under which that
	 * account's JSON is cached.
	 */
	private String account;
	/**
	 * Header background colour for personal messages. It is passed to Color.parseColor, so it must
	 * be in a form that method accepts, such as #RRGGBB.
	 */
	private String color;
	/**
	 * Created in onCreate on the main thread, so messages posted from worker threads are handled
	 * there.
	 */
	private UiHandler uiHandler;
	private TextView text;
	private ImageView background;
	private Button back;
	private RefreshableListView messageList;
	/**
	 * Label that initView shows when there is no network or offline mode is on.
	 */
	private TextView offLine;
	/**
	 * Cleared by onSaveInstanceState so that the next onResume skips posting SET_CURRENT_FRAGMENT
	 * once; onResume then sets it back to true.
	 */
	private boolean fSetCurrentFragment = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonOperationUtil.log(TAG, "onCreate");
		uiHandler = new UiHandler(this);
		// An IOException from the asset is only printed. In that case adapter stays null and
		// setIdentifier is never reached.
		try {
			InputStream is = getActivity().getAssets().open(
					ConstantUtil.getBKSFile(getActivity()));

			// Only the first entry of the default adapter list for the stored site ID is used.
			adapter = MessengerAdapter.getAdapter(
					ConstantUtil.getDefaultAdapter(getActivity(),
							SharedPreferenceUtil.getInstance(getActivity())
									.getSiteID())[0], is,
					getString(R.string.passwd), false);

			adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()),
					"YOUR_DEVELOP_KEY", SharedPreferenceUtil
							.getInstance(getActivity()).getRegistrationId(),
					ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The first refresh subtracts one week from this value before sending it.
		tempLoadTime = System.currentTimeMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG, "onCreatedView");
		View v = null;
		if (ConstantUtil.isUM()) {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		} else {
			v = inflater.inflate(R.layout.message_fragment, null);
			Bundle bundle = getArguments();
			type = bundle.getInt("KEY_TYPE");
			if (type == PERSONAL_MESSAGE) {
				account = bundle.getString("KEY_ACCOUNT");
				color = bundle.getString("KEY_COLOR");
			}
			// initView must run before setEvent, because setEvent uses the back and messageList
			// fields that initView finds.
			initView(v);
			setEvent(v);
			// UiHandler hides this progress indicator when the fetch posts its result, because
			// every handler message except SET_CURRENT_FRAGMENT hides it.
			CommonOperationUtil.showProgress(getActivity());

			// firstUse=true tells the fetch to cache a good response and to fall back to the cache
			// on failure. A type outside 0 to 2 starts no fetch, so nothing hides the progress
			// indicator.
			switch (type) {
			case PERSONAL_MESSAGE:
				listPersonalAnnouncements(true);
				break;
			case NORMAL_ANNOUNMENTS:
				listAnnouncements(true);
				break;
			case SPECIAL_ANNOUNMENTS:
				listSpecialAnnouncements(true);
				break;
			}
		}
		return v;
	}

	private void setEvent(View v) {
		back.setOnClickListener(this);
		// A refresh only adds items. Earlier entries in dataSet stay, and the new ones are
		// inserted above them.
		messageList.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {

			@Override
			public void onRefresh(RefreshableListView listView) {
				CommonOperationUtil.log(TAG, "refresh");
				// The network check and the offline-mode flag are both tested here. When either
				// fails, an empty REFRESH_LIST ends the list's refreshing state without adding
				// items.
				if (ConstantUtil.isNetworkAvailable(getActivity())
						&& !ConstantUtil.isOfflineMode()) {
					// This thread only moves the time window and then calls a fetch method, which
					// starts its own thread. Both field writes happen before that thread starts,
					// so the fetch thread sees the new loadTimes.
					new Thread() {
						@Override
						public void run() {
							// each pull goes back one more week
							tempLoadTime = tempLoadTime - WEEK_MILLISECOND;
							loadTimes = tempLoadTime;
							// firstUse=false makes every outcome post REFRESH_LIST, which ends the
							// refreshing state, and it skips writing the cache.
							switch (type) {
							case PERSONAL_MESSAGE:
								listPersonalAnnouncements(false);
								break;
							case NORMAL_ANNOUNMENTS:
								listAnnouncements(false);
								break;
							case SPECIAL_ANNOUNMENTS:
								listSpecialAnnouncements(false);
								break;
							}
						}
					}.start();
				} else {
					uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
							new ArrayList<Message>()).sendToTarget();
				}
			}
		});

	}

	private void initView(View v) {
		// Finds the views and fills the header according to type. Personal feeds show the account
		// name on the given colour; the other types show a translated title. refresh() runs this
		// again to update the offline label.
		text = (TextView) v.findViewById(R.id.title);
		background = (ImageView) v.findViewById(R.id.background);

		switch (type) {
		case PERSONAL_MESSAGE:
			text.setText(account);
			background.setBackgroundColor(Color.parseColor(color));
			break;
		case NORMAL_ANNOUNMENTS:
			text.setText(ConstantUtil.getTransString(getActivity(),
					getString(R.string.message_general)));
			break;
		case SPECIAL_ANNOUNMENTS:
			text.setText(ConstantUtil.getTransString(getActivity(),
					getString(R.string.message_special)));
			break;
		}

		offLine = (TextView) v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(),
				getActivity().getString(R.string.btn_offline)));
		back = (Button) v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		messageList = (RefreshableListView) v.findViewById(R.id.message_list);
		// The label is hidden only when the network is up and offline mode is off.
		if (ConstantUtil.isNetworkAvailable(getActivity())
				&& !ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.GONE);
		} else {
			offLine.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled. It forwards to MainActivity.onBackPressed, so the host
		// activity must be a MainActivity.
		switch (v.getId()) {
		case R.id.back:
			((MainActivity) getActivity()).onBackPressed();
			break;
		}

	}

	/**
	 * Fetches this account's personal messages on a new thread. With a network, the request is
	 * routed by server status; without one, the cached JSON for the account is shown. On the first
	 * load, results are posted as PERSONAL_MESSAGE; on a refresh, they are posted as REFRESH_LIST.
	 */
	private void listPersonalAnnouncements(final boolean firstUse) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				// Only connectivity is checked here, not the offline-mode flag. A missing network
				// leads straight to the cache branch below.
				if (ConstantUtil.isNetworkAvailable(getActivity())) {
					PersonalMessageParam param = new PersonalMessageParam();
					param.setLocale(SharedPreferenceUtil.getInstance(
							getActivity()).getLocale());
					// lastUpdate is added only after a refresh has set loadTimes. Before that,
					// loadTimes stays 0 and the request has no lower time bound.
					if (loadTimes != 0) {
						param.setLastUpdate(loadTimes);
					}
					param.setAccountName(account);
					try {
						HttpResult result = adapter
								.listPersonalMessages(param);
						// SET_ONLINE is posted before the list. The handler processes messages in
						// the order they were posted, so the host switches mode before the items
						// appear.
						if (result.getServerStatus() == ServerStatus.SUCCESS) {
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							if (result.getData() != null) {
								// The raw JSON is saved under the account before the list is
								// posted, so a later first load that fails or runs offline can
								// rebuild the same list. Null data saves an empty string, which
								// makes that fallback show an empty list.
								if (firstUse) {
									SharedPreferenceUtil
											.getInstance(getActivity())
											.saveMessage(account,
													result.getData()
															.toString());
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new Messages(result.getData())
													.getList()).sendToTarget();

								} else {
									uiHandler.obtainMessage(
											UiHandler.REFRESH_LIST,
											new Messages(result.getData())
													.getList()).sendToTarget();
								}

							} else {
								if (firstUse) {
									SharedPreferenceUtil
											.getInstance(getActivity())
											.saveMessage(account, "");
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new ArrayList<Message>())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.REFRESH_LIST,
											new ArrayList<Message>())
											.sendToTarget();
								}
							}
						} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							ConstantUtil.setUM(true);
							if (result.getData() != null) {
								ConstantUtil.getUMData().parse(result.getData());
							}
							uiHandler.sendEmptyMessage(UiHandler.UM);
						} else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
							// On the first load, the cached JSON is shown if there is any;
							// otherwise an empty list is shown. A refresh gets an empty
							// REFRESH_LIST instead. This branch then switches the host to offline
							// mode and shows no toast.
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getMessage(account)
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getMessage(account));
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new Messages(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
							uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
						} else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
							// A timeout shows a toast and then falls back the same way as
							// SERVER_ERROR, but it leaves the online or offline mode unchanged.
							uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getMessage(account)
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getMessage(account));
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new Messages(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
						} else {
							// Any other status sends result.getData() as the toast text, and it
							// may be null. When detailed errors are on, the handler shows nothing
							// for null; otherwise it shows a generic message.
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									result.getData()).sendToTarget();
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getMessage(account)
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getMessage(account));
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new Messages(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.PERSONAL_MESSAGE,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
						}
					} catch (MissingParameterException e) {
						// Each caught exception toasts its message and posts an empty
						// REFRESH_LIST, even on the first load. That ends the refreshing state and
						// rebinds the list without adding items.
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					} catch (NoDataException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					}
				} else {
					// Offline path: the cached JSON, if any, is logged and shown. A cache that
					// fails to parse produces a toast and an empty REFRESH_LIST.
					try {
						if (!SharedPreferenceUtil.getInstance(getActivity())
								.getMessage(account).isEmpty()) {
							CommonOperationUtil.log(TAG,
									SharedPreferenceUtil
											.getInstance(getActivity())
											.getMessage(account));
							JSONObject JO = new JSONObject(SharedPreferenceUtil
									.getInstance(getActivity()).getMessage(
											account));
							uiHandler.obtainMessage(
									UiHandler.PERSONAL_MESSAGE,
									new Messages(JO).getList()).sendToTarget();
						} else {
							uiHandler.obtainMessage(UiHandler.PERSONAL_MESSAGE,
									new ArrayList<Message>()).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					}
				}

			};
		};
		thread.start();
	}

	/**
	 * Same flow as the personal fetch, for general announcements. They are cached under a single
	 * announcements key rather than per account, and the first load posts NORMAL_ANNOUNMENTS. The
	 * whole run is skipped when the fragment has no activity.
	 */
	private void listAnnouncements(final boolean firstUse) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				if (getActivity() != null) {
					if (ConstantUtil.isNetworkAvailable(getActivity())) {
						MessageParam param = new MessageParam();
						param.setLocale(SharedPreferenceUtil.getInstance(
								getActivity()).getLocale());
						CommonOperationUtil.log(TAG, "loadTimes:" + loadTimes);
						if (loadTimes != 0) {
							param.setLastUpdate(loadTimes);
						}
						try {
							HttpResult result = adapter
									.listAnnouncements(param);
							if (result.getServerStatus() == ServerStatus.SUCCESS) {
								uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
								if (result.getData() != null) {
									if (firstUse) {
										// Here the list is posted before the JSON is saved. The
										// handler runs later on the main thread, so this order
										// does not change what is shown.
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new Announcements(
																result.getData())
																.getList())
												.sendToTarget();
										SharedPreferenceUtil
												.getInstance(getActivity())
												.saveAnnoucements(
														result.getData()
																.toString());
									} else {
										uiHandler.obtainMessage(
												UiHandler.REFRESH_LIST,
												new Announcements(result
														.getData()).getList())
												.sendToTarget();
									}
								} else {
									// When the server returns no data, the cache is overwritten
									// with an empty string. A later fallback then shows an empty
									// list instead of older announcements.
									if (firstUse) {
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new ArrayList<Message>())
												.sendToTarget();
										SharedPreferenceUtil
												.getInstance(getActivity())
												.saveAnnoucements("");
									} else {
										uiHandler
												.obtainMessage(
														UiHandler.REFRESH_LIST,
														new ArrayList<Message>())
												.sendToTarget();
									}
								}
							} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
								uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
								ConstantUtil.setUM(true);
								if (result.getData() != null) {
									ConstantUtil.getUMData().parse(result.getData());
								}
								uiHandler.sendEmptyMessage(UiHandler.UM);
							} else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
								// A timeout shows a toast and falls back to the cache on the first
								// load. The online or offline mode is left unchanged.
								uiHandler
										.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);

								if (firstUse) {
									if (!SharedPreferenceUtil.getInstance(
											getActivity()).getAnnoucements()
											.isEmpty()) {
										JSONObject JO = new JSONObject(
												SharedPreferenceUtil
														.getInstance(
																getActivity())
														.getAnnoucements());
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new Announcements(JO)
																.getList())
												.sendToTarget();
									} else {
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new ArrayList<Message>())
												.sendToTarget();
									}
								} else {
									uiHandler
											.obtainMessage(
													UiHandler.REFRESH_LIST,
													new ArrayList<Message>())
											.sendToTarget();
								}
							} else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
								// SERVER_ERROR shows the cached or empty list and then posts
								// SET_OFFLINE, without a toast.
								if (firstUse) {
									if (!SharedPreferenceUtil.getInstance(
											getActivity()).getAnnoucements()
											.isEmpty()) {
										JSONObject JO = new JSONObject(
												SharedPreferenceUtil
														.getInstance(
																getActivity())
														.getAnnoucements());
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new Announcements(JO)
																.getList())
												.sendToTarget();
									} else {
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new ArrayList<Message>())
												.sendToTarget();
									}
								} else {
									uiHandler
											.obtainMessage(
													UiHandler.REFRESH_LIST,
													new ArrayList<Message>())
											.sendToTarget();
								}
								uiHandler
										.sendEmptyMessage(UiHandler.SET_OFFLINE);
							} else {
								// Unknown statuses send result.getContent() as the toast text, not
								// result.getData() as the personal fetch does.
								uiHandler.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										result.getContent()).sendToTarget();
								if (firstUse) {
									if (!SharedPreferenceUtil.getInstance(
											getActivity()).getAnnoucements()
											.isEmpty()) {
										JSONObject JO = new JSONObject(
												SharedPreferenceUtil
														.getInstance(
																getActivity())
														.getAnnoucements());
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new Announcements(JO)
																.getList())
												.sendToTarget();
									} else {
										uiHandler
												.obtainMessage(
														UiHandler.NORMAL_ANNOUNMENTS,
														new ArrayList<Message>())
												.sendToTarget();
									}
								} else {
									uiHandler
											.obtainMessage(
													UiHandler.REFRESH_LIST,
													new ArrayList<Message>())
											.sendToTarget();
								}
							}
						} catch (NoDataException e) {
							e.printStackTrace();
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									e.getMessage()).sendToTarget();
							uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
									new ArrayList<Message>()).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									e.getMessage()).sendToTarget();
							uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
									new ArrayList<Message>()).sendToTarget();
						}
					} else {
						try {
							if (!SharedPreferenceUtil.getInstance(
									getActivity()).getAnnoucements().isEmpty()) {
								JSONObject JO = new JSONObject(
										SharedPreferenceUtil.getInstance(
												getActivity())
												.getAnnoucements());
								uiHandler
										.obtainMessage(
												UiHandler.NORMAL_ANNOUNMENTS,
												new Announcements(JO).getList())
										.sendToTarget();
							} else {
								uiHandler
										.obtainMessage(
												UiHandler.NORMAL_ANNOUNMENTS,
												new ArrayList<Message>())
										.sendToTarget();
							}
						} catch (JSONException e) {
							// A cache that fails to parse here posts an empty NORMAL_ANNOUNMENTS
							// list, not REFRESH_LIST. That rebinds the adapter without calling
							// completeRefreshing.
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									e.getMessage()).sendToTarget();
							uiHandler.obtainMessage(
									UiHandler.NORMAL_ANNOUNMENTS,
									new ArrayList<Message>()).sendToTarget();
							e.printStackTrace();
						}
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Mirrors listAnnouncements for special announcements, with their own cache key, and the first
	 * load posts SPECIAL_ANNOUNMENTS. Unlike listAnnouncements, it does not check for a detached
	 * activity before starting.
	 */
	private void listSpecialAnnouncements(final boolean firstUse) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				if (ConstantUtil.isNetworkAvailable(getActivity())) {
					MessageParam param = new MessageParam();
					param.setLocale(SharedPreferenceUtil.getInstance(
							getActivity()).getLocale());
					if (loadTimes != 0) {
						param.setLastUpdate(loadTimes);
					}
					try {
						HttpResult result = adapter
								.listSpecialAnnouncements(param);
						if (result.getServerStatus() == ServerStatus.SUCCESS) {
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							if (result.getData() != null) {
								// The same order as for general announcements: post first, then
								// cache. A null response stores an empty string, so the offline
								// fallback later shows an empty list.
								if (firstUse) {
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new Announcements(result.getData())
													.getList()).sendToTarget();
									SharedPreferenceUtil
											.getInstance(getActivity())
											.saveSpAnnoucements(
													result.getData()
															.toString());
								} else {
									uiHandler.obtainMessage(
											UiHandler.REFRESH_LIST,
											new Announcements(result.getData())
													.getList()).sendToTarget();
								}
							} else {
								if (firstUse) {
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new ArrayList<Message>())
											.sendToTarget();
									SharedPreferenceUtil
											.getInstance(getActivity())
											.saveSpAnnoucements("");
								} else {
									uiHandler.obtainMessage(
											UiHandler.REFRESH_LIST,
											new ArrayList<Message>())
											.sendToTarget();
								}
							}
						} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							ConstantUtil.setUM(true);
							if (result.getData() != null) {
								ConstantUtil.getUMData().parse(result.getData());
							}
							uiHandler.sendEmptyMessage(UiHandler.UM);
						} else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
							// SERVER_ERROR falls back to the special-announcement cache and then
							// switches the host to offline mode.
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getSpAnnoucements()
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getSpAnnoucements());
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new Announcements(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
							uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
						} else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
							uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getSpAnnoucements()
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getSpAnnoucements());
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new Announcements(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
						} else {
							// Other statuses toast result.getContent() and fall back to the cache
							// only on the first load.
							uiHandler.obtainMessage(
									UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
									result.getContent()).sendToTarget();
							if (firstUse) {
								if (!SharedPreferenceUtil.getInstance(
										getActivity()).getSpAnnoucements()
										.isEmpty()) {
									JSONObject JO = new JSONObject(
											SharedPreferenceUtil
													.getInstance(getActivity())
													.getSpAnnoucements());
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new Announcements(JO).getList())
											.sendToTarget();
								} else {
									uiHandler.obtainMessage(
											UiHandler.SPECIAL_ANNOUNMENTS,
											new ArrayList<Message>())
											.sendToTarget();
								}
							} else {
								uiHandler.obtainMessage(
										UiHandler.REFRESH_LIST,
										new ArrayList<Message>())
										.sendToTarget();
							}
						}
					} catch (NoDataException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					}
				} else {
					try {
						// Offline path: it reads only the special-announcement cache, and a parse
						// failure posts an empty REFRESH_LIST.
						if (!SharedPreferenceUtil.getInstance(getActivity())
								.getSpAnnoucements().isEmpty()) {
							JSONObject JO = new JSONObject(
									SharedPreferenceUtil
											.getInstance(getActivity())
											.getSpAnnoucements());
							uiHandler.obtainMessage(
									UiHandler.SPECIAL_ANNOUNMENTS,
									new Announcements(JO).getList())
									.sendToTarget();
						} else {
							uiHandler.obtainMessage(
									UiHandler.SPECIAL_ANNOUNMENTS,
									new ArrayList<Message>()).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(
								UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
								e.getMessage()).sendToTarget();
						uiHandler.obtainMessage(UiHandler.REFRESH_LIST,
								new ArrayList<Message>()).sendToTarget();
					}
				}

			};
		};
		thread.start();
	}

	/**
	 * Applies fetch results and mode changes to the fragment on the main thread. It ignores every
	 * message while the fragment has no activity, but it still hides the progress indicator.
	 */
	private static class UiHandler extends Handler {
		/**
		 * Message codes. The first three match the fragment's type constants, and REFRESH_LIST
		 * through SET_CURRENT_FRAGMENT are handler-only codes.
		 */
		public static final int PERSONAL_MESSAGE = 0;
		public static final int NORMAL_ANNOUNMENTS = 1;
		public static final int SPECIAL_ANNOUNMENTS = 2;
		public static final int REFRESH_LIST = 3;
		public static final int TOAST_TIME_OUT_MESSAGE = 4;
		public static final int TOAST_SYSTEM_ERROR_MESSAGE = 5;
		public static final int UM = 6;
		public static final int SET_OFFLINE = 7;
		public static final int SET_ONLINE = 8;
		public static final int SET_CURRENT_FRAGMENT = 9;

		private MessageFragment messageFragment;

		public UiHandler(MessageFragment messageFragment) {
			this.messageFragment = messageFragment;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Object obj = msg.obj;
			// Skipping UI work while detached avoids passing a null activity to adapters, toasts
			// and MainActivity casts.
			if (messageFragment.getActivity() != null) {
				switch (msg.what) {
				case PERSONAL_MESSAGE:
					// Prepends the batch and keeps its order. For obj [a, b, c], the loop inserts
					// c, then b, then a at index 0, giving [a, b, c, old items]. setSelection(3)
					// then moves the list to the first item that was there before.
					int newDataSize = ((ArrayList<Message>) obj).size();
					for (int i = 0; i < ((ArrayList<Message>) obj).size(); i++) {
						messageFragment.dataSet.add(0, ((ArrayList<Message>) obj)
								.get(((ArrayList<Message>) obj).size() - 1 - i));
					}
					// A fresh MessageAdapter is created over the same dataSet each time, rather
					// than notifying the old one.
					messageFragment.messageList.setAdapter(new MessageAdapter(
							messageFragment.getActivity(), messageFragment.dataSet));
					messageFragment.messageList.setSelection(newDataSize);
					break;
				case NORMAL_ANNOUNMENTS:
					newDataSize = ((ArrayList<Message>) obj).size();
					for (int i = 0; i < ((ArrayList<Message>) obj).size(); i++) {
						messageFragment.dataSet.add(0, ((ArrayList<Message>) obj)
								.get(((ArrayList<Message>) obj).size() - 1 - i));
					}
					messageFragment.messageList.setAdapter(new MessageAdapter(
							messageFragment.getActivity(), messageFragment.dataSet));
					messageFragment.messageList.setSelection(newDataSize);
					break;
				// There is no break here. After ending the refreshing state, execution falls
				// through to the SPECIAL_ANNOUNMENTS code, so refreshed items are prepended the
				// same way. An empty list adds nothing and selects position 0.
				case REFRESH_LIST:
					messageFragment.messageList.completeRefreshing();
				case SPECIAL_ANNOUNMENTS:
					newDataSize = ((ArrayList<Message>) obj).size();
					for (int i = 0; i < ((ArrayList<Message>) obj).size(); i++) {
						messageFragment.dataSet.add(0, ((ArrayList<Message>) obj)
								.get(((ArrayList<Message>) obj).size() - 1 - i));
					}
					messageFragment.messageList.setAdapter(new MessageAdapter(
							messageFragment.getActivity(), messageFragment.dataSet));
					messageFragment.messageList.setSelection(newDataSize);
					break;
				case TOAST_TIME_OUT_MESSAGE:
					Toast.makeText(
							messageFragment.getActivity(),
							ConstantUtil.getTransString(
									messageFragment.getActivity(),
									messageFragment.getString(R.string.msg_fetchfail)),
							Toast.LENGTH_LONG).show();
					break;
				case TOAST_SYSTEM_ERROR_MESSAGE:
					// With detailed errors on, the passed text is shown only when it is not null.
					// With them off, a translated generic error is shown whatever was passed.
					if (ConstantUtil.showErrorMessage) {
						if (msg.obj != null) {
							Toast.makeText(messageFragment.getActivity(),
									msg.obj.toString(), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								messageFragment.getActivity(),
								ConstantUtil.getTransString(messageFragment.getActivity(),
										messageFragment.getString(R.string.msg_exception)),
								Toast.LENGTH_LONG).show();
					}
					break;
				case UM:
					// Swaps MessageCategoryFragment into realtabcontent under the tag
					// MessageCategoryFragment, then clears MainActivity's whole back stack.
					MessageCategoryFragment mcf = new MessageCategoryFragment();
					messageFragment
							.getFragmentManager()
							.beginTransaction()
							.replace(R.id.realtabcontent, mcf,
									"MessageCategoryFragment").commit();
					((MainActivity) messageFragment.getActivity())
							.clearAllBackStack();
					break;
				case SET_OFFLINE:
					((MainActivity) messageFragment.getActivity()).setOfflineMode();
					break;
				case SET_ONLINE:
					((MainActivity) messageFragment.getActivity()).setOnlineMode();
					break;
				case SET_CURRENT_FRAGMENT:
					((MainActivity) messageFragment.getActivity())
							.setCurrentFragment(messageFragment);
					break;
				}
			}
			// Every message except SET_CURRENT_FRAGMENT hides the progress indicator, including
			// messages that arrive after detaching. So whichever outcome the fetch posts, the
			// indicator from onCreateView is hidden.
			if (msg.what != SET_CURRENT_FRAGMENT) {
				CommonOperationUtil.hideProgress();
			}
			
		}
	}

	// 刷新界面
	public void refresh() {
		// Reruns initView on the current view, which refreshes the title, header colour and
		// offline label. getView() must not be null, so this needs onCreateView to have run and
		// returned a view.
		initView(getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonOperationUtil.log(TAG, "onResume");
		// The notice to MainActivity goes through the handler, so it runs after the current
		// main-thread work finishes. Right after a state save, it is skipped once.
		if (fSetCurrentFragment) {
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT)
					.sendToTarget();
		} else {
			fSetCurrentFragment = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CommonOperationUtil.log(TAG, "onSaveInstanceState");
		// Makes the next onResume skip calling setCurrentFragment; that onResume then sets the
		// flag back to true.
		fSetCurrentFragment = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		CommonOperationUtil.log(TAG, "onAttach");
	}
}
