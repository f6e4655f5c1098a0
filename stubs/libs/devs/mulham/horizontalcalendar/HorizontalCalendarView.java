/*
 * Stand-in for HorizontalCalendarView of the HorizontalCalendar library (devs.mulham), which no
 * registry here serves. It holds only the members that this app calls, written from the app's
 * calls.
 */
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The row that layouts embed. HorizontalCalendar fills it with the dates of its range.
 */
public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
