/*
 * Shows a feedback form with a text box and a submit button, and sends the trimmed text to the
 * server through a MessengerAdapter on a background thread. onCreate builds the adapter and the
 * UiHandler, and onCreateView either inflates the form or, when the global UM flag is set, shows
 * the shared UM view. Typing enables submit. The worker thread never touches views; it posts
 * status codes to UiHandler, which runs them on the main thread, shows toasts, switches online or
 * offline mode and hides the progress dialog that onClick opened.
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
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.MissingParameterException;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * Feedback Fragment
 *
 */
public class FeedBackFragment extends Fragment implements View.OnClickListener, TextWatcher{

	private final String TAG = "FeedBackFragment";
	private TextView text, offLine, content;
	private Button back, submit;
	private InputMethodManager imm;
	/**
	 * onSaveInstanceState clears this so the next onResume skips announcing this fragment as
	 * current once; that onResume then sets it back to true.
	 */
	private boolean fSetCurrentFragment = true;
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
	 * the main looper and its messages run there.
	 */
	private UiHandler uiHandler ;
	private MessengerAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new UiHandler(this);

	    // Opens the asset named by ConstantUtil.getBKSFile and passes the stream and the password
	    // resource to MessengerAdapter.getAdapter, using the first entry of the default adapter
	    // array for the stored site ID. setIdentifier then tags requests with the site,
	    // registration ID, resolution and version.
	    try {
	        InputStream is = 
	        		getActivity().getAssets().open(ConstantUtil.getBKSFile(getActivity()));
	        adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(getActivity(),SharedPreferenceUtil.getInstance
					(getActivity()).getSiteID())[0], 
	        		is, getString(R.string.passwd), false);
	        adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()), "YOUR_APP_KEY",
	        		SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId(),
	    			 ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		//Check if there has a um response for user
		if(!ConstantUtil.isUM()){
			v = inflater.inflate(R.layout.feedback_fragment, null);
			initView(v);
			setEvent(v);
		} else {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		}
		return v;
	}
	
	private void setEvent(View v) {
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		content.addTextChangedListener(this);
	}
	
	private void initView(View v) {
		text = (TextView) v.findViewById(R.id.title);
		text.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.setting_feedback)));
		offLine = (TextView) v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.btn_offline)));
		content = (TextView) v.findViewById(R.id.content);
		content.setHint(ConstantUtil.getTransString(getActivity(), getString(R.string.setting_inputfeedback)));
		// The focus and keyboard request is delayed 200 ms, and the activity check drops it if the
		// fragment was detached in the meantime.
		content.postDelayed(new Runnable() {
			
			public void run() {
				if (getActivity() != null) {
					content.requestFocusFromTouch();
					imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(content, 0);
				}
			}
		}, 200);
		back = (Button) v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		submit = (Button) v.findViewById(R.id.submit);
		submit.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.btn_submit)));
		// Both branches start with submit disabled. Online, afterTextChanged enables it once text
		// appears; offline, the content box is disabled, so the button stays off.
		if (ConstantUtil.isNetworkAvailable(getActivity()) && !ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.GONE);
			content.setEnabled(true);
			submit.setEnabled(false);
		} else {
			offLine.setVisibility(View.VISIBLE);
			content.setEnabled(false);
			submit.setEnabled(false);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onClick(View v) {
		if (getActivity() != null) {
			switch (v.getId()) {
			case R.id.submit:
				// The trimmed text must be non-empty: typing two spaces enables submit through
				// afterTextChanged, but pressing it then does nothing here. Progress is shown
				// before the keyboard is hidden and the request starts, and UiHandler hides it
				// when the result arrives.
				if(!content.getText().toString().trim().isEmpty())
				{
					CommonOperationUtil.showProgress(getActivity());
					imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
					sendFeedback(content.getText().toString().trim());
				}
				break;
			case R.id.back:
				// The keyboard is hidden before navigating back so it does not stay open over the
				// previous screen.
				imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
				((MainActivity) getActivity()).onBackPressed();
				break;
			default:
				break;
			}
		}
	}
	
	private void sendFeedback(final String feedback) {
		CommonOperationUtil.log(TAG, "SendFeedback:" + feedback);
		// The network call runs off the main thread, and each outcome is reported as a UiHandler
		// message so that toasts and mode changes happen on the main thread.
		Thread thread = new Thread(){@Override
			public void run() {
				try {
					HttpResult result = adapter.sendFeedback(feedback);
					// On success SET_ONLINE is posted before SEND_FEEDBACK_SUCCESS. The main
					// looper handles them in that order, so online mode is restored before the
					// thank-you toast and the back navigation.
					if(result.getServerStatus() == ServerStatus.SUCCESS){
						uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
						uiHandler.sendEmptyMessage(UiHandler.SEND_FEEDBACK_SUCCESS);						
					}else if(result.getServerStatus() == ServerStatus.SERVER_UM){
						uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
						// The UM flag and data are set before UM is posted, so fragments created
						// afterwards see UM state in onCreateView.
						ConstantUtil.setUM(true);
						if(result.getData() != null)
							ConstantUtil.getUMData().parse(result.getData());
						uiHandler.sendEmptyMessage(UiHandler.UM);
					} else if(result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
						uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
					} else if(result.getServerStatus() == ServerStatus.SERVER_ERROR) {
						uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
					}else{
						uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, 
								result.getContent()).sendToTarget();
					}
				} catch (MissingParameterException e) {
					e.printStackTrace();
					uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
							e.getMessage()).sendToTarget();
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
	}
	
	/**
	 * Any character, whitespace included, enables submit; clearing the box disables it again.
	 */
	public void afterTextChanged(Editable s) {
		if (s.toString().length() > 0) {
			submit.setEnabled(true);
		} else {
			submit.setEnabled(false);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	
	/**
	 * Re-runs initView on the existing view to reapply translated texts and the online or offline
	 * state. Listeners set by setEvent stay attached because the same view objects are found
	 * again.
	 */
	public void refresh() {
		initView(getView());
	}
	
	private static class UiHandler extends Handler{
		
		public static final int SEND_FEEDBACK_SUCCESS = 1;
		public static final int TOAST_TIME_OUT_MESSAGE = 2;
		public static final int TOAST_SYSTEM_ERROR_MESSAGE = 3;
		public static final int UM = 4;
		public static final int SET_OFFLINE = 5;
		public static final int SET_ONLINE = 6;
		public static final int SET_CURRENT_FRAGMENT = 7;
		
		FeedBackFragment feedBackFragment;
		public UiHandler(FeedBackFragment feedBackFragment){
			this.feedBackFragment = feedBackFragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the fragment is detached are dropped, and in that case
			// the progress dialog is not hidden here either.
			if(feedBackFragment.getActivity() != null){
				switch (msg.what) {
			case SEND_FEEDBACK_SUCCESS:
				Toast.makeText(feedBackFragment.getActivity(), 
						ConstantUtil.getTransString(feedBackFragment.getActivity(),feedBackFragment.getString(R.string.msg_thankyou)), 
						Toast.LENGTH_LONG).show();
				((MainActivity) feedBackFragment.getActivity()).onBackPressed();
				break;
			case TOAST_TIME_OUT_MESSAGE:
				Toast.makeText(feedBackFragment.getActivity(), 
						ConstantUtil.getTransString(feedBackFragment.getActivity(),feedBackFragment.getString(R.string.msg_fetchfail)), 
						Toast.LENGTH_LONG).show();
				break;
			case TOAST_SYSTEM_ERROR_MESSAGE:
				// With showErrorMessage set, the raw message is shown, or nothing if it is null;
				// otherwise a generic translated exception text is shown.
				if(ConstantUtil.showErrorMessage) {
					if(msg.obj != null)
						Toast.makeText(feedBackFragment.getActivity(), msg.obj.toString(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(feedBackFragment.getActivity(), 
							ConstantUtil.getTransString(feedBackFragment.getActivity(),feedBackFragment.getString(R.string.msg_exception)), 
							Toast.LENGTH_LONG).show();
				}
				break;
			// UM replaces the content area with a new SettingFragment and clears the back stack.
			case UM:
				SettingFragment settingFragment = new SettingFragment();
				feedBackFragment.getFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, settingFragment, "SettingFragment").commit();
				((MainActivity) feedBackFragment.getActivity()).clearAllBackStack();
				break;
			case SET_OFFLINE:
				if (feedBackFragment.getActivity() != null)
					((MainActivity) feedBackFragment.getActivity()).setOfflineMode();
				break;
			case SET_ONLINE:
				if (feedBackFragment.getActivity() != null)
					((MainActivity) feedBackFragment.getActivity()).setOnlineMode();
				break;
			case SET_CURRENT_FRAGMENT:
				((MainActivity)feedBackFragment.getActivity()).setCurrentFragment(feedBackFragment);
				break;
			}
			// Every handled message except SET_CURRENT_FRAGMENT hides the progress dialog,
			// including SET_ONLINE, which on success arrives just before the success message.
			if(msg.what != SET_CURRENT_FRAGMENT)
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
