/*
 * Tests the sales-return screen opened for one synced order, which arrives as customer and
 * order_detail extras. Tapping a line's return button opens the ADD_PRODUCT form, prefilled from
 * that line. Saving an amount stores a new POrder with order_type_id 2 under the same order
 * detail. The fab then marks the order for upload, and a sync sends both returns to the server
 * inside that order's orders array.
 */
package lk.appslanka.kanidistribution.stock.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.stock.StockScreens;

public class SalesReturnActivityTest extends StockScreens {

    @Test
    public void aReturnIsSavedAsOrderTypeTwoOfTheSameOrder() throws Exception {
        signInAndSync("rep", "rep123");
        // The return button of an order on the orders-by-day screen opens this one with these extras.
        OrderDetail detail = SugarRecord.find(OrderDetail.class, "order_detail_id = ?", "od-1001").get(0);
        Intent open = new Intent(app, SalesReturnActivity.class)
                .putExtra("customer", Customer.getCustomerById("1")).putExtra("order_detail", detail);
        SalesReturnActivity activity = Robolectric.buildActivity(SalesReturnActivity.class, open).setup().get();
        // The list is found by its adapter class, and it starts with the order's two product
        // lines.
        RecyclerView lines = list(activity.getWindow().getDecorView(), SalesReturnAdapter.class);
        assertEquals(2, lines.getAdapter().getItemCount());
        View cola = row(lines, 0);
        assertEquals("Kani Cola 500ml", text(cola, R.id.tvName));
        cola.findViewById(R.id.tvReturn).performClick();
        idle();
        View form = activity.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT").getView();
        // The form shows the sold quantity and the unit price of the tapped line.
        assertEquals("24", text(form, R.id.etQty));
        assertEquals("100.00", text(form, R.id.etPrice));
        // Nothing is returned without an amount.
        form.findViewById(R.id.btnSave).performClick();
        // The four POrder rows are the synced ones; a save with an empty return field adds none.
        assertEquals(4, SugarRecord.count(POrder.class));

        ((EditText) form.findViewById(R.id.etReturn)).setText("2");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        List<POrder> returned = SugarRecord.find(POrder.class, "order_type_id = ?", "2");
        assertEquals(1, returned.size());
        POrder line = returned.get(0);
        assertEquals("1", line.getProductId());
        assertEquals("1", line.getCustomerId());
        assertEquals("od-1001", line.getOrderDetailId());
        assertEquals("2", line.getQty());
        // 2 returned × 100.00 each gives the total 200.00, and sent is 0 until the next upload.
        assertEquals("200.00", line.getTotal());
        assertEquals(0, line.getSent());
        // The saved return appears in the same list, so it grows from 2 to 3 rows.
        assertEquals(3, lines.getAdapter().getItemCount());

        // The next return form shows its own line, with an empty return field.
        View biscuits = row(lines, 2);
        assertEquals("Fresh Biscuits 100g", text(biscuits, R.id.tvName));
        biscuits.findViewById(R.id.tvReturn).performClick();
        idle();
        form = activity.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT").getView();
        assertEquals("Fresh Biscuits 100g", text(form, R.id.etProduct));
        // The return field starts empty here; the 2 typed into the earlier form is not carried
        // over.
        assertEquals("", text(form, R.id.etReturn));
        ((EditText) form.findViewById(R.id.etReturn)).setText("7");
        form.findViewById(R.id.btnSave).performClick();
        idle();

        // The save button marks the order unsent, so the sync takes the returns to the server.
        activity.findViewById(R.id.fab).performClick();
        confirm();
        sync(new Bundle());
        List<String> served = new ArrayList<>();
        // Collects each order_type_id 2 entry on the server as "detail id product x qty", so the
        // assertion message lists what actually arrived.
        for (JsonObject stored : server.records("order_details")) {
            for (JsonElement order : stored.getAsJsonArray("orders")) {
                JsonObject o = order.getAsJsonObject();
                if (o.get("order_type_id").getAsInt() == 2) {
                    served.add(stored.get("id").getAsString() + " " + o.get("product_id").getAsString() + " x " + o.get("qty").getAsString());
                }
            }
        }
        assertTrue(served.toString(), served.contains("od-1001 1 x 2") && served.contains("od-1001 3 x 7"));
    }
}
