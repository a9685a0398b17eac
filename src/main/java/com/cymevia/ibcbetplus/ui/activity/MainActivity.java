/*
 * Hosts the four-tab main screen (account, live, message, setting) and keeps a stack of shown
 * fragments that mirrors the fragment back stack. onCreate builds the network adapter, inflates
 * the tabs and parses the launching extras into a shared bundle. onResume registers the
 * connectivity receiver, may show the passcode screen, and starts a background thread. That thread
 * posts its results to UiHandler, which updates the tab badges or shows an update prompt on the
 * main thread. The offline and online switches enable or disable the live tab and call refresh()
 * on every stacked fragment by reflection.
 */
package com.cymevia.ibcbetplus.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.receiver.InternetBroadcastReceiver;
import com.cymevia.ibcbetplus.ui.fragment.AccountFragment;
import com.cymevia.ibcbetplus.ui.fragment.LiveFragment;
import com.cymevia.ibcbetplus.ui.fragment.MessageCategoryFragment;
import com.cymevia.ibcbetplus.ui.fragment.SetPasswrodFragment;
import com.cymevia.ibcbetplus.ui.fragment.SettingFragment;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;
import com.cymevia.ibcbetplus.utils.ThumbnailUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

public class MainActivity extends FragmentActivity {
	private final String TAG = "MainActivity";
	
	/**
	 * Taken from the system service in initialActivity and used by initTabs to inflate the four
	 * tab indicators, so initialActivity must run first.
	 */
	private LayoutInflater inflater;
	private FragmentTabHost mTabHost;
	
	private View tabAccount;
	private View tabLive;
	private View tabMessage;
	private View tabSetting;
	
	/**
	 * Running badge counts for tab 0 (matches) and tab 2 (messages); setTabBadges replaces them
	 * and setTabBadgesOffset adds to them.
	 */
	private int matches;
	private int messages;
	
	/**
	 * Holds the type, an and id values parsed from the launching extras; it stays null when no
	 * extraInfo string was supplied or after releaseBundle().
	 */
	private Bundle bundle;
	
	/**
	 * One entry per fragment registered through setCurrentFragment; popped in onBackPressed and
	 * emptied in clearAllBackStack so its size follows the fragment back stack.
	 */
	private Stack<Fragment> fragmentStack = new Stack<Fragment>();	
	
	private AlertDialog offlineDialog;
	
	private InternetBroadcastReceiver internetReceiver;
	
	private UiHandler uiHandler;
	
	/**
	 * -1 means no pending timestamp; otherwise the time in milliseconds at which onStop last ran.
	 */
	private long sleepTime = -1;
	/**
	 * 120000 ms, two minutes: the longest the activity can be stopped before onResume asks for the
	 * passcode again.
	 */
	private final long SHOW_PASSWORD_TIME = 1000 * 60 * 2;
	
	/**
	 * Lets the first onResume run the update check and every later onResume refresh the account
	 * list instead.
	 */
	private boolean fFirstCreate = true;
	
	private MessengerAdapter adapter = null;
		
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonOperationUtil.log(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Must come before initTabs, which needs the inflater and the tab host set up here.
		initialActivity();
		
        initTabs();
        
        // Tabs were already added while bundle was still null, so the parsed values reach
        // fragments only through getBundle(). Example: extraInfo "type=2&an=X&id=7" stores type 2,
        // an "X" and id "7", then selects tab 2 (messages). A non-numeric type throws
        // NumberFormatException out of onCreate, and a piece such as "id=" with no value fails on
        // arg[1].
        if (this.getIntent().getExtras() != null) {
        	String argsString = this.getIntent().getExtras().getString("extraInfo");
        	String args[] = null;
        	
        	int type = 0;
        	
        	if (argsString != null) {
        		bundle = new Bundle();
        		
        		args = argsString.split("&");
        	}
        	
        	for (int i = 0; args != null && i < args.length; i++) {
        		if (args[i].startsWith("type=")) {
        			String[] arg = args[i].split("=");
        			
        			type = Integer.parseInt(arg[1]);
        			
        			bundle.putInt("type", type);
        		} else if (args[i].startsWith("an=")) {
        			String[] arg = args[i].split("=");

        			bundle.putString("an", arg[1]);
        		} else if (args[i].startsWith("id=")) {
        			String[] arg = args[i].split("=");

        			bundle.putString("id", arg[1]);
        		}
        	}
        	
        	// Type 0, also used when no type piece is present, selects the account tab; types 1 to
        	// 3 select the message tab; any other type leaves the current tab as it is.
        	if (type == 0) {
        		mTabHost.setCurrentTab(0);
        	} else if (type == 1 || type == 2 || type == 3) {
        		mTabHost.setCurrentTab(2);
        	}
        }
        
        // The thumbnail cache is cleared only when the network is up, so images can still be shown
        // offline.
        if (ConstantUtil.isNetworkAvailable(this)) {
        	ThumbnailUtil.getInstance(this).deleteCache();
        }
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	/**
	 * Sets up the tab host, the connectivity receiver, the network adapter and the handler that
	 * later callbacks depend on.
	 */
	private void initialActivity() {		
		fFirstCreate = true;
		
		inflater = (LayoutInflater) getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
		
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
		internetReceiver = new InternetBroadcastReceiver(this);
		
        // The adapter is built from a keystore read from the assets and a password taken from
        // resources. If the asset cannot be opened, the IOException is only printed and adapter
        // stays null.
        try {
        	InputStream is = getAssets().open(ConstantUtil.getBKSFile(this));
        	adapter = MessengerAdapter.getAdapter(ConstantUtil.getDefaultAdapter(this, SharedPreferenceUtil.getInstance(this).getSiteID())[0], is, getString(R.string.passwd), false);
        	adapter.setIdentifier(ConstantUtil.getSiteID(this), "YOUR_APP_KEY", SharedPreferenceUtil.getInstance(this).getRegistrationId(), ConstantUtil.getResolution(this), ConstantUtil.SVN_VERSION);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        // Created on the main thread, so the no-argument Handler constructor binds it to the main
        // looper, and messages sent from worker threads are handled there.
        uiHandler = new UiHandler(this);
	}
	
	/**
	 * Child order in the tab widget follows the addTab order: 0 account, 1 live, 2 message, 3
	 * setting. The badge and enable methods below rely on these indices.
	 */
	private void initTabs() {
		tabAccount = inflater.inflate(R.layout.tab_layout, null, false);
        ((ImageView) tabAccount.findViewById(R.id.icon)).setImageResource(R.drawable.tab_account_selector);
        
        tabLive = inflater.inflate(R.layout.tab_layout, null, false);
        ((ImageView) tabLive.findViewById(R.id.icon)).setImageResource(R.drawable.tab_live_selector);
        
        tabMessage = inflater.inflate(R.layout.tab_layout, null, false);
        ((ImageView) tabMessage.findViewById(R.id.icon)).setImageResource(R.drawable.tab_message_selector);
        
        tabSetting = inflater.inflate(R.layout.tab_layout, null, false);
        ((ImageView) tabSetting.findViewById(R.id.icon)).setImageResource(R.drawable.menu_setting);

        setTabTitles();

        tabAccount.setBackgroundResource(R.drawable.tab_selector);
        tabLive.setBackgroundResource(R.drawable.tab_selector);
        tabMessage.setBackgroundResource(R.drawable.tab_selector);
        tabSetting.setBackgroundResource(R.drawable.tab_selector);
		
        mTabHost.addTab(mTabHost.newTabSpec("account").setIndicator(tabAccount), AccountFragment.class, bundle);
        mTabHost.addTab(mTabHost.newTabSpec("live").setIndicator(tabLive), LiveFragment.class, bundle);
        mTabHost.addTab(mTabHost.newTabSpec("message").setIndicator(tabMessage), MessageCategoryFragment.class, bundle);
        mTabHost.addTab(mTabHost.newTabSpec("setting").setIndicator(tabSetting), SettingFragment.class, bundle);
        
        // When the top of the stack is a SetPasswrodFragment, the flag is set before clearing,
        // because clearAllBackStack drops that record.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {			
			@Override
			public void onTabChanged(String tabId) {
				CommonOperationUtil.log(TAG, "onTabChanged");
				
				if (fragmentStack != null && fragmentStack.size() > 0 && fragmentStack.peek() instanceof SetPasswrodFragment) {
					ConstantUtil.changeTabWhenSetPassword = true;
				}
				
				clearAllBackStack();
			}
		});
    	
        mTabHost.setFocusable(false);
	}

    /**
     * Titles go through ConstantUtil.getTransString, so calling this again after a language change
     * re-labels the tabs.
     */
    public void setTabTitles() {
        ((TextView) tabAccount.findViewById(R.id.title)).setText(ConstantUtil.getTransString(this, getString(R.string.account_title)));
        ((TextView) tabLive.findViewById(R.id.title)).setText(ConstantUtil.getTransString(this, getString(R.string.live_title)));
        ((TextView) tabMessage.findViewById(R.id.title)).setText(ConstantUtil.getTransString(this, getString(R.string.message_title)));
        ((TextView) tabSetting.findViewById(R.id.title)).setText(ConstantUtil.getTransString(this, getString(R.string.setting_title)));
    }

    /**
     * Adds the offsets to the stored counts and redraws both badges. Example: matches 3 with an
     * offset of -3 gives 0, which hides the account badge. A badge TextView that is missing from
     * the tab layout is skipped.
     */
    public void setTabBadgesOffset(int matches_offset, int message_offset) {
    	matches += matches_offset;
    	messages += message_offset;
    	
        View v = mTabHost.getTabWidget().getChildAt(0);
        TextView text = (TextView) v.findViewById(R.id.badges);
        if (matches > 0) {
        	if (text != null) {
                text.setText("" + matches);
                text.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (text != null) {
        		text.setVisibility(View.INVISIBLE);
        	}
        }
        
        text = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.badges);
        if (messages > 0) {
        	if (text != null) {
                text.setText("" + messages);
                text.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (text != null) {
                text.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
    /**
     * Replaces both counts outright; a count of zero or below hides that badge instead of showing
     * the number.
     */
    public void setTabBadges(int matches, int message) {
    	this.matches = matches;
    	this.messages = message;
    	
        View v = mTabHost.getTabWidget().getChildAt(0);
        TextView text = (TextView) v.findViewById(R.id.badges);
        if (this.matches > 0) {
        	if (text != null) {
                text.setText("" + this.matches);
                text.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (text != null) {
        		text.setVisibility(View.INVISIBLE);
        	}
        }
        
        text = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.badges);
        if (this.messages > 0) {
        	if (text != null) {
                text.setText("" + this.messages);
                text.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (text != null) {
                text.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
    /**
     * Popping with a null name and INCLUSIVE removes every back stack entry;
     * executePendingTransactions makes the pop happen now, so the count logged afterwards is the
     * real one. Any exception, for example a pop attempted after the state was saved, is printed
     * and the local stack is cleared anyway.
     */
    public void clearAllBackStack() {
    	CommonOperationUtil.log(TAG, "start clearAllBackStack:" + getSupportFragmentManager().getBackStackEntryCount());
    	
        try {
        	getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	
        CommonOperationUtil.log(TAG, "end clearAllBackStack:" + getSupportFragmentManager().getBackStackEntryCount());
        
        fragmentStack.clear();
        
        CommonOperationUtil.log(TAG, "clearAllBackStack:" + fragmentStack.size() + " XX " + getSupportFragmentManager().getBackStackEntryCount());
    }
    
    /**
     * The dialog is built only when the app is not yet in offline mode and no offline dialog is
     * showing, so repeated broadcasts do not stack dialogs. It cannot be cancelled: one button
     * finishes the activity, the other switches to offline mode.
     */
    public void setOfflineMode() {
    	CommonOperationUtil.log(TAG, "setOfflineMode");
    	
    	if (ConstantUtil.isOfflineMode() == false) {
    		if (offlineDialog == null || offlineDialog.isShowing() == false) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	    	.setCancelable(false)
    	    	.setTitle(ConstantUtil.getTransString(this, getString(R.string.msg_nonetwork)))
    	    	.setMessage(ConstantUtil.getTransString(this, getString(R.string.msg_nonetworkdesc)))
    	    	.setPositiveButton(ConstantUtil.getTransString(this, getString(R.string.btn_close)), new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					MainActivity.this.finish();
    				}
    	    		
    	    	}).setNegativeButton(ConstantUtil.getTransString(this, getString(R.string.btn_offline)), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog,	int which) {
    							ConstantUtil.setOfflineMode(true);
    							
    							// Posted to the tab host's queue, so the live tab is disabled on
    							// the main thread after the click has been handled.
    							mTabHost.post(new Runnable() {
    								@Override
    								public void run() {
    									mTabHost.getTabWidget().getChildAt(1).setEnabled(false);
    								}
    							});
    							
    							// Ask every stacked fragment that has a public refresh() to reload itself
    							try {
    								if (fragmentStack == null) {
    									CommonOperationUtil.log(TAG, "currentFragment == null");
    								} else {
    									// The catch blocks are outside the loop, so a fragment
    									// without a public no-argument refresh() throws
    									// NoSuchMethodException and stops the refresh of every
    									// fragment after it in the stack.
    									for (int i = 0 ; i < fragmentStack.size() ; i++ ) {
    										Method m = fragmentStack.get(i).getClass().getMethod("refresh");
    										m.invoke(fragmentStack.get(i));
    									}
    								}
    							} catch (SecurityException e) {
    								e.printStackTrace();
    							} catch (NoSuchMethodException e) {
    								e.printStackTrace();
    							} catch (IllegalArgumentException e) {
    								e.printStackTrace();
    							} catch (IllegalAccessException e) {
    								e.printStackTrace();
    							} catch (InvocationTargetException e) {
    								e.printStackTrace();
    							}
    						}
    	    	});
    	    	
    	    	offlineDialog = builder.create();
    	    	offlineDialog.show();
    		}
    	} else {
    		ConstantUtil.setOfflineMode(true);
    		
    		mTabHost.post(new Runnable() {
				@Override
				public void run() {
					mTabHost.getTabWidget().getChildAt(1).setEnabled(false);
				}
			});
    	}
    }
    
    /**
     * Does nothing unless offline mode is set; otherwise it clears the mode, enables the live tab
     * and refreshes the stacked fragments in the same way as the offline path.
     */
    public void setOnlineMode() {
		CommonOperationUtil.log(TAG, "setOnlineMode");
		
    	if (ConstantUtil.isOfflineMode()) {
    		ConstantUtil.setOfflineMode(false);
    		
    		mTabHost.getTabWidget().getChildAt(1).setEnabled(true);
    		
    		try {
    			if (fragmentStack != null) {
    				for (int i = 0 ; i < fragmentStack.size() ; i++ ) {
    					Method m = fragmentStack.get(i).getClass().getMethod("refresh");
    					m.invoke(fragmentStack.get(i));
        			}				
    			}
    		} catch (SecurityException e) {
    			e.printStackTrace();
    		} catch (NoSuchMethodException e) {
    			e.printStackTrace();
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    		} catch (InvocationTargetException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Unregisters the receiver that onResume registered, so each register has a matching
     * unregister.
     */
    @Override
    protected void onStop() {
    	CommonOperationUtil.log(TAG, "onStop");
    	
    	super.onStop();
    	
    	unregisterReceiver(internetReceiver);
    	
    	// The first stop stores the time. A stop while a time is still pending, such as when the
    	// passcode screen started from onResume covers this activity, resets it to -1.
    	if (sleepTime == -1) {
    		sleepTime = System.currentTimeMillis();
    	} else {
    		sleepTime = -1;
    	}
    }
    
    @Override
    protected void onResume() {
    	CommonOperationUtil.log(TAG, "onResume:" + fragmentStack.size());

    	super.onResume();
    	
        // Registered on every resume and removed in onStop, so connectivity changes are received
        // only while the activity is between those two calls.
        IntentFilter counterActionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        
        registerReceiver(internetReceiver, counterActionFilter);
    	
    	String passwd = SharedPreferenceUtil.getInstance(this).getPassword();
    	
    	// The passcode screen is shown only when a password is stored and the stop lasted over two
    	// minutes. Example: stopped at t and resumed at t + 150000 gives 150000 > 120000, so
    	// PasscodeActivity starts. Otherwise the pending time is dropped.
    	if (passwd.isEmpty() == false && sleepTime != -1 && System.currentTimeMillis() - sleepTime > SHOW_PASSWORD_TIME) {
    		Intent intent2 = new Intent(this, PasscodeActivity.class);
    		intent2.putExtra("KEY_FROM_MAINACTIVITY", true);
    		startActivity(intent2);
    	} else {
    		sleepTime = -1;
    	}
    	
    	if (fFirstCreate) {
    		fFirstCreate = false;
    		
    		// Runs off the main thread because the adapter makes network calls; only the handler
    		// message touches the UI.
    		new Thread() {
    			@Override
    			public void run() {
    				try {
    					boolean newVersion = adapter.checkIsAppUpdate(getPackageName(), ConstantUtil.getAppVersionName(MainActivity.this));
    					
    					CommonOperationUtil.log(TAG, "newVersion:" + newVersion);
    					
    					if (newVersion) {
    						uiHandler.obtainMessage(UiHandler.SHOW_UPDATE_DIALOG).sendToTarget();
    					}
    				} catch (NoDataException e) {
    					e.printStackTrace();
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		}.start();
    	} else {
    		new Thread() {
    			@Override
    			public void run() {
    				try {
    					HttpResult result = adapter.listAccounts();
    					
    					// Accounts are stored and the badges updated only on a successful status
    					// with data; NoDataException and JSONException are printed and leave the
    					// badges unchanged.
    					if (result.getServerStatus() == ServerStatus.SUCCESS && result.getData() != null) {
    						Accounts accounts = new Accounts(result.getData());
    						
    						ConstantUtil.setAccounts(accounts);
    						
    						uiHandler.obtainMessage(UiHandler.UPDATE_BADGES, accounts).sendToTarget();
    					}
    				} catch (NoDataException e) {
    					e.printStackTrace();
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		}.start();
    	}
    }
    
    /**
     * Fragments call this when they are shown; the top of the stack is what onTabChanged and
     * getParentFragment inspect.
     */
    public void setCurrentFragment(Fragment currentFragment) {
    	fragmentStack.push(currentFragment);
    	
    	CommonOperationUtil.log(TAG, "setCurrentFragment:" + fragmentStack.size() + " xx " + currentFragment.getClass().getName());
    }
    
    /**
     * With no account, the live, message and setting tabs are disabled. When re-enabling, the live
     * tab comes back only if the network is available, in line with offline mode.
     */
    public void setNoAccount(boolean noAccount) {
    	if (noAccount) {
    		mTabHost.getTabWidget().getChildAt(1).setEnabled(false);
    		mTabHost.getTabWidget().getChildAt(2).setEnabled(false);
    		mTabHost.getTabWidget().getChildAt(3).setEnabled(false);
    	} else {
    		if (ConstantUtil.isNetworkAvailable(this)) {
    			mTabHost.getTabWidget().getChildAt(1).setEnabled(true);
    		}
    		
    		mTabHost.getTabWidget().getChildAt(2).setEnabled(true);
    		mTabHost.getTabWidget().getChildAt(3).setEnabled(true);
    	}
    }
    
    /**
     * After this, getBundle() returns null, so the launch arguments are acted on once.
     */
    public void releaseBundle() {
    	bundle = null;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	ConstantUtil.changeTabWhenSetPassword = false;
    }
    
    /**
     * super pops the fragment back stack or finishes the activity; the local stack is then popped
     * to match, and an empty stack is left as it is.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
    	if (fragmentStack.size() > 0)
    		fragmentStack.pop();
    	
    	CommonOperationUtil.log(TAG, "onBackPressed:" + fragmentStack.size());
    }
    
    /**
     * Returns the entry just below the top, or null when fewer than two fragments are stacked.
     */
    public Fragment getParentFragment() {
    	Fragment parentFragment = null;
    	
    	if (fragmentStack.size() >= 2) {
    		parentFragment = fragmentStack.elementAt(fragmentStack.size() - 2);
    	}
    	
    	return parentFragment;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		CommonOperationUtil.log(TAG, "onConfigurationChanged:landscape");
    	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		CommonOperationUtil.log(TAG, "onConfigurationChanged:portrait");
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	CommonOperationUtil.log(TAG, "onSaveInstanceState");
    	
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Static with an explicit activity reference, so it is not an inner class holding the
     * enclosing instance implicitly. It is the only route by which the worker threads in onResume
     * reach the UI.
     */
    private static class UiHandler extends Handler {
    	public static final int UPDATE_BADGES = 0;
    	public static final int SHOW_UPDATE_DIALOG = 1;
    	
    	private MainActivity activity;
    	
    	public UiHandler(MainActivity activity) {
    		this.activity = activity;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		CommonOperationUtil.log("MainActivity", "setTabBadges");
    		
    		switch (msg.what) {
    		// msg.obj carries the Accounts parsed in onResume; ConstantUtil derives the two badge
    		// totals from it.
    		case UPDATE_BADGES:
    			activity.setTabBadges(ConstantUtil.calculateMatches((Accounts) msg.obj), ConstantUtil.calculateMessages((Accounts) msg.obj));
    			
    			break;
    		// The positive button opens the app's store page for this package name in a viewer;
    		// the neutral button has no listener and only closes the dialog.
    		case SHOW_UPDATE_DIALOG:
            	Dialog dialog = new AlertDialog.Builder(activity)
            	.setMessage(ConstantUtil.getTransString(activity, activity.getString(R.string.msg_newversion)))
            	.setPositiveButton(ConstantUtil.getTransString(activity, activity.getString(R.string.btn_ok)), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			
                    	Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?hl=en&id=" + activity.getPackageName()));

                        activity.startActivity(intent);
            		}
				}).setNeutralButton(ConstantUtil.getTransString(activity, activity.getString(R.string.btn_nexttime)), null)
            	.create();

            	dialog.show();
            	
    			break;
    		}
    	}
    }
}
