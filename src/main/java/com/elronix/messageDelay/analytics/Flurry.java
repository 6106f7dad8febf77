/*
 * Backend that passes sessions and events straight to FlurryAgent. It reads the API key from the
 * app's string resources each time a session starts.
 */
package com.elronix.messageDelay.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.elronix.messageDelayExpress.R;

import java.util.Map;

/**
 * Class that impliments the Flurry analytics service.
 * 
 *
 */
public class Flurry implements MessageDelayBaseAnalytics {

	/**
	 * Sets FlurryAgent options globally: location reporting off and uncaught exceptions captured.
	 */
	public Flurry() {
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setCaptureUncaughtExceptions(true);
	}

	@Override
	public void startSession(Context context) {
		FlurryAgent
				.onStartSession(context, context.getString(R.string.flurryKey));
	}

	@Override
	public void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void event(String eventName, Map<String, String> params) {
		FlurryAgent.onEvent(eventName, params);
	}

}
