/*
 * Gives a ListView a pull-to-refresh header that starts collapsed to zero height. The owning list
 * passes every touch event to onTouch. A downward drag from the top grows the header by half the
 * finger's travel. Lifting the finger at or past the header's natural height switches it to the
 * loading state and runs the refresh callback. From then on, touches are ignored until complete()
 * collapses the header again. The header's height is kept in its layout params, which the drag,
 * getHeight and setHeight all share.
 */
package com.cymevia.ibcbetplus.widget;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;

// The pull-to-refresh header that RefreshableListView and RefreshableExpandableListView add to themselves
class RefreshHeader {
	private static final String TEXT_PULL = "Pull down to refresh";
	private static final String TEXT_RELEASE = "Release to refresh";
	private static final String TEXT_REFRESHING = "Loading...";

	private ListView listView;
	private Runnable onRefresh;
	private View header;
	private View arrow;
	private View progress;
	private TextView text;
	private int refreshHeight;
	private boolean pulling = false;
	private boolean refreshing = false;
	private float lastY;
	private float startY;

	RefreshHeader(ListView listView, Runnable onRefresh) {
		this.listView = listView;
		this.onRefresh = onRefresh;
		FrameLayout container = new FrameLayout(listView.getContext());
		LayoutInflater.from(listView.getContext()).inflate(R.layout.refreshable_list_header, container);
		header = container.findViewById(R.id.refreshable_list_header);
		arrow = container.findViewById(R.id.refreshable_list_arrow);
		progress = container.findViewById(R.id.refreshable_list_progress);
		text = (TextView) container.findViewById(R.id.refreshable_list_text);
		// Measured before showPull(0) sets the layout height to zero, so refreshHeight is the
		// header's natural height.
		container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		refreshHeight = header.getMeasuredHeight();
		showPull(0);
		listView.addHeaderView(container, null, false);
	}

	void onTouch(MotionEvent ev) {
		if (refreshing) {
			return;
		}
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only on the first downward move while the list is at its top; the
			// previous touch point becomes its origin.
			if (!pulling && y > lastY && isAtTop()) {
				pulling = true;
				startY = lastY;
			}
			if (pulling) {
				// Half the travel: a finger going from y=10 to y=600 gives (600-10)/2 = 295 px.
				// Dragging back above the origin ends the drag.
				int height = (int) ((y - startY) / 2);
				if (height <= 0) {
					pulling = false;
					height = 0;
				}
				showPull(height);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never refreshes, even past the threshold.
			if (pulling && ev.getActionMasked() == MotionEvent.ACTION_UP && isReleasable(getHeight())) {
				startRefreshing();
			} else {
				showPull(0);
			}
			pulling = false;
			break;
		}
		lastY = y;
	}

	void complete() {
		refreshing = false;
		showPull(0);
	}

	private boolean isAtTop() {
		return listView.getFirstVisiblePosition() == 0 && (listView.getChildCount() == 0
				|| listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	private void startRefreshing() {
		refreshing = true;
		arrow.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		text.setText(TEXT_REFRESHING);
		setHeight(refreshHeight);
		onRefresh.run();
	}

	private boolean isReleasable(int height) {
		// The height > 0 test keeps a collapsed header from counting as releasable when
		// refreshHeight measured 0.
		return height > 0 && height >= refreshHeight;
	}

	private void showPull(int height) {
		boolean release = isReleasable(height);
		arrow.setVisibility(View.VISIBLE);
		arrow.setRotation(release ? 180 : 0);
		progress.setVisibility(View.GONE);
		text.setText(release ? TEXT_RELEASE : TEXT_PULL);
		setHeight(height);
	}

	private int getHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}
}
