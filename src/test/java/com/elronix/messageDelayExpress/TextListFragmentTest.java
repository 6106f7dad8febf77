/*
 * Drives TextListFragment inside TabHostActivity under Robolectric. Texts saved with saveText and
 * JSQLite appear in the "scheduled" or "sent" tab, and the tests exercise row clicks, the context
 * menu, sorting, tidying, the advert cross and the remove-adverts prompt. open builds the activity
 * once per test and switches tabs by tag. rows polls the adapter because the lists fill in the
 * background. Broadcasting LISTVIEW_REQUERY makes an open list reload after more texts are saved.
 */
package com.elronix.messageDelayExpress;

import static com.elronix.messageDelayExpress.PhoneStandIns.idle;
import static com.elronix.messageDelayExpress.PhoneStandIns.saveText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelay.dialogs.HelpDialog;
import com.elronix.messageDelayExpress.Utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class TextListFragmentTest {

	private final Context app = PhoneStandIns.context();
	/**
	 * Built by the first call to open and reused, so later tab switches and menu clicks act on the
	 * same activity.
	 */
	private TabHostActivity activity;

	@Before
	public void setUp() {
		PhoneStandIns.freshProcess();
	}

	private TextListFragment open(String tag) {
		if (activity == null) {
			activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		}
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Tab switches commit fragment transactions, so idle comes before the fragment is looked
		// up by its tab tag.
		idle();
		return (TextListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static ListAdapter rows(TextListFragment list, int count) throws InterruptedException {
		// Polls up to 200 times at 10 ms until the adapter holds count rows; the assertion after
		// the loop reports expected against actual if it times out.
		for (int i = 0; i < 200 && list.getListAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(count, list.getListAdapter().getCount());
		return list.getListAdapter();
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View row) {
		// Returns the drawable resource a row's background was made from, which tells ok rows from
		// failed ones.
		return shadowOf(row.getBackground()).getCreatedFromResId();
	}

	private static ScheduledText saveSent(String body) {
		ScheduledText text = saveText(body, "5550009");
		// Marking the only contact sent and storing the text again moves it to the sent tab.
		text.getContacts().get(0).setSent();
		JSQLite.getSingleton(PhoneStandIns.context()).insertScheduledText(text);
		return text;
	}

	/** The item Android hands to onContextItemSelected for a row's context menu. */
	private static MenuItem contextItem(String title, int position) {
		// The proxy answers only getTitle and getMenuInfo and returns null for everything else, so
		// onContextItemSelected may use only those two; a method returning a primitive, such as
		// getItemId, would throw when null is unboxed.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, method, args) -> method.getName().equals("getTitle") ? title
						: method.getName().equals("getMenuInfo") ? info : null);
	}

	@Test
	public void scheduledAndSentTabsListTheirTexts() throws Exception {
		ScheduledText pending = saveText("Dinner?", "5550001", "5550002");
		pending.getContacts().get(0).setName("Ann");
		pending.getContacts().get(1).setName("Bob");
		pending.setRepeatEvery(ScheduledText.REPEAT_EVERY.DAY.ordinal());
		JSQLite.getSingleton(app).insertScheduledText(pending);
		ScheduledText failed = saveText("Lost", "5550003");
		failed.getContacts().get(0).setFailed();
		JSQLite.getSingleton(app).insertScheduledText(failed);
		// The sent text appears only in the sent tab, so the scheduled tab lists the pending and
		// failed texts.
		saveSent("Gone");

		TextListFragment scheduled = open("scheduled");
		ListAdapter adapter = rows(scheduled, 2);
		View row = adapter.getView(0, null, null);
		// Contact names are joined with a ';' after each one.
		assertEquals("Ann;Bob;", cell(row, R.id.ccContactsName));
		assertEquals("Dinner?", cell(row, R.id.ccTextBody));
		assertEquals("Repeat: " + app.getString(R.string.daily), cell(row, R.id.ccRepeat));
		assertEquals(StringUtils.longDateFormat(app, pending.getSendOn()), cell(row, R.id.ccDate));
		assertEquals(app.getString(R.string.Pending), cell(row, R.id.ccTextStatus));
		// Pending rows use the listitem_ok background and failed rows listitem_failed.
		assertEquals(R.drawable.listitem_ok, background(row));
		View lost = adapter.getView(1, null, null);
		assertEquals(app.getString(R.string.Failed), cell(lost, R.id.ccTextStatus));
		assertEquals(R.drawable.listitem_failed, background(lost));

		saveText("Another", "5550004");
		// A text saved after the list loaded shows up only after the requery broadcast.
		app.sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));
		rows(scheduled, 3);

		TextListFragment sent = open("sent");
		View sentRow = rows(sent, 1).getView(0, null, null);
		assertEquals("Gone", cell(sentRow, R.id.ccTextBody));
		assertEquals(app.getString(R.string.Sent), cell(sentRow, R.id.ccTextStatus));
	}

	@Test
	public void rowOpensTheEditorAndItsContextMenuEditsOrDeletes() throws Exception {
		ScheduledText first = saveText("First", "5550001");
		saveText("Second", "5550002");
		TextListFragment scheduled = open("scheduled");
		rows(scheduled, 2);

		// Clicking a row starts TextEditor with the text's id in the "id" extra.
		scheduled.getListView().performItemClick(null, 0, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(first.getID(), edit.getLongExtra("id", -1));

		// The context menu action is chosen by item title, "Edit" or "Delete", at the row position
		// held in the menu info.
		scheduled.onContextItemSelected(contextItem("Edit", 0));
		assertEquals(first.getID(), shadowOf(activity).getNextStartedActivity().getLongExtra("id", -1));

		scheduled.onContextItemSelected(contextItem("Delete", 0));
		View left = rows(scheduled, 1).getView(0, null, null);
		assertEquals("Second", cell(left, R.id.ccTextBody));
		JSQLite db = JSQLite.getSingleton(app);
		// Deleting a text also removes its contacts.
		assertEquals(0, db.retrieveContactByTextID(first.getID()).getCount());
		db.closeDatabase();
	}

	@Test
	public void sortMenuReordersAndRenames() throws Exception {
		ScheduledText early = saveText("Early", "5550001");
		// Moves the first text one minute (60000 ms) earlier and stores it again, so the default
		// order puts it on top.
		early.setSendOn(early.getSendOn() - 60000);
		JSQLite.getSingleton(app).insertScheduledText(early);
		saveText("Late", "5550002");
		TextListFragment scheduled = open("scheduled");
		assertEquals("Early", cell(rows(scheduled, 2).getView(0, null, null), R.id.ccTextBody));

		shadowOf(activity).clickMenuItem(R.id.sort_by_Date_DES);
		// The resort happens in the background; this polls until "Early" is no longer the first
		// row.
		for (int i = 0; i < 200 && cell(scheduled.getListAdapter().getView(0, null, null), R.id.ccTextBody).equals("Early"); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("Late", cell(rows(scheduled, 2).getView(0, null, null), R.id.ccTextBody));
		// mMenu is private, so it is read by reflection to check that the sort_by item's title now
		// names the chosen order.
		Menu menu = ReflectionHelpers.getField(scheduled, "mMenu");
		assertEquals(app.getString(R.string.sortTimeDES), menu.findItem(R.id.sort_by).getTitle().toString());
	}

	@Test
	public void tidyOldDeletesEveryListedTextAfterAsking() throws Exception {
		TextListFragment scheduled = open("scheduled");
		rows(scheduled, 0);
		shadowOf(activity).clickMenuItem(R.id.tidy_old);
		// With an empty list, tidy_old only shows a toast and asks nothing.
		assertEquals("No texts to delete.", ShadowToast.getTextOfLatestToast());

		saveText("First", "5550001");
		saveText("Second", "5550002");
		app.sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));
		rows(scheduled, 2);
		shadowOf(activity).clickMenuItem(R.id.tidy_old);
		// With texts listed, tidy_old asks first; confirming deletes every unsent text.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		rows(scheduled, 0);
		JSQLite db = JSQLite.getSingleton(app);
		assertEquals(0, db.retrieveTextsSent(false).getCount());
		db.closeDatabase();
	}

	@Test
	public void advertsCrossShowsOnceTheAdArrivesAndHidesIt() {
		TextListFragment scheduled = open("scheduled");
		View advert = scheduled.getView().findViewById(R.id.adView);
		View cross = scheduled.getView().findViewById(R.id.adViewCross);
		// The cross is already visible when the scheduled tab opens.
		assertEquals(View.VISIBLE, cross.getVisibility());

		// Clicking the cross hides both itself and the advert.
		cross.performClick();
		assertEquals(View.GONE, cross.getVisibility());
		assertEquals(View.GONE, advert.getVisibility());
	}

	@Test
	public void removeAdvertsPromptLaterWaitsAWeekAndNoStopsIt() {
		TextListFragment scheduled = open("scheduled");
		// Opening the list shows the remove-adverts prompt under the tag FRAGMENT_DIALOG_TAG.
		DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_TAG");
		AlertDialog dialog = (AlertDialog) prompt.getDialog();
		assertEquals(app.getString(R.string.SupportDeveloperTitle), shadowOf(dialog).getTitle().toString());

		// The neutral button postpones the prompt, so it is not due straight away.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(TabHostActivity.shouldPromptToRemoveAdverts(app));
		// A saved time older than PROMPT_AGAIN by one second makes the prompt due again.
		TabHostActivity.savePromptToRemoveAdverts(app, true,
				System.currentTimeMillis() - TabHostActivity.PROMPT_AGAIN - 1000);
		assertTrue(TabHostActivity.shouldPromptToRemoveAdverts(app));

		// onNo turns the prompt off for good.
		scheduled.onNo();
		assertFalse(TabHostActivity.shouldPromptToRemoveAdverts(app));
	}

	@Test
	public void removeAdvertsYesLeavesTheAdvertsAndDoesNotAskAgain() {
		TextListFragment scheduled = open("scheduled");
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("FRAGMENT_DIALOG_TAG")).getDialog();
		// The positive button leaves the advert showing and stops the prompt.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(TabHostActivity.shouldPromptToRemoveAdverts(app));
		assertEquals(View.VISIBLE, scheduled.getView().findViewById(R.id.adView).getVisibility());
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		// Leaving the tab and coming back must not show the prompt again.
		open("scheduled");
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_TAG"));
	}

	@Test
	public void listMenuOpensTheEditorAndHelp() {
		TextListFragment scheduled = open("scheduled");
		Menu menu = ReflectionHelpers.getField(scheduled, "mMenu");

		// The options menu's add_note starts the editor and help opens a HelpDialog.
		scheduled.onOptionsItemSelected(menu.findItem(R.id.add_note));
		assertEquals(TextEditor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		scheduled.onOptionsItemSelected(menu.findItem(R.id.help));
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
	}
}
