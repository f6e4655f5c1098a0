/*
 * Checks the payments tab of customer 1's CustomerDetailActivity against both synced and locally
 * saved payments. customerDetail starts the activity with the synced customer as its extra.
 * openTab moves the ViewPager and picks the first attached fragment of the wanted type.
 * savePayment writes Payment rows straight through Sugar ORM, and the tab shows them only after
 * the activity is paused and resumed.
 */
package lk.appslanka.kanidistribution.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orm.SugarRecord;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.print.PrintFragment;
import lk.appslanka.kanidistribution.utils.Constants;

public class PaymentFragmentTest extends JobTestBase {

    /**
     * The id is "local-" plus the amount, so each saved payment needs a different amount; the time
     * is stored in the MySQL format of Constants, and sent 0 marks a row not yet sent.
     */
    private static void savePayment(String amount, DateTime at, int sent) {
        Payment payment = new Payment();
        payment.setPaymentId("local-" + amount);
        payment.setCustomerId("1");
        payment.setAmount(amount);
        payment.setPaymentAt(Constants.dateFormatMySQL.format(at.toDate()));
        payment.setSent(sent);
        SugarRecord.save(payment);
    }

    /**
     * Opens customer 1's details, as the customer list does, on the tab of that position.
     */
    public static <T extends Fragment> T openTab(ActivityController<CustomerDetailActivity> controller, int position, Class<T> type) {
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(position);
        // Returns the first attached fragment of the type, or null when the pager has not created
        // that page.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public static ActivityController<CustomerDetailActivity> customerDetail(Context context) {
        // Needs a synced customer with id 1; get(0) throws on an empty result.
        Customer customer = SugarRecord.find(Customer.class, "customer_id = ?", "1").get(0);
        return Robolectric.buildActivity(CustomerDetailActivity.class,
                new Intent(context, CustomerDetailActivity.class).putExtra("customer", customer)).setup();
    }

    @Test
    public void customerTabPrintsOnlyTheLastTwoDaysMarksUnsentRowsAndTotalsThem() throws Exception {
        signInAndSync("rep", "rep123");
        ActivityController<CustomerDetailActivity> controller = customerDetail(app);
        FragmentActivity activity = controller.get();
        PaymentFragment tab = openTab(controller, 1, PaymentFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        PaymentActivityTest.layout(list);
        // Beside the synced 1420.00 of today, payments taken meanwhile on another screen: one not
        // yet sent, one just inside the last two days, one just before them.
        savePayment("10.00", new DateTime(), 0);
        // One hour either side of two days back puts 20.00 just inside the print window and 30.50
        // just outside it.
        savePayment("20.00", new DateTime().minusDays(2).plusHours(1), 1);
        savePayment("30.50", new DateTime().minusDays(2).minusHours(1), 1);
        // The rows saved above appear only after this pause and resume reloads the tab.
        controller.pause().resume();
        // The paid total covers every row, printable or not: 1420.00 + 10.00 + 20.00 + 30.50 =
        // 1480.50.
        assertEquals("1480.50 LKR", ((TextView) tab.getView().findViewById(R.id.tvPaid)).getText().toString());
        PaymentActivityTest.layout(list);
        Map<String, View> rows = new HashMap<>();
        // Rows are keyed by their shown amount, so the assertions don't depend on list order; four
        // distinct keys mean four rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.put(((TextView) row.findViewById(R.id.tvAmount)).getText().toString(), row);
        }
        assertEquals(4, rows.size());
        assertEquals(View.VISIBLE, rows.get("10.00").findViewById(R.id.ivPrint).getVisibility());
        assertEquals(View.VISIBLE, rows.get("20.00").findViewById(R.id.ivPrint).getVisibility());
        assertEquals(View.GONE, rows.get("30.50").findViewById(R.id.ivPrint).getVisibility());
        // The unsent row is drawn red, while the synced row stays white.
        assertEquals(activity.getColor(R.color.red), ((ColorDrawable) rows.get("10.00").getBackground()).getColor());
        assertEquals(activity.getColor(R.color.white), ((ColorDrawable) rows.get("1,420.00").getBackground()).getColor());

        rows.get("1,420.00").findViewById(R.id.ivPrint).performClick();
        idleUntil(() -> true);
        // The sheet is a child fragment of the tab, tagged PRINT, and it receives the tapped
        // payment (synced as p-1) as its argument.
        Fragment print = tab.getChildFragmentManager().findFragmentByTag("PRINT");
        assertTrue(print instanceof PrintFragment);
        assertEquals("p-1", ((Payment) print.getArguments().getSerializable("payment")).getPaymentId());

        // Opened again while this screen is still in the back stack, the tab is a fragment of its own.
        assertNotSame(tab, openTab(customerDetail(app), 1, PaymentFragment.class));
    }
}
