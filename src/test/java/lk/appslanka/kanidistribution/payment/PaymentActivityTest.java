/*
 * Drives PaymentActivity after JobTestBase has signed in and synced, and reads each load's outcome
 * from two places: the activity title, which reads as a count "of" a total, and the list rows.
 * layout gives a view a fixed 1080×1920 frame so that a RecyclerView binds its rows under
 * Robolectric. tapDay uses layout to find today's cell on the date strip and click a cell a given
 * number of positions away. The server is stopped only at the end, so every earlier load succeeds.
 */
package lk.appslanka.kanidistribution.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;

public class PaymentActivityTest extends JobTestBase {

    public static void layout(View view) {
        // Exact specs fix the size; without a measure and layout pass the lists have no bound
        // children, so getChildCount and findViewHolderForAdapterPosition would find nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Taps the date this many days from today on the screen's calendar, which opens on today.
     */
    public static void tapDay(Activity activity, int days) {
        RecyclerView calendar = activity.findViewById(R.id.calendarView);
        layout(calendar);
        // Today's label is rebuilt with the cells' three-line pattern (weekday, day, month) in the
        // default locale; only an exact text match finds today's cell.
        String today = new SimpleDateFormat("EEE\nd\nMMM", Locale.getDefault()).format(new Date());
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (((TextView) calendar.getChildAt(i)).getText().toString().equals(today)) {
                // Offsets count in adapter positions from today's cell: with today at position 10,
                // days -2 picks position 8.
                int position = calendar.getChildAdapterPosition(calendar.getChildAt(i)) + days;
                calendar.scrollToPosition(position);
                // The scrolled-to cell is bound only after another layout pass, so the holder
                // lookup below can find it.
                layout(calendar);
                calendar.findViewHolderForAdapterPosition(position).itemView.performClick();
                return;
            }
        }
        fail("today is not on the calendar");
    }

    @Test
    public void listsThePaymentsOfThePickedDayOrOfAllDaysWithTheirTotal() throws Exception {
        signInAndSync("rep", "rep123");
        Activity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Loads finish asynchronously, so each check waits for the expected title rather than
        // reading it once.
        idleUntil(() -> activity.getTitle().toString().equals("2 of 3920.00"));
        layout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1,420.00", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        // This screen never offers to print, whatever the date.
        assertEquals(View.GONE, row.findViewById(R.id.ivPrint).getVisibility());

        tapDay(activity, -1);
        idleUntil(() -> activity.getTitle().toString().equals("1 of 1800.00"));
        // A day without payments shows none and a total of 0, not the last day's.
        tapDay(activity, -2);
        idleUntil(() -> activity.getTitle().toString().equals("0 of 0"));
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_all);
        // With no date filter all three payments show: today's 3920.00 plus yesterday's 1800.00
        // gives 5720.00.
        idleUntil(() -> activity.getTitle().toString().equals("3 of 5720.00"));
        assertEquals(3, list.getAdapter().getItemCount());

        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_today);
        // The sign-in's progress dialog may still be the latest until the failure shows.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE);
        SweetAlertDialog failure = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failure", failure.getTitleText());
        // The list was cleared for the new load: the title no longer shows the last load's figures.
        assertEquals("0 of 0", activity.getTitle().toString());
        // After several reloads the list still carries a single divider decoration.
        assertEquals(1, list.getItemDecorationCount());
    }
}
