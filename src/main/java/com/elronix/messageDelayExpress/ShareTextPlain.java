/*
 * Receives a broadcast and only shows a short fixed toast; it reads nothing from the intent.
 */
package com.elronix.messageDelayExpress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ShareTextPlain extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "SahreTextPlain eeeight", Toast.LENGTH_SHORT).show();
	}
}
