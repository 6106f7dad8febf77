/*
 * Contract shared by Flurry and DummyAnalytics, which lets AnalyticsWrapper swap backends. Its
 * event params may be null.
 */
package com.elronix.messageDelay.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Analytics base interface.
 *
 */
public interface MessageDelayBaseAnalytics {

	public void startSession(Context context);

	public void endSession(Context context);

	public void event(String eventName, Map<String,String> params);

}
