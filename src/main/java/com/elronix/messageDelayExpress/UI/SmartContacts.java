/*
 * Manages a recipient picker. An autocomplete text box suggests phone numbers from the device
 * contacts. Each chosen or typed recipient becomes a chip view appended to a row, and its
 * MDContact is appended to a list in the same order. A LoaderManager supplies the full phone list
 * to the dropdown adapter, while typing runs a filtered query on the adapter's background thread.
 * Typed text is committed as a number-only contact when the delimiter is typed or the box loses
 * focus, and Delete on an empty box removes the last chip. Chip photos come from BitmapHelper,
 * either at once from its cache or later through bitmapReady.
 */
package com.elronix.messageDelayExpress.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelayExpress.R;
import com.elronix.messageDelayExpress.Utils.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the loader callbacks for the full contact list and as the photo listener for
 * every chip it creates.
 */
public class SmartContacts implements LoaderManager.LoaderCallbacks<Cursor>, BitmapHelper.BitmapLoaderListener
{
    /**
     * Typing this character commits the text typed so far as a new recipient, and it is stripped
     * from that text, so it ends one number and starts the next.
     */
    public static final char NEW_CONTACT_CHAR = ';';

  private final Context mContext;
  /**
   * Row that holds one chip view per entry of mContacts, in the same order; deleteLast and
   * bitmapReady rely on that match.
   */
  private final LinearLayout mContactPlacementView;
  private final LayoutInflater mInflater;
  private static final String TAG = SmartContacts.class.getSimpleName();
  private final ContactsDropDownAdapter mContactsAdapter;
  private final AutoCompleteTextView mTextInput;
  /**
   * Outer view whose background switches between the normal and active drawables as the input or a
   * chip gains or loses focus.
   */
  private View mParentHolder;
  /**
   * The cursor the loader last delivered, which the loader closes.
   */
  private Cursor mLoaderCursor;
    /**
     * Feeds the dropdown from a contacts cursor, which comes either from the loader or from filter
     * queries, and shows each row's name, number and phone type label.
     */
    public class ContactsDropDownAdapter extends CursorAdapter
    {
        LayoutInflater mInflater;
        public ContactsDropDownAdapter(Context context)
        {
            // Starts with no cursor; onLoadFinished supplies the first one.
            super(context, null);
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public CharSequence convertToString(Cursor cursor)
        {

            // AutoCompleteTextView writes this string into the box when a suggestion is picked, so
            // the empty string clears the typed text instead of leaving the name there; the item
            // click listener adds the chip.
            return "";
        }

        /**
         * The filter hands its results here. The cursor replaced is closed unless the loader owns
         * it, as the loader closes its own and may deliver it again.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null && old != mLoaderCursor)
                old.close();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            ContentResolver resolver = mContext.getContentResolver();
            // AND binds tighter than OR, so a row matches when it has a non-null name containing
            // the text, or when its number contains the text whatever its name.
            String select = ("((" +
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL) AND (" +
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?) OR ("+ ContactsContract.CommonDataKinds.Phone.NUMBER+" LIKE ?))");
            // Wraps the typed text for a substring match: typing 55 searches for %55%, which
            // matches any name or number containing 55.
            String pattern = "%" + constraint + "%";

            // Uses the same projection and sort order as the loader, so bindView and
            // buildContactFromContentCursor find the same columns in both kinds of cursor.
            return resolver.query(baseUri, CONTACTS_SUMMARY_PROJECTION, select, new String[] { pattern, pattern }, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final String name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            final String number = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            final TextView contactName = (TextView) view.findViewById(R.id.fcContName);
            contactName.setText(cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

            final TextView contactNumber = (TextView) view.findViewById(R.id.fcContNo);
            contactNumber.setText(number);


            // The stored type code becomes a localized label such as Mobile or Home; the empty
            // string is the label used for custom types.
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            CharSequence chsType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, "");
            ((TextView)view.findViewById(R.id.fcContType)).setText(chsType);
        }

        @Override
        public View newView(Context context, Cursor cursor,
                            ViewGroup parent) {
            // Inflated without a parent; bindView fills in the fields for each row.
            return mInflater.inflate(R.layout.full_contact_cell, null);
        }
    }


  /**
   * Looks up scHolder, scInputArea and scWhoNo inside layoutArea, so that layout must contain all
   * three, then wires the focus, text, key and item listeners.
   */
  public SmartContacts(Context context, View layoutArea)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentHolder = layoutArea.findViewById(R.id.scHolder);

        mContactPlacementView = (LinearLayout) layoutArea.findViewById(R.id.scInputArea);

        mContactsAdapter = new ContactsDropDownAdapter(mContext);
        mTextInput = (AutoCompleteTextView) layoutArea.findViewById(R.id.scWhoNo);


    mTextInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Leaving the box commits any typed text as a contact, so a number is kept even when
            // the user moves on without typing the delimiter.
            if (!hasFocus)
            {
                addNewContactFromInput(false);
                mParentHolder.setBackgroundResource(R.drawable.under_select_normal);
            }
            else
                mParentHolder.setBackgroundResource(R.drawable.under_select_active);
        }
    });
        mTextInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s , int start, int before, int count) {
                // start is where the new text was inserted and count is its length, so this checks
                // the first inserted character: typing 555 then ; gives start 3, count 1, and
                // commits 555.
                if (count>0 && s.charAt(start)== SmartContacts.NEW_CONTACT_CHAR)
                    addNewContactFromInput(true);
            }
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s , int start, int count, int after) { }
        });

        mTextInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText view = (EditText) v;
                // Delete on an already empty box removes the previous chip, so holding Delete
                // keeps erasing chips.
                if  (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DEL) && (view.getText().toString().length() == 0))
                    deleteLast();

                // Returning false lets the text box still handle the key as usual.
                return false;
            }
        });
        mTextInput.setAdapter(mContactsAdapter);
        mTextInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos indexes the adapter's current cursor, which is the filtered one the dropdown
                // shows.
                Cursor cr = mContactsAdapter.getCursor();
                cr.moveToPosition(pos);
                addContact(buildContactFromContentCursor(cr));

            }
        });

    }

    /**
     * Commits the typed text as a contact that has only a number. Input that is empty, or only the
     * delimiter, is ignored. With delimPressed the delimiter is dropped, so "555;" becomes
     * "555".
     */
    private void addNewContactFromInput(boolean delimPressed)
    {
        Log.d(TAG, "Adding new contact: " + mTextInput.getText());
        String cleanedNumber = mTextInput.getText().toString().trim();

        if (cleanedNumber.length() == 0 || cleanedNumber.equals(String.valueOf(SmartContacts.NEW_CONTACT_CHAR)))
            return;

        if (delimPressed)
            cleanedNumber = cleanedNumber.replace(String.valueOf(SmartContacts.NEW_CONTACT_CHAR), "");

        MDContact contact = new MDContact();
        contact.setNumber(cleanedNumber);
        addContact(contact);
        // Clearing the box fires the text watcher again with count 0, which does not trigger
        // another commit.
        mTextInput.setText("");
    }
    /**
     * Removes the newest chip and its contact together; the list and the row stay aligned only
     * because every add and delete changes both.
     */
    private synchronized void deleteLast()
    {
        if (mContacts.size()>0)
        {
            mContactPlacementView.removeViewAt(mContactPlacementView.getChildCount()-1);
            mContacts.remove(mContacts.size()-1);
        }
    }
    /**
     * Removes the chip by its own view, and its contact by List.remove(Object), which drops the
     * first element equal to that contact.
     */
    private synchronized void deleteMe(SmartCell smartCell)
    {
        mContactPlacementView.removeView(smartCell.getView());
        mContacts.remove(smartCell.getContact());
    }
    /**
     * The contact is added to the list before the view is built, so mContacts.size() there is the
     * new chip's 1-based position: the first chip gets 1 and the third gets 3.
     */
    public synchronized void addContact(MDContact contact)
    {
        mContacts.add(contact);
        mContactPlacementView.addView(buildContactView(contact));
    }


    /**
     * Wraps one chip view for one recipient; a first tap swaps the photo for a delete icon and a
     * second tap removes the chip.
     */
    public class SmartCell
    {

        private final MDContact mContact;
        private final View mHolder;
        private final ImageView mContactImage;
        /**
         * Taps since the last reset; 1 shows the delete icon and any later tap deletes the chip.
         */
        private int mClick = 0;
        private final ImageView mDeleteImage ;
        /**
         * count is the chip's 1-based position, which is passed to the photo task so bitmapReady
         * can find this view later.
         */
        public SmartCell(Context context, LayoutInflater inflater, MDContact contact, int count)
        {
            mContact = contact;
            mHolder = inflater.inflate(R.layout.mini_contact_cell, null);
            mHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   clicked();
                }
            });
            mHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus cancels a pending delete by restoring the photo and the tap
                    // count.
                    if (!hasFocus)
                    {
                        mParentHolder.setBackgroundResource(R.drawable.under_select_normal);
                        resetView();
                    }
                    else
                    {
                        mParentHolder.setBackgroundResource(R.drawable.under_select_active);
                        // Gaining focus counts as the first tap and shows the delete icon.
                        clicked();
                    }
                }
            });
            mContactImage = (ImageView) mHolder.findViewById(R.id.mcContactPic);
            mDeleteImage = (ImageView) mHolder.findViewById(R.id.mcDelete);

            // A cached picture shows at once; otherwise bitmapReady sets it on chip count - 1.
            BitmapHelper.ThumbnailBitmapRunnable task = new BitmapHelper.ThumbnailBitmapRunnable(context, (int) contact.getAndroidID(), SmartContacts.this);
            // Without this the task would report position 0, bitmapReady would then ask for child
            // -1, get null and set nothing.
            task.setPosition(count);
            // Returns the cached photo, or null after starting a background load that reports
            // through bitmapReady.
            Bitmap thumbnail = BitmapHelper.fetchThumbnail(context, task);
            if (thumbnail != null)
                mContactImage.setImageBitmap(thumbnail);

            ((TextView)mHolder.findViewById(R.id.mcName)).setText(contact.getDisplayName());
        }
        private void clicked()
        {
            mClick++;

            if (mClick==1)
            {
                mDeleteImage.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.GONE);
            }
            else
            {
                // Removes both the view and the contact, so the second tap is final.
                deleteMe(this);
            }
        }
        public MDContact getContact()
        {
            return mContact;
        }
        protected void resetView()
        {
            mDeleteImage.setVisibility(View.GONE);
            mContactImage.setVisibility(View.VISIBLE);
            mClick = 0;
        }
        public View getView()
        {
            return mHolder;
        }

    }

    /**
     * Returns the list this object keeps changing, not a copy, in the order the chips appear.
     */
    public List<MDContact> getContacts() {
        return mContacts;
    }





    @Override
  public void bitmapReady(final Bitmap bmap, final int count)
  {
      // Called on a pool thread, so the chip is updated on the main thread.
      mContactPlacementView.post(new Runnable() {
          @Override
          public void run() {
              // count is the chip's 1-based position, so the third chip, count 3, is child 2; null
              // means no child exists at that index any more.
              View chip = mContactPlacementView.getChildAt(count - 1);
              if (chip != null)
                  ((ImageView) chip.findViewById(R.id.mcContactPic)).setImageBitmap(bmap);
          }
      });
  }

    /**
     * Recipients in chip order, changed only by the synchronized add and delete methods, which
     * also change the row.
     */
    private final List<MDContact> mContacts = new ArrayList<MDContact>();
    private View buildContactView(MDContact contact)
    {

        SmartCell cell = new SmartCell(mContext, mInflater, contact, mContacts.size());

        return cell.getView();

    }
    private MDContact buildContactFromContentCursor(final Cursor cursor)
    {
        final MDContact contact = new MDContact();
        contact.setName(cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        contact.setNumber(cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        // Stores the phone data row's _ID as the Android ID; SmartCell casts it to int and passes
        // it to the thumbnail task as the row to read the photo from.
        contact.setAndroidID(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
        return contact;
    }

    /**
     * Shared by the loader and the filter query, so every cursor the adapter sees has these
     * columns.
     */
    private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
    };

    /**
     * Used by the filter query; onCreateLoader declares a local with the same value.
     */
    private final Uri baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Makes its own database request on a separate thread


        final Uri baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Keeps only phone rows with a non-empty name; these form the unfiltered list the dropdown
        // starts with.
        final String select = "((" +
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL) AND (" +
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != '' ))";
        return new CursorLoader(mContext, baseUri,
                CONTACTS_SUMMARY_PROJECTION, select, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // changeCursor closes a filtered cursor that this replaces, but not the loader's own.
        mContactsAdapter.changeCursor(data);
        // Recorded after the swap, so changeCursor above still treated the previous loader cursor
        // as the loader's and left it open, and later filter results will not close this one.
        mLoaderCursor = data;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // remove the refernce from the adapter for garbage collection
        mContactsAdapter.swapCursor(null);
    }
    public void onDestroy()
    {
        // close the adapters cursor now were done
        mContactsAdapter.getCursor().close();
    }
}
