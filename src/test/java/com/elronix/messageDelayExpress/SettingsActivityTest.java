/*
 * Checks the settings screen and the analytics wrapper by counting lines logged under the
 * FlurryAgent tag. setUp resets the singletons and clears the log, so every count starts at zero
 * and a test's own actions are the only source of lines.
 */
package com.elronix.messageDelayExpress;

import static com.elronix.messageDelayExpress.PhoneStandIns.flurryLogs;
import static com.elronix.messageDelayExpress.PhoneStandIns.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elronix.messageDelay.analytics.AnalyticsWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Context app = PhoneStandIns.context();

	@Before
	public void setUp() {
		PhoneStandIns.freshProcess();
		ShadowLog.clear();
	}

	@Test
	public void settingsShowAndStoreTheirValues() {
		// With defaults the screen shows version 1.0, the signature string resource and both boxes
		// checked. The test pauses and stops the activity before it reads the stored values back.
		// After that, with analytics off, screenOpened must log no event.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.s_marketVersion)).getText().toString());
		EditText signature = (EditText) settings.findViewById(R.id.s_signature_text);
		assertEquals(app.getString(R.string.signature), signature.getText().toString());
		CheckBox analytics = (CheckBox) settings.findViewById(R.id.s_support);
		CheckBox notifications = (CheckBox) settings.findViewById(R.id.s_notifications);
		assertTrue(analytics.isChecked());
		assertTrue(notifications.isChecked());

		signature.setText("-- Ann");
		analytics.setChecked(false);
		notifications.setChecked(false);
		controller.pause().stop();

		assertEquals("-- Ann", TabHostActivity.getSignature(app));
		assertFalse(TabHostActivity.flurryEnabled(app));
		assertFalse(TabHostActivity.notificationsEnabled(app));
		ShadowLog.clear();
		AnalyticsWrapper.getSingleton().screenOpened("Anything");
		assertEquals(0, flurryLogs("onEvent"));
	}

	@Test
	public void trackedScreensReportTheirSessionsAndNames() {
		// Opening the editor logs one session start and one open event. Clicking the repeat
		// spinner opens RepeatPickerFragment, which logs its own open. Stopping logs one close for
		// each of the two screens, and two onEndSession lines for TextEditor.
		ActivityController<TextEditor> controller = Robolectric.buildActivity(TextEditor.class).setup();
		assertEquals(1, flurryLogs("onStartSession TextEditor"));
		assertEquals(1, flurryLogs("EVENT_NAVIGATION_OPEN {SCREEN_NAME=TextEditor}"));

		controller.get().findViewById(R.id.mmSpinnerRepeat).performClick();
		idle();
		assertEquals(1, flurryLogs("EVENT_NAVIGATION_OPEN {SCREEN_NAME=RepeatPickerFragment}"));

		controller.pause().stop();
		assertEquals(1, flurryLogs("EVENT_NAVIGATION_CLOSED {SCREEN_NAME=TextEditor}"));
		assertEquals(1, flurryLogs("EVENT_NAVIGATION_CLOSED {SCREEN_NAME=RepeatPickerFragment}"));
		assertEquals(2, flurryLogs("onEndSession TextEditor"));
	}

	@Test
	public void analyticsOffDropsEverything() {
		// One event is logged before disable. After it, none of the five calls adds an onEvent
		// line, and startSession logs no session start.
		AnalyticsWrapper analytics = AnalyticsWrapper.getSingleton();
		analytics.textSent();
		assertEquals(1, flurryLogs("EVENT_TEXT_SENT_TRY"));

		analytics.disable();
		analytics.textSent();
		analytics.textSuccess();
		analytics.textFailed("RESULT_ERROR_NO_SERVICE");
		analytics.screenOpened("TextEditor");
		analytics.startSession(app);
		assertEquals(1, flurryLogs("onEvent"));
		assertEquals(0, flurryLogs("onStartSession"));
	}

	@Test
	public void shareTextPlainShowsItsToast() {
		// Sends a broadcast addressed to ShareTextPlain and checks the exact text of the toast it
		// shows.
		app.sendBroadcast(new Intent(app, ShareTextPlain.class));
		idle();
		assertEquals("SahreTextPlain eeeight", ShadowToast.getTextOfLatestToast());
	}
}
