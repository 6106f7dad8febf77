package com.elronix.messageDelayExpress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * The target of each text's alarm, whose extras carry the text's "id": hands them on to
 * MessageDispatcher. After a reboot it starts BootSetter, which sets the alarms again.
 */
public class RecieverHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			WakefulIntentService.sendWakefulWork(context, new Intent(context, BootSetter.class));
		} else {
			Intent dispatch = new Intent(context, MessageDispatcher.class);
			dispatch.putExtras(intent.getExtras());
			WakefulIntentService.sendWakefulWork(context, dispatch);
		}
	}
}
