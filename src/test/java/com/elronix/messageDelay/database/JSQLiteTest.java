/*
 * Tests JSQLite's storage of ScheduledText and its MDContact list on Robolectric's SQLite. Most
 * tests save through insertScheduledText and read back with a retrieve call whose cursor is turned
 * into objects by buildScheduledText or buildContacts. setUp clears the static mSingleton by
 * reflection, so getSingleton builds a new instance for each test's application context. Each read
 * is followed by closeDatabase, and the load and contactRows helpers keep that order. The last
 * tests check the upgrade from a version-1 file and ScheduledText's own status and send-time
 * arithmetic, with no database call.
 */
package com.elronix.messageDelay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSQLiteTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private JSQLite db;

	@Before
	public void setUp() {
		// Without this reset, the singleton left by an earlier test would outlive Robolectric's
		// per-test environment and keep the previous application and database.
		ReflectionHelpers.setStaticField(JSQLite.class, "mSingleton", null);
		db = JSQLite.getSingleton(context);
	}

	private static MDContact contact(String name, String number) {
		MDContact contact = new MDContact();
		contact.setName(name);
		contact.setNumber(number);
		// Every contact carries android ID 7, so the round trip can show that this field is stored
		// and read back.
		contact.setAndroidID(7);
		return contact;
	}

	/**
	 * The size assertion fails unless exactly one text maps to the id, so a missing row and a
	 * duplicate row both fail here instead of later.
	 */
	private ScheduledText load(long id) {
		List<ScheduledText> texts = db.buildScheduledText(db.retriveTextByID(id));
		db.closeDatabase();
		assertEquals(1, texts.size());
		return texts.get(0);
	}

	/**
	 * Counts the contact rows linked to a text straight from the cursor, without building objects,
	 * and closes the cursor before releasing the database.
	 */
	private int contactRows(long textID) {
		Cursor cursor = db.retrieveContactByTextID(textID);
		int count = cursor.getCount();
		cursor.close();
		db.closeDatabase();
		return count;
	}

	@Test
	public void savedTextReadsBackAsItWasSaved() {
		ScheduledText text = new ScheduledText();
		text.setBody("See you at 8");
		// The value ends in 123 milliseconds, so any loss of precision in the stored send time
		// would fail the assertion below.
		text.setSendOn(1700000000123L);
		text.setRepeatEvery(ScheduledText.REPEAT_EVERY.WEEK.ordinal());
		text.setIncludeSignature(true);
		text.addContact(contact("Ann", "5550001"));

		ScheduledText saved = load(db.insertScheduledText(text));

		assertEquals("See you at 8", saved.getBody());
		assertEquals(1700000000123L, saved.getSendOn());
		assertEquals(ScheduledText.REPEAT_EVERY.WEEK, saved.getRepeatEvery());
		assertTrue(saved.isRepeating());
		assertTrue(saved.includeSignature());
		assertFalse(saved.isSent());
		assertEquals(1, saved.getContacts().size());
		MDContact ann = saved.getContacts().get(0);
		assertEquals("Ann", ann.getName());
		assertEquals("5550001", ann.getNumber());
		assertEquals(7, ann.getAndroidID());
		// Each contact read back must carry its text's id as its message id, and the next lines
		// check that this link also survives parceling and the copy constructor.
		assertEquals(saved.getID(), ann.getMessageID());
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 after writing, or createFromParcel would start
		// reading at the end of the data.
		parcel.setDataPosition(0);
		assertEquals(saved.getID(), ScheduledText.CREATOR.createFromParcel(parcel).getContacts().get(0).getMessageID());
		assertEquals(saved.getID(), new ScheduledText(saved).getContacts().get(0).getMessageID());
	}

	@Test
	public void savingAgainUpdatesTheTextAndDropsRemovedContacts() {
		ScheduledText text = new ScheduledText();
		text.setBody("first");
		text.addContact(contact("Ann", "5550001"));
		text.addContact(contact("Bob", "5550002"));
		long id = db.insertScheduledText(text);

		ScheduledText saved = load(id);
		saved.setBody("second");
		// Removing Ann and adding Cy before saving again checks three things: the same id comes
		// back, the body is updated in place, and Ann's row is deleted, leaving Bob then Cy.
		saved.getContacts().remove(0);
		saved.addContact(contact("Cy", "5550003"));
		assertEquals(id, db.insertScheduledText(saved));

		ScheduledText updated = load(id);
		assertEquals("second", updated.getBody());
		assertEquals(2, updated.getContacts().size());
		assertEquals("Bob", updated.getContacts().get(0).getName());
		assertEquals("Cy", updated.getContacts().get(1).getName());
		// Exactly one unsent text row remains, so the second save did not insert a copy of the
		// text.
		Cursor all = db.retrieveTextsSent(false);
		assertEquals(1, all.getCount());
		all.close();
		db.closeDatabase();
	}

	@Test
	public void deletingATextTakesItsContacts() {
		ScheduledText kept = new ScheduledText();
		kept.addContact(contact("Ann", "5550001"));
		long keptID = db.insertScheduledText(kept);
		ScheduledText gone = new ScheduledText();
		gone.addContact(contact("Bob", "5550002"));
		long goneID = db.insertScheduledText(gone);

		// Only the second text is deleted. Its contact rows must go, while the first text's
		// contact must stay.
		db.deleteTextByID(goneID);

		assertEquals(0, contactRows(goneID));
		assertEquals(1, contactRows(keptID));
		assertEquals(0, db.buildScheduledText(db.retriveTextByID(goneID)).size());
		db.closeDatabase();
	}

	/**
	 * buildContacts on a closed cursor must throw IllegalStateException rather than return an
	 * empty list, which would look like a text with no recipients.
	 */
	@Test(expected = IllegalStateException.class)
	public void contactsThatCannotBeReadAreNotPassedOffAsNone() {
		ScheduledText text = new ScheduledText();
		text.addContact(contact("Ann", "5550001"));
		Cursor cursor = db.retrieveContactByTextID(db.insertScheduledText(text));
		cursor.close();
		db.buildContacts(cursor);
	}

	@Test
	public void versionOneDatabaseGainsIncludeSig() {
		// Writes a version-1 file named MessageDelayExpress.db, whose tables lack the signature
		// column, and puts one row in it. The first insert through JSQLite then works on that
		// file. The new text keeps its signature flag, and the old row, id 1, reads back with the
		// flag false.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				context.getDatabasePath("MessageDelayExpress.db"), null);
		old.execSQL("CREATE TABLE tbDelayedTexts (_id INTEGER PRIMARY KEY, body TEXT, sendon REAL,"
				+ " repeatevery INTEGER, event INTEGER, sent INTEGER, status INTEGER)");
		old.execSQL("CREATE TABLE tbContacts (_id INTEGER PRIMARY KEY, androidid REAL, messageid REAL,"
				+ " contactsnames TEXT, contactsnumber TEXT, status INTEGER, sent INTEGER)");
		old.execSQL("INSERT INTO tbDelayedTexts (body, sendon, repeatevery, event, sent, status)"
				+ " VALUES ('old', 5, 0, 0, 0, 0)");
		old.setVersion(1);
		old.close();

		ScheduledText text = new ScheduledText();
		text.setBody("new");
		text.setIncludeSignature(true);
		long id = db.insertScheduledText(text);

		assertTrue(load(id).includeSignature());
		assertEquals("old", load(1).getBody());
		assertFalse(load(1).includeSignature());
	}

	@Test
	public void statusFollowsTheContactsResults() {
		ScheduledText text = new ScheduledText();
		MDContact first = new MDContact();
		MDContact second = new MDContact();
		text.addContact(first);
		text.addContact(second);

		// Both contacts are unanswered, so the text is PENDING. One sent and one failed gives
		// PROBLEM, both failed gives isFailed, and both sent gives SENT. updateStatus is called
		// after every change, before the status is read.
		text.updateStatus();
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.PENDING.ordinal(), text.getStatus());
		assertFalse(text.isSent());

		first.setSent();
		second.setFailed();
		text.updateStatus();
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.PROBLEM.ordinal(), text.getStatus());
		assertFalse(text.isSent());

		first.setFailed();
		text.updateStatus();
		assertTrue(text.isFailed());

		first.setSent();
		second.setSent();
		text.updateStatus();
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.SENT.ordinal(), text.getStatus());
		assertTrue(text.isSent());
	}

	@Test
	public void sendOnMovesOnByOneRepeat() {
		Calendar start = Calendar.getInstance();
		// The start is the 31st at 9:30. Each row gives a repeat ordinal and the expected year,
		// month, day and hour after one increaseSendOn. NEVER leaves the time as it was, HOURLY
		// gives 10:00 and WEEK the 7th of February. MONTH expects the 28th of February, so the day
		// is clamped rather than rolled into March.
		start.set(2025, Calendar.JANUARY, 31, 9, 30, 0);
		int[][] expected = {
				{ScheduledText.REPEAT_EVERY.NEVER.ordinal(), 2025, Calendar.JANUARY, 31, 9},
				{ScheduledText.REPEAT_EVERY.HOURLY.ordinal(), 2025, Calendar.JANUARY, 31, 10},
				{ScheduledText.REPEAT_EVERY.DAY.ordinal(), 2025, Calendar.FEBRUARY, 1, 9},
				{ScheduledText.REPEAT_EVERY.WEEK.ordinal(), 2025, Calendar.FEBRUARY, 7, 9},
				{ScheduledText.REPEAT_EVERY.MONTH.ordinal(), 2025, Calendar.FEBRUARY, 28, 9},
				{ScheduledText.REPEAT_EVERY.YEAR.ordinal(), 2026, Calendar.JANUARY, 31, 9}};
		for (int[] row : expected) {
			ScheduledText text = new ScheduledText();
			text.setSendOn(start.getTimeInMillis());
			text.setRepeatEvery(row[0]);
			text.increaseSendOn();
			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(text.getSendOn());
			// The repeat's name is used as the assertion message, so a failure shows which
			// interval went wrong.
			String repeat = ScheduledText.REPEAT_EVERY.values()[row[0]].name();
			assertEquals(repeat, row[1], next.get(Calendar.YEAR));
			assertEquals(repeat, row[2], next.get(Calendar.MONTH));
			assertEquals(repeat, row[3], next.get(Calendar.DAY_OF_MONTH));
			assertEquals(repeat, row[4], next.get(Calendar.HOUR_OF_DAY));
			// Every case expects minute 30, so no interval may change the fields below the hour.
			assertEquals(repeat, 30, next.get(Calendar.MINUTE));
		}
	}
}
