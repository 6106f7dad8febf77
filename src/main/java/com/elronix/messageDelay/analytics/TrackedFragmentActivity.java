/*
 * Base activity that starts an analytics session and logs screen-opened on start, then logs
 * screen-closed and ends the session on stop. The subclass's getScreenName names the screen.
 */
package com.elronix.messageDelay.analytics;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Allows the application to track Fragment Activities through Analytics.
 * 
 *
 */
public abstract class TrackedFragmentActivity extends SherlockFragmentActivity {

	protected abstract String getScreenName();

	@Override
	public void onStart() {
		AnalyticsWrapper.getSingleton().startSession(this);
		AnalyticsWrapper.getSingleton().screenOpened(getScreenName());
		super.onStart();
	}

	@Override
	public void onStop() {
		// Logged before endSession so the event falls inside the session.
		AnalyticsWrapper.getSingleton().screenClosed(getScreenName());
		AnalyticsWrapper.getSingleton().endSession(this);
		super.onStop();
	}

}
