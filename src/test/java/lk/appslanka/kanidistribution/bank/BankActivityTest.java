/*
 * After an admin sign-in and sync, opens the bank list and checks that it shows the two synced
 * banks, reading the name and code fields of the first row.
 */
package lk.appslanka.kanidistribution.bank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.payment.PaymentActivityTest;

public class BankActivityTest extends JobTestBase {

    @Test
    public void listsTheBanksOfTheSyncByName() throws Exception {
        signInAndSync("admin", "admin123");
        Activity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Lays out the list so that view holders exist; a RecyclerView that has not been laid out
        // has no holder for position 0.
        PaymentActivityTest.layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("BANK OF CEYLON", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Colombo 01", ((TextView) first.findViewById(R.id.tvCode)).getText().toString());
    }
}
