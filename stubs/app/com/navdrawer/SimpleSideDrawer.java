// Stand-in for SimpleSideDrawer (com.navdrawer), which no registry serves: a left panel over the activity's content, shown or hidden.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {
	private View leftBehindView = null;

	public SimpleSideDrawer(Activity activity) {
		super(activity);
		setVisibility(View.GONE);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setLeftBehindContentView(int layoutId) {
		removeAllViews();
		leftBehindView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		addView(leftBehindView);
	}

	public View getLeftBehindView() {
		return leftBehindView;
	}

	public void toggleLeftDrawer() {
		// Shows or hides the panel at once, without the sliding animation of the library's drawer.
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
