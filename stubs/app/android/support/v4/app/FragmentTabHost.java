// Stand-in for support-v4's FragmentTabHost, which r7 (the only support-v4 any registry serves) lacks: each tab shows its fragment in the container.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	private TabHost.OnTabChangeListener onTabChangeListener = null;
	private TabInfo lastTab = null;
	private boolean attached = false;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment = null;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		DummyTabFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(context);
		}
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
		super.setOnTabChangedListener(this);
	}

	@Override
	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		onTabChangeListener = listener;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(context));
		tabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		addTab(tabSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		FragmentTransaction ft = doTabChanged(getCurrentTabTag());
		if (ft != null) {
			ft.commit();
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (attached) {
			FragmentTransaction ft = doTabChanged(tabId);
			if (ft != null) {
				ft.commit();
			}
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	private FragmentTransaction doTabChanged(String tabId) {
		TabInfo newTab = null;
		for (TabInfo tab : tabs) {
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		// An unknown tag returns null here and the switch is skipped, whereas the library's
		// FragmentTabHost throws IllegalStateException.
		if (newTab == null || newTab == lastTab) {
			return null;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (lastTab != null && lastTab.fragment != null) {
			ft.detach(lastTab.fragment);
		}
		// Fragments already in the FragmentManager under the tab's tag are not looked up, unlike
		// the library, which reuses them after recreation.
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		lastTab = newTab;
		return ft;
	}
}
