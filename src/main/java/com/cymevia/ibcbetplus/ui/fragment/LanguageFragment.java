/*
 * Lists the available locales and, when a different one is picked, asks the server on a background
 * thread to change the locale, then fetches live sports and UI settings for it. onCreate builds
 * the MessengerAdapter and UiHandler, and onCreateView shows the list or, when the global UM flag
 * is set, the UM view. Results go to UiHandler on the main thread, which refreshes tab titles and
 * the parent SettingFragment, switches online or offline mode, shows toasts and hides the progress
 * dialog opened in onItemClick. Picking the current locale just navigates back.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.os.Build;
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
import com.cymevia.ibcbetplus.ui.adapter.LanguageAdapter;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.LocaleBean;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.bean.TransMap;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Language Fragment
 *
 */
public class LanguageFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private final String TAG = "LanguageFragment";
	private UiHandler uiHandler ;
	private TextView text;
	private TextView offLine;
	private Button back;
	private ListView languageList;
	private MessengerAdapter adapter = null;
	/**
	 * onSaveInstanceState clears this so the next onResume skips announcing this fragment as
	 * current once; that onResume then sets it back to true.
	 */
	private boolean fSetCurrentFragment = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Opens the asset named by ConstantUtil.getBKSFile and builds the adapter from the first
	    // default adapter entry for the stored site ID. setIdentifier then tags requests with the
	    // site, registration ID, resolution and version.
	    try {
	        InputStream is = 
	        		getActivity().getAssets().open(ConstantUtil.getBKSFile(getActivity()));
	        adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(getActivity(),
	        		SharedPreferenceUtil.getInstance(getActivity()).getSiteID())[0], 
	        		is, getString(R.string.passwd), false);
	        adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()), "YOUR_APP_KEY",
	        		SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId(),
	    			 ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		// Created on the main thread, so the no-argument Handler constructor binds its messages to
		// the main looper.
		uiHandler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		//Check if there has a um response for user
		if(!ConstantUtil.isUM()){
			v = inflater.inflate(R.layout.language_fragment, null);
			initView(v);
			setEvent(v);
		} else {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		}
		return v;
	}

	private void setEvent(View v) {
		back.setOnClickListener(this);
		languageList.setOnItemClickListener(this);
	}

	private void initView(View v) {
		text = (TextView) v.findViewById(R.id.title);
		text.setText(ConstantUtil.getTransString(getActivity(), 
				getString(R.string.setting_language)));
		offLine = (TextView) v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(), getActivity()
				.getString(R.string.btn_offline)));
		back = (Button) v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		languageList = (ListView) v.findViewById(R.id.language_list);
		// Rows come from ConstantUtil.getLocales. Offline or without a network, the list is
		// disabled, so no item click can start a request.
		languageList.setAdapter(new LanguageAdapter(getActivity(), 
				ConstantUtil.getLocales(getActivity())));
		if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.GONE);
			languageList.setEnabled(true);
		} else {
			offLine.setVisibility(View.VISIBLE);
			languageList.setEnabled(false);
		}
	}

	/**
	 * Only the back button is registered here, and it delegates to MainActivity.onBackPressed.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			((MainActivity) getActivity()).onBackPressed();
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row's LocaleBean key is compared with the current setting. Example: with key
		// A stored, tapping row A goes straight back with no request, while tapping row B shows
		// progress and starts the worker thread.
		final LocaleBean locale = (LocaleBean) parent.getAdapter().getItem(
				position);
		if (!ConstantUtil.getSettings(getActivity()).getLocale()
				.equals(locale.getLocaleKey())) {
			CommonOperationUtil.showProgress(getActivity());
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// The update request carries the app version name, the Android release
						// string and the chosen locale key.
						SettingParam uiSettingRequest = new SettingParam();
						uiSettingRequest.setAppVerion(ConstantUtil.getAppVersionName(getActivity()));
						uiSettingRequest.setDeviceVersion(android.os.Build.VERSION.RELEASE);
						uiSettingRequest.setLocale(locale.getLocaleKey());
						HttpResult result = adapter.updateSettings(uiSettingRequest);
						// Sports and UI settings are fetched only after the server accepts the new
						// locale. SET_ONLINE is posted first, and UiHandler leaves the progress
						// dialog up for it.
						if(result.getServerStatus() == ServerStatus.SUCCESS){
							uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
							// The sports fetch has its own catch, so a MissingParameterException
							// or NoDataException there is only printed and the UI-settings request
							// still runs. Sports are saved only when the status is success and
							// data is present.
							try {
								result = adapter.listLiveSports(locale.getLocaleKey());
								if(result.getServerStatus() == ServerStatus.SUCCESS) {
									if (result.getData() != null)
										SharedPreferenceUtil.getInstance(
												getActivity()).saveSports(result.getData().toString());
								}
							} catch (MissingParameterException e) {
								e.printStackTrace();
							} catch (NoDataException e) {
								e.printStackTrace();
							}
							result = adapter.getUISettings(locale.getLocaleKey());
							if(result.getServerStatus() == ServerStatus.SUCCESS) {
								// On success the translation map, the saved UI settings, the
								// in-memory locale and the two stored locale entries are all
								// updated before UPDATE_UI_SETTINGS is posted, so the refreshes it
								// triggers read the new language.
								ConstantUtil.setTransMap((TreeMap<String, String>)new TransMap(result.getData()).getTransMap());
								SharedPreferenceUtil.getInstance(getActivity())
										.saveUiSettings(result.getData().toString());
								ConstantUtil.getSettings(getActivity()).setLocale(
										locale.getLocaleKey());
								SharedPreferenceUtil.getInstance(getActivity())
										.saveSingleSettings("locale", locale.getLocaleKey());
								SharedPreferenceUtil.getInstance(getActivity()).saveLocale(locale.getLocaleKey());
								uiHandler.sendEmptyMessage(UiHandler.UPDATE_UI_SETTINGS);
							} else if(result.getServerStatus() == ServerStatus.SERVER_UM){
								ConstantUtil.setUM(true);
								if(result.getData() != null)
									ConstantUtil.getUMData().parse(result.getData());
								uiHandler.sendEmptyMessage(UiHandler.UM);
							} else if(result.getServerStatus() == ServerStatus.SERVER_ERROR) {
								uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
							} else if(result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
								uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
							} else{
								uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, 
										result.getContent()).sendToTarget();
							}
						} else if(result.getServerStatus() == ServerStatus.SERVER_UM){
							ConstantUtil.setUM(true);
							if(result.getData() != null)
								ConstantUtil.getUMData().parse(result.getData());
							uiHandler.sendEmptyMessage(UiHandler.UM);
						} else if(result.getServerStatus() == ServerStatus.SERVER_ERROR) {
							uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
						} else if(result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
							uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
						} else{
							uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, 
									result.getContent()).sendToTarget();
						}
					} catch (NoDataException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, 
								e.getMessage()).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, 
								e.getMessage()).sendToTarget();
					}
				}
			};
			thread.start();
		} else {
			((MainActivity) getActivity()).onBackPressed();
		}
	}
	
	/**
	 * Re-runs initView on the existing view to reapply translations, the locale list and the
	 * online or offline state; listeners stay attached to the same view objects.
	 */
	public void refresh() {
		initView(getView());
	}
	
	/**
	 * Static, with an explicit fragment reference that every case reads the fragment's activity
	 * and fragment manager through.
	 */
	private static class UiHandler extends Handler{
		
		public static final int UPDATE_UI_SETTINGS = 0;
		public static final int TOAST_TIME_OUT_MESSAGE = 2;
		public static final int TOAST_SYSTEM_ERROR_MESSAGE = 3;
		public static final int UM = 4;
		public static final int SET_OFFLINE = 5;
		public static final int SET_ONLINE = 6;
		public static final int SET_CURRENT_FRAGMENT = 7;
		
		private LanguageFragment languageFragment;
		
		public UiHandler(LanguageFragment languageFragment){
			this.languageFragment = languageFragment;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(languageFragment.getActivity() != null){
				switch (msg.what) {
				// Tab titles and, if MainActivity has a parent fragment, that fragment cast to
				// SettingFragment are refreshed before navigating back, so the previous screen
				// shows the new language.
				case UPDATE_UI_SETTINGS:
					((MainActivity) languageFragment.getActivity()).setTabTitles();
					if (((MainActivity) languageFragment.getActivity())
							.getParentFragment() != null)
						((SettingFragment) ((MainActivity) languageFragment.getActivity())
								.getParentFragment()).refresh();
					((MainActivity) languageFragment.getActivity()).onBackPressed();
					break;
				case TOAST_TIME_OUT_MESSAGE:
					Toast.makeText(languageFragment.getActivity(), 
							ConstantUtil.getTransString(languageFragment.getActivity(),
									languageFragment.getString(R.string.msg_fetchfail)), 
									Toast.LENGTH_LONG).show();
					break;
				case TOAST_SYSTEM_ERROR_MESSAGE:
					// With showErrorMessage set, the raw message is shown, or nothing if it is
					// null; otherwise a generic translated exception text is shown.
					if(ConstantUtil.showErrorMessage) {
						if(msg.obj != null)
							Toast.makeText(languageFragment.getActivity(), msg.obj.toString(),
									Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(languageFragment.getActivity(), 
								ConstantUtil.getTransString(languageFragment.getActivity(),
										languageFragment.getString(R.string.msg_exception)), 
										Toast.LENGTH_LONG).show();
					}
					break;
				// UM replaces the content area with a new SettingFragment and clears the back
				// stack.
				case UM:
					SettingFragment settingFragment = new SettingFragment();
					languageFragment.getFragmentManager().beginTransaction()
							.replace(R.id.realtabcontent, settingFragment,"SettingFragment").commit();
					((MainActivity) languageFragment.getActivity()).clearAllBackStack();
					break;
				case SET_OFFLINE:
					if(languageFragment.getActivity() != null)
						((MainActivity) languageFragment.getActivity()).setOfflineMode();
					break;
				case SET_ONLINE:
					if (languageFragment.getActivity() != null)
						((MainActivity) languageFragment.getActivity()).setOnlineMode();
					break;
				case SET_CURRENT_FRAGMENT:
					((MainActivity) languageFragment.getActivity()).setCurrentFragment(languageFragment);
					break;
				}
				// SET_ONLINE is excluded because on success it is posted while the sports and
				// UI-settings requests are still running; the later result message hides the
				// dialog. Messages dropped for a detached fragment never reach this line.
				if(msg.what != SET_CURRENT_FRAGMENT && msg.what != SET_ONLINE)
					CommonOperationUtil.hideProgress();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting defers setCurrentFragment until after onResume returns. Example: after
		// onSaveInstanceState the flag is false, so the next onResume only resets it to true, and
		// the one after that posts again.
		if(fSetCurrentFragment){
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
		} else {
			fSetCurrentFragment = true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fSetCurrentFragment = false ;
	}
}
