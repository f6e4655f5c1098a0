package lk.appslanka.kanidistribution.cheque;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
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
        taken.setSent(0);
        SugarRecord.save(taken);
        Customer customer = SugarRecord.find(Customer.class, "customer_id = ?", "1").get(0);
        FragmentActivity activity = Robolectric.buildActivity(CustomerDetailActivity.class,
                new Intent(app, CustomerDetailActivity.class).putExtra("customer", customer)).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        idleUntil(() -> true);
        ChequeFragment tab = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChequeFragment) {
                tab = (ChequeFragment) fragment;
            }
        }
        TextView total = tab.getView().findViewById(R.id.tvPaid);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        assertEquals("250.50 LKR", total.getText().toString());

        // The sync item downloads every cheque; the tab keeps to this customer's.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(3, SugarRecord.count(Cheque.class, "sent = 1", null));
        assertEquals("5250.50 LKR", total.getText().toString());
        assertEquals("200871", ChequeActivityTest.text(list, 0, R.id.tvChequeNo));
        assertEquals(activity.getColor(R.color.white),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.lightBlue),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
    }
}
