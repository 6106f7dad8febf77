/*
 * Shows the scheduled texts for one tab. A fragment added under TAB_TAG_SENT runs in mode 1 and
 * passes true to retrieveTextsSent; any other tag runs in mode 0. A cursor loader runs that query
 * with the current sort order. Any change restarts the loader through requery: a LISTVIEW_REQUERY
 * broadcast, a context-menu edit or delete, a sort change or the bulk delete. onLoadFinished then
 * swaps the new cursor into the adapter, which builds each row and looks up its contacts. The
 * fragment also hosts a banner advert with a close button and the remove-adverts prompt.
 */
package com.elronix.messageDelayExpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.elronix.messageDelay.analytics.TrackedListFragment;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.SimpleCursorLoader;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelay.dialogs.HelpDialog;
import com.elronix.messageDelay.inAppBilling.ReflectionGuru;
import com.elronix.messageDelayExpress.Utils.StringUtils;

import java.util.Date;
import java.util.List;

public class TextListFragment extends TrackedListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
    RemoveAdvertsDialog.RemoveAdvertsListener {
  /**
   * Prefix for each row's repeat text. It is assigned in onCreate, so it stays null until an
   * instance of this fragment has been created.
   */
  public static String REPEATCOLON;
  /**
   * Action of the broadcast that makes every registered instance requery; TextResponseReciever
   * sends it after send outcomes.
   */
  public static final String        LISTVIEW_REQUERY    = "LISTVIEW_REQUERY";
  private AdView                    mAdvertView;
  public static final String        INTENT_EXTRA_MODE   = "INTENT_EXTRA_MODE";
  private static final String       FRAGMENT_DIALOG_TAG = "FRAGMENT_DIALOG_TAG";

  private TextListAdapter           mAdapter;
  /**
   * Read by the loader and by the bulk delete each time they query. Only the sort menu items
   * change it, and a change shows only after requery.
   */
  private JSQLite.SORT_ORDER        mSortOrder          = JSQLite.SORT_ORDER.DATE_ASC;
  private Menu                      mMenu;
  private ImageButton               mHideAdvert;

  /**
   * Registered in onCreate and unregistered in onDestroy, so broadcasts reach the list only
   * between those two calls.
   */
  BroadcastReceiver                 requeryReciever     = new BroadcastReceiver() {
                                                          @Override
                                                          public void onReceive(Context context, Intent intent) {
                                                            Log.d("requeryReciever", "Updating ListView");
                                                            requery();
                                                          }
                                                        };
  /**
   * Either 0 or 1, fixed in onCreate from the fragment tag. It selects both the loader id and the
   * flag passed to retrieveTextsSent.
   */
  int                               mMode               = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    REPEATCOLON = "Repeat: ";
    this.getActivity().registerReceiver(requeryReciever, new IntentFilter(LISTVIEW_REQUERY));
    // The fragment must be added with a tag. Only TAB_TAG_SENT switches to mode 1; any other tag
    // keeps mode 0.
    if(this.getTag().equals(TabHostActivity.TAB_TAG_SENT)) {
      mMode = 1;
    }
    setHasOptionsMenu(true);
  }
  
  /**
   * restartLoader forces a fresh query even when a loader already exists. The id is 901 in mode 0
   * and 902 in mode 1, the same ids initLoader uses in onActivityCreated.
   */
  public void requery(){
    this.getLoaderManager().restartLoader(mMode + 901, null, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
    mAdapter = new TextListAdapter(this.getActivity(), null);
    this.getListView().setOnItemClickListener(this);
    this.setListAdapter(mAdapter);
    registerForContextMenu(this.getListView());
    // initLoader reuses an existing loader with this id instead of starting a new query.
    this.getLoaderManager().initLoader(mMode + 901, null, this);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_textlist, null);
    mAdvertView = (AdView) view.findViewById(R.id.adView);
    // The close button is shown only once an advert has actually arrived; on failure it stays
    // hidden.
    mAdvertView.setAdListener(new AdListener() {
      @Override
      public void onReceiveAd(Ad arg0) {
      	mHideAdvert.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPresentScreen(Ad arg0) {}

      @Override
      public void onLeaveApplication(Ad arg0) {}

      @Override
      public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {}

      @Override
      public void onDismissScreen(Ad arg0) {}

    });
    mAdvertView.loadAd(new AdRequest());
    
    mHideAdvert = (ImageButton) view.findViewById(R.id.adViewCross);
    mHideAdvert.setVisibility(View.GONE);
    mHideAdvert.setOnClickListener(new View.OnClickListener() {
			
	  @Override
	  public void onClick(View arg0) {
		disableAdverts();
	  }
	});
    
    return view;
  }
  
  /**
   * Hides both advert views. The null check makes this do nothing before onCreateView has assigned
   * them.
   */
  public void disableAdverts() {
    if ((mHideAdvert != null) && (mAdvertView != null)) {
      mHideAdvert.setVisibility(View.GONE);
      mAdvertView.setVisibility(View.GONE);
    } 
  }
  
  /**
   * onContextItemSelected tells these items apart by title, so these strings must match the check
   * there.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    menu.add("Edit");
    menu.add("Delete");
  }

  public void onItemClick(AdapterView<?> adpterView, View view, int pos, long id) {
    launchTextEditor(mAdapter.getItemId(pos));
  }

  public boolean onContextItemSelected(android.view.MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Any title other than "Edit" is handled as a delete of the pressed row.
    if(item.getTitle().equals("Edit")) {
      launchTextEditor(mAdapter.getItemId(info.position));
    } else {
      JSQLite.getSingleton(getActivity()).deleteTextByID(mAdapter.getItemId(info.position));
    }

    // Runs after both actions. After Edit it runs right away, not when the editor returns.
    requery();
    return true;
  }

  private void launchTextEditor(long id) {

    Intent i = new Intent(getActivity(), TextEditor.class);
    // TextEditor receives the row's _id under BUNDLE_EXTRA_ID. The add_note action starts it
    // without this extra.
    i.putExtra(TextEditor.BUNDLE_EXTRA_ID, id);
    startActivity(i);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked on every resume, so the prompt can show again each time shouldPromptToRemoveAdverts
    // returns true. swapDialog keeps only one copy under FRAGMENT_DIALOG_TAG.
    if(TabHostActivity.shouldPromptToRemoveAdverts(getActivity())) {
      swapDialog(RemoveAdvertsDialog.newInstance(getActivity()), FRAGMENT_DIALOG_TAG);
    }
  }

  @Override
  public void onYes() {
    // After starting the premium check, saves the same never-ask-again value that onNo saves.
    new ReflectionGuru().checkForPremiumAndPrompt(getActivity());
    TabHostActivity.savePromptToRemoveAdverts(getActivity(), true, -1);
  }

  @Override
  public void onNo() {
    // -1 means never ask again.
    TabHostActivity.savePromptToRemoveAdverts(getActivity(), true, -1);
  }

  @Override
  public void onLater() {
    // Asks again once PROMPT_AGAIN has passed.
    TabHostActivity.savePromptToRemoveAdverts(getActivity(), true, new Date().getTime());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate. The advert view is destroyed only if onCreateView
    // assigned it.
    this.getActivity().unregisterReceiver(requeryReciever);
    if(mAdvertView != null) {
      mAdvertView.destroy();
    }
  }
  
  /**
   * Any dialog already held under the tag is removed in the same transaction that shows the new
   * one, so a tag never holds two dialogs. The cast throws ClassCastException if that fragment is
   * not a DialogFragment.
   */
  public void swapDialog(DialogFragment newFragment, String tag) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag(tag);
    if(prev != null) {
      ft.remove(prev);
      ((DialogFragment) prev).dismiss();
    }

    newFragment.show(ft, tag);
  }

  /**
   * Binds each message row of the loaded cursor to the customcell layout. Every bind also runs a
   * contact query for that row.
   */
  private class TextListAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    public TextListAdapter(Context context, Cursor c) {
      super(context, c);
      mInflater = LayoutInflater.from(context);
    }

    public Cursor swapCursor(Cursor newCursor) {
      return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

      TextView repeatView = (TextView) view.findViewById(R.id.ccRepeat);
      TextView contactsView = (TextView) view.findViewById(R.id.ccContactsName);
      TextView bodyView = (TextView) view.findViewById(R.id.ccTextBody);
      TextView sendonView = (TextView) view.findViewById(R.id.ccDate);
      TextView statusView = (TextView) view.findViewById(R.id.ccTextStatus);

      long sendOn = cursor.getLong(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE.sendon));
      ScheduledText.repeatEnumToBoolean(cursor.getInt(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE.repeatevery)));
      int statusEnum = cursor.getInt(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE.status));
      String status = ScheduledText.statusToUserFriendlyStatus(context, statusEnum);
      String body = cursor.getString(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE.body));
      // Contacts are fetched by the row's _id. Their cursor is closed once the list is built, and
      // the database is closed before the row is formatted.
      Cursor contactCursor = JSQLite.getSingleton(context).retrieveContactByTextID(cursor.getLong(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE._id)));
      List<MDContact> contacts = JSQLite.getSingleton(context).buildContacts(contactCursor);
      if(contactCursor != null && !contactCursor.isClosed()) {
        contactCursor.close();
      }

      JSQLite.getSingleton(context).closeDatabase();
      // Each name is followed by a semicolon, so contacts A and B show as "A;B;", and no contacts
      // give an empty string.
      StringBuffer contactsStr = new StringBuffer();
      for(MDContact contact : contacts) {
        contactsStr.append(contact.getDisplayName()).append(";");
      }

      contactsView.setText(contactsStr.toString());
      // The stored repeatevery integer is used as an ordinal into REPEAT_EVERY.values(). It must
      // lie within that array: 0 picks the first constant, and a value past the end throws.
      repeatView.setText(REPEATCOLON + StringUtils.RepeatToString(context, ScheduledText.REPEAT_EVERY.values()[cursor.getInt(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE.repeatevery))]));
      sendonView.setText(StringUtils.longDateFormat(context, sendOn));
      statusView.setText(status);
      bodyView.setText(body);
      // The row background, like the status text, is chosen from the same status integer.
      view.setBackgroundResource(ScheduledText.statusToDrawable(context, statusEnum));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Only inflates the layout. CursorAdapter calls bindView afterwards for both new and
      // recycled views, so all field setting lives there.
      return mInflater.inflate(R.layout.customcell, null);

    }

  }

  private void DisplayToast(String msg) {
    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
  }
  
  @Override
  public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
    // Kept so renameSortByTitle can retitle the sort item later; until this runs, renaming is
    // skipped.
    mMenu = menu;
    inflater.inflate(R.menu.listmenu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  private void renameSortByTitle(String title) {
    if(mMenu != null){
      com.actionbarsherlock.view.MenuItem item = mMenu.findItem(R.id.sort_by);
      item.setTitle(title);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem sitem) {
    boolean returnVal = true;
    switch(sitem.getItemId()) {
      case R.id.add_note:
        Intent i = new Intent(getActivity(), TextEditor.class);
        startActivity(i);
        break;
        
        
      case R.id.tidy_old:
        // The count comes from the adapter's current cursor. An empty list, or one not loaded yet,
        // shows the toast instead of the dialog.
        if(getListAdapter().getCount() > 0) {
          AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
          alert.setTitle("Delete All Messages?");
          alert.setMessage("This will delete all texts. Are you sure?");

          alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              DisplayToast("Deleting All Texts...");
              // Deletion walks its own query of the listed texts off the main thread, leaving the
              // adapter's cursor to the list. The list is requeried on the main thread once every
              // row is gone.
              final Activity activity = getActivity();
              new Thread(new Runnable() {
                public void run() {
                  // Uses the same mode flag and sort order as the loader, so the rows deleted are
                  // the rows listed.
                  Cursor cursor = JSQLite.getSingleton(activity).retrieveTextsSent(mMode == 1, mSortOrder);
                  cursor.moveToFirst();
                  while(!cursor.isAfterLast()) {
                    JSQLite.getSingleton(activity).deleteTextByID(cursor.getLong(cursor.getColumnIndex(JSQLite.MESSAGE_TABLE._id)));

                    cursor.moveToNext();
                  }
                  cursor.close();
                  JSQLite.getSingleton(activity).closeDatabase();

                  activity.runOnUiThread(new Runnable() {
                    public void run() {
                      requery();
                    }
                  });
                }
              }).start();

              DisplayToast("All Texts Deleted");
            }
          });
          
          alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Canceled.
            }
          });
          alert.show();
        } else {
          DisplayToast("No texts to delete.");
        }
        // Even after handling this item, the case hands it to the superclass and returns that
        // result.
        returnVal = super.onOptionsItemSelected(sitem);
        break;
      case R.id.sort_by_Date_ASC:
        // Retitles the sort menu item to name the chosen order, then stores the order and restarts
        // the loader.
        renameSortByTitle(getString(R.string.sortTimeASC));
        setSortOrder(JSQLite.SORT_ORDER.DATE_ASC);
        requery();
        break;
      case R.id.sort_by_Date_DES:
        renameSortByTitle(getString(R.string.sortTimeDES));
        setSortOrder(JSQLite.SORT_ORDER.DATE_DES);
        requery();
        break;
      case R.id.help:
        HelpDialog dialog = new HelpDialog(getActivity());
        dialog.show();
        break;
      default:
        returnVal = super.onOptionsItemSelected(sitem);
        break;
    }
    
    return returnVal;
  }


  private void setSortOrder(JSQLite.SORT_ORDER sortOrder) {
    mSortOrder = sortOrder;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // mDBOpens counts this loader's queries. reset closes the shared database only while the count
    // is positive, then decrements it.
    return new SimpleCursorLoader(getActivity()) {
           private int mDBOpens = 0;
      @Override
      public Cursor loadInBackground() {
        mDBOpens++;
        // Runs on the loader's background thread and reads mMode and mSortOrder as they stand at
        // that moment.
        return JSQLite.getSingleton(getActivity()).retrieveTextsSent(mMode == 1, mSortOrder);
      }

      @Override
      public void reset() {
        if(mDBOpens > 0) {
          JSQLite.getSingleton(getActivity()).closeDatabase();
        }

        mDBOpens--;
        super.reset();
      }
    };
  }

  @Override
  public void onLoadFinished(Loader loader, Cursor data) {
    // swapCursor, unlike changeCursor, returns the previous cursor instead of closing it.
    mAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Clears the adapter's cursor when the loader resets, so the list no longer reads from the old
    // one.
    mAdapter.swapCursor(null);
  }

  @Override
  protected String getScreenName() {
    return TextListFragment.class.getSimpleName();
  }
}
