package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-report service, which is not served by any registry. It
 * reports nothing: it only logs that a session was started.
 */
public final class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d("BugSenseHandler", "initAndStartSession " + context.getClass().getSimpleName());
	}
}
