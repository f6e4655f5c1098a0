/*
 * Builds PaymentTypeActivity after an admin sign-in and sync, and checks that its list shows the
 * synced payment types in this order, each with a laid-out name.
 */
package lk.appslanka.kanidistribution.paymentType;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.payment.PaymentActivityTest;

public class PaymentTypeActivityTest extends JobTestBase {

    @Test
    public void listsThePaymentTypesOfTheSync() throws Exception {
        signInAndSync("admin", "admin123");
        Activity activity = Robolectric.buildActivity(PaymentTypeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        PaymentActivityTest.layout(list);
        // Expected row order; the count check comes first, so a longer or shorter list cannot
        // pass.
        String[] names = {"CASH", "CHEQUE", "BANK TRANSFER"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tvName)).getText().toString());
            // A positive width shows that the name view was measured and laid out inside its row.
            assertTrue(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvName).getWidth() > 0);
        }
    }
}
