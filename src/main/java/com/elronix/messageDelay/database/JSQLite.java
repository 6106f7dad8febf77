package com.elronix.messageDelay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction layer that contains queries and methods for storing and accessing
 * the scheduled texts, and contacts within the database.
 * 
 * 
 */
public class JSQLite {

	/**
	 * Internal subclass recommended by android initialization (For readability)
	 * 
	 * 
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		private static final String TAG = "OpenHelper";
		private static final String DATABASE_NAME = "MessageDelayExpress.db";
		/**
		 * Raise this when the schema changes and add a matching step to onUpgrade; version 2 added
		 * includeSig.
		 */
		private static final int DATABASE_VERSION = 2;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Both tables are created with the full current column list, so new installs already
			// have includeSig and never run onUpgrade.
			String tableCreateQuery = formatFieldQuery(
					MESSAGE_TABLE.TABLE_NAME, MESSAGE_TABLE.fields, false);

			Log.v(TAG, tableCreateQuery);
			db.execSQL(tableCreateQuery);

			tableCreateQuery = formatFieldQuery(CONTACTS_TABLE.TABLE_NAME,
					CONTACTS_TABLE.fields, false);

			Log.v(TAG, tableCreateQuery);
			db.execSQL(tableCreateQuery);

		}

		/**
		 * Joins column definitions into a create statement, e.g. table t with {"a INTEGER","b
		 * TEXT"} gives "CREATE TABLE IF NOT EXISTS t (a INTEGER,b TEXT)". With leaveOpen true the
		 * closing parenthesis is left off.
		 */
		private String formatFieldQuery(final String table,
				final String[] fields, boolean leaveOpen) {
			String tableCreateQueryPrefix = "CREATE TABLE IF NOT EXISTS "
					+ table + " ";
			String query = "(";

			for (int i = 0; i < fields.length; i++) {
				query += fields[i];
				if (i < (fields.length - 1)) {
					query += ",";
				}
			}

			if (!leaveOpen) {
				query += ")";
			}

			return tableCreateQueryPrefix + query;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only databases older than version 2 lack includeSig; existing rows get NULL in the
			// new column.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + MESSAGE_TABLE.TABLE_NAME
						+ " ADD COLUMN " + MESSAGE_TABLE.includeSig
						+ " INTEGER");
			}
		}

	}

	public static class MESSAGE_TABLE {
		public static String TABLE_NAME = "tbDelayedTexts";

		public static final String _id = "_id";
		public static final String body = "body";
		public static final String sendon = "sendon";
		public static final String includeSig = "includeSig";
		public static final String repeatevery = "repeatevery";
		public static final String event = "event";
		public static final String sent = "sent";
		public static final String status = "status";

		/**
		 * The order here is the column order of the created table.
		 */
		public static String[] fields = { _id + " INTEGER PRIMARY KEY",
				body + " TEXT", sendon + " REAL", repeatevery + " INTEGER",
				event + " INTEGER", sent + " INTEGER", status + " INTEGER",
				includeSig + " INTEGER" };
	}

	public static class CONTACTS_TABLE {
		public static String TABLE_NAME = "tbContacts";

		public static String _id = "_id";
		public static String androidid = "androidid";
		public static String messageid = "messageid";
		public static final String contactsnames = "contactsnames";
		public static final String contactsnumber = "contactsnumber";
		public static String status = "status";
		public static String sent = "sent";

		/**
		 * buildContacts reads columns by position, so this order must stay _id, androidid,
		 * messageid, names, number, status, sent.
		 */
		public static String[] fields = {
				_id + " INTEGER PRIMARY KEY",
				CONTACTS_TABLE.androidid + " REAL",
				CONTACTS_TABLE.messageid + " REAL",
				contactsnames + " TEXT",
				contactsnumber + " TEXT",
				CONTACTS_TABLE.status + " INTEGER",
				CONTACTS_TABLE.sent + " INTEGER"
		};
	}

	// Used for building the query order for sql requests, could be moved
	// externally
	private static final String SORT_ASC = "ASC";
	private static final String SORT_DESC = "DESC";

	/**
	 * The SORT_ORDER enum provides a type for the different kinds of sorting to
	 * the query.
	 * 
	 * 
	 */
	public enum SORT_ORDER {
		DATE_ASC, DATE_DES, CLOSEST
	};

	/**
	 * Converts the Sort Order of the a select statement to a query fitting.
	 * 
	 * @param order
	 * @return
	 */
	public static String SortOrderToString(SORT_ORDER order) {
		// The initial value is returned only if no case matches; a null order throws
		// NullPointerException at the switch.
		String queryString = SORT_ASC;

		switch (order) {
		case DATE_ASC:
			queryString = MESSAGE_TABLE.sendon + " " + SORT_ASC;
			break;
		case DATE_DES:
			queryString = MESSAGE_TABLE.sendon + " " + SORT_DESC;
			break;
		case CLOSEST:
			// sendon holds milliseconds, so now is taken in seconds and scaled to match.
			queryString = "ABS(" + MESSAGE_TABLE.sendon + " - STRFTIME('%s', 'NOW') * 1000) "
					+ SORT_ASC;
			break;
		}

		return queryString;
	}

	public static String TAG = "JSQLite";
	private final Context mContext;

	// A Database instance that will be used throughout the application
	private SQLiteDatabase mOpenDatabase;
	/**
	 * Counts openDataBase calls not yet matched by closeDatabase; the connection is closed when
	 * this returns to zero.
	 */
	private int mDatabaseUsers = 0;

	private static JSQLite mSingleton;

	/**
	 * Constructor for this abstraction layer of the database.
	 * 
	 * @param context
	 */
	public JSQLite(Context context) {

		mContext = context;
		mOpenDatabase = null;
	}

	/**
	 * Creates only one singleton of the class for managing the database.
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static JSQLite getSingleton(Context context) {
		// Keeps the context from the first call; contexts passed later are ignored.
		if (mSingleton == null) {
			mSingleton = new JSQLite(context);
		}
		return mSingleton;
	}

	/**
	 * Opens or creates the database and tables required for the application.
	 * 
	 * @return
	 */
	public synchronized SQLiteDatabase openDataBase() {
		try {
			// Every call counts as a user, even when the open connection is reused, so each call
			// needs one closeDatabase.
			mDatabaseUsers++;

			if (mOpenDatabase != null && mOpenDatabase.isOpen()) {
				return mOpenDatabase;
			} else {
				Log.d(TAG, "Database is being opened");
				// Returns the helper's database without storing it; callers assign the result to
				// mOpenDatabase.
				OpenHelper openHelper = new OpenHelper(mContext);
				return openHelper.getWritableDatabase();
			}
		} catch (SQLException e) {
			Log.e("MessageDelay", "Error opening database: "
					+ e.toString());
			return null;
		}
	}

	/**
	 * Used to close the database
	 */
	public synchronized void closeDatabase() {
		closeDatabase(false);
	}

	/**
	 * Closes the database connection if it is forced or if the user count has
	 * reached zero.
	 * 
	 * @param force
	 */
	public synchronized void closeDatabase(boolean force) {
		// Forcing resets the count to zero whatever uses remain, and the check below then closes
		// again.
		mDatabaseUsers--;
		if (force) {
			Log.d(TAG, "Database Forced closed");
			mDatabaseUsers = 0;
			if (mOpenDatabase != null) {
				mOpenDatabase.close();
			}
		}
		
		if (mOpenDatabase != null && mDatabaseUsers == 0) {
			Log.d(TAG, "Database is being closed");
			mOpenDatabase.close();
		}
	}

	/**
	 * Debugging hook for cursor output; currently does nothing.
	 * 
	 * @param cur
	 */
	private synchronized void printCursor(Cursor cur) {
	}
	
	/**
	 * Row existence check; always returns false.
	 * 
	 * @param id
	 * @return Boolean
	 */
	public synchronized Boolean CheckRowExists(int id) {
		return false;
	}
	
	/**
	 * Generates a Raw Query
	 * 
	 * @param query
	 * @return
	 */
	public synchronized Cursor RawQuery(String query) {
		// The returned cursor leaves one use counted; the caller must call closeDatabase when done
		// with it.
		mOpenDatabase = openDataBase();
		return mOpenDatabase.rawQuery(query, null);
	}
	
	/**
	 * Inserts a text into the database and its contacts.
	 * 
	 * @param delayedText
	 * @return
	 */
	public synchronized long insertScheduledText(ScheduledText delayedText) {
		try {
			// An ID of -1 marks an unsaved text, which is inserted and gets a new row ID; any
			// other ID updates that row.
			long parentID = delayedText.getID();

			mOpenDatabase = openDataBase();

			ContentValues values = new ContentValues();

			// Status is refreshed before its value is written below.
			delayedText.updateStatus();
			
			values.put(MESSAGE_TABLE.body, delayedText.getBody());
			values.put(MESSAGE_TABLE.sendon, delayedText.getSendOn());
			values.put(MESSAGE_TABLE.repeatevery, delayedText.getRepeatEveryAsInt());
			values.put(MESSAGE_TABLE.event, delayedText.getEvent());
			values.put(MESSAGE_TABLE.status, delayedText.getStatus());
			values.put(MESSAGE_TABLE.sent, delayedText.isSent());
			values.put(MESSAGE_TABLE.includeSig, delayedText.includeSignature());

			if (parentID == -1) {
				parentID = mOpenDatabase.insert(MESSAGE_TABLE.TABLE_NAME, null,
						values);
			} else {
				mOpenDatabase.update(MESSAGE_TABLE.TABLE_NAME, values,
						MESSAGE_TABLE._id + "=" + parentID, null);
			}

			int i = 0;
			final String[] contactIDArray = new String[delayedText
					.getContacts().size()];

			// Each contact is linked to the text's row ID before saving, so a new text passes its
			// freshly inserted ID.
			for (MDContact contact : delayedText.getContacts()) {
				contact.setParentID(parentID);
				long contactID = insertContact(contact);
				contactIDArray[i] = String.valueOf(contactID);
				i++;
			}

			// Removes this text's contacts whose IDs are not among those just saved, e.g. text 5
			// saved with contacts 7 and 9 loses any other contact with messageid 5.
			String whereQuery = CONTACTS_TABLE.messageid + "=" + parentID
					+ " AND " + CONTACTS_TABLE._id + " NOT IN ("
					+ StringUtils.arrayToSeperatedString(contactIDArray) + ")";
			// gets rid of user deleted contacts
			mOpenDatabase.delete(CONTACTS_TABLE.TABLE_NAME, whereQuery, null);

			return parentID;

		} finally {
			// Matches the open above; insertContact opens and closes its own use, so the count
			// stays balanced.
			closeDatabase();
		}

	}

	/**
	 * Inserts a MDContact into the database.
	 * 
	 * @param contact
	 * @return
	 */
	public synchronized long insertContact(MDContact contact) {
		try {
			long contactID = contact.getID();

			mOpenDatabase = openDataBase();

			ContentValues values = new ContentValues();

			values.put(CONTACTS_TABLE.androidid, contact.getAndroidID());
			values.put(CONTACTS_TABLE.messageid, contact.getMessageID());
			values.put(CONTACTS_TABLE.contactsnames, contact.getName());
			values.put(CONTACTS_TABLE.contactsnumber, contact.getNumber());
			values.put(CONTACTS_TABLE.sent, contact.getSent());
			values.put(CONTACTS_TABLE.status, contact.getStatus());

			// -1 means a new contact; otherwise the row with that ID is updated.
			if (contactID == -1) {
				contactID = mOpenDatabase.insert(CONTACTS_TABLE.TABLE_NAME,
						null, values);
			} else {
				mOpenDatabase.update(CONTACTS_TABLE.TABLE_NAME, values,
						CONTACTS_TABLE._id + "=" + contactID, null);
			}
			return contactID;
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Gets the table row id of the last inserted item.
	 * 
	 * @return
	 */
	public synchronized int retriveLastID() {
		mOpenDatabase = openDataBase();
		// last_insert_rowid is per connection, so it only reflects inserts made on the same open
		// database.
		Cursor cur = mOpenDatabase.rawQuery("SELECT last_insert_rowid()", null);
		cur.moveToFirst();
		String lastID = cur.getString(0);
		cur.close();
		closeDatabase();
		return Integer.parseInt(lastID);
	}

	/**
	 * Deletes all the delayed text and contacts.
	 */
	public synchronized void deleteAll() {
		mOpenDatabase = openDataBase();
		mOpenDatabase.delete(MESSAGE_TABLE.TABLE_NAME, null, null);
		mOpenDatabase.delete(CONTACTS_TABLE.TABLE_NAME, null, null);
		closeDatabase();
	}

	public synchronized void deleteTextByID(long id) {
		String query = MESSAGE_TABLE._id + "=" + id;
		mOpenDatabase = openDataBase();
		mOpenDatabase.delete(MESSAGE_TABLE.TABLE_NAME, query, null);
		// deleteContactsLinkedTo opens and closes its own use while this method still holds one,
		// so the connection stays open.
		deleteContactsLinkedTo(id);
		closeDatabase();
	}

	public synchronized void deleteContactByID(long id) {
		String query = CONTACTS_TABLE._id + "=" + id;
		mOpenDatabase = openDataBase();
		mOpenDatabase.delete(CONTACTS_TABLE.TABLE_NAME, query, null);
		closeDatabase();
	}

	public synchronized void deleteContactsLinkedTo(long textID) {
		String query = CONTACTS_TABLE.messageid + "=" + textID;
		mOpenDatabase = openDataBase();
		mOpenDatabase.delete(CONTACTS_TABLE.TABLE_NAME, query, null);
		closeDatabase();
	}

	/**
	 * Retrieve the ScheduledText by an identifier.
	 * 
	 * @param id
	 * @return
	 */
	public synchronized Cursor retriveTextByID(final long id) {
		// Returns an open cursor and leaves the use count raised; the caller must call
		// closeDatabase, as updateTextFields does.
		try {
			mOpenDatabase = openDataBase();
			Cursor cur = mOpenDatabase.query(MESSAGE_TABLE.TABLE_NAME, null,
					MESSAGE_TABLE._id + "=" + id, null, null, null,
					MESSAGE_TABLE.sendon + " DESC");
			printCursor(cur);
			return cur;
		} finally {
		}
	}

	public synchronized Cursor retrieveTextsSent(final boolean sent) {

		return retrieveTextsSent(sent, SORT_ORDER.DATE_DES);
	}

	public synchronized Cursor retrieveTextsSent(final boolean sent,
			SORT_ORDER order) {
		try {
			mOpenDatabase = openDataBase();

			// sent is stored as 0 or 1.
			String query = MESSAGE_TABLE.sent + "=" + ((sent) ? 1 : 0);
			Cursor cur = mOpenDatabase.query(MESSAGE_TABLE.TABLE_NAME, null,
					query, null, null, null, SortOrderToString(order));
			printCursor(cur);
			return cur;
		} finally {
		}

	}

	/**
	 * retrieves all contacts by their id number.
	 * 
	 * @param contactID
	 * @return
	 */
	public synchronized Cursor retrieveContactByID(long contactID) {
		try {
			mOpenDatabase = openDataBase();
			Cursor cur = mOpenDatabase.query(CONTACTS_TABLE.TABLE_NAME, null,
					CONTACTS_TABLE._id + "=" + contactID, null, null, null,
					null);
			printCursor(cur);
			return cur;
		} finally {
		}
	}

	/**
	 * Find the contacts by their foreign id. TODO Possibly index this.
	 * 
	 * @param id
	 * @return
	 */
	public synchronized Cursor retrieveContactByTextID(final long id) {
		try {
			mOpenDatabase = openDataBase();

			Cursor cur = mOpenDatabase.query(CONTACTS_TABLE.TABLE_NAME, null,
					CONTACTS_TABLE.messageid + "=" + id, null, null, null, null);
			printCursor(cur);
			return cur;
		} finally {
		}
	}

	public synchronized void updateTextFields(long messageID) {
		Cursor cur = retriveTextByID(messageID);

		List<ScheduledText> texts = buildScheduledText(cur);
		cur.close();

		// Balances the open made by retriveTextByID.
		closeDatabase();

		// Only a single matching row is rewritten, through insertScheduledText, which refreshes
		// status before saving.
		if (texts.size() != 1) {
			Log.d(TAG, "Text was not unique or does not exist");
		} else {
			insertScheduledText(texts.get(0));
		}
	}

	/**
	 * Reads every row into a text with its contacts; the cursor is left at its first row, not
	 * closed.
	 */
	public List<ScheduledText> buildScheduledText(Cursor cursor) {
		List<ScheduledText> list = new ArrayList<ScheduledText>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScheduledText text = new ScheduledText();
			text.setID(cursor.getLong(cursor
					.getColumnIndex(MESSAGE_TABLE._id)));
			text.setBody(cursor.getString(cursor
					.getColumnIndex(MESSAGE_TABLE.body)));

			text.setSendOn(cursor.getLong(cursor
					.getColumnIndex(MESSAGE_TABLE.sendon)));
			text.setRepeatEvery(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TABLE.repeatevery)));
			text.setEvent(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TABLE.event)));
			text.setSent(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TABLE.sent)));
			text.setStatus(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TABLE.status)));
			text.setIncludeSignature(cursor.getInt(cursor
					.getColumnIndex(MESSAGE_TABLE.includeSig)));

			Cursor cur = retrieveContactByTextID(text.getID());
			text.addContacts(buildContacts(cur));
			cur.close();

			// Balances the open made by retrieveContactByTextID for this row.
			closeDatabase();

			list.add(text);
			cursor.moveToNext();
		}

		cursor.moveToFirst();

		return list;
	}

	/**
	 * Provides a list of the contacts.
	 * 
	 * @param cursor
	 * @return
	 */
	public synchronized List<MDContact> buildContacts(Cursor cursor) {
		
		if (mOpenDatabase == null || !mOpenDatabase.isOpen()) {
			Log.w(TAG, "Database access attempted on closed connection.");
		}
		
		List<MDContact> list = new ArrayList<MDContact>();
		
		try {
			printCursor(cursor);
			
			// Columns are read by index, which relies on a full-row query in CONTACTS_TABLE.fields
			// order.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				MDContact contact = new MDContact();
				contact.setID(cursor.getLong(0));
				contact.setAndroidID(cursor.getLong(1));
				contact.setParentID(cursor.getLong(2));
				contact.setName(cursor.getString(3));
				contact.setNumber(cursor.getString(4));
				contact.setStatus(cursor.getInt(5));
				contact.setSent(cursor.getInt(6));
				list.add(contact);
				cursor.moveToNext();
			}
			cursor.moveToFirst();
		}
		catch (Exception e) {
			// Rethrown, as a partial list would let a later save delete the contacts it misses.
			Log.e(TAG, "About to crash, database access attempted on closed connection", e);
			throw e;
		}

		return list;
	}
}
