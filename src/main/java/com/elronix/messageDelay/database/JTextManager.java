package com.elronix.messageDelay.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides the number of successful texts that occured when the user was not
 * looking at their messages.
 * 
 * 
 */
public class JTextManager {

	private static final String STATUS_NAME = "MessageDelayStatusFile";
	private static final String SUCCESS_COUNT = "SUCCESS_COUNT";

	/**
	 * In-memory copy written by commitStatus; addSuccess reloads it from preferences first so a
	 * stale value is not stored.
	 */
	private static int mSuccessCount = 0;

	/**
	 * Gets whatever value was stored under the key.
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static int getCount(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(STATUS_NAME,
				Activity.MODE_PRIVATE);
		// Returns 0 when nothing has been stored under the key.
		return settings.getInt(key, 0);
	}

	/**
	 * The number of successful texts since the messages were viewed.
	 * 
	 * @param context
	 * @return
	 */
	public static int getSuccessCount(Context context) {
		return getCount(context, SUCCESS_COUNT);
	}

	/**
	 * Adds one more to the success tally.
	 * 
	 * @param context
	 */
	public static void addSuccess(Context context) {
		mSuccessCount = getSuccessCount(context);
		mSuccessCount++;
		commitStatus(context);
	}

	/**
	 * The user has viewed all the success texts, thus the tally is cleared.
	 * 
	 * @param context
	 */
	public static void viewedAllSuccess(Context context) {
		mSuccessCount = 0;
		commitStatus(context);
	}

	/**
	 * Commits the current success tally.
	 * 
	 * @param context
	 */
	public static void commitStatus(Context context) {
		SharedPreferences settings = context.getSharedPreferences(STATUS_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(SUCCESS_COUNT, mSuccessCount);
		// commit writes synchronously, so the new count is stored before this returns.
		editor.commit();
	}

}
