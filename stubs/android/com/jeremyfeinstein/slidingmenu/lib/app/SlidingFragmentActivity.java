// Stand-in for the SlidingMenu library, which no registry serves: only the members this app calls.
// The menu ("behind" view) is shown over the content rather than slid in from the side.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingFragmentActivity extends FragmentActivity {

	/** Holds the inflated menu layout. It fills the window, above the content, and starts GONE. */
	private FrameLayout mBehindFrame;

	/**
	 * Inflates the menu layout into a full-window frame laid over the content, hidden until
	 * toggle() is called. It may be called before or after setContentView.
	 */
	public void setBehindContentView(int layoutResID) {
		FrameLayout frame = new FrameLayout(this);
		getLayoutInflater().inflate(layoutResID, frame, true);
		// Taps on empty parts of the menu must not fall through to the content below.
		frame.setClickable(true);
		frame.setVisibility(View.GONE);
		if (mBehindFrame != null && mBehindFrame.getParent() instanceof ViewGroup) {
			((ViewGroup) mBehindFrame.getParent()).removeView(mBehindFrame);
		}
		mBehindFrame = frame;
		attachBehindFrame();
	}

	/** Shows the menu if it is hidden, hides it if it is showing. */
	public void toggle() {
		if (mBehindFrame == null) {
			return;
		}
		if (mBehindFrame.getVisibility() == View.VISIBLE) {
			mBehindFrame.setVisibility(View.GONE);
		} else {
			mBehindFrame.setVisibility(View.VISIBLE);
			mBehindFrame.bringToFront();
		}
	}

	public boolean isMenuShowing() { return mBehindFrame != null && mBehindFrame.getVisibility() == View.VISIBLE; }

	// setContentView empties the window's content frame, which would drop a menu set earlier, so
	// the menu is added back on top after each call.

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		attachBehindFrame();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		attachBehindFrame();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		attachBehindFrame();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
		// Views added later must not cover the menu.
		if (mBehindFrame != null && view != mBehindFrame && mBehindFrame.getParent() != null) {
			mBehindFrame.bringToFront();
		}
	}

	private void attachBehindFrame() {
		if (mBehindFrame == null) {
			return;
		}
		if (mBehindFrame.getParent() instanceof ViewGroup) {
			((ViewGroup) mBehindFrame.getParent()).removeView(mBehindFrame);
		}
		super.addContentView(mBehindFrame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
