/*
 * Follows a text from its alarm to its result on Robolectric. MessageScheduler sets an RTC_WAKEUP
 * alarm whose PendingIntent targets RecieverHandler, which starts MessageDispatcher under a
 * partial wake lock. The dispatcher splits the body with SmsManager and attaches an SMS_SENT
 * intent to each part. The SMS_SENT result broadcast then updates the contact and text status,
 * writes to the sent box, counts successes, posts a notification, or schedules a retry. setUp
 * resets process-wide singletons and registers an ISms proxy so divideMessage runs, and tearDown
 * removes the proxy. The last test covers rescheduling at boot through BootSetter.
 */
package com.elronix.messageDelayExpress;

import static com.elronix.messageDelayExpress.PhoneStandIns.context;
import static com.elronix.messageDelayExpress.PhoneStandIns.idle;
import static com.elronix.messageDelayExpress.PhoneStandIns.loadText;
import static com.elronix.messageDelayExpress.PhoneStandIns.saveText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.SmsManager;

import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.JTextManager;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.MessageScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	private final Application app = (Application) context();
	/**
	 * The shadow alarm manager records each alarm set, so tests can read its type, trigger time
	 * and PendingIntent.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		PhoneStandIns.freshProcess();
		PhoneStandIns.installSmsService();
		// The shadow SmsManager keeps the last multipart send, so it is cleared here, and a later
		// null check reflects only this test's sends.
		sms().clearLastSentMultipartTextMessageParams();
	}

	@After
	public void tearDown() {
		PhoneStandIns.removeSmsService();
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Calls doWakefulWork directly on the test thread, so the dispatcher's work ends before the
	 * method returns. This skips the alarm and wake-lock path, which the first test covers.
	 */
	private void dispatch(long id) {
		Intent intent = new Intent(app, MessageDispatcher.class);
		intent.putExtra("id", id);
		Robolectric.buildService(MessageDispatcher.class, intent).create().get().doWakefulWork(intent);
	}

	/**
	 * Sends an ordered SMS_SENT broadcast whose initial result code is the given code. It carries
	 * the contact's id, number and body under the same keys the dispatcher puts in its sent
	 * intents. idle then runs the receivers on the main looper.
	 */
	private void sendResult(MDContact contact, String body, int code) {
		Intent result = new Intent("SMS_SENT");
		result.putExtra(MessageDispatcher.CONTACTS_ID, contact.getID());
		result.putExtra(MessageDispatcher.CONTACTS_NO, contact.getNumber());
		result.putExtra(MessageDispatcher.MESSAGE_BODY, body);
		app.sendOrderedBroadcast(result, null, null, null, code, null, null);
		idle();
	}

	@Test
	public void alarmWakesTheDispatcherWhichSendsUnderAWakeLock() throws Exception {
		ScheduledText text = saveText("hello", "5551234");
		MessageScheduler.scheduleMessage(app, text);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm must fire at exactly the text's send time, and its PendingIntent must name
		// RecieverHandler.
		assertEquals(text.getSendOn(), alarm.triggerAtTime);
		assertEquals(RecieverHandler.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm delivers the broadcast, and idling lets RecieverHandler start
		// MessageDispatcher with the text's id. It also takes a partial wake lock; masking mFlags
		// with WAKE_LOCK_LEVEL_MASK keeps only the level bits.
		alarm.operation.send();
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageDispatcher.class.getName(), started.getComponent().getClassName());
		assertEquals(text.getID(), started.getLongExtra("id", -1));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK);

		// startCommand hands the intent to the service's worker thread, so the test polls up to
		// 200 times at 50 ms, about ten seconds, for the lock to be released before it asserts.
		Robolectric.buildService(MessageDispatcher.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 200 && lock.isHeld(); i++) {
			Thread.sleep(50);
		}
		assertFalse(lock.isHeld());

		ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("hello", sent.getParts().get(0));
		// The sent intent carries the contact's own database id, not the text's, together with the
		// number and body, so the result handler can find the contact.
		Intent sentIntent = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
		assertEquals("SMS_SENT", sentIntent.getAction());
		MDContact contact = loadText(text.getID()).getContacts().get(0);
		assertEquals(contact.getID(), sentIntent.getLongExtra(MessageDispatcher.CONTACTS_ID, -1));
		assertEquals("5551234", sentIntent.getStringExtra(MessageDispatcher.CONTACTS_NO));
		assertEquals("hello", sentIntent.getStringExtra(MessageDispatcher.MESSAGE_BODY));
		// After one dispatch the contact's status is 1 and the text is SENDING, waiting for the
		// SMS_SENT result.
		assertEquals(1, contact.getStatus());
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.SENDING.ordinal(), loadText(text.getID()).getStatus());
	}

	@Test
	public void dispatcherSplitsLongTextsAndAppendsTheSignature() {
		// The signature is stored before the text is built. A 200-character body plus a blank line
		// and the signature is longer than one 160-character GSM part. divideMessage therefore
		// yields two parts, each with its own sent intent, and joined they end with the body's
		// last character, a blank line and the signature. A LISTVIEW_REQUERY broadcast must also
		// go out.
		TabHostActivity.setSignature(app, "-- Ann");
		ScheduledText text = new ScheduledText();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			body.append('a');
		}
		text.setBody(body.toString());
		text.setIncludeSignature(true);
		MDContact contact = new MDContact();
		contact.setNumber("5551234");
		text.addContact(contact);
		long id = JSQLite.getSingleton(app).insertScheduledText(text);

		dispatch(id);

		ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
		assertEquals(2, sent.getParts().size());
		assertEquals(2, sent.getSentIntents().size());
		assertTrue(String.join("", sent.getParts()).endsWith("a\n\n-- Ann"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> TextListFragment.LISTVIEW_REQUERY.equals(i.getAction())));
	}

	@Test
	public void repeatingTextSchedulesItsNextOccurrenceOnItsFirstRunOnly() {
		ScheduledText text = new ScheduledText();
		text.setBody("daily");
		text.setRepeatEvery(ScheduledText.REPEAT_EVERY.DAY.ordinal());
		MDContact contact = new MDContact();
		contact.setNumber("5551234");
		text.addContact(contact);
		long id = JSQLite.getSingleton(app).insertScheduledText(text);

		// Dispatching a daily text inserts a new unsent first-run text with new text and contact
		// ids. Its send time is exactly 24 × 60 × 60 × 1000 = 86,400,000 ms later, and it gets an
		// alarm at that time.
		dispatch(id);

		List<ScheduledText> pending = pendingTexts();
		assertEquals(1, pending.size());
		ScheduledText next = pending.get(0);
		assertTrue(next.getID() != id);
		assertTrue(next.getContacts().get(0).getID() != contact.getID());
		assertEquals(text.getSendOn() + 24 * 60 * 60 * 1000L, next.getSendOn());
		assertEquals(next.getSendOn(), alarms.getNextScheduledAlarm().triggerAtTime);

		// The text is now SENDING, so a retry does not copy it again.
		dispatch(id);
		assertEquals(1, pendingTexts().size());
	}

	/**
	 * Keeps only unsent texts whose isFirstRun is true. The test expects the dispatched original
	 * not to be among them.
	 */
	private static List<ScheduledText> pendingTexts() {
		List<ScheduledText> pending = new ArrayList<ScheduledText>();
		for (ScheduledText t : PhoneStandIns.unsentTexts()) {
			if (t.isFirstRun()) {
				pending.add(t);
			}
		}
		return pending;
	}

	@Test
	public void dispatcherSkipsAnsweredContactsAndFailsThoseThatCannotBeSent() {
		// The three contacts are one with an empty number, one already sent and one already
		// failed, and saving again stores those states. The dispatch must send nothing. The empty
		// number ends failed with status 1, and the two answered contacts keep their results and
		// status 0.
		ScheduledText text = saveText("hi", "", "5550001", "5550002");
		text.getContacts().get(1).setSent();
		text.getContacts().get(2).setFailed();
		JSQLite.getSingleton(app).insertScheduledText(text);

		dispatch(text.getID());

		assertNull(sms().getLastSentMultipartTextMessageParams());
		List<MDContact> contacts = loadText(text.getID()).getContacts();
		assertTrue(contacts.get(0).isFailed());
		assertEquals(1, contacts.get(0).getStatus());
		assertTrue(contacts.get(1).isSent());
		assertEquals(0, contacts.get(1).getStatus());
		assertEquals(0, contacts.get(2).getStatus());
	}

	@Test
	public void unknownIdSendsNothing() {
		// The fresh database has no text with id 42, so the dispatcher must send nothing and
		// broadcast nothing.
		dispatch(42);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void sentResultMarksTheContactCopiesItOnceAndNotifies() {
		ScheduledText text = saveText("hello", "5551234");
		MDContact contact = loadText(text.getID()).getContacts().get(0);

		sendResult(contact, "hello", Activity.RESULT_OK);

		ScheduledText saved = loadText(text.getID());
		assertTrue(saved.getContacts().get(0).isSent());
		assertTrue(saved.isSent());
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.SENT.ordinal(), saved.getStatus());
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertEquals("content://sms/sent",
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri().toString());
		assertEquals(1, JTextManager.getSuccessCount(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(932));
		assertEquals("1 message sent", shadowOf(nm).getNotification(932).tickerText.toString());
		PendingIntent tap = shadowOf(nm).getNotification(932).contentIntent;
		assertEquals(TabHostActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

		JSQLite db = JSQLite.getSingleton(app);
		assertEquals(1, db.buildScheduledText(db.retrieveTextsSent(true)).size());
		db.closeDatabase();

		// A second OK result for the same contact must change nothing: no second sent-box row and
		// no second success.
		sendResult(contact, "hello", Activity.RESULT_OK);
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertEquals(1, JTextManager.getSuccessCount(app));
	}

	@Test
	public void noNotificationWhenTheyAreDisabled() {
		// With notifications off, a success is still counted, but notification 932 is not posted.
		TabHostActivity.setNotificationsEnabled(app, false);
		ScheduledText text = saveText("hello", "5551234");

		sendResult(loadText(text.getID()).getContacts().get(0), "hello", Activity.RESULT_OK);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(932));
		assertEquals(1, JTextManager.getSuccessCount(app));
	}

	@Test
	public void errorResultRetriesInFiveMinutesUntilPastFiveAttempts() {
		ScheduledText text = saveText("hello", "5550001", "5550002");
		MDContact first = loadText(text.getID()).getContacts().get(0);
		// The contact's status is set to 5 and saved before the error result. The result must
		// schedule one retry alarm FIVE_MINS later and must not mark the contact failed.
		first.setStatus(5);
		JSQLite.getSingleton(app).insertContact(first);

		// The receiver reads the clock itself, so the retry time is bounded by one reading taken
		// before the broadcast and one taken after it.
		long before = System.currentTimeMillis();
		sendResult(first, "hello", SmsManager.RESULT_ERROR_NO_SERVICE);
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertTrue(retry.triggerAtTime >= before + TextResponseReciever.FIVE_MINS);
		assertTrue(retry.triggerAtTime <= System.currentTimeMillis() + TextResponseReciever.FIVE_MINS);
		assertFalse(loadText(text.getID()).getContacts().get(0).isFailed());

		// At status 6 an error sets no alarm and fails the contact. The other contact is still
		// pending, so the text becomes PROBLEM.
		first.setStatus(6);
		JSQLite.getSingleton(app).insertContact(first);
		sendResult(first, "hello", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertNull(alarms.getNextScheduledAlarm());
		ScheduledText saved = loadText(text.getID());
		assertTrue(saved.getContacts().get(0).isFailed());
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.PROBLEM.ordinal(), saved.getStatus());

		// Failing the second contact at status 6 as well leaves no contact pending or sent, so the
		// text becomes FAILED.
		MDContact second = saved.getContacts().get(1);
		second.setStatus(6);
		JSQLite.getSingleton(app).insertContact(second);
		sendResult(second, "hello", SmsManager.RESULT_ERROR_RADIO_OFF);
		assertEquals(ScheduledText.TEXT_STATUS_DETAIL.FAILED.ordinal(), loadText(text.getID()).getStatus());
	}

	@Test
	public void bootSetsAnAlarmForEveryUnsentTextThatHasNotFailed() {
		// Three texts are saved: one pending, one whose only contact failed and one whose only
		// contact was sent. The boot broadcast must start BootSetter. Running its work directly
		// must set exactly one alarm, for the pending text at its send time with its id in the
		// extras.
		ScheduledText pending = saveText("pending", "5550001");
		ScheduledText failed = saveText("failed", "5550002");
		failed.getContacts().get(0).setFailed();
		JSQLite.getSingleton(app).insertScheduledText(failed);
		ScheduledText sent = saveText("sent", "5550003");
		sent.getContacts().get(0).setSent();
		JSQLite.getSingleton(app).insertScheduledText(sent);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BootSetter.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BootSetter.class, started).create().get().doWakefulWork(started);

		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals(pending.getSendOn(), set.get(0).triggerAtTime);
		assertEquals(pending.getID(), shadowOf(set.get(0).operation).getSavedIntent().getLongExtra("id", -1));
	}
}
