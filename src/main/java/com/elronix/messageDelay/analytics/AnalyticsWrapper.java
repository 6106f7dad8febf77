/*
 * Forwards the app's analytics calls to whichever MessageDelayBaseAnalytics backend is held in
 * mAnalytics. These calls cover session start and end, text-send attempts and results, the market
 * on first launch, and screens opening and closing. A new wrapper starts with Flurry, and enable
 * and disable swap the backend between Flurry and DummyAnalytics, so events after disable are
 * dropped. Each event method sends a fixed event name and, where it has a value, a one-entry map
 * from buildParam. Callers reach the shared instance through getSingleton.
 */
package com.elronix.messageDelay.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Facilitator class for app analytics.
 * 
 *
 */
public class AnalyticsWrapper {

	/**
	 * Receives every call. It is replaced only by enable and disable.
	 */
	private MessageDelayBaseAnalytics mAnalytics;

	private static AnalyticsWrapper mSingleton;

	public static final String EVENT_NAVIGATION_OPEN = "EVENT_NAVIGATION_OPEN";
	public static final String EVENT_NAVIGATION_CLOSED = "EVENT_NAVIGATION_CLOSED";

	private static final String EVENT_MARKET_TRACK = "EVENT_MARKET_TRACK";

	private static final String EVENT_TEXT_SENT_TRY = "EVENT_TEXT_SENT_TRY";
	private static final String EVENT_TEXT_SENT_SUCCESS = "EVENT_TEXT_SENT_SUCCESS";
	private static final String EVENT_TEXT_SENT_FAILED = "EVENT_TEXT_SENT_FAILED";

	private static final String KEY_TEXT_FAILED_REASON = "KEY_TEXT_FAILED_REASON";

	private static final String MARKET_PLACE = "MARKET_PLACE";

	private static final String SCREEN_NAME = "SCREEN_NAME";

	public AnalyticsWrapper() {
		mAnalytics = new Flurry();
	}

	public void enable() {
		// The instanceof check keeps an existing Flurry rather than building another, which would
		// rerun FlurryAgent's setup.
		if (!(mAnalytics instanceof Flurry)) {
			mAnalytics = new Flurry();
		}		
	}
	
	public void disable() {
		if (!(mAnalytics instanceof DummyAnalytics)) {
			mAnalytics = new DummyAnalytics();
		}		
	}

	/**
	 * Created lazily on first use. A wrapper built with the public constructor has its own
	 * backend, which enable and disable on the singleton do not touch.
	 */
	public static AnalyticsWrapper getSingleton() {
		if (mSingleton == null) {
			mSingleton = new AnalyticsWrapper();
		}
		return mSingleton;
	}

	public void startSession(Context context) {
		mAnalytics.startSession(context);
	}

	public void endSession(Context context) {
		mAnalytics.endSession(context);
	}

	public void textSent() {
		// The event carries no parameter map (null).
		mAnalytics.event(EVENT_TEXT_SENT_TRY, null);
	}

	public void textSuccess() {
		mAnalytics.event(EVENT_TEXT_SENT_SUCCESS, null);
	}

	public void textFailed(String reason) {
		mAnalytics.event(EVENT_TEXT_SENT_FAILED,
				buildParam(KEY_TEXT_FAILED_REASON, reason));
	}

	/**
	 * Put anything interesting that happens in the first use of the app here.
	 */
	public void firstLaunchFromMarket(String marketToString) {
		mAnalytics.event(EVENT_MARKET_TRACK,
				buildParam(MARKET_PLACE, marketToString));
	}

	/**
	 * An event to be called whenever a main activity is launched.
	 * @param screenName
	 */
	public void screenOpened(String screenName) {
		mAnalytics.event(EVENT_NAVIGATION_OPEN,
				buildParam(SCREEN_NAME, screenName));
	}
	
	/**
	 * An event to be called whenever a main activity is closed.
	 * @param screenName
	 */
	public void screenClosed(String screenName) {
		mAnalytics.event(EVENT_NAVIGATION_CLOSED,
				buildParam(SCREEN_NAME, screenName));
	}

	/**
	 * For example, buildParam(SCREEN_NAME, "Settings") returns a new map holding only
	 * SCREEN_NAME=Settings.
	 */
	public Map<String,String> buildParam(String key, String value) {
		HashMap<String,String> param = new HashMap<String, String>();
		param.put(key, value);		
		return param;
	}
}
