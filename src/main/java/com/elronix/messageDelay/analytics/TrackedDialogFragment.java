package com.elronix.messageDelay.analytics;

import android.support.v4.app.DialogFragment;

/**
 * Class that tracks dialog fragments
 * 
 *
 */
public abstract class TrackedDialogFragment extends DialogFragment {

	/**
	 * Sent as the SCREEN_NAME parameter of the open and close events.
	 */
	protected abstract String getScreenName();

	/**
	 * Calls the analytics interface onStart
	 */
	@Override
	public void onStart() {
		// The session starts before the open event is logged, so the event is logged within it.
		AnalyticsWrapper.getSingleton().startSession(getActivity());
		AnalyticsWrapper.getSingleton().screenOpened(getScreenName());
		super.onStart();
	}

	/**
	 * Calls the analytics method onStop
	 */
	@Override
	public void onStop() {
		AnalyticsWrapper.getSingleton().screenClosed(getScreenName());
		AnalyticsWrapper.getSingleton().endSession(getActivity());
		super.onStop();
	}

}
