/*
 * Deletes one account on a background thread when the view is clicked, then passes the server's
 * updated account list to a Handler. onClick opens the asset named by ConstantUtil.getBKSFile,
 * builds a MessengerAdapter for the saved site ID, and calls deleteAccount with the name of the
 * account at the stored position. UiHandler replaces the list adapter's data only on a success
 * status; failures and caught exceptions leave it unchanged.
 */
package com.cymevia.ibcbetplus.ui.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.adapter.AccountListAdapter;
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

public class AccountOnDeleteClickListener implements View.OnClickListener {

	private final String TAG = "AccountOnDeleteClickListener";

	private AccountListAdapter accountListAdapter;
	private Context context;
	private int position;
	private UiHandler uiHandler;

	/**
	 * The position is captured once here and is only used to read the adapter item when the click
	 * happens.
	 */
	public AccountOnDeleteClickListener(Context context, AccountListAdapter accountListAdapter, int position) {
		this.context = context;
		this.accountListAdapter = accountListAdapter;
		this.position = position;
		// A no-argument Handler binds to the calling thread's Looper, so this listener must be
		// built on a thread that has one.
		uiHandler = new UiHandler(this);
	}

	@Override
	public void onClick(View v) {
		// Each click starts a new thread for the network call; results reach the list only through
		// uiHandler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				InputStream is = null;
				try {
					is = context.getAssets().open(ConstantUtil.getBKSFile(context));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If the asset could not be opened, the thread ends without sending any message.
				if (is != null) {
					// Takes the first entry of the default adapter array for the saved site ID.
					MessengerAdapter adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(context, SharedPreferenceUtil.getInstance(context).getSiteID())[0], is, context.getString(R.string.passwd), false);
					try {
						HttpResult result = adapter.deleteAccount(((Account) accountListAdapter.getItem(position)).getName());
						CommonOperationUtil.log(TAG, result.getServerStatus().toString());
						if (result.getServerStatus() == ServerStatus.SUCCESS) {
							// The response data is parsed into a new Accounts list, which the
							// handler installs on the adapter.
							uiHandler.obtainMessage(UiHandler.DELETE_ACCOUNTS_SUCCESS, new Accounts(result.getData()).getList()).sendToTarget();
						} else {
							uiHandler.sendEmptyMessage(UiHandler.DELETE_ACCOUNTS_FAIL);
						}
					} catch (MissingParameterException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NoDataException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Static nested class that reaches the adapter through its explicit listener field.
	 */
	private static class UiHandler extends Handler {
		public static final int DELETE_ACCOUNTS_FAIL = 0;
		public static final int DELETE_ACCOUNTS_SUCCESS = 1;
		private AccountOnDeleteClickListener listener;

		public UiHandler(AccountOnDeleteClickListener listener) {
			this.listener = listener;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A failure status arrives here but changes nothing in the list.
			case DELETE_ACCOUNTS_FAIL:
				break;
			case DELETE_ACCOUNTS_SUCCESS:
				// The cast relies on the success message always carrying the list returned by
				// Accounts.getList.
				listener.accountListAdapter.setData((ArrayList<Account>) msg.obj);
				break;
			}
		}
	}
}
