/*
 * Shows live sports events as an expandable list of leagues, with a side drawer listing the
 * available sports. Worker threads call the MessengerAdapter in the order sports, then leagues,
 * then events. They pack the results into string-keyed HashMaps and post them to UiHandler, which
 * builds or patches the LeaguesAdapter on the main thread. Three pieces of state are shared
 * between threads: sportKey; defaultLeagueID, a persisted, comma-terminated list of expanded
 * league IDs; and openedLeagueList, which maps group positions to the last-update value of their
 * events. onCreate must build the adapter and handler before onCreateView uses them. After that,
 * the reload timer and pull-to-refresh keep the list current through refreshData.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.navdrawer.SimpleSideDrawer;
import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.LeaguesAdapter;
import com.cymevia.ibcbetplus.ui.adapter.NoLiveDataAdapter;
import com.cymevia.ibcbetplus.ui.adapter.SportsListAdapter;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;
import com.cymevia.ibcbetplus.widget.RefreshableExpandableListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Event;
import tw.cymevia.atlas.bean.Events;
import tw.cymevia.atlas.bean.League;
import tw.cymevia.atlas.bean.Leagues;
import tw.cymevia.atlas.bean.LiveParam;
import tw.cymevia.atlas.bean.Sport;
import tw.cymevia.atlas.bean.Sports;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Fragment for the live list that also acts as its own listener for the drawer's menu button, taps
 * on the sport list, and the league groups expanding and collapsing, so all of that UI state stays
 * in these fields.
 */
@SuppressLint("ValidFragment")
public class LiveFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener
{
    /**
     * Static so the nested static UiHandler can log under the same tag.
     */
    private static String TAG = "LiveFragment";
    /**
     * offLine is the banner that initView shows when there is no network or offline mode is on.
     */
    private TextView sport_menu, text, offLine;
    private Button menu;
    /**
     * Lives inside the side drawer's behind view, not in the fragment's own layout, so it is
     * looked up through mSlidingMenu.
     */
    private ListView sportList;
    /**
     * The handler hides this list before processing every message except SET_CURRENT_FRAGMENT, and
     * shows it only for NODATA_EXCEPTION.
     */
    private ListView nodataList;
    private RefreshableExpandableListView leagueList;
    /**
     * Written by worker threads after each successful sports fetch and read by initView to refill
     * the drawer when the view is rebuilt.
     */
    private Sports sports = null;
    private SimpleSideDrawer mSlidingMenu;
    /**
     * Stays null until the first SHOW_DEFAULT_LIVE_LIST message arrives; refreshData uses that
     * null to choose between a full reload and an incremental update.
     */
    private LeaguesAdapter leaguesAdapter = null;
    /**
     * IDs of the expanded leagues, each followed by a comma, for example "12,34,". It is saved
     * with saveDefaultLeagues after every change. An empty value makes the loaders fall back to
     * the first league in the list.
     */
    private String defaultLeagueID;
    private UiHandler uiHandler;
    /**
     * Created in onCreate; if opening the key store asset throws, the field keeps its null value.
     */
    private MessengerAdapter adapter;
    /**
     * Index into the sport list used when there is no saved sport key or the saved one is no
     * longer offered.
     */
    private int defaultSport = 0;
    /**
     * Key of the sport whose leagues are shown; loaded from preferences in onCreateView and
     * replaced by getLeagueData or the fallback in the loaders.
     */
    private String sportKey;
    /**
     * Keyed by group position, not league ID, so it is only meaningful for the current adapter's
     * order; it is cleared whenever the list is rebuilt for a new sport or new league set. Wrapped
     * as a synchronized map because worker threads and the UI thread both read and write it.
     */
    private Map<Integer, Long> openedLeagueList;
    /**
     * Cleared by onSaveInstanceState so that the next onResume skips posting SET_CURRENT_FRAGMENT
     * once, after which it is set back to true.
     */
    private boolean fSetCurrentFragment = true;
    private String locale;

    /**
     * Builds the network adapter, the side drawer, the UI handler and the opened-league map. These
     * must exist before onCreateView, because initView reads the drawer and the loaders use the
     * adapter and handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The key store file name depends on the site, and the opened stream is handed to the
            // adapter together with the password string resource.
            InputStream is = getActivity().getAssets().open(ConstantUtil.getBKSFile(getActivity()));
            // The first element of the array returned for the saved site ID is used as the server
            // URL.
            String serverUrl = ConstantUtil.getDefaultAdapter(getActivity(),
                    SharedPreferenceUtil.getInstance(getActivity()).getSiteID())[0];
            adapter = tw.cymevia.atlas.adapter.MessengerAdapter.getAdapter(serverUrl, is, getString(R.string.passwd),
                    false);
            // Sets the client identity sent with requests: site ID, a developer key string, the
            // push registration ID, the screen resolution and the version constant.
            adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()), "YOUR_DEVELOP_KEY",
                    SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId(), ConstantUtil
                            .getResolution(getActivity()), ConstantUtil.SVN_VERSION);
        } catch (IOException e)
        {
            // The IOException is only printed, so the fragment carries on with a null adapter.
            e.printStackTrace();
        }
        // Created once per fragment instance, so every initView call looks up its views in the
        // same drawer layout.
        mSlidingMenu = new SimpleSideDrawer(getActivity());
        mSlidingMenu.setLeftBehindContentView(R.layout.side_menu);
        // Created on the main thread, so the handler's messages are processed there and it may
        // touch views.
        uiHandler = new UiHandler(this);
        // Synchronized because loadLeagueEvents, setDataToEventList and updateLeagues change it on
        // worker threads while the expand, collapse and handler code change it on the main thread.
        openedLeagueList = Collections.synchronizedMap(new HashMap<Integer, Long>());
    }

    /**
     * Reads the saved sport, expanded leagues and locale on each view creation. In normal mode it
     * inflates the live list and starts the full load. In UM mode it shows the UM view instead and
     * starts the UM timer with this fragment's handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CommonOperationUtil.log(TAG, "ConstantUtil.isUM():" + ConstantUtil.isUM());

        View v = null;
        // Read again on every view creation so that values saved by a previous view of this
        // fragment are picked up.
        sportKey = SharedPreferenceUtil.getInstance(getActivity()).getDefaultSportKey();
        defaultLeagueID = SharedPreferenceUtil.getInstance(getActivity()).getDefaultLeagueID();
        locale = SharedPreferenceUtil.getInstance(getActivity()).getLocale();
        CommonOperationUtil.log(TAG, locale);
        // The UM flag is global in ConstantUtil and is set by any loader that receives SERVER_UM,
        // which is why a replaced fragment lands in the else branch.
        if (!ConstantUtil.isUM())
        {
            v = inflater.inflate(R.layout.live_fragment, null);
            initView(v);
            setEvent(v);
            // Must run after initView and setEvent, because its result handler writes into
            // sportList and leagueList.
            getSportsAndLeagueData();
        } else
        {
            v = CommonOperationUtil.getUMView(getActivity(), inflater);
            CommonOperationUtil.startUMTimer(uiHandler, adapter);
        }

        return v;
    }

    /**
     * Binds the view fields and sets their translated texts. It runs on first creation and again
     * from refresh() on the existing view, so it only looks up views and sets texts and
     * visibility; it never fetches data.
     */
    private void initView(View v)
    {
        text = (TextView) v.findViewById(R.id.title);
        text.setText(ConstantUtil.getTransString(getActivity(), getActivity().getString(R.string.live_title)));
        offLine = (TextView) v.findViewById(R.id.offline);
        offLine.setText(ConstantUtil.getTransString(getActivity(), getActivity().getString(R.string.btn_offline)));

        menu = (Button) v.findViewById(R.id.menu);
        menu.setVisibility(View.VISIBLE);

        // Looked up in the drawer's behind view, because the sport list is not part of the
        // inflated fragment layout.
        sportList = (ListView) mSlidingMenu.getLeftBehindView().findViewById(R.id.sport_list);
        // On first creation sports is still null; the drawer gets its adapter later from
        // SHOW_DEFAULT_LIVE_LIST or UPDATE_SPORT_MENU.
        if (sports != null)
        {
            sportList.setAdapter(new SportsListAdapter(getActivity(), sports.getList()));
        }
        nodataList = (ListView) v.findViewById(R.id.no_data_list);
        sport_menu = (TextView) mSlidingMenu.getLeftBehindView().findViewById(R.id.sport_menu);
        sport_menu.setText(ConstantUtil.getTransString(getActivity(),
                getActivity().getString(R.string.live_sportsmenu)));

        leagueList = (RefreshableExpandableListView) v.findViewById(R.id.live_list);
        // Shows the offline banner and disables the root view when there is no network or offline
        // mode is on, and hides it otherwise.
        if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isOfflineMode())
        {
            offLine.setVisibility(View.GONE);
            v.setEnabled(true);
        } else
        {
            offLine.setVisibility(View.VISIBLE);
            v.setEnabled(false);
        }

    }

    /**
     * Attaches this fragment as listener for the menu button, sport taps and group expand and
     * collapse. It also installs the pull-to-refresh handler, which must always end with a
     * REFRESH_LIST message so the list's refreshing indicator is completed.
     */
    private void setEvent(View v)
    {

        menu.setOnClickListener(this);
        sportList.setOnItemClickListener(this);
        leagueList.setOnGroupExpandListener(this);
        leagueList.setOnGroupCollapseListener(this);
        leagueList.setOnRefreshListener(new RefreshableExpandableListView.OnRefreshListener()
        {

            @Override
            public void onRefresh(RefreshableExpandableListView view)
            {
                CommonOperationUtil.log(TAG, "refresh");
                // Pull-to-refresh only goes to the server when online and not in offline mode;
                // otherwise it just closes the indicator.
                if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isOfflineMode())
                {
                    // refreshData starts its own thread, so this outer thread ends almost at once;
                    // refreshData(true) posts REFRESH_LIST after its work finishes, even when it
                    // failed.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            refreshData(true);
                        }
                    }
                            .start();
                } else
                {
                    // Offline case: no fetch, only the message that calls completeRefreshing on
                    // the list.
                    uiHandler.sendEmptyMessage(UiHandler.REFRESH_LIST);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only the menu button is handled: each tap toggles the drawer and, whichever way it toggled,
     * starts a fresh sports fetch.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.menu:
            mSlidingMenu.toggleLeftDrawer();
            updateSports();
            break;

        default:
            break;
        }
    }

    /**
     * Fetches the live sports list on a new thread. Only a response whose text differs from the
     * cached preference string is saved, parsed and posted as UPDATE_SPORT_MENU, so an unchanged
     * list posts nothing. A null payload posts an empty list. Timeouts and other statuses post
     * DO_NOTHING, so no toast is shown from this path.
     */
    private void updateSports()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    HttpResult result = adapter.listLiveSports(locale);
                    if (result.getServerStatus() == ServerStatus.SUCCESS)
                    {
                        if (result.getData() != null)
                        {
                            // Compares the raw response text with the stored string; an identical
                            // response skips the save, the parse and the UI message.
                            if (!SharedPreferenceUtil.getInstance(getActivity()).getSports()
                                    .equals(result.getData().toString()))
                            {
                                SharedPreferenceUtil.getInstance(getActivity()).saveSports(result.getData().toString());
                                // Parses from the value just stored in preferences, so the
                                // in-memory sports match the cache exactly.
                                JSONObject obj = new JSONObject(SharedPreferenceUtil.getInstance(getActivity())
                                        .getSports());
                                sports = new Sports(obj);
                                uiHandler.obtainMessage(UiHandler.UPDATE_SPORT_MENU, sports.getList()).sendToTarget();

                            }

                        } else
                        {
                            // A successful call with no data empties the drawer's sport list.
                            uiHandler.obtainMessage(UiHandler.UPDATE_SPORT_MENU, new ArrayList<Sport>()).sendToTarget();
                        }
                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                    {
                        // The UM flag is global, and the UM message makes the handler replace this
                        // fragment with a new one that opens in UM mode.
                        ConstantUtil.setUM(true);
                        if (result.getData() != null)
                        {
                            ConstantUtil.getUMData().parse(result.getData());
                        }
                        uiHandler.sendEmptyMessage(UiHandler.UM);
                    } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                    {
                        // A timeout is silent here, unlike the list loaders, which show a toast
                        // for it.
                        uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                    } else
                    {
                        uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                    }
                } catch (MissingParameterException e)
                {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                } catch (NoDataException e)
                {
                    e.printStackTrace();
                    // NODATA_EXCEPTION makes the handler show the no-data list.
                    uiHandler.sendEmptyMessage(UiHandler.NODATA_EXCEPTION);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                }
            }
        }
                .start();
    }

    /**
     * Switches to the tapped sport. When its key differs from the current one, the saved expanded
     * leagues are cleared so that the new sport opens with its first league expanded.
     * getLeagueData with forceLoad false does nothing when the same sport is tapped again. The
     * drawer is closed and the reload countdown is started again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The item is read from the list's own adapter, so the position always refers to the
        // sports list the drawer is currently showing.
        if (!TextUtils.equals(((Sport) parent.getAdapter().getItem(position)).getKey(), sportKey))
        {
            defaultLeagueID = "";
            SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);
        }
        getLeagueData(((Sport) parent.getAdapter().getItem(position)).getKey(), false);
        mSlidingMenu.toggleLeftDrawer();
        reloadTimer.start();
    }

    /**
     * Re-applies the translated texts and the offline banner on the current view without
     * refetching; the views keep the listeners set earlier.
     */
    public void refresh()
    {
        initView(getView());
    }

    /**
     * Runs the full first load on a background thread: sports, then the sport key, then its
     * leagues, then events for each saved expanded league that still exists. Everything is posted
     * as one SHOW_DEFAULT_LIVE_LIST message. The progress shown here is hidden by whichever
     * message the thread ends with.
     */
    private void getSportsAndLeagueData()
    {
        CommonOperationUtil.log(TAG, "getSportsAndLeagueData");
        // The handler hides the progress after any message except SET_CURRENT_FRAGMENT and
        // UPDATE_CHILDREN_DATA, so every exit path of this thread ends it.
        CommonOperationUtil.showProgress(getActivity());
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    CommonOperationUtil.log(TAG, "locale:" + locale);
                    HttpResult result = adapter.listLiveSports(locale);
                    if (result.getServerStatus() == ServerStatus.SUCCESS)
                    {
                        if (result.getData() != null)
                        {
                            // The response is cached in preferences before it is parsed;
                            // updateSports later compares against this string.
                            SharedPreferenceUtil.getInstance(getActivity()).saveSports(result.getData().toString());
                            JSONObject obj = new JSONObject(SharedPreferenceUtil.getInstance(getActivity())
                                    .getSports());
                            sports = new Sports(obj);
                            // Falls back to the sport at index defaultSport when no key is saved
                            // or the saved key is not in the new list. For example, a saved "X"
                            // with sports "A","B" becomes "A", and that key is saved.
                            if (sportKey.equals("") || !findSameSport(sports.getList()))
                            {
                                sportKey = sports.getList().get(defaultSport).getKey();
                                SharedPreferenceUtil.getInstance(getActivity()).saveDefaultSports(sportKey);
                            }
                            // The same result variable is reused, so every status check below
                            // refers to the leagues call, not the sports call.
                            result = adapter.listLiveLeagues(sportKey, locale);
                            if (result.getServerStatus() == ServerStatus.SUCCESS)
                            {
                                if (result.getData() != null)
                                {
                                    Leagues leagues = new Leagues(result.getData());
                                    ArrayList<League> leagueList = leagues.getList();
                                    // With no saved leagues the first league's ID is used without
                                    // a trailing comma, for example "7"; the rebuild below turns
                                    // it into "7,".
                                    if (defaultLeagueID.equals(""))
                                    {
                                        defaultLeagueID = leagues.getList().get(0).getID();
                                    }
                                    // Java's split drops trailing empty strings, so "12,34," gives
                                    // ["12","34"].
                                    String[] defaultLeagueList = defaultLeagueID.split(",");
                                    HashMap<Integer, Events> eventList = new HashMap<Integer, Events>();
                                    String tempDeafultLeagueList = "";
                                    // For each saved ID, a linear search finds its position in the
                                    // new league list. Found IDs are appended with a comma to
                                    // rebuild the list, and IDs of leagues no longer offered are
                                    // dropped.
                                    for (int i = 0; i < defaultLeagueList.length; i++)
                                    {
                                        boolean findSameLeague = false;
                                        int position = -1;
                                        for (int j = 0; j < leagueList.size(); j++)
                                        {
                                            if (leagueList.get(j).getID().equals(defaultLeagueList[i]))
                                            {
                                                findSameLeague = true;
                                                tempDeafultLeagueList = tempDeafultLeagueList + leagueList.get(j).getID() + ",";
                                                // The position in the league list becomes the key of
                                                // eventList, which matches the group index the
                                                // LeaguesAdapter will use.
                                                position = j;
                                                break;
                                            }
                                        }
                                        if (findSameLeague)
                                        {
                                            LiveParam param = new LiveParam();
                                            // The saved ID string is parsed to the int that
                                            // LiveParam takes.
                                            param.setLeagueID(Integer.parseInt(defaultLeagueList[i]));
                                            param.setLocale(locale);
                                            param.setSportsKey(sportKey);
                                            // One events request is made per saved league that
                                            // still exists; failed or empty responses simply leave
                                            // that group without preloaded events.
                                            result = adapter.listLive(param);
                                            if (result.getServerStatus() == ServerStatus.SUCCESS)
                                            {
                                                if (result.getData() != null)
                                                {
                                                    Events events = new Events(result.getData());
                                                    eventList.put(position, events);
                                                }
                                            }

                                        }

                                    }
                                    // Stores the pruned list. For example, saved "12,99," with
                                    // leagues 12 and 34 becomes "12,".
                                    defaultLeagueID = tempDeafultLeagueList;
                                    SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    // These string keys are the contract with UiHandler:
                                    // KEY_LEAGUES holds the groups, KEY_LIVES holds events by
                                    // group position, and KEY_SPORT_LIST refills the drawer.
                                    data.put("KEY_LEAGUES", leagues.getList());
                                    data.put("KEY_LIVES", eventList);
                                    data.put("KEY_SPORT", sportKey);
                                    data.put("KEY_SPORT_LIST", sports.getList());
                                    uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();

                                } else
                                {
                                    // No league data: the saved expansions are cleared and empty
                                    // collections are posted, so the list shows no groups while
                                    // the drawer still gets the sport list.
                                    defaultLeagueID = "";
                                    SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("KEY_LEAGUES", new ArrayList<League>());
                                    data.put("KEY_LIVES", new HashMap<Integer, Events>());
                                    data.put("KEY_SPORT", sportKey);
                                    data.put("KEY_SPORT_LIST", sports.getList());
                                    uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();
                                }

                            } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                            {
                                ConstantUtil.setUM(true);
                                if (result.getData() != null)
                                {
                                    ConstantUtil.getUMData().parse(result.getData());
                                }
                                uiHandler.sendEmptyMessage(UiHandler.UM);
                            } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                            {
                                // Timeout on the leagues call shows the translated fetch-failure
                                // toast.
                                uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                            } else
                            {
                                // Other statuses pass the response content as the toast text; the
                                // handler decides whether to show it or a generic message.
                                uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                        .sendToTarget();
                            }
                        } else
                        {
                            // A successful sports call without data still posts an empty list; the
                            // drawer is refilled only if sports were loaded earlier.
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("KEY_LEAGUES", new ArrayList<League>());
                            data.put("KEY_LIVES", new HashMap<Integer, Events>());
                            data.put("KEY_SPORT", sportKey);
                            data.put("KEY_SPORT_LIST", sports == null ? null : sports.getList());
                            uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();
                        }

                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                    {
                        ConstantUtil.setUM(true);
                        if (result.getData() != null)
                        {
                            ConstantUtil.getUMData().parse(result.getData());
                        }
                        uiHandler.sendEmptyMessage(UiHandler.UM);
                    } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                    {
                        uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                    } else
                    {
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                .sendToTarget();
                    }
                } catch (MissingParameterException e)
                {
                    e.printStackTrace();
                    // Exceptions from the adapter or from JSON parsing are turned into
                    // system-error toasts carrying the exception message.
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                } catch (NoDataException e)
                {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UiHandler.NODATA_EXCEPTION);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                }

            }
        }
                .start();
    }

    /**
     * Linear scan of the given list for the sportKey field; it returns true at the first match and
     * false for an empty list.
     */
    private boolean findSameSport(ArrayList<Sport> sportList)
    {
        boolean findSame = false;
        for (int i = 0; i < sportList.size(); i++)
        {
            if (sportList.get(i).getKey().equals(sportKey))
            {
                findSame = true;
                break;
            }
        }
        return findSame;
    }

    /**
     * Loads the leagues of the given sport, whose parameter shadows the field, and preloads events
     * for the saved expanded leagues. Nothing happens when the sport is already shown unless
     * forceLoad is true. It does the same pruning of defaultLeagueID as the first load but sends
     * no KEY_SPORT_LIST, so the handler keeps the drawer's current adapter.
     */
    private void getLeagueData(final String sportKey, boolean forceLoad)
    {
        CommonOperationUtil.log(TAG, "getLeagueData");
        if (!TextUtils.equals(this.sportKey, sportKey) || forceLoad)
        {
            // Positions in openedLeagueList belong to the old sport's list, so they are dropped
            // before the new list arrives.
            openedLeagueList.clear();
            CommonOperationUtil.showProgress(getActivity());
            // The field and the preference are updated before the thread starts, so a second tap
            // on the same sport is ignored even while this load is still running.
            this.sportKey = sportKey;
            SharedPreferenceUtil.getInstance(getActivity()).saveDefaultSports(sportKey);
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HttpResult result = adapter.listLiveLeagues(sportKey, locale);
                        if (result.getServerStatus() == ServerStatus.SUCCESS)
                        {
                            if (result.getData() != null)
                            {

                                Leagues leagues = new Leagues(result.getData());
                                ArrayList<League> leagueList = leagues.getList();
                                // Empty saved list, for example after onItemClick switched sport:
                                // the first league of the new sport is chosen.
                                if (defaultLeagueID.equals(""))
                                {
                                    defaultLeagueID = leagues.getList().get(0).getID();
                                }
                                String[] defaultLeagueList = defaultLeagueID.split(",");
                                HashMap<Integer, Events> eventList = new HashMap<Integer, Events>();
                                String tempDeafultLeagueList = "";
                                for (int i = 0; i < defaultLeagueList.length; i++)
                                {
                                    boolean findSameLeague = false;
                                    int position = -1;
                                    for (int j = 0; j < leagueList.size(); j++)
                                    {
                                        if (leagueList.get(j).getID().equals(defaultLeagueList[i]))
                                        {
                                            findSameLeague = true;
                                            // Found IDs are rebuilt in saved order with trailing
                                            // commas; unknown IDs disappear from the saved list.
                                            tempDeafultLeagueList = tempDeafultLeagueList + leagueList.get(j).getID() + ",";
                                            position = j;
                                            break;
                                        }
                                    }
                                    if (findSameLeague)
                                    {
                                        LiveParam param = new LiveParam();
                                        param.setLeagueID(Integer.parseInt(defaultLeagueList[i]));
                                        param.setLocale(locale);
                                        param.setSportsKey(sportKey);
                                        result = adapter.listLive(param);
                                        if (result.getData() != null)
                                        {
                                            Events events = new Events(result.getData());
                                            eventList.put(position, events);
                                        }
                                    }

                                }
                                // Stores the pruned list before posting, so the handler's
                                // re-expansion reads the same value.
                                defaultLeagueID = tempDeafultLeagueList;
                                SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);

                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("KEY_LEAGUES", leagues.getList());
                                data.put("KEY_LIVES", eventList);
                                data.put("KEY_SPORT", sportKey);
                                // KEY_SPORT_LIST is left out on purpose of the handler check, so
                                // the drawer adapter is not replaced.
                                uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();

                            } else
                            {
                                // A successful call with no data posts empty collections, which
                                // leaves an empty league list.
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("KEY_LEAGUES", new ArrayList<League>());
                                data.put("KEY_LIVES", new HashMap<Integer, Events>());
                                data.put("KEY_SPORT", sportKey);
                                uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();
                            }
                        } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                        {
                            ConstantUtil.setUM(true);
                            if (result.getData() != null)
                            {
                                ConstantUtil.getUMData().parse(result.getData());
                            }
                            uiHandler.sendEmptyMessage(UiHandler.UM);
                        } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                        {
                            uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                        } else
                        {
                            uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                    .sendToTarget();
                        }
                    } catch (MissingParameterException e)
                    {
                        e.printStackTrace();
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                    } catch (NoDataException e)
                    {
                        e.printStackTrace();
                        uiHandler.sendEmptyMessage(UiHandler.NODATA_EXCEPTION);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                    }
                }

            }
                    .start();
        }

    }

    /**
     * Fetches the events of one league when its group is expanded with no children. The league is
     * read from leaguesAdapter on the worker thread by group position. The response's last-update
     * value is recorded under that position and the events are posted with the position in arg1.
     */
    private void loadLeagueEvents(final int groupPosition)
    {
        CommonOperationUtil.log(TAG, "loadLeagueEvents");
        new Thread()
        {
            @Override
            public void run()
            {
                LiveParam param = new LiveParam();
                param.setLocale(locale);
                // The group is resolved at run time, so the position must still match the adapter
                // that was showing when the group was expanded.
                param.setLeagueID(Integer.parseInt(((League) leaguesAdapter.getGroup(groupPosition)).getID()));
                param.setSportsKey(sportKey);

                try
                {
                    HttpResult result = adapter.listLive(param);

                    if (result.getServerStatus() == ServerStatus.SUCCESS)
                    {
                        if (result.getData() != null)
                        {
                            Events events = new Events(result.getData());
                            // Recording the last-update value adds this group to the set that
                            // setDataToEventList refreshes incrementally.
                            openedLeagueList.put(groupPosition, events.getLastUpdate());

                            uiHandler.obtainMessage(UiHandler.LOAD_CHILDREN_DATA, groupPosition, 0, events).sendToTarget();
                        } else
                        {
                            // Empty data only hides the progress started by onGroupExpand.
                            uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                        }

                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                    {
                        ConstantUtil.setUM(true);
                        if (result.getData() != null)
                        {
                            ConstantUtil.getUMData().parse(result.getData());
                        }
                        uiHandler.sendEmptyMessage(UiHandler.UM);
                    } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                    {
                        uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                    } else
                    {
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                .sendToTarget();
                    }

                } catch (MissingParameterException e)
                {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                } catch (NoDataException e)
                {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UiHandler.NODATA_EXCEPTION);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                }

            }
        }
                .start();
    }

    /**
     * Refreshes in the background in one of two modes. Once a league adapter exists, it checks
     * whether the league set changed, updates the opened positions, and fetches only newer events
     * for open groups. It then posts UPDATE_LEAGUES or UPDATE_CHILDREN_DATA. Before any adapter
     * exists, it repeats the full first load. fManualRefresh adds a REFRESH_LIST message at the
     * end.
     */
    private void refreshData(final boolean fManualRefresh)
    {
        CommonOperationUtil.log(TAG, "refreshData");
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // leaguesAdapter is assigned only by the handler, so a null here means the
                    // first load has not shown anything yet.
                    if (leaguesAdapter != null)
                    {
                        HttpResult result = adapter.listLiveLeagues(sportKey, locale);
                        if (result.getServerStatus() == ServerStatus.SUCCESS)
                        {
                            if (result.getData() != null)
                            {
                                Leagues leagues = new Leagues(result.getData());
                                // Takes a snapshot of the opened positions into an array, so later
                                // loops do not iterate over a map that other threads may change.
                                Integer[] keySet = openedLeagueList.keySet().toArray(new Integer[0]);
                                ArrayList<League> currentLeagues = leaguesAdapter.getGroupList();
                                HashMap<Integer, Events> eventList = new HashMap<Integer, Events>();
                                HashMap<Integer, String> aliveList = new HashMap<Integer, String>();
                                // Compares the fetched league IDs with the adapter's current
                                // groups.
                                boolean hasNewLeagues = hasNewLeagues(leagues.getList());
                                CommonOperationUtil.log(TAG, "hasNewLeagues:" + hasNewLeagues);
                                if (hasNewLeagues)
                                {

                                    // Drops opened positions whose league has left the list, then
                                    // takes a new snapshot so removed positions are not fetched.
                                    updateLeagues(leagues, keySet, currentLeagues);
                                    keySet = openedLeagueList.keySet().toArray(new Integer[0]);
                                }
                                // Fills eventList and aliveList in place with newer events for
                                // each still-open position.
                                setDataToEventList(leagues, keySet, eventList, aliveList);
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("KEY_LEAGUES", leagues.getList());
                                data.put("KEY_LIVES", eventList);
                                data.put("KEY_SPORT", sportKey);
                                data.put("KEY_ALIVES", aliveList);
                                // A changed league set rebuilds the adapter, and the handler
                                // re-expands from defaultLeagueID; an unchanged set is merged into
                                // the existing groups.
                                if (hasNewLeagues)
                                {
                                    uiHandler.obtainMessage(UiHandler.UPDATE_LEAGUES, data).sendToTarget();
                                } else
                                {
                                    uiHandler.obtainMessage(UiHandler.UPDATE_CHILDREN_DATA, data).sendToTarget();
                                }
                            } else
                            {
                                // No league data posts an empty UPDATE_LEAGUES, which clears the
                                // list; KEY_ALIVES is not needed because that case does not read
                                // it.
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("KEY_LEAGUES", new ArrayList<League>());
                                data.put("KEY_LIVES", new HashMap<Integer, Events>());
                                data.put("KEY_SPORT", sportKey);
                                uiHandler.obtainMessage(UiHandler.UPDATE_LEAGUES, data).sendToTarget();
                            }
                        } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                        {
                            ConstantUtil.setUM(true);
                            if (result.getData() != null)
                            {
                                ConstantUtil.getUMData().parse(result.getData());
                            }
                            uiHandler.sendEmptyMessage(UiHandler.UM);
                        } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                        {
                            uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                        } else
                        {
                            uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                    .sendToTarget();
                        }

                    } else
                    {
                        // No adapter yet: same sequence as getSportsAndLeagueData, except the
                        // leagues status and data are checked together, so a successful call with
                        // null data reaches the final else and posts a system-error toast with the
                        // response content.
                        HttpResult result = adapter.listLiveSports(locale);
                        if (result.getServerStatus() == ServerStatus.SUCCESS)
                        {
                            if (result.getData() != null)
                            {
                                SharedPreferenceUtil.getInstance(getActivity()).saveSports(result.getData().toString());
                                JSONObject obj = new JSONObject(SharedPreferenceUtil.getInstance(getActivity())
                                        .getSports());
                                sports = new Sports(obj);
                                // Same fallback as the first load: sport index defaultSport when
                                // the saved key is empty or no longer offered.
                                if (sportKey.equals("") || !findSameSport(sports.getList()))
                                {
                                    sportKey = sports.getList().get(defaultSport).getKey();
                                    SharedPreferenceUtil.getInstance(getActivity()).saveDefaultSports(sportKey);
                                }
                                result = adapter.listLiveLeagues(sportKey, locale);
                                if (result.getServerStatus() == ServerStatus.SUCCESS && result.getData() != null)
                                {
                                    Leagues leagues = new Leagues(result.getData());
                                    ArrayList<League> leagueList = leagues.getList();
                                    if (defaultLeagueID.equals(""))
                                    {
                                        // With nothing saved, the first league is chosen and later
                                        // rewritten as "ID,".
                                        defaultLeagueID = leagues.getList().get(0).getID();
                                    }
                                    String[] defaultLeagueList = defaultLeagueID.split(",");
                                    HashMap<Integer, Events> eventList = new HashMap<Integer, Events>();
                                    String tempDeafultLeagueList = "";
                                    for (int i = 0; i < defaultLeagueList.length; i++)
                                    {
                                        boolean findSameLeague = false;
                                        int position = -1;
                                        for (int j = 0; j < leagueList.size(); j++)
                                        {
                                            if (leagueList.get(j).getID().equals(defaultLeagueList[i]))
                                            {
                                                findSameLeague = true;
                                                tempDeafultLeagueList = tempDeafultLeagueList + leagueList.get(j).getID() + ",";
                                                position = j;
                                                break;
                                            }
                                        }
                                        if (findSameLeague)
                                        {
                                            LiveParam param = new LiveParam();
                                            param.setLeagueID(Integer.parseInt(defaultLeagueList[i]));
                                            param.setLocale(locale);
                                            param.setSportsKey(sportKey);
                                            result = adapter.listLive(param);
                                            if (result.getServerStatus() == ServerStatus.SUCCESS)
                                            {
                                                if (result.getData() != null)
                                                {
                                                    Events events = new Events(result.getData());
                                                    eventList.put(position, events);
                                                }
                                            }

                                        }

                                    }
                                    // The pruned list of expanded IDs is saved before the message
                                    // is posted.
                                    defaultLeagueID = tempDeafultLeagueList;
                                    SharedPreferenceUtil.getInstance(getActivity())
                                            .saveDefaultLeagues(defaultLeagueID);
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("KEY_LEAGUES", leagues.getList());
                                    data.put("KEY_LIVES", eventList);
                                    data.put("KEY_SPORT", sportKey);
                                    data.put("KEY_SPORT_LIST", sports.getList());
                                    uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();

                                } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                                {
                                    ConstantUtil.setUM(true);
                                    if (result.getData() != null)
                                    {
                                        ConstantUtil.getUMData().parse(result.getData());
                                    }
                                    uiHandler.sendEmptyMessage(UiHandler.UM);
                                } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                                {
                                    uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                                } else
                                {
                                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                            .sendToTarget();
                                }
                            } else
                            {
                                // Sports call succeeded without data: empty lists are posted, and
                                // the drawer keeps whatever sports were loaded before.
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("KEY_LEAGUES", new ArrayList<League>());
                                data.put("KEY_LIVES", new HashMap<Integer, Events>());
                                data.put("KEY_SPORT", sportKey);
                                data.put("KEY_SPORT_LIST", sports == null ? null : sports.getList());
                                uiHandler.obtainMessage(UiHandler.SHOW_DEFAULT_LIVE_LIST, data).sendToTarget();
                            }

                        } else if (result.getServerStatus() == ServerStatus.SERVER_UM)
                        {
                            ConstantUtil.setUM(true);
                            if (result.getData() != null)
                            {
                                ConstantUtil.getUMData().parse(result.getData());
                            }
                            uiHandler.sendEmptyMessage(UiHandler.UM);
                        } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT)
                        {
                            uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                        } else
                        {
                            uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent())
                                    .sendToTarget();
                        }
                    }
                } catch (MissingParameterException e)
                {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                } catch (NoDataException e)
                {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UiHandler.NODATA_EXCEPTION);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                }
                // Placed after the try/catch so a manual refresh always closes the pull indicator,
                // including when a request failed or threw.
                if (fManualRefresh)
                {
                    uiHandler.sendEmptyMessage(UiHandler.REFRESH_LIST);
                }
            }
        }
                .start();
    }

    /**
     * Fetches newer events for each opened group position, passing the stored last-update value,
     * and writes the results into the two maps the caller passes in. On success it also stores the
     * new last-update value and the comma-separated alive IDs under the same position. A failed
     * request is only logged, and that position is left out, so the handler leaves that group
     * unchanged.
     */
    private void setDataToEventList(Leagues leagues, Integer[] keySet, HashMap<Integer, Events> eventList, HashMap<Integer, String> aliveList)
            throws MissingParameterException, NoDataException, JSONException
    {
        ArrayList<League> leagueList = leagues.getList();
        for (int i = 0; i < keySet.length; i++)
        {
            // Positions from the old list can exceed the new list; for example, key 5 with 4
            // leagues is skipped.
            if (keySet[i] >= leagueList.size())
            {
                CommonOperationUtil.log(TAG, "keySet[i] > leagueList.size(): " + keySet[i]);
                continue;
            }

            // The value may have been removed by a collapse on the UI thread after the snapshot
            // was taken, so the position is skipped instead of sending a null last-update.
            if ((openedLeagueList.get(keySet[i]) == null) || (leagueList.get(keySet[i]) == null))
            {
                continue;
            }

            LiveParam param = new LiveParam();
            // Positions are assumed to refer to the same leagues as before, which holds when
            // hasNewLeagues found the same ID set.
            param.setLeagueID(Integer.parseInt(leagueList.get(keySet[i]).getID()));
            param.setLocale(locale);
            param.setSportsKey(sportKey);
            // The stored last-update value lets the server return only what is newer than the
            // group's last load.
            param.setLastUpdate(openedLeagueList.get(keySet[i]));
            HttpResult result = adapter.listLive(param);

            if (result.getServerStatus() == ServerStatus.SUCCESS && result.getData() != null)
            {
                Events events = new Events(result.getData());
                eventList.put(keySet[i], events);
                openedLeagueList.put(keySet[i], events.getLastUpdate());
                // Alive IDs are the list the handler uses to remove matches that are no longer
                // live from the open group.
                aliveList.put(keySet[i], events.getAlives());
            } else
            {
                CommonOperationUtil.log(TAG, "Load Matches Fail!!!!!");
            }
        }
    }

    /**
     * Removes opened positions whose league, read from the adapter's current list, is missing from
     * the newly fetched list. The inner scan does not stop at the first match; it only sets the
     * flag.
     */
    private void updateLeagues(Leagues leagues, Integer[] keySet, ArrayList<League> currentLeagues)
    {
        for (int i = 0; i < keySet.length; i++)
        {
            boolean findSame = false;
            // Positions come from openedLeagueList, so they index the current adapter's groups,
            // not the new list.
            String id = currentLeagues.get(keySet[i]).getID();
            for (int j = 0; j < leagues.getList().size(); j++)
            {
                if (leagues.getList().get(j).getID().equals(id))
                {
                    findSame = true;
                }
            }

            if (!findSame)
            {
                openedLeagueList.remove(keySet[i]);
                CommonOperationUtil.log(TAG, "remove position " + keySet[i] + " openedLeagueList.size():"
                        + openedLeagueList.size());
            }
        }

    }

    /**
     * Returns true when the sizes differ or any fetched ID is missing from the current groups;
     * order is ignored. For example, [1,2] against [2,1] gives false, while [1,2] against [1,3]
     * gives true. It reads leaguesAdapter, so it is only called after the adapter exists.
     */
    protected boolean hasNewLeagues(ArrayList<League> list)
    {
        ArrayList<League> currentList = leaguesAdapter.getGroupList();
        if (list.size() == currentList.size())
        {
            for (int i = 0; i < list.size(); i++)
            {
                boolean findSame = false;
                for (int j = 0; j < currentList.size(); j++)
                {
                    if (currentList.get(j).getID().equals(list.get(i).getID()))
                    {
                        findSame = true;
                        break;
                    }
                }
                if (!findSame)
                {
                    return true;
                }
            }
        } else
        {
            return true;
        }
        return false;
    }

    /**
     * Applies worker-thread results to the views on the thread that created it, which is the main
     * thread because it is constructed in onCreate. Every branch goes through the explicit
     * liveFragment reference, and nothing runs once the fragment has no activity.
     */
    public static class UiHandler extends Handler
    {

        /**
         * Message codes posted by the loaders and lifecycle methods; they only need to be distinct
         * within this handler.
         */
        public static final int SHOW_DEFAULT_LIVE_LIST = 0;
        public static final int LOAD_CHILDREN_DATA = 1;
        public static final int UPDATE_LEAGUES = 2;
        public static final int UPDATE_CHILDREN_DATA = 3;
        public static final int DO_NOTHING = 4;
        public static final int TOAST_TIME_OUT_MESSAGE = 5;
        public static final int TOAST_SYSTEM_ERROR_MESSAGE = 6;
        public static final int UM = 7;
        public static final int UPDATE_SPORT_MENU = 8;
        public static final int NODATA_EXCEPTION = 9;
        public static final int RESTART_TIMER = 10;
        public static final int SET_CURRENT_FRAGMENT = 11;
        public static final int REFRESH_LIST = 12;

        /**
         * Explicit reference to the owning fragment, used for all view and field access from the
         * static class.
         */
        private LiveFragment liveFragment;

        public UiHandler(LiveFragment fragment)
        {
            liveFragment = fragment;
        }

        /**
         * Drops every message when the fragment is detached. Otherwise it hides the no-data list,
         * handles the code, and hides the progress, except for SET_CURRENT_FRAGMENT and
         * UPDATE_CHILDREN_DATA, which leave both untouched. The reload cycle posts
         * UPDATE_CHILDREN_DATA without showing progress.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (liveFragment.getActivity() != null)
            {
                // Split once per message so both list-building branches can re-expand the saved
                // leagues; an empty value splits to [""], which the loops skip.
                String[] defaultLeague = liveFragment.defaultLeagueID.split(",");
                CommonOperationUtil.log(TAG, "liveFragment.defaultLeagueID:" + liveFragment.defaultLeagueID);
                if (liveFragment.nodataList != null && msg.what != SET_CURRENT_FRAGMENT)
                {
                    liveFragment.nodataList.setVisibility(View.INVISIBLE);
                }
                switch (msg.what)
                {

                // Replaces the league adapter with the posted leagues and events and refills the
                // drawer when a sport list is included. Each expandGroup call below triggers
                // onGroupExpand, which records last-update values for preloaded groups, starts a
                // load for empty ones, and moves the ID to the end of defaultLeagueID.
                case SHOW_DEFAULT_LIVE_LIST:
                    HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
                    // Absent when getLeagueData or an empty-data path sent the message, so the
                    // drawer keeps its adapter.
                    if (data.get("KEY_SPORT_LIST") != null)
                    {
                        liveFragment.sportList.setAdapter(new SportsListAdapter(liveFragment.getActivity(),
                                (ArrayList<Sport>) data.get("KEY_SPORT_LIST")));
                    }
                    ArrayList<League> leagueList = (ArrayList<League>) data.get("KEY_LEAGUES");
                    HashMap<Integer, Events> events = (HashMap<Integer, Events>) data.get("KEY_LIVES");
                    // The activity is passed twice, matching the two parameters the LeaguesAdapter
                    // constructor takes.
                    liveFragment.leaguesAdapter = new LeaguesAdapter(liveFragment.getActivity(), liveFragment.getActivity(), leagueList,
                            events);
                    liveFragment.leagueList.setAdapter(liveFragment.leaguesAdapter);
                    // re-expand the leagues the user had open
                    for (String id : defaultLeague)
                    {
                        // Skips the empty entry produced by splitting an empty value, so no group
                        // with an empty ID is searched for.
                        if (!id.equals(""))
                        {
                            for (int i = 0; i < liveFragment.leaguesAdapter.getGroupCount(); i++)
                            {
                                // Matches saved IDs against the new adapter's groups, so a league
                                // that moved to another position is still re-expanded.
                                if (((League) liveFragment.leaguesAdapter.getGroup(i)).getID().equals(id))
                                {
                                    liveFragment.leagueList.expandGroup(i);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // arg1 carries the group position chosen in loadLeagueEvents; its events replace
                // that group's children.
                case LOAD_CHILDREN_DATA:
                    liveFragment.leaguesAdapter.updateChildDataList(msg.arg1, (Events) msg.obj);
                    liveFragment.leaguesAdapter.notifyDataSetChanged();
                    break;
                // The league set changed, so the adapter is rebuilt. The opened map is cleared
                // before re-expanding so that onGroupExpand fills it again with positions from the
                // new list.
                case UPDATE_LEAGUES:
                    data = (HashMap<String, Object>) msg.obj;
                    leagueList = (ArrayList<League>) data.get("KEY_LEAGUES");
                    events = (HashMap<Integer, Events>) data.get("KEY_LIVES");
                    liveFragment.leaguesAdapter = new LeaguesAdapter(liveFragment.getActivity(), liveFragment.getActivity(), leagueList,
                            events);
                    liveFragment.leagueList.setAdapter(liveFragment.leaguesAdapter);
                    // Must run after setAdapter and before expandGroup; otherwise old positions
                    // would stay mixed with new ones.
                    liveFragment.openedLeagueList.clear();
                    for (String id : defaultLeague)
                    {
                        if (!id.equals(""))
                        {
                            for (int i = 0; i < liveFragment.leaguesAdapter.getGroupCount(); i++)
                            {
                                if (((League) liveFragment.leaguesAdapter.getGroup(i)).getID().equals(id))
                                {
                                    liveFragment.leagueList.expandGroup(i);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Merges newer events into the existing groups without rebuilding the adapter.
                // resetUpdate runs first so that only matches found to be new or changed in this
                // round get the update flag. Groups with no earlier events take the new events
                // whole.
                case UPDATE_CHILDREN_DATA:
                    data = (HashMap<String, Object>) msg.obj;
                    events = (HashMap<Integer, Events>) data.get("KEY_LIVES");
                    HashMap<Integer, String> alives = (HashMap<Integer, String>) data.get("KEY_ALIVES");
                    // Keys are group positions filled by setDataToEventList, which stores an alive
                    // string under each of them, so the lookup below has a value for every key.
                    Integer[] keySet = events.keySet().toArray(new Integer[0]);
                    HashMap<Integer, Events> oldEvents = liveFragment.leaguesAdapter.getChildDataList();
                    liveFragment.leaguesAdapter.resetUpdate();
                    for (int i = 0; i < keySet.length; i++)
                    {
                        ArrayList<Event> newData = events.get(keySet[i]).getList();
                        // The alive string is a comma-separated list of match IDs.
                        String[] currentAlive = alives.get(keySet[i]).split(",");
                        if (oldEvents.get(keySet[i]) != null)
                        {
                            ArrayList<Event> oldData = oldEvents.get(keySet[i]).getList();
                            int j = 0;
                            // mark new or changed matches as updated
                            for (j = 0; j < newData.size(); j++)
                            {
                                // Finds the same match in the old data by ID; -1 means the match
                                // was not there before.
                                int oldMatchIndex = -1;
                                for (int k = 0; k < oldData.size(); k++)
                                {
                                    if (newData.get(j).getID().equals(oldData.get(k).getID()))
                                    {
                                        oldMatchIndex = k;
                                        break;
                                    }
                                }
                                // Existing match: checkUpdate decides whether it counts as
                                // changed, and the flag is set either way so a flag from an
                                // earlier round does not stay on.
                                if (oldMatchIndex != -1)
                                {
                                    if (CommonOperationUtil.checkUpdate(newData.get(j), oldData.get(oldMatchIndex)))
                                    {
                                        newData.get(j).setUpdate(true);
                                        liveFragment.leaguesAdapter.setChild(keySet[i], newData.get(j));
                                    } else
                                    {
                                        newData.get(j).setUpdate(false);
                                        liveFragment.leaguesAdapter.setChild(keySet[i], newData.get(j));
                                    }
                                } else
                                {
                                    // A match not seen before is always flagged as updated.
                                    newData.get(j).setUpdate(true);
                                    liveFragment.leaguesAdapter.setChild(keySet[i], newData.get(j));
                                }
                            }
                            // drop matches that are no longer alive
                            for (j = oldData.size() - 1; j >= 0; j--)
                            {
                                // Walks the old matches from the end, so that if removeChild
                                // shrinks this same list, the indexes not yet visited still point
                                // to the right items. Each old match whose ID is not in the alive
                                // list is removed.
                                boolean isAlive = false;
                                for (int k = 0; k < currentAlive.length; k++)
                                {
                                    if (oldData.get(j).getID().equals(currentAlive[k]))
                                    {
                                        isAlive = true;
                                        break;
                                    }
                                }
                                if (!isAlive)
                                {
                                    liveFragment.leaguesAdapter.removeChild(keySet[i], oldData.get(j));
                                }
                            }
                        } else
                        {
                            // No earlier events for this position: the fetched events become the
                            // group's children directly.
                            liveFragment.leaguesAdapter.updateChildDataList(keySet[i], events.get(keySet[i]));
                        }

                    }
                    // One notify after all groups are merged redraws the list once.
                    liveFragment.leaguesAdapter.notifyDataSetChanged();
                    break;
                case DO_NOTHING:
                    break;
                // Shows the no-data list with its own adapter; the league list itself is left as
                // it was.
                case NODATA_EXCEPTION:
                    liveFragment.nodataList.setVisibility(View.VISIBLE);
                    liveFragment.nodataList.setAdapter(new NoLiveDataAdapter(liveFragment.getActivity()));
                    break;
                // Translated fetch-failure text; the progress is hidden after the switch, as for
                // the other codes.
                case TOAST_TIME_OUT_MESSAGE:
                    Toast.makeText(
                            liveFragment.getActivity(),
                            ConstantUtil.getTransString(liveFragment.getActivity(),
                                    liveFragment.getString(R.string.msg_fetchfail)), Toast.LENGTH_LONG).show();
                    break;
                // When showErrorMessage is set, the raw server or exception text is shown, and
                // nothing is shown if it is null. Otherwise a generic translated error is shown.
                case TOAST_SYSTEM_ERROR_MESSAGE:
                    if (ConstantUtil.showErrorMessage)
                    {
                        if (msg.obj != null)
                        {
                            Toast.makeText(liveFragment.getActivity(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(
                                liveFragment.getActivity(),
                                ConstantUtil.getTransString(liveFragment.getActivity(),
                                        liveFragment.getString(R.string.msg_exception)), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Replaces this fragment in the tab content with a new LiveFragment; its
                // onCreateView sees the UM flag and shows the UM view. The back stack is then
                // cleared through MainActivity.
                case UM:
                    FragmentTransaction ft = liveFragment.getFragmentManager().beginTransaction();
                    ft.replace(R.id.realtabcontent, new LiveFragment(), "LiveFragment").commit();
                    ((MainActivity) liveFragment.getActivity()).clearAllBackStack();
                    break;
                // Reuses the drawer adapter when one exists and only swaps its data; otherwise it
                // creates one.
                case UPDATE_SPORT_MENU:
                    if (liveFragment.sportList.getAdapter() != null)
                    {
                        ((SportsListAdapter) liveFragment.sportList.getAdapter()).setData((ArrayList<Sport>) msg.obj);
                    } else
                    {
                        liveFragment.sportList.setAdapter(new SportsListAdapter(liveFragment.getActivity(),
                                (ArrayList<Sport>) msg.obj));
                    }
                    break;
                // Redraws the UM view on the fragment's view and starts the UM timer again with
                // this handler.
                case RESTART_TIMER:
                    CommonOperationUtil.upDateUmView(liveFragment.getView(), liveFragment.getActivity());
                    CommonOperationUtil.startUMTimer(this, liveFragment.adapter);
                    break;
                // Ends the pull-to-refresh animation; this is posted both after a manual refresh
                // and in the offline case.
                case REFRESH_LIST:
                    liveFragment.leagueList.completeRefreshing();
                    break;
                // Registers this fragment as the activity's current fragment; this code is
                // excluded from both the no-data hiding and the progress hiding.
                case SET_CURRENT_FRAGMENT:
                    ((MainActivity) liveFragment.getActivity()).setCurrentFragment(liveFragment);
                    break;
                default:
                    break;
                }

                // UPDATE_CHILDREN_DATA comes from the silent periodic refresh, and
                // SET_CURRENT_FRAGMENT from onResume, so neither closes a progress dialog another
                // load may be showing.
                if (msg.what != SET_CURRENT_FRAGMENT && msg.what != UPDATE_CHILDREN_DATA)
                {
                    CommonOperationUtil.hideProgress();
                }
            }
        }

    }

    /**
     * Restarts the reload countdown from the full interval and reports this fragment as current,
     * except on the first resume after onSaveInstanceState. It then starts the UM timer with this
     * fragment's handler.
     */
    @Override
    public void onResume()
    {
        CommonOperationUtil.log(TAG, "onResume");
        super.onResume();
        // Cancelling before starting makes the countdown begin from zero even if a previous one
        // was still running.
        reloadTimer.cancel();
        reloadTimer.start();
        // Skips the SET_CURRENT_FRAGMENT message once after state was saved and re-arms it for
        // later resumes.
        if (fSetCurrentFragment)
        {
            uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
        } else
        {
            fSetCurrentFragment = true;
        }
        CommonOperationUtil.startUMTimer(uiHandler, adapter);
    }

    /**
     * Stops both timers so no reloads or UM checks run while the fragment is not visible; onResume
     * starts them again.
     */
    @Override
    public void onStop()
    {
        CommonOperationUtil.log(TAG, "onStop");
        super.onStop();
        reloadTimer.cancel();
        CommonOperationUtil.stopUMTimer();
    }

    // reloads the live data once a minute and restarts itself
    private CountDownTimer reloadTimer = new CountDownTimer(ConstantUtil.reloadTimeInterval, ConstantUtil.reloadTimeInterval)
    {
        // The tick interval equals the total time, so ticks carry no work and only onFinish
        // matters.
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        // Refreshes only when the network is available and UM mode is off, and passes false so no
        // REFRESH_LIST is posted. It then starts itself again, so the cycle continues until onStop
        // cancels it.
        @Override
        public void onFinish()
        {
            if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isUM())
            {
                refreshData(false);
            }
            this.start();
        };
    };

    /**
     * Removes the position from the opened map, so refreshes stop fetching that group, and removes
     * its ID from defaultLeagueID. Worked example: with "12,34," and league 34 collapsed,
     * ",12,34," has ",34," replaced by "," to give ",12,", and substring(1) leaves "12,". The
     * leading comma lets the first ID match, and the surrounding commas stop "4" from matching
     * inside "34".
     */
    @Override
    public void onGroupCollapse(int groupPosition)
    {
        openedLeagueList.remove(Integer.valueOf(groupPosition));
        defaultLeagueID = ("," + defaultLeagueID).replace("," + ((League) leaguesAdapter.getGroup(groupPosition)).getID() + ",", ",").substring(1);
        SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);
        CommonOperationUtil.log(TAG, "defaultLeague:" + defaultLeagueID);
        CommonOperationUtil.log(TAG, "sportKey:" + sportKey);
    }

    /**
     * A group without children has its events loaded in the background; one with children has its
     * last-update value recorded so refreshes include it. Its ID is then removed and appended, so
     * each ID appears once and the most recently expanded is last. For example, "12,34," with
     * league 12 expanded becomes "34,12,".
     */
    @Override
    public void onGroupExpand(int groupPosition)
    {
        CommonOperationUtil.log(TAG, "leaguesAdapter.getChildrenCount(groupPosition):"
                + leaguesAdapter.getChildrenCount(groupPosition));
        // An empty group was not preloaded, so its events are fetched and the progress shown here
        // is hidden by the resulting message.
        if (leaguesAdapter.getChildrenCount(groupPosition) == 0)
        {
            CommonOperationUtil.showProgress(getActivity());
            loadLeagueEvents(groupPosition);
        } else
        {
            openedLeagueList.put(groupPosition, leaguesAdapter.getChildList(groupPosition).getLastUpdate());
        }
        // Removing the ID first prevents duplicates when a group that is already saved is expanded
        // again, as happens during re-expansion in the handler.
        defaultLeagueID = ("," + defaultLeagueID).replace("," + ((League) leaguesAdapter.getGroup(groupPosition)).getID() + ",", ",").substring(1);
        defaultLeagueID = defaultLeagueID + ((League) leaguesAdapter.getGroup(groupPosition)).getID() + ",";
        SharedPreferenceUtil.getInstance(getActivity()).saveDefaultLeagues(defaultLeagueID);
        CommonOperationUtil.log(TAG, "defaultLeague:" + defaultLeagueID);
        CommonOperationUtil.log(TAG, "defaultSport:" + defaultSport);
    }

    /**
     * Marks that state was saved, so the next onResume does not post SET_CURRENT_FRAGMENT.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        fSetCurrentFragment = false;
    }
}
