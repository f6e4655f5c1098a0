/*
 * Tests the cheque tab of the customer detail screen. A locally stored, unsent cheque shows with
 * its total before any download. The tab's sync item stores every downloaded cheque but lists only
 * this customer's, adds them to the total and colours unsent rows differently. A second detail
 * screen gets a new tab fragment, and a download still running when that screen is destroyed must
 * not fail when its answer comes.
 */
package lk.appslanka.kanidistribution.cheque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.payment.PaymentFragmentTest;
import lk.appslanka.kanidistribution.utils.Constants;

public class ChequeFragmentTest extends JobTestBase {

    @Test
    public void customerTabShowsTheCustomersStoredChequesWithTheirTotal() throws Exception {
        signInAndSync("rep", "rep123");
        // A cheque taken on the device and not yet sent.
        Cheque taken = new Cheque();
        taken.setChequeId("local-1");
        taken.setCustomerId("1");
        taken.setBankId("1");
        taken.setNo("900001");
        taken.setAmount("250.50");
        taken.setChequeAt(Constants.dateFormatMySQL.format(new Date()));
        taken.setReleaseAt(taken.getChequeAt());
        // Sent 0 marks the cheque as not yet uploaded, unlike the downloaded ones.
        taken.setSent(0);
        SugarRecord.save(taken);
        ActivityController<CustomerDetailActivity> controller = PaymentFragmentTest.customerDetail(app);
        FragmentActivity activity = controller.get();
        ChequeFragment tab = PaymentFragmentTest.openTab(controller, 2, ChequeFragment.class);
        TextView total = tab.getView().findViewById(R.id.tvPaid);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Before any download, the total is just the local cheque: 250.50.
        assertEquals("250.50 LKR", total.getText().toString());

        // The sync item downloads every cheque; the tab keeps to this customer's.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // All three downloaded cheques are stored as sent, but only one of them belongs to this
        // customer.
        assertEquals(3, SugarRecord.count(Cheque.class, "sent = 1", null));
        // 250.50 for the local cheque plus the downloaded one gives 5250.50, which puts the
        // downloaded cheque at 5000.00.
        assertEquals("5250.50 LKR", total.getText().toString());
        assertEquals("200871", ChequeActivityTest.text(list, 0, R.id.tvChequeNo));
        assertEquals(activity.getColor(R.color.white),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        // The two rows are 200871 and the local 900001, so the unsent local cheque is the light
        // blue row.
        assertEquals(activity.getColor(R.color.lightBlue),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());

        // Opened again while this screen is still in the back stack, the tab is a fragment of its
        // own; left while its download runs, the answer that comes later is dropped.
        ActivityController<CustomerDetailActivity> again = PaymentFragmentTest.customerDetail(app);
        assertNotSame(tab, PaymentFragmentTest.openTab(again, 2, ChequeFragment.class));
        shadowOf(again.get()).clickMenuItem(R.id.action_sync);
        // The screen is torn down right after starting its sync.
        again.pause().stop().destroy();
        // The main looper is pumped for about two seconds so that the late answer arrives after
        // the fragment is gone; the test passes if nothing throws.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
