/*
 * Drives the TextEditor activity under Robolectric and checks what it saves, shows and schedules.
 * Each test builds the activity through start, fills the recipient field and body with the type
 * and compose helpers, and then presses the send button or a menu item. Results are read back
 * through unsentTexts, the toast and alarm shadows, or dialog fragments found by tag. The nested
 * PhoneContacts provider supplies a small contacts table and one photo for the dropdown test.
 */
package com.elronix.messageDelayExpress;

import static com.elronix.messageDelayExpress.PhoneStandIns.idle;
import static com.elronix.messageDelayExpress.PhoneStandIns.saveText;
import static com.elronix.messageDelayExpress.PhoneStandIns.unsentTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.BitmapHelper;
import com.elronix.messageDelayExpress.Utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

	/**
	 * Application context shared by the tests for resources, system services and broadcast checks.
	 */
	private final Context app = PhoneStandIns.context();

	@Before
	public void setUp() {
		PhoneStandIns.freshProcess();
	}

	private static TextEditor start(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views are laid out and can be clicked.
		return Robolectric.buildActivity(TextEditor.class, intent).setup().get();
	}

	private TextEditor start() {
		return start(new Intent(app, TextEditor.class));
	}

	private static AutoCompleteTextView who(TextEditor editor) {
		return (AutoCompleteTextView) editor.findViewById(R.id.scWhoNo);
	}

	private static LinearLayout chips(TextEditor editor) {
		// scInputArea holds one child per committed recipient chip, so its child count is the
		// number of recipients.
		return (LinearLayout) editor.findViewById(R.id.scInputArea);
	}

	private static String chip(TextEditor editor, int index) {
		// Reads the mcName label of the chip at index; the tests expect a contact's name there
		// ("Bob") and the number itself for an unnamed or typed recipient.
		return ((TextView) chips(editor).getChildAt(index).findViewById(R.id.mcName)).getText().toString();
	}

	private static String text(TextEditor editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	/**
	 * Appends one character at a time instead of calling setText, so listeners on the field see
	 * each keystroke; this is how a trailing ';' commits a chip and clears the field.
	 */
	private static void type(TextEditor editor, String typed) {
		AutoCompleteTextView who = who(editor);
		for (char c : typed.toCharArray()) {
			who.append(String.valueOf(c));
		}
	}

	private static void compose(TextEditor editor, String number, String body) {
		// The appended ';' commits the number as a chip before the body is set; with an empty
		// number only the ';' is typed.
		type(editor, number + ";");
		((EditText) editor.findViewById(R.id.mmBody)).setText(body);
	}

	private static Dialog dialog(TextEditor editor, String tag) {
		// A DialogFragment's show commits a fragment transaction without running it at once, so
		// idle is called before the fragment is looked up by tag.
		idle();
		return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void composedTextIsSavedScheduledAndTheEditorCloses() {
		TextEditor editor = start();
		// Unchecking the signature box lets the test check both the saved flag and that the next
		// editor opens with the box unchecked.
		compose(editor, "5551234", "See you at 8");
		((CheckBox) editor.findViewById(R.id.mmIncludeSignature)).setChecked(false);

		editor.findViewById(R.id.mmSENDIT).performClick();

		List<ScheduledText> saved = unsentTexts();
		assertEquals(1, saved.size());
		assertEquals("See you at 8", saved.get(0).getBody());
		assertEquals("5551234", saved.get(0).getContacts().get(0).getNumber());
		assertFalse(saved.get(0).includeSignature());
		// Saving broadcasts LISTVIEW_REQUERY so that an open list of texts reloads.
		assertTrue(shadowOf((android.app.Application) app).getBroadcastIntents().stream()
				.anyMatch(i -> "LISTVIEW_REQUERY".equals(i.getAction())));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next alarm fires at exactly the saved send time.
		assertEquals(saved.get(0).getSendOn(), shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		assertTrue(editor.isFinishing());

		// The signature box starts at the last choice, and the menu's add_note saves too.
		TextEditor next = start();
		assertFalse(((CheckBox) next.findViewById(R.id.mmIncludeSignature)).isChecked());
		compose(next, "5550002", "Second");
		// The add_note menu item saves and closes the same way the send button does, which makes
		// two unsent texts.
		shadowOf(next).clickMenuItem(R.id.add_note);
		assertEquals(2, unsentTexts().size());
		assertTrue(next.isFinishing());
	}

	@Test
	public void contactChipsAreTypedCommittedAndRemoved() {
		TextEditor editor = start();
		AutoCompleteTextView who = who(editor);

		// A typed ';' turns "5550001" into a chip and empties the field.
		type(editor, "5550001;");
		assertEquals(1, chips(editor).getChildCount());
		assertEquals("5550001", chip(editor, 0));
		assertEquals("", who.getText().toString());

		type(editor, "5550002");
		// Losing focus commits typed text that has no ';' as a second chip.
		who.getOnFocusChangeListener().onFocusChange(who, false);
		assertEquals(2, chips(editor).getChildCount());
		assertEquals("5550002", chip(editor, 1));

		// DEL on the emptied field removes the last chip, taking the count from 2 to 1.
		who.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals(1, chips(editor).getChildCount());

		View first = chips(editor).getChildAt(0);
		// A first click on a chip only shows its delete icon; the second click removes it.
		first.performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.mcDelete).getVisibility());
		assertEquals(1, chips(editor).getChildCount());
		first.performClick();
		assertEquals(0, chips(editor).getChildCount());

		// With no recipients left, sending is refused with the no_contacts toast.
		editor.findViewById(R.id.mmSENDIT).performClick();
		assertEquals(app.getString(R.string.no_contacts), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyBodyIsRefused() {
		TextEditor editor = start();
		compose(editor, "5551234", "");

		// An empty body is refused with a toast; the editor stays open and nothing is saved.
		editor.findViewById(R.id.mmSENDIT).performClick();

		assertEquals(app.getString(R.string.no_message), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertTrue(unsentTexts().isEmpty());
	}

	@Test
	public void pickersOpenAtTheSendTimeAndShowThePick() {
		TextEditor editor = start();
		// A new ScheduledText carries the default send time, which both pickers must open at.
		ScheduledText fresh = new ScheduledText();
		Calendar sendOn = Calendar.getInstance();
		sendOn.setTimeInMillis(fresh.getSendOn());

		editor.findViewById(R.id.mmButtonTime).performClick();
		TimePickerDialog time = (TimePickerDialog) dialog(editor, "TAG_FRAGMENT_TIME_PICKER");
		assertEquals(sendOn.get(Calendar.HOUR_OF_DAY), shadowOf(time).getHourOfDay());
		// Picks 18:05, and later 9 March 2031.
		time.updateTime(18, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		editor.findViewById(R.id.mmButtonDate).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog(editor, "TAG_FRAGMENT_DATE_PICKER");
		assertEquals(sendOn.get(Calendar.YEAR), date.getDatePicker().getYear());
		assertEquals(sendOn.get(Calendar.MONTH), date.getDatePicker().getMonth());
		assertEquals(sendOn.get(Calendar.DAY_OF_MONTH), date.getDatePicker().getDayOfMonth());
		date.updateDate(2031, Calendar.MARCH, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(sendOn.getTimeInMillis());
		// Calendar.set(year, month, day, hour, minute) keeps the seconds and milliseconds of the
		// original send time, so picked matches what the editor builds from the same start.
		picked.set(2031, Calendar.MARCH, 9, 18, 5);
		assertEquals(StringUtils.formatTime(app, picked.getTimeInMillis()), text(editor, R.id.mmButtonTime));
		assertEquals(StringUtils.formatDate(app, picked.getTimeInMillis()), text(editor, R.id.mmButtonDate));

		editor.findViewById(R.id.mmSpinnerRepeat).performClick();
		AlertDialog repeat = (AlertDialog) dialog(editor, "TAG_FRAGMENT_REPEAT_PICKER");
		// The third item of the repeat list is "daily", which is saved as REPEAT_EVERY.DAY.
		shadowOf(repeat).clickOnItem(2);
		assertEquals(app.getString(R.string.daily), text(editor, R.id.mmSpinnerRepeat));

		compose(editor, "5551234", "Later");
		editor.findViewById(R.id.mmSENDIT).performClick();
		ScheduledText saved = unsentTexts().get(0);
		// The send times are compared through longDateFormat, so only the fields that format shows
		// must agree.
		assertEquals(StringUtils.longDateFormat(app, picked.getTimeInMillis()),
				StringUtils.longDateFormat(app, saved.getSendOn()));
		assertEquals(ScheduledText.REPEAT_EVERY.DAY, saved.getRepeatEvery());
	}

	@Test
	public void pastSendTimeAsksFirst() {
		TextEditor editor = start();
		compose(editor, "5551234", "Too late");
		// Calling onDateSet directly moves the send time to 2001, into the past.
		editor.onDateSet(2001, Calendar.JANUARY, 1);

		editor.findViewById(R.id.mmSENDIT).performClick();
		AlertDialog warning = (AlertDialog) dialog(editor, "TAG_FRAGMENT_WARNING_PROMPT");
		assertEquals(app.getString(R.string.warnPastTextTitle), shadowOf(warning).getTitle().toString());
		// The negative button cancels: the editor stays open and nothing is saved.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(editor.isFinishing());
		assertTrue(unsentTexts().isEmpty());

		// A second send asks again; the positive button saves the text and closes the editor.
		editor.findViewById(R.id.mmSENDIT).performClick();
		warning = (AlertDialog) dialog(editor, "TAG_FRAGMENT_WARNING_PROMPT");
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(1, unsentTexts().size());
	}

	@Test
	public void savedTextOpensForEditingAndCanBeDeleted() {
		ScheduledText text = saveText("Dinner?", "5550001", "5550002");
		// The second recipient is named Bob and marked failed, the repeat is set to weekly, and
		// insertScheduledText stores these changes.
		text.getContacts().get(1).setName("Bob");
		text.getContacts().get(1).setFailed();
		text.setRepeatEvery(ScheduledText.REPEAT_EVERY.WEEK.ordinal());
		JSQLite.getSingleton(app).insertScheduledText(text);

		Intent intent = new Intent(app, TextEditor.class);
		// The "id" extra makes the editor load that saved text instead of a blank form.
		intent.putExtra("id", text.getID());
		TextEditor editor = start(intent);

		assertEquals("Dinner?", text(editor, R.id.mmBody));
		assertEquals("5550001", chip(editor, 0));
		assertEquals("Bob", chip(editor, 1));
		assertEquals(StringUtils.formatDate(app, text.getSendOn()), text(editor, R.id.mmButtonDate));
		assertEquals(app.getString(R.string.weekly), text(editor, R.id.mmSpinnerRepeat));
		// A text with a failed recipient opens with an alert; its message is FailedSendingto
		// followed by one "name (number)" line per failed contact.
		AlertDialog alert = (AlertDialog) dialog(editor, "TAG_FRAGMENT_ALERT");
		assertEquals(app.getString(R.string.Problem_Sending), shadowOf(alert).getTitle().toString());
		String message = shadowOf(alert).getMessage().toString();
		assertEquals(app.getString(R.string.FailedSendingto) + "\nBob (5550002)", message);

		// del_note deletes the loaded text and closes the editor.
		shadowOf(editor).clickMenuItem(R.id.del_note);
		assertTrue(unsentTexts().isEmpty());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void unknownIdShowsAnErrorAndABlankForm() {
		Intent intent = new Intent(app, TextEditor.class);
		// No text has id 99, so the editor shows error_no_text and falls back to an empty form.
		intent.putExtra("id", 99L);
		TextEditor editor = start(intent);

		assertEquals(app.getString(R.string.error_no_text), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(editor, R.id.mmBody));
		assertEquals(0, chips(editor).getChildCount());
	}

	@Test
	public void sharedTextFillsTheBodyAndSmsToAddsTheDecodedNumber() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setClass(app, TextEditor.class);
		send.setType("text/plain");
		// Text shared through ACTION_SEND becomes the message body.
		send.putExtra(Intent.EXTRA_TEXT, "Look at this");
		assertEquals("Look at this", text(start(send), R.id.mmBody));

		// The recipient in the smsto URI is percent-encoded; %2B decodes to '+', so the chip reads
		// "+15551234".
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B15551234"));
		sendTo.setClass(app, TextEditor.class);
		ActivityController<TextEditor> addressed = Robolectric.buildActivity(TextEditor.class, sendTo).setup();
		assertEquals("+15551234", chip(addressed.get(), 0));
		// After recreation there is still one chip, so the number from the intent is not added a
		// second time.
		addressed.recreate();
		assertEquals(1, chips(addressed.get()).getChildCount());
	}

	@Test
	public void formSurvivesRecreation() {
		ActivityController<TextEditor> controller = Robolectric.buildActivity(TextEditor.class).setup();
		compose(controller.get(), "5551234", "Keep me");

		// Recreation must keep both the typed body and the committed chip.
		controller.recreate();

		assertEquals("Keep me", text(controller.get(), R.id.mmBody));
		assertEquals(1, chips(controller.get()).getChildCount());
		assertEquals("5551234", chip(controller.get(), 0));
	}

	@Test
	public void contactsDropdownAddsThePickedContactWithItsPicture() throws Exception {
		// Registers PhoneContacts under the contacts authority, so the editor's contact queries
		// reach it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		TextEditor editor = start();
		AutoCompleteTextView who = who(editor);

		CursorAdapter adapter = (CursorAdapter) who.getAdapter();
		// The dropdown cursor loads in the background, so this polls up to 100 times at 20 ms
		// (about 2 s) until both contacts appear; no filter argument matches every row.
		for (int i = 0; i < 100 && adapter.getCount() != 2; i++) {
			Thread.sleep(20);
			idle();
		}
		// The first cursor is kept so the test can check that switching to the filtered cursor
		// does not close it.
		Cursor loaded = adapter.getCursor();
		// Filtering on "An" matches Ann's name and nothing of Bob's, leaving one row.
		who.setText("An");
		for (int i = 0; i < 100 && adapter.getCount() != 1; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(1, adapter.getCount());
		View row = adapter.getView(0, null, null);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.fcContName)).getText().toString());
		assertEquals("5550001", ((TextView) row.findViewById(R.id.fcContNo)).getText().toString());
		// TYPE_MOBILE is shown as the label "Mobile".
		assertEquals("Mobile", ((TextView) row.findViewById(R.id.fcContType)).getText().toString());
		assertFalse(loaded.isClosed());

		// Picking row 0 commits Ann as a chip carrying her contact id.
		who.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Ann", chip(editor, 0));
		type(editor, "5559999;");

		ImageView annPicture = (ImageView) chips(editor).getChildAt(0).findViewById(R.id.mcContactPic);
		ImageView typedPicture = (ImageView) chips(editor).getChildAt(1).findViewById(R.id.mcContactPic);
		// Photos load in the background; this waits until Ann's photo (contact 7) is in the memory
		// cache and the typed number's chip shows DEFAULT_AVATAR.
		for (int i = 0; i < 100 && (BitmapHelper.getBitmapFromMemCache(7) == null
				|| ((BitmapDrawable) typedPicture.getDrawable()).getBitmap() != BitmapHelper.DEFAULT_AVATAR); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
		assertSame(BitmapHelper.getBitmapFromMemCache(7), ((BitmapDrawable) annPicture.getDrawable()).getBitmap());
		assertSame(BitmapHelper.DEFAULT_AVATAR, ((BitmapDrawable) typedPicture.getDrawable()).getBitmap());
		int cached = BitmapHelper.mCachedContactImages.size();
		BitmapHelper.addBitmapToCache(9, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		// The cache size grows by 16 for a 64×64 ARGB_8888 bitmap, which is 64*64*4 = 16384 bytes,
		// or 16 units of 1024 bytes.
		assertEquals(cached + 16, BitmapHelper.mCachedContactImages.size());

		compose(editor, "", "Hi");
		editor.findViewById(R.id.mmSENDIT).performClick();
		MDContact saved = unsentTexts().get(0).getContacts().get(0);
		assertEquals("Ann", saved.getName());
		assertEquals("5550001", saved.getNumber());
		// The saved contact keeps contact id 7 from the provider row.
		assertEquals(7, saved.getAndroidID());
	}

	/** The phone's contacts: Ann, with a picture, and Bob, without one. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Each row follows the column order of the projection the editor asks for;
		 * MatrixCursor.addRow rejects a row whose length differs from the projection, so that
		 * projection must have exactly five columns.
		 */
		private static final Object[][] PHONES = {
				{7L, "Ann", "5550001", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 1L},
				{8L, "Bob", "5550002", ContactsContract.CommonDataKinds.Phone.TYPE_HOME, 0L}};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Paths under /data/phones are filtered phone lookups; any other URI is treated as a
			// photo request, and only contact 7 returns a row.
			if (uri.getPath().startsWith("/data/phones")) {
				for (Object[] phone : PHONES) {
					// A null args array means no filter; '%' is stripped from args[0] so that a
					// LIKE pattern such as "An%" becomes a plain substring match.
					String typed = args == null ? "" : args[0].replace("%", "");
					if (((String) phone[1]).contains(typed) || ((String) phone[2]).contains(typed)) {
						cursor.addRow(phone);
					}
				}
			} else if (uri.getLastPathSegment().equals("7")) {
				// The photo row has a single blob column holding the image bytes.
				cursor.addRow(new Object[] {picture()});
			}
			return cursor;
		}

		private byte[] picture() {
			// Uses the noticon drawable's raw bytes as Ann's photo.
			try (InputStream in = getContext().getResources().openRawResource(R.drawable.noticon)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Copies 1024-byte chunks until read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} catch (java.io.IOException e) {
				// query cannot throw checked exceptions, so a read failure is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
