/*
 * Deletes a user account after a confirmation dialog, calling the server off the main thread and
 * reporting back through a Handler. A click on the row's action background builds the dialog. Its
 * delete button shows a progress indicator and starts a worker thread that opens the BKS keystore
 * asset, builds a MessengerAdapter and sends deleteAccount for the account at the stored list
 * position. The worker updates the shared account data in ConstantUtil and SharedPreferenceUtil,
 * then posts result codes to UiHandler, which refreshes the list, badges, online or offline mode
 * and fragments on its own thread.
 */
package com.cymevia.ibcbetplus.ui.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.AccountListAdapter;
import com.cymevia.ibcbetplus.ui.fragment.AccountFragment;
import com.cymevia.ibcbetplus.ui.holder.AccountHolder;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Account;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * One instance is bound to a single row: the adapter, row position and holder are fixed at
 * construction, and the row's account is looked up again from the adapter only when deletion runs.
 */
public class AccountOnActionClickListener implements View.OnClickListener {
    private final String TAG = "AccountOnActionClickListener";
    /**
     * Used for the dialog, strings, assets and preferences, and as the target of the mode, badge
     * and back-stack calls made by UiHandler.
     */
    private MainActivity activity;
    private AccountListAdapter accountListAdapter;
    private UiHandler uiHandler;
    /**
     * Index into accountListAdapter. It is read on the worker thread when the request is built, so
     * the name sent is whichever account sits at this index at that moment.
     */
    private int position;
    private AccountHolder holder;
    private Fragment fragment;

    public AccountOnActionClickListener(MainActivity activity,
            AccountListAdapter accountListAdapter, Fragment fragment,
            int position, AccountHolder holder) {
        this.activity = activity;
        this.holder = holder;
        this.accountListAdapter = accountListAdapter;
        this.position = position;
        this.fragment = fragment;
        // Handler's no-argument constructor binds to the Looper of the thread creating this
        // listener, so UiHandler messages run on that thread. Constructing the listener on the
        // main thread is what lets the handler touch views and show toasts.
        uiHandler = new UiHandler(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view of the row are ignored.
        if (v.equals(holder.action_bg)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(
                            ConstantUtil.getTransString(activity, activity.getString(R.string.msg_suretodelete)))
                    .setPositiveButton(
                            ConstantUtil.getTransString(activity, activity.getString(R.string.btn_delete)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d,
                                        int which) {
                                    // Shown before the thread starts and dismissed only in
                                    // UiHandler.handleMessage, so a message must reach the handler
                                    // for it to go away.
                                    CommonOperationUtil.showProgress(activity);
                                    // Keystore and network work runs on this plain thread so the
                                    // main thread stays responsive. All view updates are sent back
                                    // through uiHandler rather than made here.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            InputStream is = null;
                                            try {
                                                is = activity.getAssets()
                                                        .open(ConstantUtil.getBKSFile(activity));
                                            } catch (IOException e) {
                                                // If the keystore asset cannot be opened, the stream
                                                // stays null, the block below is skipped, and no
                                                // request or message follows.
                                                e.printStackTrace();
                                            }
                                            if (is != null) {
                                                // The first entry of the site's default adapter list
                                                // is used, together with the keystore stream and the
                                                // passwd string resource.
                                                MessengerAdapter adapter = MessengerAdapter
                                                        .getAdapter(
                                                                ConstantUtil.getDefaultAdapter(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0],
                                                                is,
                                                                activity.getString(R.string.passwd),
                                                                false);
                                                // Identifier arguments, in order: site id, developer
                                                // key, the stored registration id, the screen
                                                // resolution and the SVN_VERSION constant.
                                                adapter.setIdentifier(
                                                        ConstantUtil.getSiteID(activity),
                                                        "YOUR_DEVELOPER_KEY",
                                                        SharedPreferenceUtil
                                                                .getInstance(
                                                                        activity)
                                                                .getRegistrationId(),
                                                        ConstantUtil.getResolution(activity),
                                                        ConstantUtil.SVN_VERSION);
                                                try {
                                                    HttpResult result = adapter
                                                            .deleteAccount(((Account) accountListAdapter
                                                                    .getItem(position))
                                                                    .getName());
                                                    // Each server status maps to one or more handler
                                                    // messages. Any status not listed falls to the final
                                                    // branch and is shown as a system error built from
                                                    // the response content.
                                                    if (result
                                                            .getServerStatus() == ServerStatus.SUCCESS) { // 回傳狀態 -> 成功
                                                        // Posted before the account data so the activity is
                                                        // back in online mode when the list refreshes.
                                                        // Messages sent from one thread to a handler arrive
                                                        // in send order.
                                                        uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                                                        if (result.getData() != null) {
                                                            // The response data replaces the in-memory accounts
                                                            // as a whole, and that same Accounts object is then
                                                            // handed to the handler.
                                                            Accounts accounts = new Accounts(result.getData());
                                                            ConstantUtil
                                                                    .setAccounts(accounts); // update 記憶體帳號資料
                                                            // The preference write below runs on this worker
                                                            // thread after the message is posted, so the UI may
                                                            // refresh before the stored copy is updated.
                                                            uiHandler
                                                                    .obtainMessage(
                                                                            UiHandler.DELETE_ACCOUNTS_SUCCESS,
                                                                            accounts)
                                                                    .sendToTarget(); // 通知ui thread刷新畫面
                                                            // update SP帳號資料
                                                            SharedPreferenceUtil
                                                                    .getInstance(
                                                                            activity)
                                                                    .saveAccounts(
                                                                            result.getData()
                                                                                    .toString());
                                                        } else { // 用戶沒餘資料
                                                            // With no data returned, the existing shared
                                                            // Accounts object is emptied in place. Its list is
                                                            // cleared and both badge counts are set to zero, so
                                                            // the badges computed in the handler come out as
                                                            // zero.
                                                            ConstantUtil
                                                                    .getAccounts()
                                                                    .setList(new ArrayList<Account>());
                                                            ConstantUtil
                                                                    .getAccounts()
                                                                    .setBadgeAnnc(0);
                                                            ConstantUtil
                                                                    .getAccounts()
                                                                    .setBadgeSpAnnc(0);
                                                            // The emptied list makes the handler call
                                                            // setNoAccount(true). For example, deleting the only
                                                            // account returns no data, the list size is 0, and
                                                            // the no-account state is shown.
                                                            uiHandler
                                                                    .obtainMessage(
                                                                            UiHandler.DELETE_ACCOUNTS_SUCCESS,
                                                                            ConstantUtil
                                                                                    .getAccounts())
                                                                    .sendToTarget();
                                                            // An empty string is stored as the saved accounts
                                                            // value in this case.
                                                            SharedPreferenceUtil
                                                                    .getInstance(
                                                                            activity)
                                                                    .saveAccounts("");
                                                        }
                                                    } else if (result
                                                            .getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
                                                        // A timeout only shows the fetch-failed toast and
                                                        // leaves online or offline mode unchanged.
                                                        uiHandler
                                                                .sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                                                    } else if (result
                                                            .getServerStatus() == ServerStatus.SERVER_ERROR) {
                                                        // A server error switches the activity to offline
                                                        // mode without a toast.
                                                        uiHandler
                                                                .sendEmptyMessage(UiHandler.SET_OFFLINE);
                                                    } else if (result
                                                            .getServerStatus() == ServerStatus.SERVER_UM) {
                                                        // Under the UM status the server is reachable, so
                                                        // the app is set online before the UM state is
                                                        // applied.
                                                        uiHandler
                                                                .sendEmptyMessage(UiHandler.SET_ONLINE);
                                                        // The flag and any parsed UM data are set before the
                                                        // UM message is posted, so both are in place when
                                                        // the handler swaps the fragment.
                                                        ConstantUtil.setUM(true);
                                                        if (result.getData() != null) {
                                                            ConstantUtil
                                                                    .getUMData()
                                                                    .parse(result
                                                                            .getData());
                                                        }
                                                        uiHandler
                                                                .sendEmptyMessage(UiHandler.UM);
                                                    } else {
                                                        // The raw response content is passed along. The
                                                        // handler shows it only when
                                                        // ConstantUtil.showErrorMessage is true.
                                                        uiHandler
                                                                .obtainMessage(
                                                                        UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                                                                        result.getContent())
                                                                .sendToTarget();
                                                    }
                                                } catch (MissingParameterException e) {
                                                    // Each of the three catch blocks posts the exception
                                                    // message as a system error. If that message is null
                                                    // and showErrorMessage is true, the handler shows no
                                                    // toast but still hides the progress indicator.
                                                    e.printStackTrace();
                                                    uiHandler
                                                            .obtainMessage(
                                                                    UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                                                                    e.getMessage())
                                                            .sendToTarget();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    uiHandler
                                                            .obtainMessage(
                                                                    UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                                                                    e.getMessage())
                                                            .sendToTarget();
                                                } catch (NoDataException e) {
                                                    e.printStackTrace();
                                                    uiHandler
                                                            .obtainMessage(
                                                                    UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                                                                    e.getMessage())
                                                            .sendToTarget();
                                                }
                                            }
                                        };
                                    }.start();
                                }
                            })
                    .setNegativeButton(
                            ConstantUtil.getTransString(activity, activity.getString(R.string.btn_cancel)),
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing beyond the dismissal AlertDialog performs
                                // for any button.
                                @Override
                                public void onClick(DialogInterface d, int which) {

                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * As a static nested class, it reaches the listener only through the explicit field below.
     * Message codes are plain ints, and the what values must stay distinct for the switch to route
     * them.
     */
    private static class UiHandler extends Handler {
        /**
         * Handled in the same branch as TOAST_SYSTEM_ERROR_MESSAGE.
         */
        public static final int DELETE_ACCOUNTS_FAIL = 0;
        /**
         * Its obj must be an Accounts instance, because handleMessage casts it without a check.
         */
        public static final int DELETE_ACCOUNTS_SUCCESS = 1;
        public static final int UM = 4;
        public static final int SET_OFFLINE = 5;    //伺服器罷工
        public static final int SET_ONLINE = 6;
        public static final int TOAST_TIME_OUT_MESSAGE = 2;
        /**
         * Its obj carries an optional error text, which may be null.
         */
        public static final int TOAST_SYSTEM_ERROR_MESSAGE = 3;
        private AccountOnActionClickListener listener;

        public UiHandler(AccountOnActionClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both codes share this branch. With showErrorMessage on, the message text is
                // shown only if present. With it off, a translated generic exception text is
                // always shown and obj is ignored.
                case DELETE_ACCOUNTS_FAIL:
                case TOAST_SYSTEM_ERROR_MESSAGE:
                    if (ConstantUtil.showErrorMessage) {
                        if (msg.obj != null) {
                            Toast.makeText(listener.activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(listener.activity, ConstantUtil.getTransString(listener.activity, listener.activity.getString(R.string.msg_exception)), Toast.LENGTH_LONG).show();
                    }
                    break;
                case DELETE_ACCOUNTS_SUCCESS:
                    Accounts accounts = (Accounts) msg.obj;
                    listener.accountListAdapter.setData(accounts.getList());
                    // Match and message badge counts are recomputed from the received Accounts, so
                    // the tab badges reflect the account list after deletion.
                    listener.activity.setTabBadges(ConstantUtil.calculateMatches(accounts), ConstantUtil.calculateMessages(accounts));
                    // Only an empty list changes the no-account state; this branch never sets it
                    // back to false.
                    if (accounts.getList().size() == 0) {
                        listener.activity.setNoAccount(true);
                    }
                    break;
                case TOAST_TIME_OUT_MESSAGE:
                    Toast.makeText(listener.activity,
                            ConstantUtil.getTransString(listener.activity, listener.activity.getString(R.string.msg_fetchfail)), Toast.LENGTH_LONG).show();
                    break;
                case UM:
                    // Replaces the content of R.id.realtabcontent with a new AccountFragment
                    // tagged "UMFragment". It goes through the fragment manager of the fragment
                    // supplied at construction.
                    listener.fragment.getFragmentManager().beginTransaction()
                            .replace(R.id.realtabcontent, new AccountFragment(), "UMFragment").commit();
                    // The back stack is cleared after the replace, so no earlier screen can be
                    // returned to from the UM view.
                    listener.activity.clearAllBackStack();
                    break;
                case SET_OFFLINE:
                    // These null checks guard only the mode switches; the other branches use
                    // listener.activity directly.
                    if (listener.activity != null)
                        listener.activity.setOfflineMode();
                    break;
                case SET_ONLINE:
                    if (listener.activity != null)
                        listener.activity.setOnlineMode();
                    break;

            }
            // Runs after every message, whatever its code, including unmatched ones and
            // SET_ONLINE. On the success path SET_ONLINE is handled first, so the indicator is
            // hidden before the DELETE_ACCOUNTS_SUCCESS refresh arrives.
            CommonOperationUtil.hideProgress();
        }
    }
}
