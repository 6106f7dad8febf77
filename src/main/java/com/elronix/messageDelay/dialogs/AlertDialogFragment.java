/*
 * Builds a message dialog from its argument bundle, whose keys are the EXTRA_ constants, so the
 * caller must set the arguments before the dialog is shown. The EXTRA_TYPE value picks the
 * buttons. YES_NO gives two buttons that report to the host activity through TwoChoiceListener.
 * Any other value gives a single "Ok" button that only closes the dialog.
 */
package com.elronix.messageDelay.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elronix.messageDelay.analytics.TrackedDialogFragment;

public class AlertDialogFragment extends TrackedDialogFragment {

	public final static String EXTRA_TYPE = "EXTRA_TYPE";
	public final static String EXTRA_TITLE = "EXTRA_TITLE";
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public final static String EXTRA_YES = "EXTRA_YES";
	public final static String EXTRA_NO = "EXTRA_NO";
	
	public final static int YES_NO = 1;
	
	/**
	 * The activity hosting a YES_NO dialog must implement this. Both button handlers cast
	 * getActivity() to this type when clicked, so any other host fails with a ClassCastException
	 * at the click.
	 */
	public interface TwoChoiceListener {
		void yes();
		void no();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        String title = args.getString(EXTRA_TITLE);
        String message = args.getString(EXTRA_MESSAGE);
        
        builder.setTitle(title);
        builder.setMessage(message);
        
        // A missing EXTRA_TYPE reads as 0, which falls to the default branch with its single "Ok"
        // button.
        int type = args.getInt(EXTRA_TYPE);
        
        switch (type) {
        case YES_NO: {
        	String positive = args.getString(EXTRA_YES);
        	String negative = args.getString(EXTRA_NO);
	       
        	 builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
		   				public void onClick(DialogInterface dialog, int which) {
		   						TwoChoiceListener listener = (TwoChoiceListener) getActivity();
			   	        		listener.yes();
			   					dialog.dismiss();
		   				}
	        	 });
	     
	        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	 TwoChoiceListener listener = (TwoChoiceListener) getActivity();
				   	        	 listener.no();
			                	 dialog.dismiss();
			                }
			            });
        	break;
        }
        
        default: {
        	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
 	           public void onClick(DialogInterface dialog, int id) {
 	        	   dialog.dismiss();
 	           }
 	       });
        
        	break;
        }
        }
       
        
        return builder.create();
    }

	@Override
	protected String getScreenName() {
		return AlertDialogFragment.class.getSimpleName();
	}
    
	
}
