/*
 * Tests the cheque list screen against the fake server. By default it loads the chosen date's
 * cheques, a menu item loads every date, and what is loaded is stored with its banks. The pending
 * filter picks rows from the cheques already loaded. A failed load or an empty date clears both
 * the rows and the count in the title.
 */
package lk.appslanka.kanidistribution.cheque;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Bank;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.payment.PaymentActivityTest;

public class ChequeActivityTest extends JobTestBase {

    /**
     * Package-private so ChequeFragmentTest can reuse it. It lays the list out first, then reads
     * the text of the given view in the given row.
     */
    static String text(RecyclerView list, int row, int id) {
        PaymentActivityTest.layout(list);
        View view = list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Signs in as the rep and waits until the title shows the two cheques of today's date.
     */
    private Activity openToday() throws Exception {
        signInAndSync("rep", "rep123");
        Activity activity = Robolectric.buildActivity(ChequeActivity.class).setup().get();
        idleUntil(() -> activity.getTitle().toString().equals("Total Cheques -  2"));
        return activity;
    }

    /**
     * Opens the action_pending list dialog and clicks the entry at position choice.
     */
    private static void filter(Activity activity, int choice) {
        shadowOf(activity).clickMenuItem(R.id.action_pending);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
    }

    @Test
    public void listsTheChequesOfTheDateOrOfAllDatesAndStoresThem() throws Exception {
        Activity activity = openToday();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("100234", text(list, 0, R.id.tvChequeNo));
        assertEquals("Bank of Ceylon - Colombo 01", text(list, 0, R.id.tvBank));
        assertEquals("PEDING", text(list, 0, R.id.tvStatus));
        assertEquals("OK", text(list, 1, R.id.tvStatus));

        // Loading all dates shows three cheques and stores three cheques and two banks locally.
        shadowOf(activity).clickMenuItem(R.id.action_all);
        idleUntil(() -> activity.getTitle().toString().equals("Total Cheques -  3"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, SugarRecord.count(Cheque.class));
        assertEquals(2, SugarRecord.count(Bank.class));

        // A load that fails leaves none of the last load's count in the title.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_today);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("Total Cheques -  0", activity.getTitle().toString());
        // After several reloads there is still a single item decoration, so a reload does not
        // stack another divider.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void theReleasedFilterNarrowsTheLoadedChequesUntilAnotherDateIsPicked() throws Exception {
        Activity activity = openToday();
        // Entry 1 leaves one row, cheque 300412.
        filter(activity, 1);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("300412", text(list, 0, R.id.tvChequeNo));
        // Each filter starts again from all the cheques loaded.
        filter(activity, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("100234", text(list, 0, R.id.tvChequeNo));
        // Tomorrow has no cheques: none of today's stay on screen.
        PaymentActivityTest.tapDay(activity, 1);
        idleUntil(() -> activity.getTitle().toString().equals("Total Cheques -  0"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
