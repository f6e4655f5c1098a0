/*
 * Tests the screen that sets an order's discounts per product category. A row opens a dialog
 * tagged DISCOUNT for a per-case amount, and the finish button writes the results. The activity
 * field is shared by all the helpers and set by open. row and text read the list, discount drives
 * one dialog and checks its figures, and finish confirms both closing dialogs. The first test
 * edits a synced order; the second builds an order with mixed lines to check which lines count
 * towards a category.
 */
package lk.appslanka.kanidistribution.order.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;

/**
 * Job 15: an order's per-category discounts, set per case in DiscountFragment and written when
 * finished.
 */
public class DiscountActivityTest extends JobTestBase {

    /**
     * Set by open. It must be called before row, discount or finish.
     */
    private DiscountActivity activity;

    private void open(String orderDetailId) {
        // Loads the order through the same loader the app uses and passes it under the
        // "order_detail" extra, as the discount button of an order row does.
        OrderDetail orderDetail = OrderDetail.load(app, orderDetailId, null, null, null).get(0);
        activity = Robolectric.buildActivity(DiscountActivity.class,
                new Intent(app, DiscountActivity.class).putExtra("order_detail", orderDetail)).setup().get();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row, enters the discount a case and checks the dialog's cases, units and total. */
    private void discount(int position, String perCase, String cases, String units, String total) {
        row(position).performClick();
        // These dialogs are framework fragments, so they are found through getFragmentManager, not
        // the support manager.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("DISCOUNT") != null);
        View dialog = activity.getFragmentManager().findFragmentByTag("DISCOUNT").getView();
        assertEquals(cases, text(dialog, R.id.tvCaseQty));
        assertEquals(units, text(dialog, R.id.tvSingleQty));
        ((EditText) dialog.findViewById(R.id.etDiscount)).setText(perCase);
        // The total is the amount per case times the cases, for example 12.5 × 2 = 25.00.
        assertEquals(total, text(dialog, R.id.tvTotal));
        dialog.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("DISCOUNT") == null);
    }

    private void finish() {
        activity.findViewById(R.id.fabFinish).performClick();
        // The first confirm starts the write, and the second closes the result dialog. Only then
        // is the activity finishing.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idleUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(activity.isFinishing());
    }

    private static OrderDetail stored(String id) {
        // Reads the stored order. get(0) throws if no row has that id.
        return SugarRecord.find(OrderDetail.class, "order_detail_id = ?", id).get(0);
    }

    @Test
    public void discountsAreSetAndWritten() throws Exception {
        signInAndSync("manager", "manager123");
        open("od-1001");
        assertEquals("Beverages", text(row(0), R.id.tvCategory));

        // A quick second tap opens a dialog of its own instead of showing the first one again.
        row(0).performClick();
        row(0).performClick();
        idleUntil(() -> true);
        FragmentManager dialogs = activity.getFragmentManager();
        // Dismisses every DISCOUNT dialog the two taps opened. Pending transactions are run after
        // each dismissal, so the next lookup no longer finds it. The loop ends when none is left.
        for (Fragment shown; (shown = dialogs.findFragmentByTag("DISCOUNT")) != null; dialogs.executePendingTransactions()) {
            ((DialogFragment) shown).dismiss();
        }
        discount(0, "12.5", "2", "0", "25.00");
        finish();

        // 12.5 a case × 2 cases = 25.0.
        assertEquals("25.0", SugarRecord.find(Discount.class, "discount_id = ?", "d-1").get(0).getDiscountTotal());
        // The new discounts replace the order's earlier ones: 25.0 and 60.00 off 3600.00.
        OrderDetail order = stored("od-1001");
        // 25.00 + 60.00 = 85.00, and 3600.00 − 85.00 = 3515.00.
        assertEquals("85.00", order.getDiscount());
        assertEquals("3515.00", order.getTotal());
        // 0 means the order is not uploaded yet: changing discounts marks it to be sent again.
        assertEquals(0, order.getSent());
    }

    /**
     * Saves a line of order od-new for customer 1 with no discount. orderType 1 marks a normal
     * line, and 3 the return line that is left out below.
     */
    private static void line(String id, String productId, String qty, int orderType) {
        POrder line = new POrder();
        line.setOrderId(id);
        line.setOrderDetailId("od-new");
        line.setCustomerId("1");
        line.setProductId(productId);
        line.setQty(qty);
        line.setOrderTypeId(orderType);
        line.setDiscount("0.00");
        SugarRecord.save(line);
    }

    @Test
    public void newDiscountsGroupCasesOfNormalLinesByCategory() throws Exception {
        signInAndSync("manager", "manager123");
        OrderDetail order = new OrderDetail();
        order.setOrderDetailId("od-new");
        order.setCustomerId("1");
        order.setUserId(2);
        order.setSubTotal("50000.00");
        order.setTotal("50000.00");
        SugarRecord.save(order);
        // Lines l-1 and l-2 are normal lines in one category, so they join one row: 12030 + 12 =
        // 12042 units.
        line("l-1", "1", "12030", 1);
        line("l-2", "2", "12", 1);
        // Left out: a return line, and a product whose discount type is not by category.
        line("l-3", "2", "5", 3);
        line("l-4", "3", "48", 1);
        open("od-new");
        assertEquals(1, activity.<RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount());
        assertEquals("12042", text(row(0), R.id.tvQty));

        // Over a thousand cases.
        discount(0, "10", "1003", "6", "10030.00");
        finish();
        assertEquals("10030.00", stored("od-new").getDiscount());
        // 50000.00 − 10030.00 = 39970.00.
        assertEquals("39970.00", stored("od-new").getTotal());
        assertEquals("10030", SugarRecord.find(Discount.class, "order_detail_id = ?", "od-new").get(0).getDiscountTotal());
    }
}
