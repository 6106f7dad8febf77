/*
 * Starts TabHostActivity on Robolectric and checks what the main screen does at launch and from
 * its controls. It covers the home tab's create button, the first-run analytics prompt, the menu,
 * the clearing of the success tally and the rate prompt read from the "apprater" preferences.
 * start takes the activity to resumed and idles the main looper, so dialogs and other posted work
 * exist before the assertions. Calling freshProcess in the middle of a test models a second
 * launch, while preferences written earlier in the test stay in place.
 */
package com.elronix.messageDelayExpress;

import static com.elronix.messageDelayExpress.PhoneStandIns.flurryLogs;
import static com.elronix.messageDelayExpress.PhoneStandIns.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;

import com.elronix.messageDelay.database.JTextManager;
import com.elronix.messageDelay.dialogs.HelpDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {

	private final Context app = PhoneStandIns.context();

	@Before
	public void setUp() {
		PhoneStandIns.freshProcess();
	}

	private static TabHostActivity start() {
		TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Returns null when no prompt fragment is attached, so a test can assert that the prompt was
	 * not shown.
	 */
	private static AlertDialog analyticsPrompt(TabHostActivity activity) {
		Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_ANALYTICS_PROMPT");
		return prompt == null ? null : (AlertDialog) ((DialogFragment) prompt).getDialog();
	}

	@Test
	public void startsOnHomeWhoseCreateButtonOpensTheEditor() {
		TabHostActivity activity = start();

		Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
		assertTrue(home instanceof Home);

		home.getView().findViewById(R.id.cmCreateBut).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextEditor.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void firstStartAsksForAnalyticsOnceAndDisableSticks() {
		TabHostActivity activity = start();
		// A first start logs the market event and shows the prompt with the helpQ title and
		// enableAnalytics message. The negative button turns analytics off. After a simulated
		// relaunch there is no prompt and no events or sessions, so the choice is kept.
		assertTrue(flurryLogs("EVENT_MARKET_TRACK {MARKET_PLACE=GOOGLE}") > 0);
		AlertDialog prompt = analyticsPrompt(activity);
		assertEquals(app.getString(R.string.helpQ), shadowOf(prompt).getTitle().toString());
		assertEquals(app.getString(R.string.enableAnalytics), shadowOf(prompt).getMessage().toString());

		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(TabHostActivity.flurryEnabled(app));

		PhoneStandIns.freshProcess();
		ShadowLog.clear();
		TabHostActivity again = start();
		assertNull(analyticsPrompt(again));
		assertEquals(0, flurryLogs("onEvent"));
		assertEquals(0, flurryLogs("onStartSession"));
	}

	@Test
	public void enableKeepsAnalyticsOn() {
		// The positive button stores FLURRY_ENABLED as true in MESSAGE_DELAY_PREFS. A later start
		// logs navigation for the activity and, after switching to the "scheduled" tab, for
		// TextListFragment.
		AlertDialog prompt = analyticsPrompt(start());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.getSharedPreferences("MESSAGE_DELAY_PREFS", 0).getBoolean("FLURRY_ENABLED", false));

		ShadowLog.clear();
		TabHostActivity activity = start();
		assertTrue(flurryLogs("EVENT_NAVIGATION_OPEN {SCREEN_NAME=TabHostActivity}") > 0);
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("scheduled");
		idle();
		assertTrue(flurryLogs("EVENT_NAVIGATION_OPEN {SCREEN_NAME=TextListFragment}") > 0);
	}

	@Test
	public void mainMenuOpensTheEditorSettingsAndHelp() {
		TabHostActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.add_note);
		assertEquals(TextEditor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.help);
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
	}

	@Test
	public void openingTheMainScreenClearsTheSuccessTally() {
		// The tally is 2 before start and 0 after, so opening the main screen resets it.
		JTextManager.addSuccess(app);
		JTextManager.addSuccess(app);
		assertEquals(2, JTextManager.getSuccessCount(app));

		start();
		assertEquals(0, JTextManager.getSuccessCount(app));
	}

	/**
	 * Marks the first run as done and seeds the launch count and a first-launch time daysAgo days
	 * back. For example, 6 days puts it 6 × 86,400,000 = 518,400,000 ms before now.
	 */
	private void launchedBefore(long launches, long daysAgo) {
		TabHostActivity.setFirstRun(app, false);
		app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000).commit();
	}

	private static View rateButton(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void ratePromptWaitsForTenLaunchesAndFiveDays() {
		// Eight launches over 30 days show no dialog, and 20 launches over 4 days show none. Nine
		// launches over 6 days show the rate dialog, so both the count and the age must pass.
		launchedBefore(8, 30);
		start();
		assertNull(ShadowDialog.getLatestDialog());

		launchedBefore(20, 4);
		start();
		assertNull(ShadowDialog.getLatestDialog());

		launchedBefore(9, 6);
		TabHostActivity activity = start();
		// Only the Google market button is visible. Tapping it opens the market details page for
		// this package and sets dontshowagain, so the prompt stops.
		assertEquals(View.VISIBLE, rateButton(R.id.rm_RateMe).getVisibility());
		assertEquals(View.GONE, rateButton(R.id.rm_RateMeSlideMe).getVisibility());
		assertEquals(View.GONE, rateButton(R.id.rm_RateMeAmazon).getVisibility());

		rateButton(R.id.rm_RateMe).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.elronix.messageDelayExpress", market.getDataString());
		assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}

	@Test
	public void rateLaterRestartsTheCountAndNoStopsIt() {
		// Later resets launch_count to 0 and leaves dontshowagain false, so the prompt can come
		// back. No sets dontshowagain to true.
		launchedBefore(9, 6);
		start();
		((Button) rateButton(R.id.rm_Later)).performClick();
		SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
		assertEquals(0, prefs.getLong("launch_count", -1));
		assertFalse(prefs.getBoolean("dontshowagain", false));

		launchedBefore(9, 6);
		start();
		rateButton(R.id.rm_No).performClick();
		assertTrue(prefs.getBoolean("dontshowagain", false));
	}
}
