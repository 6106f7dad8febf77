/*
 * Shows a three-button dialog whose title, text and labels come from the SupportDeveloper string
 * resources. It reports the chosen button to a list tab fragment rather than to the activity.
 * newInstance puts the strings into the arguments and onCreateDialog reads them back, so the
 * dialog must be made through newInstance.
 */
package com.elronix.messageDelayExpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class RemoveAdvertsDialog extends DialogFragment {

	private final static String EXTRA_TITLE = "EXTRA_TITLE";
	private final static String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
	private final static String EXTRA_POSITIVE = "EXTRA_POSITIVE";
	private final static String EXTRA_NEGATIVE = "EXTRA_NEGATIVE";
	private final static String EXTRA_NEUTRAL = "EXTRA_NEUTRAL";
	
	public interface RemoveAdvertsListener {
		public void onYes();
		public void onNo();
		public void onLater();
	}
	
	/**
	 * A dialog made with the bare constructor has no arguments for onCreateDialog to read.
	 */
	public static DialogFragment newInstance(Context context) {
		DialogFragment dialog = new RemoveAdvertsDialog();
		Bundle arguments = new Bundle();
		
		arguments.putString(EXTRA_TITLE, context.getString(R.string.SupportDeveloperTitle));
		arguments.putString(EXTRA_DESCRIPTION, context.getString(R.string.SupportDeveloper));
		arguments.putString(EXTRA_POSITIVE, context.getString(R.string.SupportDeveloperYes));
		arguments.putString(EXTRA_NEGATIVE, context.getString(R.string.SupportDeveloperNo));
		arguments.putString(EXTRA_NEUTRAL, context.getString(R.string.SupportDeveloperLater));
		
		dialog.setArguments(arguments);
		
		return dialog;
	}
	
	/**
	 * Looks up the scheduled tab first and falls back to the sent tab, so when both are attached
	 * the scheduled one gets the answer. Returns null when neither is found.
	 */
	public Fragment getActiveListFragment() {
		Fragment list = getFragmentManager().findFragmentByTag(TabHostActivity.TAB_TAG_SCHEDULED);
		
		if( list == null) {
			list = getFragmentManager().findFragmentByTag(TabHostActivity.TAB_TAG_SENT);
		}
		
		return list;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		
		dialog.setTitle(getArguments().getString(EXTRA_TITLE));
		dialog.setMessage(getArguments().getString(EXTRA_DESCRIPTION));
        
		dialog.setPositiveButton(getArguments().getString(EXTRA_POSITIVE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The lookup runs at click time, so it reaches whichever tab is attached then.
				// That fragment must implement RemoveAdvertsListener.
				RemoveAdvertsListener listener =  (RemoveAdvertsListener) getActiveListFragment();
				listener.onYes();
			}
		});
		
		dialog.setNegativeButton(getArguments().getString(EXTRA_NEGATIVE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RemoveAdvertsListener listener = (RemoveAdvertsListener) getActiveListFragment();
				listener.onNo();
			}
		});
		
		dialog.setNeutralButton(getArguments().getString(EXTRA_NEUTRAL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RemoveAdvertsListener listener = (RemoveAdvertsListener) getActiveListFragment();
				listener.onLater();
			}
		});
		
		return dialog.create();
	}
}
