/*
 * Handles the result broadcast of an SMS send attempt, reading the contact id, number and body
 * from the intent extras under MessageDispatcher's keys. On success it adds the message once per
 * contact to the system sent box, marks the contact sent and saves it. On the four listed error
 * codes it reschedules the text five minutes ahead, or marks the contact failed once its status
 * passes the attempt limit. The success and retry paths broadcast LISTVIEW_REQUERY, except a
 * repeated success or a missing text, and every result that carries extras goes to analytics. The
 * helper methods rely on mContext, which only onReceive sets.
 */
package com.elronix.messageDelayExpress;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import com.elronix.messageDelay.analytics.AnalyticsWrapper;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.JTextManager;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.MessageScheduler;

import java.util.Date;
import java.util.List;

public class TextResponseReciever extends BroadcastReceiver {
  public static final String TAG = TextResponseReciever.class.getSimpleName();
  private Context            mContext;
  /**
   * 5 × 60 × 1000 = 300000 ms, the delay before a failed text is sent again.
   */
  public static final long   FIVE_MINS = 5 * (60 * 1000);
  /**
   * Compared with the contact's status in messageTryAgain. A status of 6 or more marks the contact
   * failed; 5 or less schedules another try.
   */
  private static final int MAX_ATTEMPTS = 5;
  
  
  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;
    // The result code set for this broadcast; it decides below between the success path and the
    // retry path.
    int code = this.getResultCode();
    Bundle extras = intent.getExtras();
    Log.v("MessageDelay", "TextResponseReciever Picked up Intent.");
    if(extras != null) {
      long contactID = extras.getLong(MessageDispatcher.CONTACTS_ID, -1);
      String number = extras.getString(MessageDispatcher.CONTACTS_NO);
      String body = extras.getString(MessageDispatcher.MESSAGE_BODY);
      // Codes outside these five cases change nothing in the database, yet they are still reported
      // below as failures with reason "UNKNOWN".
      switch(code) {
        case Activity.RESULT_OK:
          messageSent(contactID, number, body);

          Log.v("MessageDelay", "SMS sent");
          break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
          Log.v("MessageDelay", "Generic failure");
          messageTryAgain(contactID);
          break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
          Log.v("MessageDelay", "No service");
          messageTryAgain(contactID);
          break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
          Log.v("MessageDelay", "Null PDU");
          messageTryAgain(contactID);
          break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
          Log.v("MessageDelay", "Radio off");
          messageTryAgain(contactID);
          break;
      }
      
      if(code == Activity.RESULT_OK) {
        AnalyticsWrapper.getSingleton().textSuccess();
      } else {
        AnalyticsWrapper.getSingleton().textFailed(resultToReason(code));
      }
    } else {
      Log.d(TAG, "Picked up a bundle without any useful Extras");
    }
  }

  /**
   * Uses the first contact found for the id; if several match, only a log line records it.
   */
  public void messageSent(long contactID, String number, String body) {
    List<MDContact> contacts = JSQLite.getSingleton(mContext).buildContacts(JSQLite.getSingleton(mContext).retrieveContactByID(contactID));
    JSQLite.getSingleton(mContext).closeDatabase();
    if(contacts != null && contacts.size() != 0) {
      if(contacts.size() > 1) {
        Log.d(TAG, String.format("Contact %d is NOT unique.", contactID));
      }

      MDContact contact = contacts.get(0);
      Log.d(TAG, String.format("Bundle id:%d, row ID:%d", contactID, contact.getID()));
      // The isSent check stops a repeated success broadcast from adding a second sent-box entry,
      // success count, notification update and list refresh. The contact is still marked sent and
      // saved either way.
      if(!contact.isSent()) {
        addToSent(number, body);
        JTextManager.addSuccess(mContext);
        MessageScheduler.updateNotification(mContext);
        mContext.sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));
      } else {
        Log.d(TAG, String.format("Already marked as sent, not adding to outbox again"));
      }

      contact.setSent();
      JSQLite.getSingleton(mContext).insertContact(contact);
      JSQLite.getSingleton(mContext).updateTextFields(contact.getMessageID());
    } else {
      Log.d(TAG, String.format("Contact %d could not be found, its likely been deleted.", contactID));
    }
  }

  public void messageTryAgain(long contactID) {
    List<MDContact> contacts = JSQLite.getSingleton(mContext).buildContacts(JSQLite.getSingleton(mContext).retrieveContactByID(contactID));
    JSQLite.getSingleton(mContext).closeDatabase();
    if(contacts != null && contacts.size() != 0) {
      if(contacts.size() > 1) {
        Log.d(TAG, String.format("Contact %d is NOT unique.", contactID));
      }

      MDContact contact = contacts.get(0);
      if(contact.getStatus() > MAX_ATTEMPTS) {
        Log.d(TAG, "Setting contact to failed from failing over " + contact.getStatus());
        contact.setFailed();
      } else {
        Log.d(TAG, "Scheduling message again due to failed attempt " + contact.getStatus());
        // The text is found by the contact's message id and must come back as exactly one row.
        // Otherwise the method returns before saving the contact or broadcasting.
        List<ScheduledText> texts = JSQLite.getSingleton(mContext).buildScheduledText(JSQLite.getSingleton(mContext).retriveTextByID(contact.getMessageID()));
        JSQLite.getSingleton(mContext).closeDatabase();
        if(texts.size() != 1) {
          Log.d(TAG, "Problem, only 1 text should be returned from the database, maybe its been deleted or not unique");
          return;
        } else {
          ScheduledText text = texts.get(0);
          // Schedules the next try for the current time plus FIVE_MINS: a failure at time t ms
          // retries at t + 300000.
          MessageScheduler.scheduleMessage(mContext, text, new Date().getTime() + FIVE_MINS);
        }
      }

      // Runs on both branches, so a contact newly marked failed is saved as well, and the list is
      // told to reload.
      JSQLite.getSingleton(mContext).insertContact(contact);
      JSQLite.getSingleton(mContext).updateTextFields(contact.getMessageID());
      mContext.sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));
    } else {
      Log.d(TAG, String.format("Contact %d could not be found, its likely been deleted.", contactID));
    }
  }

  /**
   * Writes the number and body to the system SMS sent-box provider. Any exception is logged and
   * reported as false instead of being thrown.
   */
  public boolean addToSent(String number, String body) {
    boolean rval;
    try {
      ContentValues values = new ContentValues();
      values.put("address", number); // phone number to send
      values.put("body", body); // sms body

      mContext.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
      rval = true;
    } catch(Exception ex) {
      Log.e("MessageDelay", "Error adding to store: " + ex.toString());
      rval = false;
    }

    return rval;
  }
  
  /**
   * Turns a failure result code into the name of its SmsManager constant for analytics.
   */
  public String resultToReason(int result) {
    String rval = "UNKNOWN";
    switch(result) {
      // Any other code maps to "UNKNOWN".
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE: rval = "RESULT_ERROR_GENERIC_FAILURE"; break;
      case SmsManager.RESULT_ERROR_RADIO_OFF: rval = "RESULT_ERROR_RADIO_OFF"; break;
      case SmsManager.RESULT_ERROR_NULL_PDU: rval = "RESULT_ERROR_NULL_PDU"; break;
      case SmsManager.RESULT_ERROR_NO_SERVICE: rval = "RESULT_ERROR_NO_SERVICE"; break;
    }
    
    return rval;
  }
  
}
