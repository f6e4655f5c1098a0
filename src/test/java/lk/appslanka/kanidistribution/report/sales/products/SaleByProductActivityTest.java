package lk.appslanka.kanidistribution.report.sales.products;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;

/**
 * Job 35: the day's sales summed by product, from the server. Today the seed sells 24 Kani Cola
 * and 12 Fresh Biscuits, yesterday 12 Kani Soda.
 */
public class SaleByProductActivityTest extends JobTestBase {

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /** The rows as "product sku quantity". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = laidOut(activity, R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvProduct)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvSku)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvTotalQty)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheDaysSalesByProduct() throws Exception {
        signInAndSync("admin", "admin123");
        Activity activity = Robolectric.buildActivity(SaleByProductActivity.class).setup().get();
        idleUntil(() -> activity.getTitle().toString().startsWith("Total"));
        assertEquals("Total POrders -  2", activity.getTitle().toString());
        assertEquals(List.of("Kani Cola 500ml KC-500 24.00", "Fresh Biscuits 100g FB-100 12.00"), rows(activity));
        assertTrue(laidOut(activity, R.id.recycler_view).getChildAt(0).findViewById(R.id.tvProduct).getWidth() > 0);

        // The calendar ends today, its last date; the one before it is yesterday.
        RecyclerView calendar = laidOut(activity, R.id.calendarView);
        calendar.getChildAt(calendar.getChildCount() - 2).performClick();
        idleUntil(() -> rows(activity).equals(List.of("Kani Soda 1L KS-1000 12.00")));
        // Each answer refills the same list: its divider is drawn once.
        assertEquals(1, laidOut(activity, R.id.recycler_view).getItemDecorationCount());

        // A load that fails is shown as an error, and the title keeps none of the last count.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_today);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && "Failure".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
        assertEquals("Total POrders -  0", activity.getTitle().toString());
    }
}
