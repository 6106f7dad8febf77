/*
 * Shows a time picker set to a starting hour and minute and passes the chosen time to the host
 * activity's DatePickedListener.onTimeSet. The start defaults to the time at which the fragment is
 * created. setCalander or setTime can replace it before the dialog is built.
 */
package com.elronix.messageDelay.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.elronix.messageDelay.analytics.TrackedDialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends TrackedDialogFragment
                            implements TimePickerDialog.OnTimeSetListener {
	
	final Calendar c = Calendar.getInstance();
    /**
     * These initializers read c, so c must be declared before them.
     */
    int mHour = c.get(Calendar.HOUR_OF_DAY);
    int mMinute = c.get(Calendar.MINUTE);
    
    public interface DatePickedListener {
    	public void onDateSet(int year, int monthOfYear, int dayOfMonth);
    	public void onTimeSet(int hourOfDay, int minute);
    }
    
    public void setCalander(Calendar c) {
    	mHour = c.get(Calendar.HOUR_OF_DAY);
    	mMinute = c.get(Calendar.MINUTE);
    }
    
    public void setTime(int hour, int minute) {
    	mHour = hour;
    	mMinute = minute;
    }
    
    /**
     * Reads mHour and mMinute only once, so setters called after the dialog is built do not move
     * it. The 12- or 24-hour display follows the device setting.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, mHour, mMinute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        DatePickedListener listener = (DatePickedListener) getActivity();
        
        // The null check covers a detached fragment; a host that does not implement
        // DatePickedListener throws at the cast.
        if (listener != null) {
        	listener.onTimeSet(hourOfDay, minute);
        }
    }

	@Override
	protected String getScreenName() {
		return TimePickerFragment.class.getSimpleName();
	}
}
