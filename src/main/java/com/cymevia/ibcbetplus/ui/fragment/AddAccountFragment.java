/*
 * Lets the user add an account: onCreate builds a MessengerAdapter, and the form enables submit
 * only when both username and password hold non-blank text. Submit calls addAccount on a worker
 * thread, which turns each server status into one or more message codes posted to UiHandler.
 * UiHandler runs them on the main thread, switching MainActivity between online and offline mode,
 * updating tab badges, navigating back or showing a translated toast. The progress indicator shown
 * at submit is hidden by the handler once a message is handled. onResume and onSaveInstanceState
 * share one flag that decides whether this fragment is reported as current.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * One instance serves as the click listener for both buttons and as the text watcher for both
 * fields.
 */
public class AddAccountFragment extends Fragment implements View.OnClickListener,
		TextWatcher {
	private static String TAG = "AddAccountFragment";
	private TextView title;
	private TextView offLine;
	private Button back;
	private Button submit;
	private EditText account;
	private EditText password;
	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper and its
	 * handleMessage runs there even when the worker thread posts to it.
	 */
	private UiHandler uiHandler;
	/**
	 * Stays null when opening the asset throws IOException.
	 */
	private MessengerAdapter adapter = null;
	/**
	 * Assigned only once the delayed focus runnable has run with an attached activity, which is
	 * why onClick checks it for null.
	 */
	private InputMethodManager imm;

	/**
	 * fSetCurrentFragment is cleared once the instance state was saved, so the
	 * next onResume skips setting the current fragment one time
	 */
	private boolean fSetCurrentFragment = true;

	/**
	 * Opens the asset named by ConstantUtil.getBKSFile. It builds the adapter from the first entry
	 * of the default adapter array for the stored site ID, that stream and the passwd string, then
	 * attaches site ID, registration ID, resolution and SVN_VERSION as the identifier.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputStream is;
		try {

			is = getActivity().getAssets().open(
					ConstantUtil.getBKSFile(getActivity()));
			adapter = MessengerAdapter.getAdapter(ConstantUtil
					.getDefaultAdapter(getActivity(), SharedPreferenceUtil
							.getInstance(getActivity()).getSiteID())[0], is,
					getString(R.string.passwd), false);
			adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()),
					"API_KEY_PLACEHOLDER",
					SharedPreferenceUtil.getInstance(getActivity())
							.getRegistrationId(),
					ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);

		} catch (IOException e) {
			// The exception is only logged; onCreate goes on and still creates the handler.
			e.printStackTrace();
		}
		uiHandler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		// When the UM flag is set, the shared view from CommonOperationUtil replaces the form; in
		// that branch initView and setEvent never run, so the view fields stay unset.
		if (!ConstantUtil.isUM()) {
			v = inflater.inflate(R.layout.add_account_fragment, null);
			initView(v);
			setEvent(v);
		} else {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		}
		return v;
	}

	/**
	 * Uses the fields assigned in initView, so it must run after it.
	 */
	private void setEvent(View v) {
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		account.addTextChangedListener(this);
		password.addTextChangedListener(this);

	}

	/**
	 * Looks up each view, applies translated texts through getTransString, and sets field state
	 * from network and offline mode; refresh calls it again to reapply them.
	 */
	private void initView(final View v) {
		title = (TextView) v.findViewById(R.id.title);
		title.setText(ConstantUtil.getTransString(getActivity(),
				getString(R.string.account_new)));
		offLine = (TextView) v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(),
				getString(R.string.btn_offline)));
		back = (Button) v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		submit = (Button) v.findViewById(R.id.submit);
		submit.setText(ConstantUtil.getTransString(getActivity(),
				getString(R.string.btn_submit)));
		// Submit starts disabled; only afterTextChanged turns it on.
		submit.setEnabled(false);
		account = (EditText) v.findViewById(R.id.account);
		account.setHint((ConstantUtil.getTransString(getActivity(),
				getString(R.string.account_username))));
		// After 200 ms the username field takes focus and the soft keyboard opens; the null check
		// skips this if the fragment has been detached in the meantime.
		account.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					account.requestFocusFromTouch();
					imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(account, 0);
				}
			}
		}, 200);

		password = (EditText) v.findViewById(R.id.password);
		password.setHint((ConstantUtil.getTransString(getActivity(),
				getString(R.string.account_password))));

		// With no network or in offline mode, the offline banner shows and both fields and submit
		// are disabled, so no request can start.
		if (!ConstantUtil.isNetworkAvailable(getActivity())
				|| ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.VISIBLE);
			account.setEnabled(false);
			password.setEnabled(false);
			submit.setEnabled(false);
		} else {
			offLine.setVisibility(View.GONE);
			account.setEnabled(true);
			password.setEnabled(true);
			// Even online, submit stays off until the text watcher sees both fields filled.
			submit.setEnabled(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for any click, before the button is identified.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(account.getWindowToken(), 0);
		}
		switch (v.getId()) {
		case R.id.submit:
			// The progress indicator stays up until UiHandler handles a reply message, and the
			// network call runs off the main thread.
			CommonOperationUtil.showProgress(getActivity());
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						HttpResult result = adapter
								.addAccount(
										account.getText().toString(),
										password.getText().toString(),
										SharedPreferenceUtil.getInstance(
												getActivity()).getLocale());
						// For the account error codes below and for SERVER_UM, SET_ONLINE is
						// posted first, so online mode is set before the specific message is
						// handled on the same queue.
						if (result.getServerStatus() == ServerStatus.SUCCESS) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							// The accounts are saved to preferences and cached in ConstantUtil
							// before the message is sent, so the handler and later screens see the
							// same list.
							Message msg = uiHandler.obtainMessage();
							msg.what = UiHandler.ADD_ACCUOUNT_SUCCESS;
							Accounts accounts = new Accounts(result.getData());
							msg.obj = accounts;
							SharedPreferenceUtil.getInstance(getActivity())
									.saveAccounts(result.getData().toString());
							ConstantUtil.setAccounts(accounts);
							msg.sendToTarget();
						} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							ConstantUtil.setUM(true);
							if (result.getData() != null)
								ConstantUtil.getUMData()
										.parse(result.getData());
							uiHandler.sendEmptyMessage(UiHandler.UM);
						} else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
							uiHandler
									.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
						} else if (result.getServerStatus() == ServerStatus.ACCOUNT_PASSWORD_ERROR) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ACCOUNT_PASSWORD_ERROR);
						} else if (result.getServerStatus() == ServerStatus.ACCOUNT_CLOSED) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ACCOUNT_CLOSED);
						} else if (result.getServerStatus() == ServerStatus.ACCOUNT_SUSPENDED) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ACCOUNT_SUSPENDED);
						} else if (result.getServerStatus() == ServerStatus.ACCOUNT_CONFLICT) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ACCOUNT_CONFLICT);
						} else if (result.getServerStatus() == ServerStatus.ERROR_DEPOSIT) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ERROR_DEPOSIT);
						} else if (result.getServerStatus() == ServerStatus.ACCOUNT_WRONG_DOMAIN) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_ONLINE);
							uiHandler
									.sendEmptyMessage(UiHandler.ACCOUNT_WRONG_DOMAIN);
						} else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
							uiHandler
									.sendEmptyMessage(UiHandler.SET_OFFLINE);
						} else {
							// Any other status passes the reply content as the toast text.
							uiHandler
									.obtainMessage(
											UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
											result.getContent()).sendToTarget();
						}
					} catch (MissingParameterException e) {
						// Each of the three exceptions posts its message to the same system error
						// toast, which also hides the progress indicator.
						e.printStackTrace();
						uiHandler
								.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										e.getMessage()).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler
								.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										e.getMessage()).sendToTarget();
					} catch (NoDataException e) {
						e.printStackTrace();
						uiHandler
								.obtainMessage(
										UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
										e.getMessage()).sendToTarget();
					}
				};
			}.start();
			break;

		case R.id.back:
			((MainActivity) getActivity()).onBackPressed();
			break;
		}
	}

	/**
	 * Static, holding the fragment as a plain field; every case runs only while the fragment has
	 * an activity, and messages arriving after detach are dropped, including the progress hide.
	 */
	private static class UiHandler extends Handler {
		// /新增帳號成功
		public static final int ADD_ACCUOUNT_SUCCESS = 1;
		// // 新增帳號失敗
		public static final int ADD_ACCUOUNT_FAIL = 2;
		public static final int TOAST_TIME_OUT_MESSAGE = 3;
		public static final int TOAST_SYSTEM_ERROR_MESSAGE = 4;
		public static final int UM = 5;
		public static final int ACCOUNT_PASSWORD_ERROR = 6;
		public static final int ACCOUNT_CLOSED = 7;
		public static final int ACCOUNT_SUSPENDED = 8;
		public static final int ACCOUNT_CONFLICT = 9;
		public static final int ACCOUNT_WRONG_DOMAIN = 10;
		public static final int SET_OFFLINE = 11;
		public static final int SET_ONLINE = 12;
		public static final int SET_CURRENT_FRAGMENT = 13;
		public static final int ERROR_DEPOSIT = 14;
		/**
		 * Holds the list from the last successful add.
		 */
		Accounts accounts;

		private AddAccountFragment addAccountFragment;

		public UiHandler(AddAccountFragment fragment) {
			addAccountFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (addAccountFragment.getActivity() != null) {
				switch (msg.what) {
				// Notifies the AccountFragment parent if MainActivity has one, clears the
				// no-account state, and sets badges from calculateMatches and calculateMessages.
				// It then pops back to the previous screen.
				case ADD_ACCUOUNT_SUCCESS:
					accounts = (Accounts) msg.obj;
					if (((MainActivity) addAccountFragment
							.getActivity()).getParentFragment() != null)
						((AccountFragment) ((MainActivity) addAccountFragment
								.getActivity()).getParentFragment())
								.notifyDataChange(accounts);

					((MainActivity) addAccountFragment.getActivity())
							.setNoAccount(false);
					((MainActivity) addAccountFragment.getActivity())
							.setTabBadges(
									ConstantUtil.calculateMatches(accounts),
									ConstantUtil.calculateMessages(accounts));
					((MainActivity) addAccountFragment.getActivity())
							.onBackPressed();
					break;

				case ADD_ACCUOUNT_FAIL:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_wrongdomain)),
							Toast.LENGTH_LONG).show();
					break;

				case TOAST_TIME_OUT_MESSAGE:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_fetchfail)),
							Toast.LENGTH_LONG).show();
					break;

				case TOAST_SYSTEM_ERROR_MESSAGE:
					// With showErrorMessage true, the raw text is shown, and only if one was sent;
					// otherwise a generic translated msg_exception is shown.
					if (ConstantUtil.showErrorMessage) {
						if (msg.obj != null) {
							Toast.makeText(addAccountFragment.getActivity(),
									msg.obj.toString(), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(
								addAccountFragment.getActivity(),
								ConstantUtil
										.getTransString(
												addAccountFragment
														.getActivity(),
												addAccountFragment
														.getString(R.string.msg_exception)),
								Toast.LENGTH_LONG).show();
					}
					break;

				// Replaces the tab content with a fresh AccountFragment tagged "AccountFragment"
				// and then clears the whole back stack.
				case UM:
					addAccountFragment
							.getFragmentManager()
							.beginTransaction()
							.replace(R.id.realtabcontent,
									new AccountFragment(), "AccountFragment")
							.commit();
					((MainActivity) addAccountFragment.getActivity())
							.clearAllBackStack();
					break;

				case ACCOUNT_PASSWORD_ERROR:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_userincorrect)),
							Toast.LENGTH_LONG).show();
					break;

				case ACCOUNT_CLOSED:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_accountclose)),
							Toast.LENGTH_LONG).show();
					break;

				case ACCOUNT_SUSPENDED:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil
									.getTransString(
											addAccountFragment.getActivity(),
											addAccountFragment
													.getString(R.string.msg_suspendaccount)),
							Toast.LENGTH_LONG).show();
					break;

				case ACCOUNT_CONFLICT:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_accountexists)),
							Toast.LENGTH_LONG).show();
					break;
				case ACCOUNT_WRONG_DOMAIN:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.msg_wrongdomain)),
							Toast.LENGTH_LONG).show();
					break;
				case SET_OFFLINE:

					if (addAccountFragment.getActivity() != null) {
						((MainActivity) addAccountFragment.getActivity())
								.setOfflineMode();
					}
					break;
				case SET_ONLINE:

					if (addAccountFragment.getActivity() != null) {
						((MainActivity) addAccountFragment.getActivity())
								.setOnlineMode();
					}
					break;
				case SET_CURRENT_FRAGMENT:
					((MainActivity) addAccountFragment.getActivity())
							.setCurrentFragment(addAccountFragment);
					break;
				case ERROR_DEPOSIT:
					Toast.makeText(
							addAccountFragment.getActivity(),
							ConstantUtil.getTransString(
									addAccountFragment.getActivity(),
									addAccountFragment
											.getString(R.string.error_Deposit_Action)),
							Toast.LENGTH_LONG).show();
					break;
				}
				// SET_CURRENT_FRAGMENT comes from onResume, not from a request, so it leaves the
				// indicator alone. For example, a success posts SET_ONLINE then
				// ADD_ACCUOUNT_SUCCESS, and each of them hides it.
				if (msg.what != SET_CURRENT_FRAGMENT)
					CommonOperationUtil.hideProgress();
			}
		}
	}

	// TextWatcher
	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are trimmed, so text of only spaces, such as "  ", counts as empty and keeps
		// submit disabled.
		if (account.getText().toString().trim().length() > 0
				&& password.getText().toString().trim().length() > 0) {
			submit.setEnabled(true);
		} else {
			submit.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int after) {

	}

	/**
	 * Reapplies translated texts and the online or offline state to the current view; needs the
	 * form layout, so it relies on the non-UM branch having run.
	 */
	public void refresh() {
		initView(getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The report is posted rather than made directly, so MainActivity gets it after this
		// resume returns, on the main loop.
		if (fSetCurrentFragment) {
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT)
					.sendToTarget();
		} else {
			// Consumes the flag left by onSaveInstanceState, so exactly one resume is skipped.
			fSetCurrentFragment = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Cleared after the state is saved; the next onResume reads it and sets it back.
		fSetCurrentFragment = false;
	}
}
