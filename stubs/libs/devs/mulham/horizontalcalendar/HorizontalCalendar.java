/*
 * Stand-in for HorizontalCalendar of the HorizontalCalendar library (devs.mulham), which no
 * registry here serves. It holds only the members that this app calls, written from the app's
 * calls.
 */
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A row of the dates from the range's start through its end, in a HorizontalCalendarView, with
 * datesNumberOnScreen dates on screen. Today starts selected. Selecting a date, by a tap or by
 * goToday, moves it to the middle and calls the listener's onDateSelected with it.
 */
public class HorizontalCalendar {
    private final HorizontalCalendarView calendarView;
    private final LinearLayoutManager layoutManager;
    private final DateAdapter adapter = new DateAdapter();
    private final Calendar startDate;
    private final int count;
    private final int datesNumberOnScreen;
    private int selectedPosition;
    private HorizontalCalendarListener calendarListener;

    private HorizontalCalendar(Builder builder) {
        calendarView = builder.calendarView;
        startDate = dayOf(builder.startDate);
        count = positionOf(builder.endDate) + 1;
        datesNumberOnScreen = builder.datesNumberOnScreen;

        layoutManager = new LinearLayoutManager(calendarView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        calendarView.setLayoutManager(layoutManager);
        calendarView.setAdapter(adapter);
        calendarView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (calendarListener != null) {
                    calendarListener.onCalendarScroll(calendarView, dx, dy);
                }
            }
        });
        selectDate(todayPosition(), true);
    }

    public void setCalendarListener(HorizontalCalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /**
     * Selects today (or the nearest end of the range). immediate jumps there; otherwise a date on
     * screen is scrolled to smoothly.
     */
    public void goToday(boolean immediate) {
        selectDate(todayPosition(), immediate);
    }

    private void selectDate(int position, boolean immediate) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        adapter.notifyItemChanged(oldPosition);
        adapter.notifyItemChanged(position);

        View item = layoutManager.findViewByPosition(position);
        if (immediate || item == null) {
            // The row holds only the dates of the range, so near either end the chosen date stops
            // short of the middle. The library adds blank cells at both ends, half a screen of
            // dates each, so that every date can be centred.
            layoutManager.scrollToPositionWithOffset(Math.max(0, position - datesNumberOnScreen / 2), 0);
        } else {
            calendarView.smoothScrollBy((item.getLeft() + item.getRight() - calendarView.getWidth()) / 2, 0);
        }

        if (calendarListener != null) {
            calendarListener.onDateSelected(dateAt(position), position);
        }
    }

    private int todayPosition() {
        return Math.min(Math.max(positionOf(Calendar.getInstance()), 0), count - 1);
    }

    private int positionOf(Calendar date) {
        // Rounding absorbs the hour that a daylight saving change adds or removes.
        return (int) Math.round((dayOf(date).getTimeInMillis() - startDate.getTimeInMillis()) / 86400000d);
    }

    private Calendar dateAt(int position) {
        Calendar date = (Calendar) startDate.clone();
        date.add(Calendar.DATE, position);
        return date;
    }

    private static Calendar dayOf(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {
        private final SimpleDateFormat format = new SimpleDateFormat("EEE\nd\nMMM", Locale.getDefault());

        class DateViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate;

            DateViewHolder(TextView view) {
                super(view);
                tvDate = view;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectDate(getAdapterPosition(), false);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        return calendarListener != null && calendarListener.onDateLongClicked(dateAt(position), position);
                    }
                });
            }
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row may not be laid out yet when the first dates are made; the screen's width
            // stands in for it then.
            int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
            // Each date here is a single TextView of three lines with fixed colours. The library
            // builds each date from its own item layout of separate views, styled by what the
            // builder sets.
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(width / datesNumberOnScreen, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
            return new DateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            holder.tvDate.setText(format.format(dateAt(position).getTime()));
            boolean selected = position == selectedPosition;
            holder.tvDate.setBackgroundColor(selected ? 0xFF1976D2 : Color.TRANSPARENT);
            holder.tvDate.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    public static class Builder {
        private final HorizontalCalendarView calendarView;
        private Calendar startDate;
        private Calendar endDate;
        private int datesNumberOnScreen = 5;

        public Builder(Activity activity, int calendarViewId) {
            calendarView = activity.findViewById(calendarViewId);
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int datesNumberOnScreen) {
            this.datesNumberOnScreen = datesNumberOnScreen;
            return this;
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }
}
