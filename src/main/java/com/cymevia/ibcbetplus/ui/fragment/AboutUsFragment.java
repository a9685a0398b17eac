/*
 * Shows the about screen, unless ConstantUtil.isUM() holds, in which case a view from
 * CommonOperationUtil.getUMView replaces the whole content. initView fills in the translated
 * title, the app version, the disclaimer, an offline notice and, in showErrorMessage mode, the
 * device token, and refresh re-runs it on the current root view. onResume queues a message to
 * UiHandler, which registers this fragment as MainActivity's current fragment. onSaveInstanceState
 * clears fSetCurrentFragment, so the next onResume skips that registration once and sets the flag
 * back.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

public class AboutUsFragment extends Fragment implements View.OnClickListener {
	private final String TAG = "AboutUsFragment";
	private Button back;
	private TextView text;
	private TextView app_version;
	private TextView about;
	private TextView offLine;
	private TextView device_token;
	/**
	 * Starts true; onSaveInstanceState sets it false so that exactly one following onResume skips
	 * registering this fragment.
	 */
	private boolean fSetCurrentFragment = true;
	private UiHandler uiHandler;

	public AboutUsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		uiHandler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// In the UM branch neither initView nor setEvent runs, so the view fields stay unset and
		// no back listener is attached.
		if (!ConstantUtil.isUM()) {
			view = inflater.inflate(R.layout.about_fragment, null);
			initView(view);
			setEvent(view);
		} else {
			view = CommonOperationUtil.getUMView(getActivity(),
					inflater);
		}

		return view;
	}

	private void setEvent(View view) {
		back.setOnClickListener(this);
	}

	private void initView(View view) {
		text = (TextView) view.findViewById(R.id.title);
		text.setText(ConstantUtil.getTransString(getActivity(),getString(R.string.setting_about)));
		
		offLine = (TextView) view.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(),getActivity().getString(R.string.btn_offline)));
		app_version = (TextView) view.findViewById(R.id.app_version);
		try {
			// The label is built as translated text plus ":" plus versionName, e.g. "Version" and
			// "2.1" give "Version:2.1". If the package lookup throws, the trace is printed and
			// app_version keeps its layout text.
			String appvn = ConstantUtil.getTransString(getActivity(),
					getActivity().getString(R.string.setting_version));
			appvn = appvn
					+ ":"
					+ getActivity()
							.getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0).versionName
							.toString();
			app_version.setText(appvn);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		about = (TextView) view.findViewById(R.id.about_us);
		about.setText(ConstantUtil.getTransString(getActivity(),getActivity()
				.getString(R.string.msg_disclaimer)));
		back = (Button) view.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);

		// Check Network Status
		if (!ConstantUtil.isNetworkAvailable(getActivity())
				|| ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.VISIBLE);
		} else {
			offLine.setVisibility(View.GONE);
		}
		
		// The registration id is shown only when showErrorMessage is set, with the prefix
		// "device_token:".
		if(ConstantUtil.showErrorMessage){
			device_token = (TextView) view.findViewById(R.id.device_token);
			device_token.setText("device_token:"+SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId());
			device_token.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			((MainActivity) getActivity()).onBackPressed();
			break;
		}
	}

	/**
	 * This needs the view to exist already. It re-reads translations, network state and the
	 * version into the same widgets, and the click listener set in onCreateView stays attached.
	 */
	public void refresh() {
		initView(getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is queued on the handler instead of being called directly, so it runs after
		// onResume returns.
		if (fSetCurrentFragment)
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
		else
			fSetCurrentFragment = true;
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
	
	/**
	 * Holds the fragment so a queued message can reach it after onResume has finished.
	 */
	private static class UiHandler extends Handler {
		public static final int SET_CURRENT_FRAGMENT = 0;
		
		private AboutUsFragment aboutFragment;
		
		public UiHandler(AboutUsFragment aboutFragment) {
			this.aboutFragment = aboutFragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message can arrive after the fragment is detached; with no activity it is
			// dropped.
			if (aboutFragment.getActivity() != null)
				switch (msg.what) {
				case SET_CURRENT_FRAGMENT:
					((MainActivity) aboutFragment.getActivity()).setCurrentFragment(aboutFragment);
					break;
				}
		}
	}
}
