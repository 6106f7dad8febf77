package com.elronix.messageDelayExpress;

import android.content.Context;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.elronix.messageDelay.analytics.AnalyticsWrapper;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.BitmapHelper;
import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * What the tests stand in for the phone with, and the app's singletons, which outlive one
 * Robolectric test.
 */
final class PhoneStandIns {

	private static Object sPreviousIsms;

	private PhoneStandIns() {
	}

	/** Drops the singletons a previous test left, so each test starts as a fresh process. */
	static void freshProcess() {
		ReflectionHelpers.setStaticField(JSQLite.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(AnalyticsWrapper.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(WakefulIntentService.class, "sLock", null);
		BitmapHelper.DEFAULT_AVATAR = null;
		BitmapHelper.mCachedContactImages.evictAll();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** How many lines the FlurryAgent stand-in logged that contain the text. */
	static long flurryLogs(String text) {
		return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.contains(text)).count();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the phone's SMS service, so that SmsManager.divideMessage runs for real. */
	static void installSmsService() {
		sPreviousIsms = binderServices().get("isms");
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> {
					if (method.getName().equals("asBinder")) {
						return ServiceManager.getService("isms");
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					} else if (type == int.class || type == long.class) {
						return 0;
					}
					return null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	/** The registration and TelephonyManager's cached service survive Robolectric's reset. */
	@SuppressWarnings("unchecked")
	static void removeSmsService() {
		Map<String, Object> services = binderServices();
		if (sPreviousIsms == null) {
			services.remove("isms");
		} else {
			services.put("isms", sPreviousIsms);
		}
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> binderServices() {
		return (Map<String, Object>) ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
	}

	/** Saves a text for the given numbers, sending an hour from now. */
	static ScheduledText saveText(String body, String... numbers) {
		ScheduledText text = new ScheduledText();
		text.setBody(body);
		for (String number : numbers) {
			MDContact contact = new MDContact();
			contact.setNumber(number);
			text.addContact(contact);
		}
		text.setID(JSQLite.getSingleton(context()).insertScheduledText(text));
		return text;
	}

	static List<ScheduledText> unsentTexts() {
		JSQLite db = JSQLite.getSingleton(context());
		try {
			return db.buildScheduledText(db.retrieveTextsSent(false));
		} finally {
			db.closeDatabase();
		}
	}

	static ScheduledText loadText(long id) {
		JSQLite db = JSQLite.getSingleton(context());
		try {
			return db.buildScheduledText(db.retriveTextByID(id)).get(0);
		} finally {
			db.closeDatabase();
		}
	}
}
