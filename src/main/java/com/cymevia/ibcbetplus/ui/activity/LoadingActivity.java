/*
 * Acts as the startup screen. It records display metrics, registers the device for push messages
 * with Google Cloud Messaging and with the backend, loads server or cached configuration, and then
 * hands off to the next screen. Control runs from onCreate to onResume, then into
 * checkPlayServices and registerGCM. registerGCM either starts the registerInBackground task or
 * calls loadInitialData directly, and a successful registration also ends in loadInitialData.
 * loadInitialData fetches data on a worker thread and signals UiHandler, which opens MainActivity
 * or PasscodeActivity and finishes this activity. The adapter, certificate stream and GCM client
 * are shared fields, and results go into SharedPreferenceUtil and static ConstantUtil state for
 * later screens.
 */
package com.cymevia.ibcbetplus.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.services.AlertService;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.bean.DomainBean;
import tw.cymevia.atlas.bean.InitializeParam;
import tw.cymevia.atlas.bean.Locales;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.bean.Settings;
import tw.cymevia.atlas.bean.TransMap;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Each onResume repeats the Play Services check and the registration, so returning to this
 * activity before it finishes starts another registration round.
 */
public class LoadingActivity extends Activity {
	private final String TAG = "LoadingActivity";
	/**
	 * Intent extras captured in onCreate; UiHandler copies them into the intent for the next
	 * screen when they are not null.
	 */
	private Bundle bundle;
	/**
	 * Certificate asset stream, opened once in onCreate and passed to every MessengerAdapter built
	 * here. It stays null if the asset cannot be opened, and null is then passed on.
	 */
	private InputStream is;
	/**
	 * sendRegistrationIdToBackend sets this to an adapter identified by the newly issued id, and
	 * loadInitialData replaces it with one identified by the saved id, so its identity depends on
	 * which step ran last.
	 */
	private MessengerAdapter adapter;
	/**
	 * Created on the main thread in onCreate, so messages sent from the loading thread are handled
	 * on the main thread, where activities can be started.
	 */
	private UiHandler uiHandler;
	/**
	 * Set in registerGCM; the background task fetches it again only if it is still null.
	 */
	private GoogleCloudMessaging gcm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A static dialog left open by AlertService is cancelled so it does not sit over the
		// loading screen.
		if (AlertService.g_dialog != null) {
			AlertService.g_dialog.cancel();
		}
		// Density and resolution are stored both in ConstantUtil and in preferences before the
		// layout is set, so later screens can read them.
		float density = getResources().getDisplayMetrics().density;
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		ConstantUtil.setDensity(d,density);
		SharedPreferenceUtil.getInstance(this).saveDensity(density);
		SharedPreferenceUtil.getInstance(this).saveResolution(
				ConstantUtil.getResolution(this));
		CommonOperationUtil.log(TAG,
				"width:" + d.getWidth() + " height:" + d.getHeight());
		setContentView(R.layout.activity_loading);
		// Runs before the certificate asset is chosen and before any adapter is built.
		ConstantUtil
				.initialTestSiteData(this, ConstantUtil.type, ConstantUtil.site_id);
		// 取得BKS憑證
		try {
			is = getAssets().open(ConstantUtil.getBKSFile(this));
		} catch (IOException e1) {
			// A failed open is only logged, and the activity continues with a null stream.
			e1.printStackTrace();
		}
		bundle = this.getIntent().getExtras();
		uiHandler = new UiHandler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

	@Override
	protected void onResume() {
		// Registration runs on every resume rather than once in onCreate, so it runs again after
		// the user comes back from the Play Services error dialog.
		super.onResume();
		// 檢查GCM service 是否可用
		if (checkPlayServices()) {
			// 向GCM 註冊
			registerGCM();
		}
	}

	// 載入初始資料
	private void loadInitialData() {
		CommonOperationUtil.log(TAG, SharedPreferenceUtil.getInstance(this)
				.getRegistrationId());
		// The adapter is identified with the registration id already saved by the registration
		// task, not a newly issued one, so every request in this method is sent under the stored
		// token.
		adapter = MessengerAdapter
				.getAdapter(
						ConstantUtil.getDefaultAdapter(this, ConstantUtil.site_id)[0],
						is, getString(R.string.passwd), false);
		adapter.setIdentifier(ConstantUtil.getSiteID(this), "YOUR_API_KEY",
				SharedPreferenceUtil.getInstance(this).getRegistrationId(),
				ConstantUtil.getResolution(this), ConstantUtil.SVN_VERSION);
		// With a network, all requests run on a plain worker thread and only the final UI-text
		// step signals uiHandler. Without one, cached preferences are parsed on the main thread,
		// and the user chooses between closing and offline mode.
		if (ConstantUtil.isNetworkAvailable(this)) {
			// Each fetch below sits in its own try block, so a failure in one step is logged and
			// the next still runs. The locale settled in the early steps is the one used for the
			// UI text request at the end.
			new Thread() {
				public void run() {
					// 取得domain list
					String locale = SharedPreferenceUtil.getInstance(
							LoadingActivity.this).getLocale();
					try {
						HttpResult resultDomains = adapter.getDomainList();
						// Domain lists are saved only when the server succeeds with data;
						// otherwise the previously saved lists stay as they are, with no fallback
						// parsing.
						if (resultDomains.getServerStatus() == ServerStatus.SUCCESS
								&& resultDomains.getData() != null) {
							DomainBean domain = new DomainBean();
							domain.parse(resultDomains.getData());
							CommonOperationUtil.log(
									TAG,
									domain.getAdapter() + "XXX"
											+ domain.getPlay());
							// 將domain 分別存下
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).saveAdapterDomainList(
									domain.getAdapter());
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).savePlayDomainList(
									domain.getPlay());
						}
					} catch (NoDataException e1) {
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 語系是否有值
					if (locale.equals("")) {
						try {
							// 語系為空取deivce
							locale = SharedPreferenceUtil.getInstance(
									LoadingActivity.this).getDeviceLocale();
							CommonOperationUtil.log(TAG, "device locale:"
									+ locale);
							SettingParam param = new SettingParam();
							param.setLocale(locale);
							param.setAppVerion(ConstantUtil
									.getAppVersionName(LoadingActivity.this));
							param.setDeviceVersion(Build.VERSION.RELEASE);
							HttpResult settings = adapter
									.updateSettings(param);
							// The locale is saved only on SUCCESS, so with any other status the
							// next launch repeats this update. SERVER_UM sets the maintenance flag
							// and parses its data when present.
							if (settings.getServerStatus() == ServerStatus.SUCCESS) {
								SharedPreferenceUtil
										.getInstance(LoadingActivity.this)
										.saveLocale(locale);
							} else if (settings.getServerStatus() == ServerStatus.SERVER_UM) {
								ConstantUtil.setUM(true);
								if (settings.getData() != null) {
									ConstantUtil.getUMData().parse(
											settings.getData());
								}
							}
						} catch (NoDataException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						// 取得locale list
						HttpResult resultLocale = adapter.getUILocales();
						// On server success the raw JSON is cached and then parsed. Otherwise the
						// cached string is parsed; if it cannot be parsed, a JSONException is
						// caught below and setLocales is skipped for this run.
						if (resultLocale.getServerStatus() == ServerStatus.SUCCESS
								&& resultLocale.getData() != null) {
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).saveLocaleList(
									resultLocale.getData().toString());
							Locales localeList = new Locales(
									resultLocale.getData());
							ConstantUtil.setLocales(localeList.getList());
						} else {
							Locales localeList = new Locales(new JSONObject(
									SharedPreferenceUtil.getInstance(
											LoadingActivity.this)
											.getLocaleList()));
							ConstantUtil.setLocales(localeList.getList());
						}
					} catch (NoDataException e1) {
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// get site settings
						HttpResult resultSettings = adapter.getSettings();
						// Same pattern as the locale list: live settings replace the cache, and
						// any other outcome falls back to parsing the cached settings string.
						if (resultSettings.getServerStatus() == ServerStatus.SUCCESS
								&& resultSettings.getData() != null) {
							Settings settings = new Settings();
							settings.parse(resultSettings.getData());
							ConstantUtil.setSettings(settings);
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).saveAllSettings(
									resultSettings.getData().toString());
						} else {
							Settings settings = new Settings();
							settings.parse(new JSONObject(
									SharedPreferenceUtil.getInstance(
											LoadingActivity.this).getSettings()));
							ConstantUtil.setSettings(settings);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NoDataException e) {
						e.printStackTrace();
					}
					try {
						// 取得帳戶資料
						HttpResult accountsResult = adapter.listAccounts();
						// Accounts have no cached fallback here; on failure setAccounts is not
						// called, so ConstantUtil keeps whatever accounts it already held.
						if (accountsResult.getServerStatus() == ServerStatus.SUCCESS
								&& accountsResult.getData() != null) {
							Accounts accountsInfo = new Accounts(
									accountsResult.getData());
							ConstantUtil.setAccounts(accountsInfo);
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).saveAccounts(
									accountsResult.getData().toString());
						}
					} catch (NoDataException e1) {
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// 取得UI 文字語系檔
						HttpResult uiSettings = adapter.getUISettings(locale);
						// This step decides the message. Live or cached UI text that parses sends
						// LOAD_UI_SETTINGS_SUCCESS. A cache that cannot be parsed, or a
						// NoDataException from the request, sends LOAD_UI_SETTINGS_FAIL.
						if (uiSettings.getServerStatus() == ServerStatus.SUCCESS
								&& uiSettings.getData() != null) {
							ConstantUtil.setTransMap((TreeMap<String, String>) (new TransMap(
									uiSettings.getData()).getTransMap()));
							uiHandler
									.sendEmptyMessage(UiHandler.LOAD_UI_SETTINGS_SUCCESS);
							SharedPreferenceUtil.getInstance(
									LoadingActivity.this).saveUiSettings(
									uiSettings.getData().toString());
						} else {
							// A server error with a readable cache still counts as success, so the
							// next screen opens with the previously saved UI text.
							String localSettings = SharedPreferenceUtil
									.getInstance(LoadingActivity.this)
									.getUiSettings();
							try {
								ConstantUtil
										.setTransMap((TreeMap<String, String>) (new TransMap(
												new JSONObject(localSettings))
												.getTransMap()));
								uiHandler
										.sendEmptyMessage(UiHandler.LOAD_UI_SETTINGS_SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
								uiHandler
										.sendEmptyMessage(UiHandler.LOAD_UI_SETTINGS_FAIL);
							}
						}
					} catch (NoDataException e1) {
						e1.printStackTrace();
						uiHandler
								.sendEmptyMessage(UiHandler.LOAD_UI_SETTINGS_FAIL);
					}
				}
			}.start();
		} else {
			// 網路無法連接時，取本地資料
			try {
				// load UI settings
				String localSettings = SharedPreferenceUtil.getInstance(this)
						.getUiSettings();
				// A JSONException in any of the three cached parses skips the later ones: for
				// example, a bad UI-text cache leaves both settings and locales unset. The dialog
				// below is still shown.
				ConstantUtil
						.setTransMap((TreeMap<String, String>) (new TransMap(
								new JSONObject(localSettings))).getTransMap());
				// load site settings
				Settings settings = new Settings();
				settings.parse(new JSONObject(SharedPreferenceUtil.getInstance(
						this).getSettings()));
				ConstantUtil.setSettings(settings);
				Locales localeList = new Locales(new JSONObject(
						SharedPreferenceUtil.getInstance(this).getLocaleList()));
				ConstantUtil.setLocales(localeList.getList());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Not cancelable, so the user must either close the app or enter offline mode; only
			// the offline button lets startup continue.
			AlertDialog.Builder ad = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							ConstantUtil.getTransString(this,
									getString(R.string.msg_nonetwork)))
					.setMessage(
							ConstantUtil.getTransString(this,
									getString(R.string.msg_nonetworkdesc)))
					.setPositiveButton(
							ConstantUtil.getTransString(this,
									getString(R.string.btn_close)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(
							ConstantUtil.getTransString(this,
									getString(R.string.btn_offline)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Offline mode is set before the message is sent, so it is
									// already in place when the handler opens the next screen.
									ConstantUtil.setOfflineMode(true);
									uiHandler
											.sendEmptyMessage(UiHandler.LOAD_UI_SETTINGS_SUCCESS);
								}
							});
			AlertDialog dialog = ad.create();
			dialog.show();
		}
	}

	// 檢查GCM service 是否可啟用，如果無可啟用的service 則顯示警告不讓app 繼續
	public boolean checkPlayServices() {
		// Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the Play
		// Services dialog tagged with PLAY_SERVICES_RESOLUTION_REQUEST, and any other error shows
		// a dialog whose button finishes the activity. In both false cases, registration is
		// skipped for this resume.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						ConstantUtil.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Dialog updateDialog = new AlertDialog.Builder(this)
						.setTitle("Update Google Play Services")
						.setMessage(
								"This app won't run unless you update Google Play services.")
						.setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).create();
				updateDialog.show();
			}
			return false;
		}
		return true;
	}

	// GCM 註冊，如果沒有註冊則向GCM 註冊，如果有註冊資料，網路可用時重新註冊，否則直接載入資料
	public void registerGCM() {
		String regid = SharedPreferenceUtil.getInstance(this)
				.getRegistrationId();
		gcm = GoogleCloudMessaging.getInstance(this);
		// An empty saved id means registration has not completed on this device. It cannot proceed
		// offline, so both inner branches show a dialog that finishes the activity when there is
		// no network.
		if (regid.isEmpty()) {
			String oldDeviceToken = SharedPreferenceUtil.getInstance(this)
					.getOldDeviceToken();
			if (oldDeviceToken.isEmpty()) {
				// No old token either: the arguments (false, true) make the backend call delete
				// the device first and then send a plain initialize.
				if (ConstantUtil.isNetworkAvailable(this)) {
					registerInBackground(false, true);
				} else {
					AlertDialog ad = new AlertDialog.Builder(this)
							.setTitle("Warning")
							.setMessage(
									"You need network connection to register your app when fisrt time luanch this app.")
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).create();
					ad.show();
				}
			} else {
				// An old token exists: the arguments (true, false) make the backend call move that
				// token to the newly issued id through updateUUID.
				if (ConstantUtil.isNetworkAvailable(this)) {
					registerInBackground(true, false);
				} else {
					AlertDialog ad = new AlertDialog.Builder(this)
							.setTitle("Warning")
							.setMessage(
									"You need network connection to register your app when fisrt time luanch this app.")
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).create();
					ad.show();
				}
			}
		} else {
			// Already registered: with a network, the id is refreshed with (false, false);
			// offline, loading proceeds with the saved id.
			if(ConstantUtil.isNetworkAvailable(this)) {
				registerInBackground(false, false);
			}else {
				loadInitialData();
			}
		}
	}

	// 檢查註冊時的語系、系統版本或app 版本是否已變更
	private boolean isRegisterParamChange() {
		String registrationLang = SharedPreferenceUtil.getInstance(this)
				.getRegistrationLang();
		String registrationSDK = SharedPreferenceUtil.getInstance(this)
				.getRegistrationSDK();
		String registrationVersionName = SharedPreferenceUtil.getInstance(this)
				.getRegistrationVersionName();
		String locale = SharedPreferenceUtil.getInstance(this).getLocale();
		if (locale.equals("")) {
			locale = SharedPreferenceUtil.getInstance(this).getDeviceLocale();
		}
		if (!registrationLang.equals(locale)) {
			CommonOperationUtil.log(TAG, "isRegisterParamChange:"
					+ registrationLang + "=>" + locale);
			return true;
		} else if (!registrationSDK.equals("" + Build.VERSION.RELEASE)) {
			CommonOperationUtil.log(TAG, "isRegisterParamChange:"
					+ registrationSDK + "=>" + Build.VERSION.RELEASE);
			return true;
		} else if (!registrationVersionName.equals(ConstantUtil
				.getAppVersionName(this))) {
			CommonOperationUtil.log(TAG, "isRegisterParamChange:"
					+ registrationVersionName + "=>"
					+ ConstantUtil.getAppVersionName(this));
			return true;
		} else {
			return false;
		}
	}

	// 背景執行向GCM 註冊
	// 結果：1 成功、2 server 註冊失敗、3 server 維護中、4 GCM 註冊失敗
	private void registerInBackground(final boolean fUpdateRegID,
			final boolean fDeleteDevice) {
		// doInBackground runs on a worker thread and onPostExecute on the main thread. The execute
		// arguments arrive as params[0] for the update flag and params[1] for the delete flag.
		new AsyncTask<Boolean, Void, Integer>() {
			@Override
			protected Integer doInBackground(Boolean... params) {
				Integer nMsg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(LoadingActivity.this);
					}
					// gcm.register is a blocking network call, which is why this runs off the main
					// thread; an IOException from it maps to result 4.
					String regid = gcm.register(ConstantUtil.getSenderID());
					nMsg = sendRegistrationIdToBackend(params[0], params[1],
							regid);
					// Registration details are saved only after the backend accepts the new id, so
					// a failure or maintenance result leaves the previous id and parameters
					// stored. The saved locale, OS release and version name match the values sent
					// with initialize.
					if (nMsg == 1) {
						String locale = SharedPreferenceUtil.getInstance(
								LoadingActivity.this).getLocale();
						if (locale.equals("")) {
							locale = SharedPreferenceUtil.getInstance(
									LoadingActivity.this).getDeviceLocale();
						}
						SharedPreferenceUtil.getInstance(LoadingActivity.this)
								.saveRegistrationLang(locale);
						SharedPreferenceUtil
								.getInstance(LoadingActivity.this)
								.saveRegistrationSDK(
										"" + Build.VERSION.RELEASE);
						SharedPreferenceUtil.getInstance(LoadingActivity.this)
								.saveRegistrationVersionName(
										ConstantUtil
												.getAppVersionName(LoadingActivity.this));
						SharedPreferenceUtil.getInstance(LoadingActivity.this)
								.saveRegistrationId(regid);
						SharedPreferenceUtil
								.getInstance(LoadingActivity.this)
								.saveRegistrationVersion(
										ConstantUtil
												.getAppVersionCode(LoadingActivity.this));

					}
				} catch (IOException ex) {
					ex.printStackTrace();
					nMsg = 4;
				}
				return nMsg;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Result 1 continues loading; 2 and 4 show dialogs that finish the activity; 3
				// depends on whether an id from an earlier launch is saved.
				if (result == 1) {
					loadInitialData();
				} else if (result == 4) {
					Dialog errDialog = new AlertDialog.Builder(
							LoadingActivity.this)
							.setTitle("Info")
							.setMessage(
									"Register Google Play services fail. Please check network connection and try again.")
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).create();
					errDialog.show();
				} else if (result == 2) {
					Dialog errDialog = new AlertDialog.Builder(
							LoadingActivity.this)
							.setTitle("Info")
							.setMessage(
									"Unable to register to server. Please check your network connection and try again later.")
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).create();
					errDialog.show();
				} else if (result == 3) {
					// During maintenance, a device with no saved id replaces the layout with the
					// maintenance view and stops there. A device with an earlier id continues
					// loading with that id.
					if (SharedPreferenceUtil.getInstance(LoadingActivity.this)
							.getRegistrationId().isEmpty()) {
						View umView = CommonOperationUtil.getUMView(
								LoadingActivity.this, getLayoutInflater());
						LoadingActivity.this.setContentView(umView);
					} else {
						loadInitialData();
					}
				}
			}
		}.execute(fUpdateRegID, fDeleteDevice);
	}

	// 向server 註冊
	private Integer sendRegistrationIdToBackend(Boolean fUpdate,
			Boolean fDelete, String regid) {
		// Builds a fresh adapter identified by the new id, so initialize is sent under that token.
		// Returns 1 for success, 2 for a server failure or a NoDataException or JSONException, and
		// 3 for maintenance.
		adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(
				this, ConstantUtil.site_id)[0], is,
				getString(R.string.passwd), false);

		adapter.setIdentifier(ConstantUtil.getSiteID(this), "YOUR_API_KEY",
				regid, ConstantUtil.getResolution(this), ConstantUtil.SVN_VERSION);
		int nMsg = 0;
		// A deleteDevice failure is only logged; registration continues either way.
		if (fDelete) {
			try {
				adapter.deleteDevice("4120");
			} catch (NoDataException e) {
				e.printStackTrace();
			}
		}
		// Update path: call initialize, then on success switch the adapter's identity to the saved
		// id, or to the old device token when no id is saved, and ask the server to replace it
		// with the new id.
		if (fUpdate) {
			try {
				String locale = SharedPreferenceUtil.getInstance(this)
						.getLocale();
				if (locale.equals("")) {
					locale = SharedPreferenceUtil.getInstance(this)
							.getDeviceLocale();
				}
				InitializeParam param = new InitializeParam();
				param.setDeviceAppversion(ConstantUtil.getAppVersionName(this));
				param.setDeviceType(ConstantUtil.DEVICE_TYPE);
				param.setDeviceVersion("" + Build.VERSION.RELEASE);
				param.setLocale(locale);
				param.setSiteID(""
						+ ConstantUtil.getSiteID(this));
				CommonOperationUtil.log(TAG, "DeviceType:2" + " AppVersion:"
						+ ConstantUtil.getAppVersionName(this)
						+ " DeviceVersion:" + Build.VERSION.RELEASE
						+ " Language:" + locale);
				HttpResult result = adapter.initialize(param);
				if (result.getServerStatus() == ServerStatus.SUCCESS) {
					nMsg = 1;
				} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
					nMsg = 3;
				} else {
					nMsg = 2;
				}
				if (nMsg == 1) {
					String regidsteredId = SharedPreferenceUtil.getInstance(
							this).getRegistrationId();
					if (regidsteredId.isEmpty()) {
						regidsteredId = SharedPreferenceUtil.getInstance(this)
								.getOldDeviceToken();
					}
					adapter.setIdentifier(ConstantUtil.getSiteID(this),
							"YOUR_API_KEY", regidsteredId,
							ConstantUtil.getResolution(this),
							ConstantUtil.SVN_VERSION);
					CommonOperationUtil.log(TAG, "OLD TOKEN:" + regidsteredId);
					CommonOperationUtil.log(TAG, "NEW TOKEN:" + regid);
					result = adapter.updateUUID(regid, ""
							+ ConstantUtil.getSiteID(this));
					if (result.getServerStatus() == ServerStatus.SUCCESS) {
						nMsg = 1;
						// The old device token is cleared only after the server accepts the new
						// id. A failed attempt keeps the token and leaves no saved id, so
						// registerGCM takes this same path on the next launch.
						SharedPreferenceUtil.getInstance(this)
								.cleanOldDeviceToken();
					} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
						if (result.getData() != null) {
							ConstantUtil.getUMData().parse(result.getData());
						}
						nMsg = 3;
					} else {
						nMsg = 2;
					}
				}
			} catch (NoDataException e) {
				e.printStackTrace();
				nMsg = 2;
			} catch (JSONException e) {
				e.printStackTrace();
				nMsg = 2;
			}
		} else {
			// Plain path: call initialize under the new id, and call updateUUID only when a
			// different id was already saved. Example: with saved id A and new id B, the identity
			// is set back to A and updateUUID(B) is sent. With saved A and new A, or with no saved
			// id, initialize alone decides the result.
			try {
				String locale = SharedPreferenceUtil.getInstance(this)
						.getLocale();
				if (locale.equals("")) {
					locale = SharedPreferenceUtil.getInstance(this)
							.getDeviceLocale();
				}
				InitializeParam param = new InitializeParam();
				param.setDeviceAppversion(ConstantUtil.getAppVersionName(this));
				param.setDeviceType(ConstantUtil.DEVICE_TYPE);
				param.setDeviceVersion("" + Build.VERSION.RELEASE);
				param.setLocale(locale);
				param.setSiteID(""
						+ ConstantUtil.getSiteID(this));
				CommonOperationUtil.log(TAG, "DeviceVersion:2"
						+ " AppVersion:" + ConstantUtil.getAppVersionName(this)
						+ " OS:" + Build.VERSION.RELEASE + " Language:"
						+ locale);
				HttpResult result = adapter.initialize(param);
				if (result.getServerStatus() == ServerStatus.SUCCESS) {
					nMsg = 1;
				} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
					if (result.getData() != null) {
						ConstantUtil.getUMData().parse(result.getData());
					}
					nMsg = 3;
				} else {
					nMsg = 2;
				}
				if (nMsg == 1) {
					String regidsteredId = SharedPreferenceUtil.getInstance(
							this).getRegistrationId();
					if (!regidsteredId.isEmpty()) {
						if (!regidsteredId.equals(regid)) {
							adapter.setIdentifier(ConstantUtil.getSiteID(this),
									"YOUR_API_KEY", regidsteredId,
									ConstantUtil.getResolution(this),
									ConstantUtil.SVN_VERSION);
							CommonOperationUtil.log(TAG, "OLD TOKEN:"
									+ regidsteredId);
							CommonOperationUtil.log(TAG, "NEW TOKEN:" + regid);
							result = adapter.updateUUID(regid, ""
									+ ConstantUtil.getSiteID(this));
							if (result.getServerStatus() == ServerStatus.SUCCESS) {
								nMsg = 1;
								SharedPreferenceUtil.getInstance(this)
										.cleanOldDeviceToken();
							} else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
								if (result.getData() != null) {
									ConstantUtil.getUMData().parse(
											result.getData());
								}
								nMsg = 3;
							} else {
								nMsg = 2;
							}
						}
					}
				}
			} catch (NoDataException e) {
				e.printStackTrace();
				nMsg = 2;
			} catch (JSONException e) {
				nMsg = 2;
				e.printStackTrace();
			}
		}
		return nMsg;
	}

	/**
	 * Static nested class that reaches its activity through a field, and reads the saved password
	 * each time a message arrives.
	 */
	private static class UiHandler extends Handler {
		public static final int LOAD_UI_SETTINGS_SUCCESS = 0;
		public static final int LOAD_UI_SETTINGS_FAIL = LOAD_UI_SETTINGS_SUCCESS + 1;
		LoadingActivity loadingActivity;

		public UiHandler(LoadingActivity loadingActivity) {
			this.loadingActivity = loadingActivity;
		}

		// 載入UI 文字後，未設密碼則開啟MainActivity，否則開啟PasscodeActivity
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String passwd = SharedPreferenceUtil.getInstance(loadingActivity)
					.getPassword();
			// Both messages route the same way: an empty saved password opens MainActivity, any
			// other value opens PasscodeActivity, each carrying the original extras. This activity
			// then finishes so the user cannot go back to it. On FAIL, no new translation map was
			// set during this load.
			switch (msg.what) {
			case LOAD_UI_SETTINGS_SUCCESS:
				if (passwd.equals("")) {
					Intent intent = new Intent(loadingActivity,
							MainActivity.class);
					if (loadingActivity.bundle != null) {
						intent.putExtras(loadingActivity.bundle);
					}
					loadingActivity.startActivity(intent);
					loadingActivity.finish();
				} else {
					Intent intent = new Intent(loadingActivity,
							PasscodeActivity.class);
					if (loadingActivity.bundle != null) {
						intent.putExtras(loadingActivity.bundle);
					}
					loadingActivity.startActivity(intent);
					loadingActivity.finish();
				}
				break;
			case LOAD_UI_SETTINGS_FAIL:
				if (passwd.equals("")) {
					Intent intent = new Intent(loadingActivity,
							MainActivity.class);
					if (loadingActivity.bundle != null) {
						intent.putExtras(loadingActivity.bundle);
					}
					loadingActivity.startActivity(intent);
					loadingActivity.finish();
				} else {
					Intent intent = new Intent(loadingActivity,
							PasscodeActivity.class);
					if (loadingActivity.bundle != null) {
						intent.putExtras(loadingActivity.bundle);
					}
					loadingActivity.startActivity(intent);
					loadingActivity.finish();
				}
				break;
			}
		}
	}
}
