/*
 * Opens DailyReportActivity after an admin sign-in and sync, then reads its totals and its
 * per-type payment rows. It does this for today, for a picked two-day range and for a picked
 * single day. pick finds the open calendar dialog by tag, feeds dates to the calendar's change
 * listener as taps would, and presses the dialog's confirm button. pick reads the dialog's layout
 * by child position, so a change in its view order breaks it.
 */
package lk.appslanka.kanidistribution.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.POrder;

/**
 * Job 34: the daily report over the local data of the sync. Today the seed has one order detail
 * (sub total 3600, discount 180, total 3420) whose lines sell 24 Kani Cola (init price 80) for
 * 2280 and 12 Fresh Biscuits (init price 75) for 1140, and payments of 1420 cash and 2500 by
 * cheque. Yesterday: one detail of 1800 (12 Kani Soda, init price 120) paid 1800 in cash.
 */
public class DailyReportActivityTest extends JobTestBase {

    private DailyReportActivity activity;

    private void open() throws Exception {
        signInAndSync("admin", "admin123");
        activity = Robolectric.buildActivity(DailyReportActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The payment rows as "type total". */
    private List<String> paymentTypes() {
        // A fixed measure and layout make the list bind its rows, which are then read in screen
        // order.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvType)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tvTotal)).getText());
        return rows;
    }

    /** Taps the given days in the open calendar dialog, then its OK button. */
    private void pick(String tag, LocalDate... days) {
        // Idles first, so the dialog's fragment is attached before the tag lookup below.
        idleUntil(() -> true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The calendar is the second child of the dialog's first child, and the buttons sit in
        // that child's fourth child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.getView()).getChildAt(0);
        CalendarView calendar = (CalendarView) layout.getChildAt(1);
        // The listener is read from private fields of the CalendarView's delegate and called
        // directly; CalendarView months are zero-based, hence getMonthValue() - 1.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        for (LocalDate day : days)
            tap.onSelectedDayChange(calendar, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((ViewGroup) layout.getChildAt(3)).getChildAt(1).performClick();
    }

    @Test
    public void showsTodaysPaymentsByTypeOrderSumsAndNetProfit() throws Exception {
        open();
        assertEquals("1", text(R.id.tvNumSale));
        assertEquals("3,600.00", text(R.id.tvSubTotal));
        assertEquals("180.00", text(R.id.tvTotalDiscount));
        assertEquals("3,420.00", text(R.id.tvTotalSale));
        // 24 × (95.00 − 80) + 12 × (95.00 − 75)
        assertEquals("600.00", text(R.id.tvNetProfit));
        // One row per payment type, with cash first.
        assertEquals(List.of("Cash 1,420.00", "Cheque 2,500.00"), paymentTypes());
    }

    @Test
    public void aPickedRangeSumsPaymentsOrdersAndNetProfitOverEachOfItsDays() throws Exception {
        open();
        activity.findViewById(R.id.fab).performClick();
        pick("TAG_SLYCALENDAR", LocalDate.now().minusDays(1), LocalDate.now());
        // Cash sums over both days: 1420.00 today plus 1800.00 yesterday gives 3220.00, while
        // cheque stays at 2500.00.
        assertEquals(List.of("Cash 3,220.00", "Cheque 2,500.00"), paymentTypes());
        assertEquals("2", text(R.id.tvNumSale));
        // 3420.00 today plus 1800.00 yesterday gives 5220.00.
        assertEquals("5,220.00", text(R.id.tvTotalSale));
        // 12 × (150.00 − 120) yesterday and 600.00 today
        assertEquals("960.00", text(R.id.tvNetProfit));
        // The list keeps a single divider after the range reload.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getItemDecorationCount());
    }

    @Test
    public void netProfitTakesTheSalePriceRoundedToCents() throws Exception {
        open();
        LocalDate day = LocalDate.now().minusDays(5);
        // A bare order line with no order detail and no payment, dated five days back so that no
        // seeded data falls on that day.
        POrder line = new POrder();
        line.setOrderId("o-local");
        line.setOrderAt(day + " 11:00:00");
        line.setCustomerId("1");
        line.setProductId("1");
        line.setQty("3");
        line.setTotal("250.00");
        SugarRecord.save(line);

        // The date menu opens the single-day picker tagged SINGLE.
        shadowOf(activity).clickMenuItem(R.id.action_date);
        pick("SINGLE", day);
        // Without an order detail on that day the sale count is 0 and no payment rows show, yet
        // the line still feeds net profit.
        assertEquals("0", text(R.id.tvNumSale));
        assertEquals(List.of(), paymentTypes());
        // 250 / 3 = 83.33, so 3 × (83.33 − 80) = 9.99 rather than 10.00.
        assertEquals("9.99", text(R.id.tvNetProfit));
    }
}
