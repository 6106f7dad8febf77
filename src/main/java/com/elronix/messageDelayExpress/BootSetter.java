/*
 * Re-registers the alarms of scheduled texts in a wakeful background service. It loads the texts
 * that retrieveTextsSent(false) returns and closes the database. It then hands every text not
 * marked failed to MessageScheduler.
 */
package com.elronix.messageDelayExpress;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.elronix.messageDelay.database.JSQLite;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.Utils.MessageScheduler;

import java.util.List;

public class BootSetter extends WakefulIntentService {	
	
	public BootSetter() {
		super("BootSetter");
	}
	
	@Override
	protected void doWakefulWork(Intent intent) {
	
		try 
		{
			Log.v("MessageDelay", "Recreating text alarms");
			List<ScheduledText> texts = JSQLite.getSingleton(this).buildScheduledText(JSQLite.getSingleton(this).retrieveTextsSent(false));
	    	JSQLite.getSingleton(this).closeDatabase();
		
			for (ScheduledText text : texts) {	
				if (!text.isFailed()) {
					MessageScheduler.scheduleMessage(this, text);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, so texts after the failing one stay unscheduled; it is
			// only logged.
			Log.d("BootSetter", "Error Dispatch, Message failed to send, bundle is invalid");
		}
		
		return;
	}
}
