package com.cymevia.ibcbetplus.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.MessageCategoryAdapter;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;

import tw.cymevia.atlas.adapter.MessengerAdapter;

public class MessageCategoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private final String TAG = "MessageCategoryFragment";
	private TextView text;
	private TextView offLine;
	private ListView categoryList;
	private UiHandler uiHandler;
	private Bundle bundle = null;
	private MessengerAdapter adapter = null;
	private boolean fSetCurrentFragment = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		if(((MainActivity)getActivity()).getBundle() != null) {
			bundle = ((MainActivity)getActivity()).getBundle();
		}
		try {
			InputStream is = getActivity().getAssets().open(ConstantUtil.getBKSFile(getActivity()));
			adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(getActivity(), SharedPreferenceUtil.getInstance(getActivity()).getSiteID())[0], is, getString(R.string.passwd), false);
			adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()), "YOUR_PRODUCT_KEY", SharedPreferenceUtil.getInstance(getActivity()).getRegistrationId(), ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		uiHandler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG, "onCreatedView");
		View v;
		if(!ConstantUtil.isUM()) {
			v = inflater.inflate(R.layout.message_category_fragment, null);
			initView(v);
			setEvent(v);
			if(bundle != null) {
				uiHandler.sendEmptyMessage(UiHandler.GO_NEXT_LEVEL);
			}
		} else {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
			CommonOperationUtil.startUMTimer(uiHandler, adapter);
		}
		return v;
	}
	
	private void setEvent(View v) {
		categoryList.setOnItemClickListener(this);
	}
	
	private void initView(View v) {
		text = (TextView)v.findViewById(R.id.title);
		text.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.message_title)));
		
		offLine = (TextView)v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.btn_offline)));
		
		categoryList = (ListView)v.findViewById(R.id.message_category_list);
		categoryList.setAdapter(new MessageCategoryAdapter(getActivity()));
		if(!ConstantUtil.isNetworkAvailable(getActivity()) || ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.VISIBLE);
		} else {
			offLine.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		MessageFragment messageFragment = new MessageFragment();
		switch (position) {
			case 0:
				uiHandler.sendEmptyMessage(UiHandler.GO_PERSIONAL_MESSAGE);
				break;
				
			case 1:
				bundle.putInt("KEY_TYPE", MessageFragment.NORMAL_ANNOUNMENTS);
				messageFragment.setArguments(bundle);
				getFragmentManager().beginTransaction()
								.replace(R.id.message_category_fragment, messageFragment, "NormalAnnounmentsFragment")
								.addToBackStack("NormalAnnounmentsFragment")
								.commit();
				if(ConstantUtil.getAccounts() != null) {
					((MainActivity)getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getBadgeAnnc());
					ConstantUtil.getAccounts().setBadgeAnnc(0);
				}
				initView(getView());
				break;
				
			case 2:
				bundle.putInt("KEY_TYPE", MessageFragment.SPECIAL_ANNOUNMENTS);
				messageFragment.setArguments(bundle);
				getFragmentManager().beginTransaction()
								.replace(R.id.message_category_fragment, messageFragment, "SpecialAnnounmentsFragment")
								.addToBackStack(null)
								.commit();
				if(ConstantUtil.getAccounts() != null) {
					((MainActivity)getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getBadgeSpAnnc());
					ConstantUtil.getAccounts().setBadgeSpAnnc(0);
				}
				initView(getView());
				break;

			default:
				break;
		}
	}
	
	public void refresh() {
		initView(getView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CommonOperationUtil.log(TAG, "onResume");
		if(fSetCurrentFragment) {
			uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
		} else {
			fSetCurrentFragment = true;
		}
		CommonOperationUtil.startUMTimer(uiHandler, adapter);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		CommonOperationUtil.stopUMTimer();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CommonOperationUtil.log(TAG, "onSaveInstanceState");
		fSetCurrentFragment = false;
	}

	public static class UiHandler extends Handler {
		public static final int RESTART_TIMER = 0;
		public static final int UM = 2;
		public static final int GO_NEXT_LEVEL = 1;
		public static final int SET_CURRENT_FRAGMENT = 3;
		public static final int GO_PERSIONAL_MESSAGE = 4;
		private MessageCategoryFragment messageCategoryFragment;
		
		public UiHandler(MessageCategoryFragment messageCategoryFragment) {
			this.messageCategoryFragment = messageCategoryFragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(messageCategoryFragment.getActivity() != null) {
				switch (msg.what) {
					case RESTART_TIMER:
						CommonOperationUtil.upDateUmView(messageCategoryFragment.getView(), messageCategoryFragment.getActivity());
						CommonOperationUtil.startUMTimer(this, messageCategoryFragment.adapter);
						break;

					case GO_NEXT_LEVEL:
						if(messageCategoryFragment.bundle != null) {
							CommonOperationUtil.log("MessageCategoryFragment", "type:" + messageCategoryFragment.bundle.getInt("type"));
							if(ConstantUtil.getAccounts() != null) {
								((MainActivity)messageCategoryFragment.getActivity()).setTabBadges(ConstantUtil.calculateMatches(ConstantUtil.getAccounts()), ConstantUtil.calculateMessages(ConstantUtil.getAccounts()));
							}
							if(messageCategoryFragment.bundle.getInt("type") == 1) {
								MessageAccountFragment messageAccountFragment = new MessageAccountFragment();
								Bundle bundle = new Bundle();
								bundle.putInt("KEY_TYPE", MessageFragment.PERSONAL_MESSAGE);
								messageAccountFragment.setArguments(bundle);
								messageCategoryFragment.getFragmentManager().beginTransaction()
												.replace(R.id.message_category_fragment, messageAccountFragment, "MessageAccountFragment")
												.addToBackStack("MessageAccountFragment")
												.commit();
							} else if(messageCategoryFragment.bundle.getInt("type") == 2) {
								MessageFragment messageFragment = new MessageFragment();
								Bundle bundle = new Bundle();
								bundle.putInt("KEY_TYPE", MessageFragment.NORMAL_ANNOUNMENTS);
								messageFragment.setArguments(bundle);
								messageCategoryFragment.getFragmentManager().beginTransaction()
												.replace(R.id.message_category_fragment, messageFragment, "NormalAnnounmentsFragment")
												.addToBackStack("NormalAnnounmentsFragment")
												.commit();
								if(ConstantUtil.getAccounts() != null) {
									((MainActivity)messageCategoryFragment.getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getBadgeAnnc());
									ConstantUtil.getAccounts().setBadgeAnnc(0);
								}
								messageCategoryFragment.initView(messageCategoryFragment.getView());
								((MainActivity)messageCategoryFragment.getActivity()).releaseBundle();
							} else if(messageCategoryFragment.bundle.getInt("type") == 3) {
								MessageFragment messageFragment = new MessageFragment();
								Bundle bundle = new Bundle();
								bundle.putInt("KEY_TYPE", MessageFragment.SPECIAL_ANNOUNMENTS);
								messageFragment.setArguments(bundle);
								messageCategoryFragment.getFragmentManager().beginTransaction()
												.replace(R.id.message_category_fragment, messageFragment, "SpecialAnnounmentsFragment")
												.addToBackStack(null)
												.commit();
								if(ConstantUtil.getAccounts() != null) {
									((MainActivity)messageCategoryFragment.getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getBadgeSpAnnc());
									ConstantUtil.getAccounts().setBadgeSpAnnc(0);
								}
								messageCategoryFragment.initView(messageCategoryFragment.getView());
								((MainActivity)messageCategoryFragment.getActivity()).releaseBundle();
							}
							
							messageCategoryFragment.bundle = null;
						}
						break;
						
					case UM:
						messageCategoryFragment.getFragmentManager().beginTransaction()
											.replace(R.id.realtabcontent, new MessageCategoryFragment(), "MessageCategoryFragment")
											.commit();
						((MainActivity)messageCategoryFragment.getActivity()).clearAllBackStack();
						break;
						
					case SET_CURRENT_FRAGMENT:
						((MainActivity)messageCategoryFragment.getActivity()).setCurrentFragment(messageCategoryFragment);
						break;
						
					case GO_PERSIONAL_MESSAGE:
						messageCategoryFragment.getFragmentManager().beginTransaction()
											   .replace(R.id.message_category_fragment, new MessageAccountFragment(), "MessageAccountFragment")
											   .addToBackStack("MessageAccountFragment")
											   .commit();
						break;
				}
			}
		} 
	}
}
