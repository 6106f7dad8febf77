/*
 * Main screen with three tabs: a home fragment, and two TextListFragment tabs tagged scheduled and
 * sent. It also holds static helpers that read and write the app's settings in one private
 * SharedPreferences file. onCreate runs first-run work, which shows the analytics consent dialog
 * whose yes/no callbacks store the answer, then applies the stored analytics choice before
 * building the tabs. Boolean getters default to true when a key is absent, so a fresh install
 * starts with analytics, notifications and signature inclusion on.
 */
package com.elronix.messageDelayExpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.elronix.messageDelay.analytics.AnalyticsWrapper;
import com.elronix.messageDelay.analytics.TrackedFragmentActivity;
import com.elronix.messageDelay.build.Config;
import com.elronix.messageDelay.build.Markets;
import com.elronix.messageDelay.database.JTextManager;
import com.elronix.messageDelay.dialogs.AlertDialogFragment;
import com.elronix.messageDelay.dialogs.HelpDialog;

import java.util.Date;

public class TabHostActivity extends TrackedFragmentActivity implements AlertDialogFragment.TwoChoiceListener {
	public static final String TAB_TAG_SCHEDULED = "scheduled";
	public static final String TAB_TAG_SENT = "sent";

	private static final String TAG_FRAGMENT_ANALYTICS_PROMPT = "TAG_FRAGMENT_ANALYTICS_PROMPT";

	private static final String MESSAGE_DELAY_PREFS = "MESSAGE_DELAY_PREFS";
	private static final String FLURRY_ENABLED = "FLURRY_ENABLED";
	private static final String INCLUDE_SIGNATURE = "INCLUDE_SIGNATURE";
	private static final String SIGNATURE = "SIGNATURE";
	private static final String FIRST_RUN = "FIRST_RUN";
	private static final String PROMPTED_TO_REMOVE_ADDS = "PROMPTED_TO_REMOVE_ADDS";
	private static final String PROMPTED_TO_REMOVE_ADDS_AGAIN = "PROMPTED_TO_REMOVE_ADDS_AGAIN";
	private static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";

	private FragmentTabHost mTabHost;

	/**
	 * One minute in milliseconds: 1000 * 60 = 60,000.
	 */
	public static final long MIN = 1000 * 60;

	/**
	 * 60,000 * 60 * 24 * 7 = 604,800,000 ms, compared against elapsed wall-clock time in
	 * shouldPromptToRemoveAdverts.
	 */
	public static final long PROMPT_AGAIN = MIN * 60 * 24 * 7; // 1 Week

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// firstRun defaults to true, so this runs on a fresh install. The flag is cleared right
		// after the dialog is shown, not when it is answered, so leaving without answering never
		// brings the prompt back and analytics stays at its default of on.
		if (firstRun(this)) {
			// Prompt for analytics logging on first run
			promptToEnableFlurry();
			AnalyticsWrapper.getSingleton().firstLaunchFromMarket(Markets.marketToString(Config.TARGETMARKET));
			setFirstRun(this, false);
		}

		// Disable analytics if user disabled it
		if (!flurryEnabled(this)) {
			AnalyticsWrapper.getSingleton().disable();
		}

		AppRater.app_launched(this);

		setContentView(R.layout.fragment_tabs);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		// Scheduled and sent both use TextListFragment with null arguments, so the tab tag is the
		// only difference between them here.
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(createTabView(this, "Home")), Home.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_SCHEDULED).setIndicator(createTabView(this, "Scheduled")), TextListFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_SENT).setIndicator(createTabView(this, "Sent")), TextListFragment.class, null);
		mTabHost.setCurrentTab(0);
	}

	private static View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.main_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_text);
		// Labels are shown upper-cased, e.g. "Scheduled" becomes "SCHEDULED".
		tv.setText(text.toUpperCase());
		return view;
	}

	@Override
	public void onStart() {
		JTextManager.viewedAllSuccess(this);
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id is delegated to the superclass, and its result
		// is returned.
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.add_note:
			Intent i = new Intent(TabHostActivity.this, TextEditor.class);
			startActivity(i);
			break;
		case R.id.settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		case R.id.help:
			HelpDialog dialog = new HelpDialog(this);
			dialog.show();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	/**
	 * Falls back to the bundled R.string.signature text until a signature has been saved.
	 */
	public static String getSignature(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(SIGNATURE, context.getString(R.string.signature));
	}

	public static void setSignature(Context context, String signature) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SIGNATURE, signature);
		// commit writes synchronously before returning; its success result is ignored here and in
		// the other setters.
		editor.commit();
	}

	/**
	 * Remembers the include-signature choice; includeSignaturePreference reads it back, defaulting
	 * to true when never stored.
	 */
	public static void setIncludeSignatureLastPreference(Context context, boolean checked) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(INCLUDE_SIGNATURE, checked);
		editor.commit();
	}

	public static boolean includeSignaturePreference(Context context) {
		return context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE).getBoolean(INCLUDE_SIGNATURE, true);
	}

	/**
	 * Defaults to true, so analytics counts as enabled until the user declines in the first-run
	 * dialog or unticks it in settings.
	 */
	public static boolean flurryEnabled(Context context) {
		return context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE).getBoolean(FLURRY_ENABLED, true);
	}

	public static void setFlurryEnabled(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FLURRY_ENABLED, enabled);
		editor.commit();
	}

	public static void setNotificationsEnabled(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(NOTIFICATIONS_ENABLED, enabled);
		editor.commit();
	}

	public static boolean notificationsEnabled(Context context) {
		return context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATIONS_ENABLED, true);
	}

	public static void setFirstRun(Context context, boolean firstRun) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FIRST_RUN, firstRun);
		editor.commit();
	}

	public static boolean firstRun(Context context) {
		return context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE).getBoolean(FIRST_RUN, true);
	}

	/**
	 * Sets every tab indicator's background to R.color.combo3, then sets the current tab's
	 * indicator to the same colour; it assumes the tab widget's child index matches the current
	 * tab index.
	 */
	public static void setTabColor(TabHost tabhost) {
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.combo3); // unselected
		}
		tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundResource(R.color.combo3); // selected
	}

	/**
	 * Builds a yes/no AlertDialogFragment with Enable and Disable buttons and shows it under a
	 * fixed tag; yes() and no() below are this activity's TwoChoiceListener callbacks.
	 */
	private void promptToEnableFlurry() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_ANALYTICS_PROMPT);
		// The tag lookup means no second prompt is created while one with the same tag is already
		// attached.
		if (prev != null) {
			ft.remove(prev);
		} else {
			AlertDialogFragment newFragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString(AlertDialogFragment.EXTRA_TITLE, getString(R.string.helpQ));
			args.putString(AlertDialogFragment.EXTRA_MESSAGE, getString(R.string.enableAnalytics));
			args.putInt(AlertDialogFragment.EXTRA_TYPE, AlertDialogFragment.YES_NO);
			args.putString(AlertDialogFragment.EXTRA_YES, getString(R.string.Enable));
			args.putString(AlertDialogFragment.EXTRA_NO, getString(R.string.Disable));
			newFragment.setArguments(args);
			newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_ANALYTICS_PROMPT);
		}
	}

	@Override
	public void yes() {
		AnalyticsWrapper.getSingleton().enable();
		setFlurryEnabled(this, true);
	}

	@Override
	public void no() {
		// Disables analytics now and stores the flag, so every later onCreate disables it again at
		// startup.
		AnalyticsWrapper.getSingleton().disable();
		setFlurryEnabled(this, false);
	}

	/**
	 * date is expected in milliseconds since the epoch, since shouldPromptToRemoveAdverts compares
	 * it with new Date().getTime().
	 */
	public static void savePromptToRemoveAdverts(Context context, boolean seen, long date) {
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROMPTED_TO_REMOVE_ADDS, seen);
		editor.putLong(PROMPTED_TO_REMOVE_ADDS_AGAIN, date);
		editor.commit();
	}

	/**
	 * Never seen gives true. Seen with no stored time (-1) gives false. Seen with a stored time
	 * gives true only once more than a week has passed: e.g. saved 8 days ago gives 691,200,000 >
	 * 604,800,000, so prompt; saved 3 days ago gives false.
	 */
	public static boolean shouldPromptToRemoveAdverts(Context context) {
		boolean seen;
		boolean shouldPrompt = true;
		SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DELAY_PREFS, Context.MODE_PRIVATE);
		seen = prefs.getBoolean(PROMPTED_TO_REMOVE_ADDS, false);
		if (!seen) {
			shouldPrompt = true;
		} else {
			shouldPrompt = false;
		}

		if (seen) {
			long lastSeen = prefs.getLong(PROMPTED_TO_REMOVE_ADDS_AGAIN, -1);

			// -1 is the getLong default, meaning no timestamp was saved; shouldPrompt then keeps
			// the false set above.
			if (lastSeen != -1) {
				long timeDiff = new Date().getTime() - lastSeen;
				shouldPrompt = timeDiff > PROMPT_AGAIN;
			}
		}
		return shouldPrompt;
	}

	@Override
	protected String getScreenName() {
		return TabHostActivity.class.getSimpleName();
	}
}
