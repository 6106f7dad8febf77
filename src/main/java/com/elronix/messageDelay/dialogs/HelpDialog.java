/*
 * Shows the helpdialog layout in a plain dialog titled "Help" that the back key can cancel.
 */
package com.elronix.messageDelay.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.elronix.messageDelayExpress.R;

public class HelpDialog extends Dialog{

	 public HelpDialog (Context context) {
         super(context);
         
         setContentView(R.layout.helpdialog);
         setTitle("Help");
         setCancelable(true);
    }
}
