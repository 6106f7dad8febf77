package com.elronix.messageDelay.analytics;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Allows the ListFragment to provide events to its internal analytics method.
 * 
 *
 */
public abstract class TrackedListFragment extends SherlockListFragment {

	/**
	 * Subclasses supply the name sent with both the open and close events.
	 */
	protected abstract String getScreenName();

	/**
	 * This allows tracking when the activity has been started.
	 */
	@Override
	public void onStart() {
		// Uses the hosting activity as context, so each visible period of the fragment starts and
		// ends its own session.
		AnalyticsWrapper.getSingleton().startSession(getActivity());
		AnalyticsWrapper.getSingleton().screenOpened(getScreenName());
		super.onStart();
	}

	/**
	 * This allows tracking when the activity has been stopped to close the
	 * session.
	 */
	@Override
	public void onStop() {
		AnalyticsWrapper.getSingleton().screenClosed(getScreenName());
		AnalyticsWrapper.getSingleton().endSession(getActivity());
		super.onStop();
	}
}
