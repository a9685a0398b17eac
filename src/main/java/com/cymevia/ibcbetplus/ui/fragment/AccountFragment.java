/*
 * Shows the user's accounts in a list and loads them on a background thread through a
 * MessengerAdapter. When the network is down or the server fails, it falls back to the JSON copy
 * kept in SharedPreferenceUtil. The worker thread never touches views: it posts message codes to
 * the static UiHandler, which runs on the main thread. The handler updates the ListView,
 * MainActivity's badges and online/offline state, and moves to AddAccountFragment or
 * MatchesFragment. The two threads share the current Accounts held in ConstantUtil and the fields
 * fLoadAccount and bundle. When ConstantUtil.isUM() is true, a UM view and timer replace the list.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.AccountListAdapter;
import com.cymevia.ibcbetplus.ui.holder.AccountHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Account;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Implements its own click listeners, so the add, edit and done buttons and the list rows all
 * route back into onClick and onItemClick below.
 */
public class AccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AccountFragment";

    private TextView title;

    private Button edit;

    private Button done;

    private Button add;

    private TextView offLine;

    private ListView accountList;

    /**
     * True while the list shows its edit state; while set, row clicks are ignored. Cleared by
     * showOriginMode and by onStop.
     */
    private boolean fInEditMode = false;

    /**
     * Set by the worker thread once ConstantUtil holds a loaded Accounts, so initView knows it may
     * bind ConstantUtil.getAccounts().getList(). The timeout and server-error fallbacks leave it
     * unchanged.
     */
    private boolean fLoadAccount = false;

    /**
     * Built in onCreate; stays null if opening the key store asset throws IOException.
     */
    private MessengerAdapter adapter = null;

    private UiHandler uiHandler;

    /**
     * Extras taken from MainActivity: "type" 0 asks for a jump straight into one account's
     * matches, and "an" holds that account's ID. Set to null once that jump has been made.
     */
    private Bundle bundle = null;

    /**
     * Cleared by onSaveInstanceState and read once by the next onResume.
     */
    private boolean fSetCurrentFragment = true;

    public AccountFragment() {
    }

    /**
     * Returns the index in ConstantUtil's account list whose ID equals the integer in bundle "an",
     * or -1 if none matches. Example: IDs [3, 7, 9] with "an" = "7" returns 1. Needs bundle and
     * ConstantUtil.getAccounts() to be non-null.
     */
    public int findAccountPosition() {
        int position = -1;
        for (int i = 0; i < ConstantUtil.getAccounts().getList().size(); i++) {
            try {
                // The parse sits inside the loop's try, so a non-numeric "an" logs once per
                // account and the result stays -1.
                if (ConstantUtil.getAccounts().getList().get(i).getID() == Integer.parseInt(bundle
                    .getString("an"))) {
                    position = i;
                    CommonOperationUtil.log("AccountFragment", "find position:" + position);
                    break;
                }
            } catch (NumberFormatException e) {
                CommonOperationUtil.log("AccountFragment", "parse fail!!");
            }
        }
        return position;
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonOperationUtil.log(TAG, "onStop");
        // Stops the UM timer started in onCreateView or onResume. The edit flag is also reset, so
        // a returning view starts in normal mode.
        CommonOperationUtil.stopUMTimer();
        fInEditMode = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonOperationUtil.log(TAG, "onCreate");

        // A Handler built with no Looper binds to the current thread's looper, which is the main
        // thread here, so handleMessage can touch views.
        uiHandler = new UiHandler(this);

        try {
            // The adapter uses the first default adapter entry for the stored site ID, the BKS key
            // store asset and the password string resource.
            InputStream is = getActivity().getAssets().open(
                ConstantUtil.getBKSFile(getActivity()));
            adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(getActivity(),
                SharedPreferenceUtil.getInstance(getActivity()).getSiteID())[0],
                is, getString(R.string.passwd), false);
            adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()), "develop_key_004",
                SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId(),
                ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // May be null; loadAccountData checks for that before reading "type".
        bundle = ((MainActivity) getActivity()).getBundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonOperationUtil.log(TAG, "onCreateView:" + ConstantUtil.isUM());
        View v;
        // Normal mode inflates the list and starts a load. UM mode shows the shared UM view and
        // starts its timer with this fragment's handler and adapter.
        if (!ConstantUtil.isUM()) {
            v = inflater.inflate(R.layout.account_fragment, null);
            initView(v);
            setEvent(v);
            loadAccountData();
        } else {
            v = CommonOperationUtil.getUMView(getActivity(), inflater);
            CommonOperationUtil.startUMTimer(uiHandler, adapter);

        }
        return v;
    }

    private void loadAccountData() {
        // The spinner shown here is hidden by UiHandler after any message except
        // SET_CURRENT_FRAGMENT. Every branch of the thread below posts at least one message, so
        // the spinner is always dismissed.
        CommonOperationUtil.showProgress(getActivity());
        new Thread() {
            @Override
            public void run() {
                if (ConstantUtil.isNetworkAvailable(getActivity())) {
                    try {
                        HttpResult result = adapter.listAccounts();
                        // On SUCCESS the fresh data goes into ConstantUtil, the list and the
                        // preference cache. GO_NEXT_LEVEL is posted after UPDATE_ACCOUNT_LIST on
                        // the same handler, so the adapter already holds the new list when
                        // GO_NEXT_LEVEL reads items by position.
                        if (result.getServerStatus() == ServerStatus.SUCCESS) {
                            uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                            if (result.getData() != null) {
                                Accounts accounts = new Accounts(result.getData());
                                fLoadAccount = true;
                                ConstantUtil.setAccounts(accounts);
                                uiHandler.obtainMessage(UiHandler.UPDATE_ACCOUNT_LIST, accounts)
                                    .sendToTarget();
                                SharedPreferenceUtil.getInstance(getActivity()).saveAccounts(result
                                    .getData().toString());
                                if (bundle != null && bundle.getInt("type") == 0) {
                                    uiHandler.sendEmptyMessage(UiHandler.GO_NEXT_LEVEL);
                                }
                            } else {
                                // A success with no data empties the existing list in place rather
                                // than replacing the Accounts object. SET_NO_ACCOUNT then opens
                                // the add-account screen.
                                fLoadAccount = true;
                                if (ConstantUtil.getAccounts() != null) {
                                    ConstantUtil.getAccounts().setList(new ArrayList<Account>());
                                }
                                uiHandler.obtainMessage(UiHandler.SET_NO_ACCOUNT)
                                    .sendToTarget();
                            }
                        } else if (result.getServerStatus() == ServerStatus
                            .CONNECTION_TIMEOUT) {
                            // On timeout, the last cached JSON is parsed into Accounts if the
                            // cache is non-empty. Either way, the timeout toast follows the list
                            // message.
                            if (!SharedPreferenceUtil.getInstance(getActivity())
                                .getAccounts().equals("")) {
                                Accounts accounts = new Accounts(new JSONObject
                                    (SharedPreferenceUtil.getInstance
                                        (getActivity()).getAccounts()));
                                ConstantUtil.setAccounts(accounts);
                                uiHandler.obtainMessage(UiHandler.UPDATE_ACCOUNT_LIST, accounts)
                                    .sendToTarget();
                            } else {
                                uiHandler.sendEmptyMessage(UiHandler.SET_NO_ACCOUNT);
                            }
                            uiHandler.sendEmptyMessage(UiHandler
                                .TOAST_TIME_OUT_MESSAGE);
                        } else if (result.getServerStatus() == ServerStatus
                            .SERVER_UM) {
                            // The server reports UM: the flag and the UM data are stored first, so
                            // the new AccountFragment created by the UM message takes the UM
                            // branch in onCreateView.
                            uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                            ConstantUtil.setUM(true);
                            if (result.getData() != null) {
                                ConstantUtil.getUMData().parse(result.getData());
                            }
                            uiHandler.sendEmptyMessage(UiHandler.UM);
                        } else if (result.getServerStatus() == ServerStatus
                            .SERVER_ERROR) {
                            // Same cache fallback as the timeout path, but it ends by switching
                            // MainActivity to offline mode instead of showing a toast.
                            if (!SharedPreferenceUtil.getInstance(getActivity())
                                .getAccounts().equals("")) {
                                Accounts accounts = new Accounts(new JSONObject
                                    (SharedPreferenceUtil.getInstance
                                        (getActivity()).getAccounts()));
                                ConstantUtil.setAccounts(accounts);
                                uiHandler.obtainMessage(UiHandler.UPDATE_ACCOUNT_LIST, accounts)
                                    .sendToTarget();
                            } else {
                                uiHandler.sendEmptyMessage(UiHandler.SET_NO_ACCOUNT);
                            }
                            uiHandler.sendEmptyMessage(UiHandler
                                .SET_OFFLINE);
                        } else {
                            // Any other status also falls back to the cache, then shows the
                            // server's content text as an error message.
                            if (!SharedPreferenceUtil.getInstance(getActivity())
                                .getAccounts().equals("")) {
                                Accounts accounts = new Accounts(new JSONObject
                                    (SharedPreferenceUtil.getInstance
                                        (getActivity()).getAccounts()));
                                ConstantUtil.setAccounts(accounts);
                                uiHandler.obtainMessage(UiHandler.UPDATE_ACCOUNT_LIST, accounts)
                                    .sendToTarget();
                            } else {
                                uiHandler.sendEmptyMessage(UiHandler.SET_NO_ACCOUNT);
                            }
                            uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result
                                .getContent()).sendToTarget();
                        }
                    } catch (NoDataException e1) {
                        // A NoDataException from listAccounts is treated the same as having no
                        // accounts.
                        e1.printStackTrace();
                        uiHandler.sendEmptyMessage(UiHandler.SET_NO_ACCOUNT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uiHandler.obtainMessage(
                            UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                    }
                } else {
                    try {
                        // With no network the cache is the only source. isEmpty here tests the
                        // same condition as equals("") above.
                        if (!SharedPreferenceUtil.getInstance(getActivity()).getAccounts()
                            .isEmpty()) {
                            Accounts accounts = new Accounts(new JSONObject(SharedPreferenceUtil
                                .getInstance(getActivity()).getAccounts()));
                            fLoadAccount = true;
                            ConstantUtil.setAccounts(accounts);
                            uiHandler.obtainMessage(UiHandler.UPDATE_ACCOUNT_LIST, accounts)
                                .sendToTarget();
                        } else {
                            // DO_NOTHING has no case of its own in the handler, so its only effect
                            // is hiding the spinner.
                            uiHandler.sendEmptyMessage(UiHandler.DO_NOTHING);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                            e.getMessage()).sendToTarget();
                    }
                }
            }
        }.start();
    }


    /**
     * Binds the views and their translated texts, then sets the list and button state. It is also
     * called again from refresh, onItemClick and GO_NEXT_LEVEL with getView() to rebind the
     * adapter and re-check connectivity.
     */
    private void initView(View v) {
        title = (TextView) v.findViewById(R.id.title);
        title.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.account_title)));
        offLine = (TextView) v.findViewById(R.id.offline);
        offLine.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.btn_offline)));
        edit = (Button) v.findViewById(R.id.edit);
        edit.setVisibility(View.VISIBLE);
        done = (Button) v.findViewById(R.id.done);
        add = (Button) v.findViewById(R.id.add);
        add.setVisibility(View.VISIBLE);
        accountList = (ListView) v.findViewById(R.id.account_list);
        // Binding the already-loaded list right away shows it while a reload started by
        // onCreateView is still running.
        if (fLoadAccount) {
            accountList.setAdapter(new AccountListAdapter((MainActivity)getActivity(),
                this, ConstantUtil.getAccounts().getList(), false,
                1));
        }
        // Editing and adding are allowed only with a network and outside offline mode; otherwise
        // the offline label shows and both buttons are disabled.
        if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isOfflineMode()) {
            offLine.setVisibility(View.GONE);
            edit.setEnabled(true);
            add.setEnabled(true);
        } else {
            offLine.setVisibility(View.VISIBLE);
            edit.setEnabled(false);
            add.setEnabled(false);
        }
    }

    private void setEvent(View v) {
        add.setOnClickListener(this);
        edit.setOnClickListener(this);
        done.setOnClickListener(this);
        accountList.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonOperationUtil.log(TAG, "onActivityCreated");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Opens AddAccountFragment in the account container and adds it to the back stack,
                // then leaves edit mode if it was active.
                getFragmentManager().beginTransaction()
                    .replace(R.id.account_fragment, new AddAccountFragment(),
                        "AddAccountFragment").addToBackStack("AddAccountFragment").commit();
                if (fInEditMode) {
                    showOriginMode();
                }
                break;
            case R.id.edit:
                showEditMode();
                break;
            case R.id.done:
                showOriginMode();
                break;
            default:
                break;
        }
    }

    /**
     * Swaps edit and add for done and passes the flag to the adapter. The adapter may not exist
     * yet if no load has finished.
     */
    private void showEditMode() {
        edit.setVisibility(View.INVISIBLE);
        done.setVisibility(View.VISIBLE);
        add.setVisibility(View.INVISIBLE);
        fInEditMode = true;
        if (accountList.getAdapter() != null) {
            ((AccountListAdapter) accountList.getAdapter()).setEditMode(fInEditMode);
        }
    }

    /**
     * Reverse of showEditMode. It leaves the other buttons' enabled state as initView set it.
     */
    private void showOriginMode() {
        done.setVisibility(View.INVISIBLE);
        edit.setVisibility(View.VISIBLE);
        add.setVisibility(View.VISIBLE);
        fInEditMode = false;
        if (accountList.getAdapter() != null) {
            ((AccountListAdapter) accountList.getAdapter()).setEditMode(fInEditMode);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!fInEditMode) {
            MatchesFragment fragment = new MatchesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_ACCOUNT", ((AccountHolder) view.getTag()).name.getText()
                .toString());
            bundle.putString("KEY_COLOR", ((AccountHolder) view.getTag()).color);
            fragment.setArguments(bundle);
            if (ConstantUtil.getAccounts() != null) {
                ((MainActivity) getActivity()).setTabBadgesOffset(-(ConstantUtil.getAccounts()
                    .getList().get(position).getBadgeMatch()), 0);
                ConstantUtil.getAccounts().getList().get(position).setBadgeMatch(0);
            }
            // Rebinds the adapter from ConstantUtil so the zeroed badge shows, then posts the
            // navigation so the transaction runs on a later handler pass.
            initView(getView());
            uiHandler.obtainMessage(UiHandler.GO_MATCH_FRAGMENT, fragment).sendToTarget();
        }
    }

    /**
     * Creates the adapter on first use, then always calls setData, even right after creating it.
     */
    public void notifyDataChange(Accounts account) {
        if (accountList.getAdapter() == null) {
            accountList.setAdapter(new AccountListAdapter((MainActivity) getActivity(), this,
                account.getList(), false, 1));
        }
        ((AccountListAdapter) accountList.getAdapter()).setData(account.getList());
    }

    public void refresh() {
        CommonOperationUtil.log(TAG, "refresh");
        initView(getView());
    }

    @Override
    public void onResume() {
        CommonOperationUtil.log(TAG, "onResume()");
        super.onResume();
        // Skip registering as current fragment once after the state was saved
        if (fSetCurrentFragment) {
            // SET_CURRENT_FRAGMENT is posted rather than called directly, so MainActivity is told
            // on the main looper's next pass. It is the one message that leaves the spinner alone.
            uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
        } else {
            fSetCurrentFragment = true;
        }
        // Runs on every resume, in both normal and UM mode.
        CommonOperationUtil.startUMTimer(uiHandler, adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        fSetCurrentFragment = false;
        CommonOperationUtil.log(TAG, "onSaveInstanceState()");
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonOperationUtil.log(TAG, "onPause");
    }

    /**
     * Static handler holding a direct reference to its fragment. Each message acts only while the
     * fragment still has an activity, and messages arriving after detach are dropped without
     * hiding the spinner.
     */
    public static class UiHandler extends Handler {

        /**
         * Codes posted by loadAccountData, onItemClick and onResume. RESTART_TIMER is handled
         * below but no code in this class posts it.
         */
        public static final int SET_NO_ACCOUNT = 0;

        public static final int UPDATE_ACCOUNT_LIST = 1;

        public static final int GO_NEXT_LEVEL = 2;

        public static final int TOAST_TIME_OUT_MESSAGE = 3;

        public static final int TOAST_SYSTEM_ERROR_MESSAGE = 4;

        public static final int UM = 5;

        public static final int DO_NOTHING = 6;

        public static final int SET_OFFLINE = 7;

        public static final int SET_ONLINE = 8;

        public static final int RESTART_TIMER = 9;

        public static final int GO_MATCH_FRAGMENT = 10;

        public static final int SET_CURRENT_FRAGMENT = 11;

        private AccountFragment accountFragment;

        public UiHandler(AccountFragment fragment) {
            accountFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Accounts accounts = null;
            if (accountFragment.getActivity() != null) {
                switch (msg.what) {
                    case SET_NO_ACCOUNT:
                        ((MainActivity) accountFragment.getActivity()).setNoAccount(true);
                        accountFragment.accountList.setAdapter(new AccountListAdapter(
                            (MainActivity) accountFragment.getActivity(), accountFragment,
                            new ArrayList<Account>(), false, 1));
                        accountFragment.getFragmentManager().beginTransaction()
                            .replace(R.id.account_fragment, new AddAccountFragment(),
                                "AddAccountFragment").addToBackStack("AddAccountFragment")
                            .commitAllowingStateLoss();
                        break;
                    case UPDATE_ACCOUNT_LIST:
                        if (msg.obj != null) {
                            accounts = (Accounts) msg.obj;
                        }
                        // Only a non-empty list replaces the adapter and recomputes the tab badges
                        // from all accounts. A null or empty list just marks the no-account state
                        // without opening the add screen.
                        if (accounts != null && accounts.getList().size() > 0) {
                            ((MainActivity) accountFragment.getActivity()).setNoAccount(false);
                            accountFragment.accountList.setAdapter(new AccountListAdapter(
                                (MainActivity) accountFragment.getActivity(), accountFragment, accounts.getList(),
                                false, 1));
                            ((MainActivity) accountFragment.getActivity()).setTabBadges
                                (ConstantUtil.calculateMatches(accounts), ConstantUtil
                                    .calculateMessages(accounts));
                        } else {
                            ((MainActivity) accountFragment.getActivity()).setNoAccount(true);
                        }
                        break;
                    case GO_NEXT_LEVEL:
                        // Moves straight to the matches of the account whose ID is in bundle "an".
                        // If no account matches, nothing happens and bundle is kept.
                        int position = accountFragment.findAccountPosition();
                        if (position != -1) {
                            MatchesFragment fragment = new MatchesFragment();
                            // Copies the original extras, so everything in them reaches
                            // MatchesFragment along with the name and color.
                            Bundle bundle = new Bundle(accountFragment.bundle);
                            bundle.putString("KEY_ACCOUNT", ((Account) accountFragment.accountList.getAdapter()
                                .getItem(position)).getName());
                            bundle.putString("KEY_COLOR", ((Account) accountFragment.accountList.getAdapter()
                                .getItem(position)).getBgColor());
                            fragment.setArguments(bundle);
                            accountFragment.getFragmentManager().beginTransaction()
                                .replace(R.id.account_fragment, fragment, "MatchesFragment")
                                .addToBackStack("MatchesFragment").commitAllowingStateLoss();
                            // Badges are first recomputed from all accounts, then reduced by this
                            // account's badge. Example: a total of 10 with this account at 3 shows
                            // 7, and the account's badge becomes 0.
                            if (ConstantUtil.getAccounts() != null) {
                                ((MainActivity) accountFragment.getActivity()).setTabBadges
                                    (ConstantUtil.calculateMatches(ConstantUtil.getAccounts()),
                                        ConstantUtil.calculateMessages(ConstantUtil.getAccounts()));
                                if (position >= 0) {
                                    ((MainActivity) accountFragment.getActivity()).setTabBadgesOffset(
                                        -(ConstantUtil.getAccounts().getList()
                                            .get(position).getBadgeMatch()), 0);
                                    ConstantUtil.getAccounts().getList().get(position)
                                        .setBadgeMatch(0);
                                }
                            }
                            accountFragment.initView(accountFragment.getView());
                            // Clearing bundle stops later loads from posting GO_NEXT_LEVEL again,
                            // because loadAccountData checks it for null.
                            accountFragment.bundle = null;
                        }
                        break;
                    case TOAST_TIME_OUT_MESSAGE:
                        Toast.makeText(accountFragment.getActivity(), ConstantUtil.getTransString
                            (accountFragment.getActivity(), accountFragment.getString(R.string
                                .msg_fetchfail)), Toast.LENGTH_LONG).show();
                        break;
                    case TOAST_SYSTEM_ERROR_MESSAGE:
                        // When showErrorMessage is set, the raw text carried in the message is
                        // shown, and nothing is shown if it is null. Otherwise a translated
                        // generic message is shown.
                        if (ConstantUtil.showErrorMessage) {
                            if (msg.obj != null) {
                                Toast.makeText(accountFragment.getActivity(), msg.obj.toString(),
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(accountFragment.getActivity(), ConstantUtil
                                    .getTransString(accountFragment
                                    .getActivity(), accountFragment.getString(R.string
                                    .msg_exception)),
                                Toast.LENGTH_LONG).show();
                        }
                        break;
                    case UM:
                        // Puts a fresh AccountFragment in the tab container and clears the back
                        // stack. The new fragment sees isUM() true and shows the UM view.
                        accountFragment.getFragmentManager().beginTransaction()
                            .replace(R.id.realtabcontent, new AccountFragment(),
                                "AccountFragment").commitAllowingStateLoss();
                        ((MainActivity) accountFragment.getActivity()).clearAllBackStack();
                        break;
                    case SET_OFFLINE:
                        if (accountFragment.getActivity() != null) {
                            ((MainActivity) accountFragment.getActivity()).setOfflineMode();
                        }
                        break;
                    case SET_ONLINE:
                        if (accountFragment.getActivity() != null) {
                            ((MainActivity) accountFragment.getActivity()).setOnlineMode();
                        }
                        break;
                    case RESTART_TIMER:
                        // Refreshes the UM view and starts the timer again with this same handler
                        // and the fragment's adapter.
                        CommonOperationUtil.upDateUmView(accountFragment.getView(),
                            accountFragment.getActivity());
                        CommonOperationUtil.startUMTimer(this, accountFragment.adapter);
                        break;
                    case GO_MATCH_FRAGMENT:
                        // Uses plain commit, unlike the other transactions here. It is posted only
                        // from onItemClick, while the fragment is in use.
                        accountFragment.getFragmentManager().beginTransaction()
                            .replace(R.id.account_fragment, (MatchesFragment) msg.obj, "MatchesFragment")
                            .addToBackStack("MatchesFragment").commit();
                        break;
                    case SET_CURRENT_FRAGMENT:
                        ((MainActivity)accountFragment.getActivity())
                            .setCurrentFragment(accountFragment);
                        break;
                    default:
                        break;
                }
                // Every handled message except SET_CURRENT_FRAGMENT ends a load or navigation
                // step, so the spinner from loadAccountData is hidden here.
                if (msg.what != UiHandler.SET_CURRENT_FRAGMENT) {
                    CommonOperationUtil.hideProgress();
                }
            }
        }

    }
}
