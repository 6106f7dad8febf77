/*
 * Shows the app's version name and lets the user edit the message signature and toggle analytics
 * logging and notifications. onCreate fills each control from the static preference helpers on
 * TabHostActivity. onStop writes the controls back and switches the analytics wrapper on or off to
 * match, so changes apply when the screen stops rather than on each tap.
 */
package com.elronix.messageDelayExpress;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elronix.messageDelay.analytics.AnalyticsWrapper;

public class SettingsActivity extends SherlockFragmentActivity {

	private TextView mMarketVersion;
	private CheckBox mAnalyticsLogging;
	private EditText mSignature;
	private CheckBox mNotifications;

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.fragment_settings);

		mMarketVersion = (TextView) findViewById(R.id.s_marketVersion);
		// Stays empty if the package lookup fails, so the version label just shows blank.
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		mMarketVersion.setText(version);

		mSignature = (EditText) findViewById(R.id.s_signature_text);
		mSignature.setText(TabHostActivity.getSignature(this));

		mAnalyticsLogging = (CheckBox) findViewById(R.id.s_support);
		mAnalyticsLogging.setChecked(TabHostActivity.flurryEnabled(this));

		mNotifications = (CheckBox) findViewById(R.id.s_notifications);
		mNotifications.setChecked(TabHostActivity.notificationsEnabled(this));
	}

	@Override
	public void onStop() {
		// The wrapper is updated here as well as the stored flag, so the choice applies for the
		// rest of this run and not only from the next launch.
		if (mAnalyticsLogging.isChecked()) {
			AnalyticsWrapper.getSingleton().enable();
		} else {
			AnalyticsWrapper.getSingleton().disable();
		}

		TabHostActivity.setNotificationsEnabled(this, mNotifications.isChecked());
		TabHostActivity.setFlurryEnabled(this, mAnalyticsLogging.isChecked());
		TabHostActivity.setSignature(this, mSignature.getText().toString());
		super.onStop();
	}
}
