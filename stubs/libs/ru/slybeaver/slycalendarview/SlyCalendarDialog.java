/*
 * Stand-in for SlyCalendarDialog of the SlyCalendarView library (ru.slybeaver), which no registry
 * here serves. It holds only the members that this app calls, written from the app's calls.
 */
package ru.slybeaver.slycalendarview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A dialog where the user picks a first date and, unless it is single, a last date, and a time of
 * day. The first date starts as today. Picking a date that is not before the first date makes it
 * the last date; any other pick starts again from a new first date. OK hands the picks to the
 * callback, and a cancel tells the callback so.
 */
public class SlyCalendarDialog extends DialogFragment {
    private boolean single;
    private Callback callback;
    private Calendar firstDate = today();
    private Calendar secondDate;

    public SlyCalendarDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    public SlyCalendarDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public Date getCalendarFirstDate() {
        return firstDate.getTime();
    }

    /**
     * Null until a last date is picked.
     */
    public Date getCalendarSecondDate() {
        return secondDate == null ? null : secondDate.getTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        final TextView tvDates = new TextView(context);
        tvDates.setGravity(Gravity.CENTER);
        tvDates.setTextSize(18);
        showDates(tvDates);
        layout.addView(tvDates);

        CalendarView calendarView = new CalendarView(context);
        calendarView.setDate(firstDate.getTimeInMillis());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                date.clear();
                date.set(year, month, dayOfMonth);
                if (single || secondDate != null || date.before(firstDate)) {
                    firstDate = date;
                    secondDate = null;
                } else {
                    secondDate = date;
                }
                showDates(tvDates);
            }
        });
        layout.addView(calendarView);

        Calendar now = Calendar.getInstance();
        LinearLayout timeRow = new LinearLayout(context);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        final NumberPicker npHours = numberPicker(context, 23, now.get(Calendar.HOUR_OF_DAY));
        final NumberPicker npMinutes = numberPicker(context, 59, now.get(Calendar.MINUTE));
        TextView tvColon = new TextView(context);
        tvColon.setText(":");
        timeRow.addView(npHours);
        timeRow.addView(tvColon);
        timeRow.addView(npMinutes);
        layout.addView(timeRow);

        LinearLayout buttonRow = new LinearLayout(context);
        Button btnCancel = new Button(context);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog reaches onCancel, as a back press does.
                getDialog().cancel();
            }
        });
        Button btnOk = new Button(context);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onDataSelected((Calendar) firstDate.clone(),
                        secondDate == null ? null : (Calendar) secondDate.clone(),
                        npHours.getValue(), npMinutes.getValue());
            }
        });
        buttonRow.addView(btnCancel);
        buttonRow.addView(btnOk);
        layout.addView(buttonRow);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.onCancelled();
    }

    private void showDates(TextView tvDates) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String text = format.format(firstDate.getTime());
        if (secondDate != null) {
            text += " - " + format.format(secondDate.getTime());
        }
        tvDates.setText(text);
    }

    private static NumberPicker numberPicker(Context context, int maxValue, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        return picker;
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    public interface Callback {

        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }
}
