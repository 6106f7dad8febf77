package com.elronix.messageDelay.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.elronix.messageDelay.analytics.TrackedDialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends TrackedDialogFragment
                            implements DatePickerDialog.OnDateSetListener {

	/**
	 * Defaults to today when the fragment is constructed. setCalander only takes effect if called
	 * before onCreateDialog.
	 */
	final Calendar c = Calendar.getInstance();
    int mYear = c.get(Calendar.YEAR);
    int mMonth = c.get(Calendar.MONTH);
    int mDay = c.get(Calendar.DAY_OF_MONTH);

    public void setCalander(Calendar c) {
    	mYear = c.get(Calendar.YEAR);
    	mMonth = c.get(Calendar.MONTH);
    	mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
    }

    /**
     * monthOfYear is 0-based, as Calendar.MONTH is.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        TimePickerFragment.DatePickedListener listener = (TimePickerFragment.DatePickedListener) getActivity();

        if (listener != null) {
        	listener.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }

	@Override
	protected String getScreenName() {
		return DatePickerFragment.class.getSimpleName();
	}
}
