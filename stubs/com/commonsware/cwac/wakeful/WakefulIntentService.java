package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Small working replacement for the CWAC wakeful library, which is not served by any registry.
 * sendWakefulWork takes a partial wake lock and starts the service; the lock is released once
 * doWakefulWork has returned.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "com.commonsware.cwac.wakeful:WakefulIntentService";
	private static PowerManager.WakeLock sLock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (sLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
		}
		return sLock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context.getApplicationContext()).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
