/*
 * No-op backend that AnalyticsWrapper.disable installs, so every session and event call is
 * accepted and discarded.
 */
package com.elronix.messageDelay.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Analytics implementation where the event goes nowhere.
 *
 */
public class DummyAnalytics implements MessageDelayBaseAnalytics {

	@Override
	public void startSession(Context context) {
	}

	@Override
	public void endSession(Context context) {
	}

	@Override
	public void event(String eventName, Map<String, String> params) {
	}

}
