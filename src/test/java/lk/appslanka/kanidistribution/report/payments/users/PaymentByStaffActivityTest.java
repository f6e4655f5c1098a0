package lk.appslanka.kanidistribution.report.payments.users;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;

/**
 * Job 36: each user's payment total for the day, from the server. Today the rep took 1420 and the
 * manager 2500; yesterday the rep took 1800.
 */
public class PaymentByStaffActivityTest extends JobTestBase {

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /** The rows as "name total". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = laidOut(activity, R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tvTotal)).getText());
        return rows;
    }

    @Test
    public void listsEachUsersPaymentTotalForTheDay() throws Exception {
        signInAndSync("admin", "admin123");
        Activity activity = Robolectric.buildActivity(PaymentByStaffActivity.class).setup().get();
        idleUntil(() -> rows(activity).size() == 2);
        assertEquals(List.of("Ruwan Rep 1,420.00", "Malith Manager 2,500.00"), rows(activity));

        // The calendar ends today, its last date; the one before it is yesterday.
        RecyclerView calendar = laidOut(activity, R.id.calendarView);
        calendar.getChildAt(calendar.getChildCount() - 2).performClick();
        idleUntil(() -> rows(activity).equals(List.of("Ruwan Rep 1,800.00")));
    }
}
