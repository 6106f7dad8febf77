/*
 * Sends one scheduled text, found by the row id in the intent extras, to each of its contacts,
 * inside a wakeful background service. If the text repeats, the next occurrence is queued first.
 * Then each pending contact is marked as attempted, the text is saved and sent, and it is saved
 * again on failure. The service does not wait for delivery status. Each send carries an "SMS_SENT"
 * broadcast intent with the contact id, number and body. It ends by broadcasting
 * TextListFragment.LISTVIEW_REQUERY.
 */
package com.elronix.messageDelayExpress;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.elronix.messageDelay.analytics.AnalyticsWrapper;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.MDContact;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.MessageScheduler;

import java.util.ArrayList;
import java.util.List;

public class MessageDispatcher extends WakefulIntentService {
	/**
	 * Extra key for the scheduled text's row id, read in doWakefulWork.
	 */
	public static final String BUNDLE_EXTRA_ROW_ID = "id";
	private static final String TAG = MessageDispatcher.class.getSimpleName();
	/**
	 * These keys name the extras set on the sent-status intent built in sendSMS.
	 */
	public static final String MESSAGE_BODY = "MESSAGE_BODY";
	public static final String CONTACTS_ID = "CONTACTS_ID";
	public static final String CONTACTS_NO = "CONTACTS_NO"; 
	
	Boolean mResult = false;
	int mSentcount = 0;
	int mTimeOutCounter;

	int mIndex;
	int messageSize;
	
	Bundle mExtras;
	ArrayList<String> numbers;
	
	private ScheduledText mText;

	  public MessageDispatcher() {
	    super("MessageDispatcher");
	  }

	  
	  @Override
	  protected void doWakefulWork(Intent intent) {
		  //Get the bundle supplied by the intent
		  mExtras = intent.getExtras();
		  if (!mExtras.isEmpty()) {	
			  // A bundle without this key reads id 0.
			  long id = mExtras.getLong(BUNDLE_EXTRA_ROW_ID);
			  
			  List<ScheduledText> texts = JSQLite.getSingleton(this).buildScheduledText(JSQLite.getSingleton(this).retriveTextByID(id));
			  JSQLite.getSingleton(this).closeDatabase();
			 
			  // Zero rows, or more than one, stop here with only a log line, and nothing is sent.
			  if (texts.size() != 1) {
				  Log.d(TAG, "Text message with ID " + id + " not found");
			  }
			  else {
				  
				  mText = texts.get(0);
				  
				  //If this is the first time the text is running and is repeating, remake itself.
				  if (mText.isFirstRun() && mText.isRepeating()) {
					  ScheduledText copyText = new ScheduledText(mText);
					  copyText.increaseSendOn();
					  copyText.prepareForNewInsert();
					  // The insert returns the new row id, which the copy needs before it is
					  // scheduled.
					  long textID = JSQLite.getSingleton(this).insertScheduledText(copyText);
					  copyText.setID(textID);
					  MessageScheduler.scheduleMessage(this, copyText);
				  }
				  
				  mText.setSending();
				  
				  for (MDContact contact : mText.getContacts()) {
					  
					  // Skip contacts that were already sent to or have failed
					  if (!contact.isSent() && !contact.isFailed()) {
						  
						  // The attempt is saved before the send starts, so the database records
						  // it even if sending then fails.
						  contact.sentAttempt();
						  JSQLite.getSingleton(this).insertScheduledText(mText);
						  
						  // false here means the send call threw. true only means the parts were
						  // handed to SmsManager, not that they arrived.
						  if (!sendSMS(contact.getID(), contact.getNumber(), mText.getBody(), mText.includeSignature())) {
							 
							Log.d(TAG, "Setting contact to failed.");
							  
							contact.setFailed();
							
							JSQLite.getSingleton(this).insertScheduledText(mText);
						  }
					  }
				  }
			  
				  sendBroadcast(new Intent(TextListFragment.LISTVIEW_REQUERY));
			  }
		  }
	  }
	    
	  /*
	   * Sends the message to a single recipient, split into parts as needed.
	   */
	  private boolean sendSMS(long id, String receptiant, String message, boolean includeSignature)
	  {
		  Log.v(TAG, "Sending: " + message);
		  
		  if (includeSignature) {
			 // The signature is added after a blank line, and the signed text is also what goes
			 // into the sent intent.
			 message += "\n\n" + TabHostActivity.getSignature(this);
		  }
		  
	      String SENT = "SMS_SENT";
	      SmsManager sms = SmsManager.getDefault();
	      // divideMessage splits text that is too long for one SMS; a short message gives a single
	      // part.
	      ArrayList<String> parts = sms.divideMessage(message);
	      ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
	      
	      int messageSize = parts.size();
	      
	      Intent intentSENT = new Intent(SENT);
	    	
	      intentSENT.putExtra(CONTACTS_ID, id);
	      intentSENT.putExtra(CONTACTS_NO, receptiant);
	      intentSENT.putExtra(MESSAGE_BODY, message);
	    	
	      // One sent-status intent per message part
	      for(int i = 0; i < messageSize; i++)
	      {
		      // Intent and request code are the same each pass, so every part gets the same
		      // PendingIntent. Updating it replaces the extras of one left from an earlier send.
		      PendingIntent sentPI = PendingIntent.getBroadcast(this, (int)id, intentSENT, PendingIntent.FLAG_UPDATE_CURRENT);
		      sentPIs.add(sentPI);
	      }
	      
	      try {
	    	  // The text is counted as sent before the call, so a thrown exception records both
	    	  // textSent and textFailed.
	    	  AnalyticsWrapper.getSingleton().textSent();
	    	  // No delivery intents are passed, so only the sent status is reported back.
	    	  sms.sendMultipartTextMessage(receptiant, null, parts, sentPIs, null);
	      }
	      catch(Exception e)
	      {
	    	  Log.d(TAG, "Error sending text", e);
	    	  AnalyticsWrapper.getSingleton().textFailed(e.toString());
	    	  return false;
	      }
	     
	      Log.d(TAG, "Sent message " + message + " to contact " + receptiant + " with ID " + id);
	      
	      return true;
	  }
	  
}
