/*
 * Stand-in for HorizontalCalendarListener of the HorizontalCalendar library (devs.mulham), which
 * no registry here serves. It holds only the members that this app calls, written from the app's
 * calls.
 */
package devs.mulham.horizontalcalendar.utils;

import devs.mulham.horizontalcalendar.HorizontalCalendarView;

import java.util.Calendar;

/**
 * Told of the calendar's selections, long clicks and scrolls. position is the date's index in the
 * range, the first date being 0.
 */
public interface HorizontalCalendarListener {

    void onDateSelected(Calendar date, int position);

    void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy);

    boolean onDateLongClicked(Calendar date, int position);
}
