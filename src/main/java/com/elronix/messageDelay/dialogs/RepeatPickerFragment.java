/*
 * Offers the six repeat intervals as a list dialog and hands the chosen REPEAT_EVERY value to the
 * host activity through RepeatPickedListener. The list shows the labels in items, and the tapped
 * index is used to look up the value in itemsHolder.
 */
package com.elronix.messageDelay.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elronix.messageDelay.analytics.TrackedDialogFragment;
import com.elronix.messageDelay.database.data.ScheduledText.REPEAT_EVERY;

public class RepeatPickerFragment extends TrackedDialogFragment {
    
	 public interface RepeatPickedListener {
			public void onRepeatPicked(REPEAT_EVERY value);
		}
	
	/**
	 * Pairs a label with its interval; toString returns the label.
	 */
	public class RepeatItem {
		private final String mText;
		private final REPEAT_EVERY mRepeatOn;
		
		public RepeatItem(String text, REPEAT_EVERY value) {
			mText = text;
			mRepeatOn = value;
		}
		
		@Override
		public String toString() {
			return mText;
		}
	}
	
	final CharSequence[] items = {"Never", "Hourly", "Daily", "Weekly", "Monthly", "Yearly"};
	
	/**
	 * Must stay in the same order as items, because the index clicked in items selects the entry
	 * here. For example, tapping "Weekly" gives index 3 and REPEAT_EVERY.WEEK.
	 */
	final RepeatItem[] itemsHolder = {new RepeatItem("Never", REPEAT_EVERY.NEVER),
									  new RepeatItem("Hourly", REPEAT_EVERY.HOURLY),
									  new RepeatItem("Daily", REPEAT_EVERY.DAY),
									  new RepeatItem("Weekly", REPEAT_EVERY.WEEK),
									  new RepeatItem("Monthly", REPEAT_EVERY.MONTH),
									  new RepeatItem("Yearly", REPEAT_EVERY.YEAR)
									  };
        
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle("Repeat");
        builder.setItems(items, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int item) {
        		RepeatPickedListener listener = (RepeatPickedListener) getActivity();
        		
        		// getActivity() is null once the fragment is detached, and a cast of null passes,
        		// so this check skips the call then. A host that does not implement
        		// RepeatPickedListener throws at the cast.
        		if (listener != null) {
        			listener.onRepeatPicked(itemsHolder[item].mRepeatOn);
        		}
        	}
        });
        
        return builder.create();
    }

	@Override
	protected String getScreenName() {
		return RepeatPickerFragment.class.getSimpleName();
	}
}
