/*
 * An ExpandableListView with pull-to-refresh. Every touch event is handed to a RefreshHeader
 * before normal handling. When the header runs its callback, the registered OnRefreshListener, if
 * any, is called with this list. Callers end the refresh with completeRefreshing.
 */
package com.cymevia.ibcbetplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class RefreshableExpandableListView extends ExpandableListView {
	private RefreshHeader refreshHeader;
	private OnRefreshListener onRefreshListener = null;

	public RefreshableExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeader = new RefreshHeader(this, new Runnable() {
			@Override
			public void run() {
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(RefreshableExpandableListView.this);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void completeRefreshing() {
		refreshHeader.complete();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The header sees each event first but cannot consume it; the list still handles every
		// event.
		refreshHeader.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh(RefreshableExpandableListView listView);
	}
}
