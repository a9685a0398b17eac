package com.cymevia.ibcbetplus.ui.fragment;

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

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.ui.adapter.AccountListAdapter;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;

import tw.cymevia.atlas.bean.Account;

public class MessageAccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "MessageAccountFragment";
	private Button back;
	private TextView title;
	private TextView offLine;
	private ListView accountList;
	private UiHandler uiHandler;
	private Bundle bundle = null;
	private boolean fSetCurrentFragment = true;
	
	public int findAccountPosition() {
		int position = -1;
		
		for(int i=0;i<ConstantUtil.getAccounts().getList().size();i++) {
			try {
				if(ConstantUtil.getAccounts().getList().get(i).getID() == Integer.parseInt(bundle.getString("an"))) {
					position = i;
					CommonOperationUtil.log(TAG, "find position:" + position);
					break;
				}
			} catch (NumberFormatException e){
				CommonOperationUtil.log(TAG, "parse fail!!");
			}
		}
		return position;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonOperationUtil.log(TAG, "onCreate");
		if(((MainActivity)getActivity()).getBundle() != null) {
			bundle = ((MainActivity)getActivity()).getBundle();
			CommonOperationUtil.log(TAG, bundle.getInt("type") + "");
		}
		uiHandler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG, "onCreatedView");
		View v;
		if(!ConstantUtil.isUM()) {
			v = inflater.inflate(R.layout.account_fragment, null);
			initView(v);
			setEvent(v);
			if(bundle != null) {
				uiHandler.sendEmptyMessage(UiHandler.UPDATE_ACCOUNT_LIST);
			}
		} else {
			v = CommonOperationUtil.getUMView(getActivity(), inflater);
		}
		return v;
	}
	
	private void initView(View v) {
		title = (TextView)v.findViewById(R.id.title);
		title.setText(ConstantUtil.getTransString(getActivity(), getString(R.string.message_personal)));
		
		offLine = (TextView)v.findViewById(R.id.offline);
		offLine.setText(ConstantUtil.getTransString(getActivity(), getActivity().getString(R.string.btn_offline)));
		
		back = (Button)v.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);

		accountList = (ListView)v.findViewById(R.id.account_list);
		if(ConstantUtil.getAccounts() != null) {
			accountList.setAdapter(new AccountListAdapter((MainActivity)getActivity(), this, ConstantUtil.getAccounts().getList(), false, 2));
		}
		if(!ConstantUtil.isNetworkAvailable(getActivity()) || ConstantUtil.isOfflineMode()) {
			offLine.setVisibility(View.VISIBLE);
		} else {
			offLine.setVisibility(View.GONE);
		}
	}
	
	private void setEvent(View v) {
		back.setOnClickListener(this);
		accountList.setOnItemClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				((MainActivity)getActivity()).onBackPressed();
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle b = new Bundle();
		Account account = (Account)parent.getAdapter().getItem(position);
		b.putString("KEY_ACCOUNT", account.getName());
		b.putString("KEY_COLOR", account.getBgColor());
		b.putInt("KEY_TYPE", MessageFragment.PERSONAL_MESSAGE);
		MessageFragment fragment = new MessageFragment();
		fragment.setArguments(b);
		((MainActivity)getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getList().get(position).getBagdeMsg());
		ConstantUtil.getAccounts().getList().get(position).setBagdeMsg(0);
		initView(getView());
		if(((MainActivity)getActivity()).getParentFragment() != null && ((MainActivity)getActivity()).getParentFragment() instanceof MessageCategoryFragment) {
			((MessageCategoryFragment)(((MainActivity)getActivity()).getParentFragment())).refresh();
		}
		uiHandler.obtainMessage(UiHandler.GO_MESSAGE_FRAGMENT, fragment).sendToTarget();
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
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CommonOperationUtil.log(TAG, "onSaveInstanceState");
		fSetCurrentFragment = false;
	}
	
	private static class UiHandler extends Handler {
		public static final int SET_CURRENT_FRAGMENT = 0;
		public static final int UPDATE_ACCOUNT_LIST = 1;
		public static final int GO_MESSAGE_FRAGMENT = 2;
		private MessageAccountFragment messageAccountFragment;
		
		public UiHandler(MessageAccountFragment messageAccountFragment) {
			this.messageAccountFragment = messageAccountFragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(messageAccountFragment.getActivity() != null) {
				switch (msg.what) {
					case SET_CURRENT_FRAGMENT:
						((MainActivity)messageAccountFragment.getActivity()).setCurrentFragment(messageAccountFragment);
						break;
						
					case UPDATE_ACCOUNT_LIST:
						if(messageAccountFragment.bundle != null) {
							int position = messageAccountFragment.findAccountPosition();
							if(position != -1) {
								Bundle bundle = new Bundle(messageAccountFragment.bundle);
								bundle.putString("KEY_ACCOUNT", ((Account)messageAccountFragment.accountList.getAdapter().getItem(position)).getName());
								bundle.putInt("KEY_TYPE", MessageFragment.PERSONAL_MESSAGE);
								bundle.putString("KEY_COLOR", ((Account)messageAccountFragment.accountList.getAdapter().getItem(position)).getBgColor());
								MessageFragment fragment = new MessageFragment();
								fragment.setArguments(bundle);
								messageAccountFragment.getFragmentManager().beginTransaction()
												.replace(R.id.account_fragment, fragment, "PersonalMessageFragment")
												.addToBackStack("PersonalMessageFragment")
												.commit();
								if(position >= 0) {
									((MainActivity)messageAccountFragment.getActivity()).setTabBadgesOffset(0, -ConstantUtil.getAccounts().getList().get(position).getBagdeMsg());
									CommonOperationUtil.log(TAG, "position badge:" + ConstantUtil.getAccounts().getList().get(position).getBagdeMsg());
									ConstantUtil.getAccounts().getList().get(position).setBagdeMsg(0);
								}
								messageAccountFragment.initView(messageAccountFragment.getView());
								if(((MainActivity)messageAccountFragment.getActivity()).getParentFragment() != null) {
									((MessageCategoryFragment)(((MainActivity)messageAccountFragment.getActivity()).getParentFragment())).refresh();
								}
								
								messageAccountFragment.bundle = null;
								((MainActivity)messageAccountFragment.getActivity()).releaseBundle();
							}
						}
						break;
						
					case GO_MESSAGE_FRAGMENT:
						messageAccountFragment.getFragmentManager().beginTransaction()
								.replace(R.id.account_fragment, (MessageFragment)msg.obj, "PersonalMessageFragment")
								.addToBackStack("PersonalMessageFragment")
								.commit();
						break;
				}
			}
		} 
	}
}
