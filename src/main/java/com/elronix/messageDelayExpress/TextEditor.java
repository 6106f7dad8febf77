package com.elronix.messageDelayExpress;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elronix.messageDelay.analytics.TrackedFragmentActivity;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelay.dialogs.AlertDialogFragment;
import com.elronix.messageDelay.dialogs.DatePickerFragment;
import com.elronix.messageDelay.dialogs.RepeatPickerFragment;
import com.elronix.messageDelay.dialogs.TimePickerFragment;
import com.elronix.messageDelayExpress.UI.SmartContacts;
import com.elronix.messageDelayExpress.Utils.MessageScheduler;
import com.elronix.messageDelayExpress.Utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TextEditor extends TrackedFragmentActivity implements TimePickerFragment.DatePickedListener,
		RepeatPickerFragment.RepeatPickedListener, AlertDialogFragment.TwoChoiceListener {

	public static final String TAG = TextEditor.class.getSimpleName();

	/**
	 * The value must be a long extra; other types read as -1.
	 */
	public static final String BUNDLE_EXTRA_ID = "id";
	public static final String BUNDLE_EXTRA_TEXT = "BUNDLE_EXTRA_TEXT";
	private static final String BUNDLE_EXTRA_DELAY = "BUNDLE_EXTRA_DELAY";
	private static final String BUNDLE_EXTRA_WARNING = "BUNDLE_EXTRA_WARNING";
	private static final String TAG_FRAGMENT_TIME_PICKER = "TAG_FRAGMENT_TIME_PICKER";
	private static final String TAG_FRAGMENT_DATE_PICKER = "TAG_FRAGMENT_DATE_PICKER";
	private static final String TAG_FRAGMENT_REPEAT_PICKER = "TAG_FRAGMENT_REPEAT_PICKER";
	private static final String TAG_FRAGMENT_ALERT = "TAG_FRAGMENT_ALERT";
	private static final String TAG_FRAGMENT_WARNING_PROMPT = "TAG_FRAGMENT_WARNING_PROMPT";

	private final EditorState mState = new EditorState();
	private ScheduledText mText = new ScheduledText();
	// Views
	private Button mSendOnTimeButton;
	private Button mSendOnDateButton;
	private Button mRepeatButton;
	private EditText mBodyEditView;
	private SmartContacts mSmartContact;
	private CheckBox mIncludeSignature;

	private Button mDelayButton;

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.fragment_text_editor);

		// Default the signature option to the last used preference
		mText.setIncludeSignature(TabHostActivity.includeSignaturePreference(this));

		if (savedInstances != null) {
			// Restored state replaces mText entirely, so the signature default set above survives
			// only on a fresh start with no stored text.
			mText = savedInstances.getParcelable(BUNDLE_EXTRA_TEXT);
			mState.mDelay = savedInstances.getBoolean(BUNDLE_EXTRA_DELAY);
			mState.mSeenWarning = savedInstances.getBoolean(BUNDLE_EXTRA_WARNING);
		}

		final Intent intent = getIntent();

		// Pre-Fill with saved info.
		if (savedInstances == null && intent != null && intent.hasExtra(BUNDLE_EXTRA_ID)) {
			long id = intent.getLongExtra(BUNDLE_EXTRA_ID, -1);
			Log.d(TAG, "Prepopulating form with text of ID: " + id);

			// The default of -1 means the extra was unreadable; only non-negative IDs are looked
			// up.
			if (id > -1) {
				try {
					List<ScheduledText> texts = JSQLite.getSingleton(this).buildScheduledText(
							JSQLite.getSingleton(this).retriveTextByID(id));
					// An empty result keeps the blank new text and only shows an error.
					if (texts.size() > 0) {
						mText = texts.get(0);
					} else {
						Toast.makeText(this, getString(R.string.error_no_text), Toast.LENGTH_LONG).show();
					}

				} catch (ArrayIndexOutOfBoundsException ex) {

				} finally {
					// The database is closed on every path, including an empty result or a caught
					// exception.
					JSQLite.getSingleton(this).closeDatabase();
				}
			}
		}

		String action = intent.getAction();

		// Pre-Fill with form, on a fresh start only: restored state already holds it.
		if (savedInstances == null && action != null) {
			// SEND carries the body in EXTRA_TEXT, while SENDTO carries the recipient in the data
			// URI. Both run after any database load, so they add to the loaded text.
			if (action.equals(Intent.ACTION_SEND)) {
				handlePreFilledForm(intent.getExtras());
			} else if (action.equals(Intent.ACTION_SENDTO)) {
				handlePreFilledForm(intent.getData());
			}
		}

		// Connect the views to the code

		// Connect on time field-o'magic
		mSendOnTimeButton = (Button) findViewById(R.id.mmButtonTime);
		mSendOnTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TimePickerFragment newFragment = new TimePickerFragment();
				// The picker opens at the text's current send time.
				newFragment.setCalander(calendarFromDate(mText.getSendOn()));
				newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_TIME_PICKER);
			}

		});

		// Connect the on date and the handling of the data (what a joke)
		mSendOnDateButton = (Button) findViewById(R.id.mmButtonDate);
		mSendOnDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setCalander(calendarFromDate(mText.getSendOn()));
				newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_DATE_PICKER);

			}

		});

		// Connect the repeat button
		mRepeatButton = (Button) findViewById(R.id.mmSpinnerRepeat);
		mRepeatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RepeatPickerFragment newFragment = new RepeatPickerFragment();
				newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_REPEAT_PICKER);

			}
		});

		// set up delay Button
		mDelayButton = (Button) findViewById(R.id.mmSENDIT);
		mDelayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextEditor.this.delayText();
			}
		});

		// text body for your awesome text
		mBodyEditView = (EditText) findViewById(R.id.mmBody);

		mSmartContact = new SmartContacts(this, findViewById(R.id.mmContactLayout));
		mIncludeSignature = (CheckBox) findViewById(R.id.mmIncludeSignature);

		// Start the smart contacts loader
		getSupportLoaderManager().initLoader(781, null, mSmartContact);

		// Show the failed contacts.
		List<MDContact> failedContacts = mText.getFailedContacts();
		// Failed contacts from an earlier attempt are reported before the form is shown.
		if (failedContacts.size() > 0) {
			showFailedAlert(failedContacts);
		}

		// Must run after every view above is bound, since it writes into them.
		setupForm(mState, mText);

	}

	/**
	 * Take the URI and add its host and scheme specific part as a contact.
	 * 
	 * @param prefill
	 *            The URI the activity was started with.
	 */
	public void handlePreFilledForm(final Uri prefill) {
		Log.d("MessageDelay", "PreFill with: " + prefill.getHost());
		Log.d("MessageDelay", "PreFill with: " + prefill.getEncodedSchemeSpecificPart());

		// For an opaque URI such as "smsto:5551234", the host is null and the scheme-specific part
		// is "5551234", so the number doubles as the name. The part is decoded, so "%2B1555" gives
		// "+1555".
		String name = prefill.getHost();
		String number = prefill.getSchemeSpecificPart();

		// If we really have no name, so the number is the name.
		if (name == null || name.length() == 0) {
			name = number;
		}

		MDContact contact = new MDContact();
		contact.setName(name);
		contact.setNumber(number);

		mText.addContact(contact);

	}

	public void handlePreFilledForm(Bundle prefill) {
		// The body is only overwritten when the bundle has entries. A bundle without EXTRA_TEXT
		// still sets a null body.
		if (prefill != null && !prefill.isEmpty()) {
			mText.setBody(prefill.getString(Intent.EXTRA_TEXT));
		}

	}

	private void showFailedAlert(List<MDContact> failedContacts) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_ALERT);
		if (prev != null) {
			ft.remove(prev);
		} else if (!mState.mSeenWarning) {
			AlertDialogFragment newFragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString(AlertDialogFragment.EXTRA_TITLE, getString(R.string.Problem_Sending));

			StringBuffer failedStr = new StringBuffer();
			failedStr.append(getString(R.string.FailedSendingto));

			for (MDContact contact : failedContacts) {
				failedStr.append("\n" + contact.getDisplayName());
				// Contacts without a number are listed by display name alone.
				if (contact.getNumber() != null) {
					failedStr.append(" (").append(contact.getNumber()).append(")");
				}
			}

			args.putString(AlertDialogFragment.EXTRA_MESSAGE, failedStr.toString());
			newFragment.setArguments(args);

			// Show the new fragment
			newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_ALERT);

			// Mark we've already seen this.
			mState.mSeenWarning = true;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The views are copied into mText before it is parcelled, so typed body and contacts
		// survive recreation.
		saveForm();

		// Save text state.
		outState.putParcelable(BUNDLE_EXTRA_TEXT, mText);
		outState.putBoolean(BUNDLE_EXTRA_DELAY, mState.mDelay);
		outState.putBoolean(BUNDLE_EXTRA_WARNING, mState.mSeenWarning);
	}

	@Override
	protected void onDestroy() {
		// Loader 781 is the same ID started in onCreate.
		super.onDestroy();
		// Close the Loader
		getSupportLoaderManager().destroyLoader(781);
	}

	/**
	 * Set the fields of the text editor base on the given text
	 * 
	 * @param state
	 *            The save editor state
	 * @param text
	 *            The text to load into the editor.
	 */
	public void setupForm(final EditorState state, final ScheduledText text) {

		// Load the Body.
		mBodyEditView.setText(mText.getBody());

		// Load signature
		mIncludeSignature.setChecked(mText.includeSignature());

		// Update date and repeats
		updateDate(false);
		// false suppresses the "time until send" toast while loading.
		updateRepeat();

		// Finally update the contacts.
		updateContacts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.editormenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add_note:
			delayText();
			break;
		case R.id.del_note:
			// Deletes the row for the current ID and asks the list to requery before leaving.
			JSQLite.getSingleton(this).deleteTextByID(mText.getID());
			// Ask the list to requery.
			Intent requeryBroadCast = new Intent(TextListFragment.LISTVIEW_REQUERY);
			sendBroadcast(requeryBroadCast);

			// Finished! Exit!
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	/*****************************
	 * Update field methods
	 *****************************/
	// Updates the repeat button's text from the repeat every field.
	private void updateRepeat() {
		mRepeatButton.setText(StringUtils.RepeatToString(this, mText.getRepeatEvery()));
	}

	// Updates the time and date buttons from the send on field.
	private void updateDate(boolean userInfo) {
		String timeStr = StringUtils.formatTime(this, mText.getSendOn());
		mSendOnTimeButton.setText(timeStr);

		String dateStr = StringUtils.formatDate(this, mText.getSendOn());
		mSendOnDateButton.setText(dateStr);

		if (userInfo) {
			Toast.makeText(this, StringUtils.timeDiffToDate(new Date(), new Date(mText.getSendOn())), Toast.LENGTH_SHORT).show();
		}

	}

	// Update the views for the contacts
	private void updateContacts() {

		// Take the list of contacts and shove them into SmartContacts's
		for (MDContact contact : mText.getContacts()) {
			mSmartContact.addContact(contact);
		}

	}

	// Why, yes, we need to save the form.
	private void saveForm() {
		// Save the body;
		mText.setBody(mBodyEditView.getText().toString());
		// The contact list is taken from SmartContacts and replaces mText's list, so
		// updateContacts must have filled it first.
		mText.setContacts(mSmartContact.getContacts());
		mText.setIncludeSignature(mIncludeSignature.isChecked());
	}

	// Saves the form and sends it off if it is valid.
	private void delayText() {
		saveForm();
		if (validateText()) {
			send();
		}
	}

	/**
	 * The text is inserted before scheduling so the alarm is set with the database ID. A resend
	 * from this editor inserts again rather than updating.
	 */
	private void send() {
		mText.resetStates();

		// Get text info to set again
		long textID = JSQLite.getSingleton(this).insertScheduledText(mText);
		// Relaunch the requery
		sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));

		// Set the the textID so we don't go insane
		mText.setID(textID);

		// Set and alarm
		MessageScheduler.scheduleMessage(this, mText);

		// The signature choice becomes the next default only when a text is actually sent.
		TabHostActivity.setIncludeSignatureLastPreference(this, mIncludeSignature.isChecked());

		// Be done after we send off stuff
		finish();
	}

	private void promptToWarnUser() {
		// Warn user.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_WARNING_PROMPT);
		if (prev != null) {
			ft.remove(prev);
		} else {
			AlertDialogFragment newFragment = new AlertDialogFragment();
			Bundle args = new Bundle();

			args.putString(AlertDialogFragment.EXTRA_TITLE, getString(R.string.warnPastTextTitle));
			args.putString(AlertDialogFragment.EXTRA_MESSAGE, getString(R.string.warnPastTextDescription));
			// Two choice dialog
			args.putInt(AlertDialogFragment.EXTRA_TYPE, AlertDialogFragment.YES_NO);
			args.putString(AlertDialogFragment.EXTRA_YES, getString(R.string.warnSend));
			args.putString(AlertDialogFragment.EXTRA_NO, getString(R.string.warnNo));

			newFragment.setArguments(args);

			// Show the new fragment
			newFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_WARNING_PROMPT);

		}

	}

	// Makes sure the text has contacts, a body and a send time in the future
	private boolean validateText() {

		// No contacts
		if (mText.getContacts().size() <= 0) {
			Toast.makeText(this, R.string.no_contacts, Toast.LENGTH_LONG).show();
		}
		// Nobody is listening or nothing to say
		else if (mText.getBody().length() <= 0) {
			Toast.makeText(this, R.string.no_message, Toast.LENGTH_LONG).show();

		}
		// Looks like we'll be texting in the past.
		else if (mText.getSendOn() - (new Date()).getTime() <= 0) {
			Log.w(TAG, "Warning user the text is set in the past");

			promptToWarnUser();
		}
		else {
			return true;
		}

		return false;

	}

	/*****************************
	 * Date handling stuff
	 ****************************/

	@Override
	public void onTimeSet(int hourOfDay, int minute) {
		// Set the mimute and hour
		Calendar cal = Calendar.getInstance();
		// Only hour and minute are replaced; the date, seconds and milliseconds of the old send
		// time stay. Example: old 10:15:30, picked 18:00 gives 18:00:30 on the same day.
		cal.setTime(new Date(mText.getSendOn()));
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);

		// Save the stupid time in the possible unique millisecond state.
		mText.setSendOn(cal.getTimeInMillis());

		// update the view
		updateDate(true);

	}

	@Override
	public void onDateSet(int year, int month, int day) {
		// Set the date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mText.getSendOn()));
		cal.set(Calendar.YEAR, year);
		// This is Calendar.MONTH, so month must be 0-based (0 is January). Day overflow rolls
		// forward under the default lenient calendar.
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);

		mText.setSendOn(cal.getTimeInMillis());

		// update the view
		updateDate(true);

	}

	// Convert a date (long) into a calander.
	private Calendar calendarFromDate(long date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(date));

		return cal;
	}

	@Override
	public void onRepeatPicked(ScheduledText.REPEAT_EVERY repeat) {
		mText.setRepeatEvery(repeat);
		// The button label is refreshed right after the model changes.
		updateRepeat();
	}

	@Override
	public void yes() {
		// send() runs without re-validating. The form was already saved and passed the contact and
		// body checks before the prompt appeared.
		send();
	}

	@Override
	public void no() {
		// Do nothing... I guess.
	}

	/**
	 * Holds flags that outlive recreation through the saved instance bundle.
	 */
	private class EditorState {
		public boolean mDelay = false;
		public boolean mSeenWarning = false;
	}

	@Override
	protected String getScreenName() {
		return TextEditor.class.getSimpleName();
	}
}
