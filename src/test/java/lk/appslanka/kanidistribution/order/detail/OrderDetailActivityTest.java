/*
 * Robolectric tests that drive the order list screen, a customer's orders tab and the order edit
 * screen by clicking their views, then check the intents started, the rows saved through Sugar ORM
 * and the JSON that the stub server received through server.records. Each test first signs in and
 * syncs, so the stored orders, lines and settings come from that sync. The private row helper lays
 * out a RecyclerView so that view holders exist, and the private text helper reads a TextView from
 * a row; the later checks rely on both. The last test calls the OrderDetail and POrder loaders
 * directly to check how each one filters.
 */
package lk.appslanka.kanidistribution.order.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.order.NewOrderActivity;
import lk.appslanka.kanidistribution.order.discount.DiscountActivity;
import lk.appslanka.kanidistribution.payment.AddPaymentActivity;
import lk.appslanka.kanidistribution.stock.returns.SalesReturnActivity;
import lk.appslanka.kanidistribution.utils.Constants;
import okhttp3.OkHttpClient;

/**
 * Job 14: the orders of the day picked on the calendar, a row opening its lines, uploading, and
 * starting a payment, a return, a discount or a print; and the order loaders.
 */
public class OrderDetailActivityTest extends JobTestBase {

    /**
     * Computed once when the class loads, as now minus 86,400,000 ms (24 hours). The loader test
     * uses it as a one-day date range.
     */
    private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);

    /**
     * RecyclerView creates view holders only after measure and layout. An exact 1000 by 3000 pixel
     * box gives room for the rows these tests read. Without it, findViewHolderForAdapterPosition
     * returns null and reading itemView throws a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
     * has no view with that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersOfThePickedDay() throws Exception {
        signInAndSync("manager", "manager123");
        // setup() takes the activity through create, start and resume, so its first load of
        // today's orders has begun before the list is read.
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // After the sync, today holds exactly one order, customer 1's od-1001.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View today = row(list, 0);
        assertEquals("NIMAL PERERA", text(today, R.id.tvName));

        today.performClick();
        // Tapping the row shows the order's lines in a fragment tagged ORDERS. The two lines are
        // checked through that fragment's own list.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ORDERS") != null);
        RecyclerView lines = activity.getSupportFragmentManager().findFragmentByTag("ORDERS").getView().findViewById(R.id.recycler_view);
        assertEquals(2, lines.getAdapter().getItemCount());

        today.findViewById(R.id.tvPay).performClick();
        // Each button starts one activity, so each intent is checked before the next button is
        // clicked.
        Intent pay = nextStarted();
        assertEquals(AddPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The balance passed on is the order total minus the amount paid: 3420.00 − 1420.00 =
        // 2000.00, the same figures as the printed bill in PrintProductFragmentTest.
        assertEquals(new BigDecimal("2000.00"), pay.getSerializableExtra("balance"));
        today.findViewById(R.id.tvReturn).performClick();
        assertEquals(SalesReturnActivity.class.getName(), nextStarted().getComponent().getClassName());
        today.findViewById(R.id.tvGiveDiscount).performClick();
        Intent discount = nextStarted();
        assertEquals(DiscountActivity.class.getName(), discount.getComponent().getClassName());
        assertEquals("od-1001", ((OrderDetail) discount.getSerializableExtra("order_detail")).getOrderDetailId());
        // Opened for editing after edits were turned off, the order's lines are not loaded, and
        // leaving keeps the order.
        Setting editable = Setting.getSetting("settings.order_editable");
        // The value is changed on the stored setting and saved, so the edit screen sees it when it
        // reads settings.
        editable.setValue("0");
        SugarRecord.save(editable);
        today.findViewById(R.id.tvEdit).performClick();
        // The edit screen is built from the started intent and destroyed at once. The count below
        // shows that leaving it did not delete od-1001.
        Robolectric.buildActivity(NewOrderActivity.class, nextStarted()).setup().destroy();
        assertEquals(1, SugarRecord.count(OrderDetail.class, "order_detail_id = ?", new String[]{"od-1001"}));
        today.findViewById(R.id.tvPrint).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PRINT_ORDERS") != null);

        // A new status is saved unsent and uploaded with the order's lines.
        today.findViewById(R.id.tvStatus).performClick();
        AlertDialog statuses = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positions count from 0, so this picks the second status. The upload then carries
        // status_id 2.
        statuses.getListView().performItemClick(null, 1, 1);
        // The upload ends by reloading today's orders, with the success dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // The first order_details record on the server carries the chosen status, and its orders
        // array holds both of the order's lines.
        assertEquals(2, server.records("order_details").get(0).get("status_id").getAsInt());
        assertEquals(2, server.records("order_details").get(0).getAsJsonArray("orders").size());

        RecyclerView calendar = activity.findViewById(R.id.calendarView);
        // The cell before the last is another day. Its single order belongs to a different
        // customer, which shows that picking a date reloads the list.
        row(calendar, calendar.getAdapter().getItemCount() - 2).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1 && "KAMAL SILVA".equals(text(row(list, 0), R.id.tvName)));

        // With today's order moved to another day, an upload reloads an empty today and its saving
        // dialog closes.
        ApiService api = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager());
        // The date is changed on the server through the API, not on screen. The next reload of
        // today, which gets orders from the server, therefore finds none, and the title ends with
        // " / 0".
        OrderDetail moved = SugarRecord.find(OrderDetail.class, "order_detail_id = ?", "od-1001").get(0);
        moved.setOrderDetailAt("2020-01-01 09:30:00");
        api.postOrderDetails(Collections.singletonList(moved)).execute();
        row(list, 0).findViewById(R.id.tvStatus).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        SweetAlertDialog saving = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // While the upload runs, a progress dialog is shown. The wait below checks that it is
        // closed rather than replaced.
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, saving.getAlertType());
        idleUntil(() -> !saving.isShowing() && activity.getTitle().toString().endsWith(" / 0"));

        // An order whose customer is not known here: its drive button says there is no map to show.
        OrderDetail orphan = new OrderDetail();
        orphan.setOrderDetailId("od-1009");
        // No customer with id 99 came down in the sync, so the row shows UNKNOWN and there is no
        // address to map.
        orphan.setCustomerId("99");
        // Dated now in the MySQL date format, so the Today action lists this order.
        orphan.setOrderDetailAt(Constants.dateFormatMySQL.format(new Date()));
        orphan.setTotal("500.00");
        api.postOrderDetails(Collections.singletonList(orphan)).execute();
        // The Today menu action reloads the list. Now only the new order is dated today.
        shadowOf(activity).clickMenuItem(R.id.action_today);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View unknown = row(list, 0);
        assertEquals("UNKNOWN", text(unknown, R.id.tvName));
        unknown.findViewById(R.id.tvDrive).performClick();
        assertEquals("There is no data to show map.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The orders tab of a customer's details: an order stored without a total is listed unpaid,
     * the download shows the stored order anew, and leaving during a download is quiet.
     */
    @Test
    public void customersOrdersTab() throws Exception {
        // Signs in as the rep rather than the manager.
        signInAndSync("rep", "rep123");
        OrderDetail stored = SugarRecord.find(OrderDetail.class, "order_detail_id = ?", "od-1001").get(0);
        // Saved locally without a total. The checks below show that such a row hides its pay
        // button.
        stored.setTotal(null);
        SugarRecord.save(stored);
        Intent intent = new Intent(app, CustomerDetailActivity.class).putExtra("customer", Customer.getCustomerById("1"));
        ActivityController<CustomerDetailActivity> screen = Robolectric.buildActivity(CustomerDetailActivity.class, intent).setup();
        ((TabLayout) screen.get().findViewById(R.id.tabs)).getTabAt(3).select();
        // Runs the queued main-thread work, so the tab's fragment creates its view before the loop
        // searches for it.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            // Keeps the list of the last OrderDetailFragment found. If none is attached, list
            // stays null and the wait below fails.
            list = fragment instanceof OrderDetailFragment ? fragment.getView().findViewById(R.id.recycler_view) : list;
        }
        RecyclerView orders = list;
        idleUntil(() -> orders.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, orders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPay).getVisibility());

        shadowOf(screen.get()).clickMenuItem(R.id.action_sync);
        // The download replaces the local copy, and the row shows the server's total of 3420.00
        // again.
        idleUntil(() -> "3420.00".equals(text(orders.findViewHolderForAdapterPosition(0).itemView, R.id.tvTotal)));
        // Closes the result dialog of the first download before the second download starts.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        shadowOf(screen.get()).clickMenuItem(R.id.action_sync);
        // The screen is torn down while the second download may still be running.
        screen.pause().stop().destroy();
        // The static OkHttp client is read by reflection, so the test can wait until every call in
        // flight has ended. Idling the looper then runs any callback queued for the destroyed
        // screen. The test passes only if none of them throws.
        OkHttpClient client = ReflectionHelpers.getStaticField(RetrofitBuilder.class, "client");
        idleUntil(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedLineKeepsItsPercentage() throws Exception {
        signInAndSync("manager", "manager123");
        // With tracking on, the order could not be finished: its biscuits line has no serial.
        Setting tracking = Setting.getSetting("settings.product_tracking");
        // Saved as "0", which turns tracking off, so finishing is not blocked by the line without
        // a serial.
        tracking.setValue("0");
        SugarRecord.save(tracking);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so the screen sees itself as online when the order is
        // finished and uploaded.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        OrderDetailActivity orders = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.tvEdit).performClick();
        NewOrderActivity edit = Robolectric.buildActivity(NewOrderActivity.class, nextStarted()).setup().get();
        RecyclerView lines = edit.findViewById(R.id.recycler_view);

        // The cola's row, recycled for the biscuits, no longer shows the cola's serial.
        RecyclerView.ViewHolder recycled = lines.getChildViewHolder(row(lines, 0));
        assertEquals("SN-0999", text(recycled.itemView, R.id.tvProductSerial));
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) lines.getAdapter()).onBindViewHolder(recycled, 1);
        assertEquals("", text(recycled.itemView, R.id.tvProductSerial));

        // The biscuits' 60.00 off 1200.00 shows as 5 %, which the new quantity keeps, to two decimals.
        row(lines, 1).findViewById(R.id.rlBackgound).performClick();
        edit.getSupportFragmentManager().executePendingTransactions();
        View add = edit.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT").getView();
        // 60.00 / 1200.00 × 100 = 5, so the field shows "5".
        assertEquals("5", text(add, R.id.etDiscountPercentage));
        ((EditText) add.findViewById(R.id.etQta)).setText("18");
        add.findViewById(R.id.btnSave).performClick();
        POrder biscuits = SugarRecord.find(POrder.class, "order_id = ?", "o-2").get(0);
        // At 18, the subtotal is 1800.00, which is 100.00 a unit. The kept 5 % gives 1800.00 ×
        // 0.05 = 90.00.
        assertEquals("18", biscuits.getQty());
        assertEquals("1800.00", biscuits.getSubTotal());
        assertEquals("90.00", biscuits.getDiscount());

        // A typed percentage is taken once: 10 % of the customer's 2300.00 for two cases.
        ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT")).getDialog().cancel();
        idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT") == null);
        row(lines, 0).findViewById(R.id.rlBackgound).performClick();
        edit.getSupportFragmentManager().executePendingTransactions();
        add = edit.getSupportFragmentManager().findFragmentByTag("ADD_PRODUCT").getView();
        // An emptied percentage is set back to 0 when the box is left.
        EditText percentage = add.findViewById(R.id.etDiscountPercentage);
        percentage.requestFocus();
        percentage.setText("");
        // Moving focus to the quantity box takes it away from the percentage box. That loss of
        // focus is what sets the emptied box back to 0.
        add.findViewById(R.id.etQta).requestFocus();
        assertEquals("0", percentage.getText().toString());
        percentage.setText("10");
        add.findViewById(R.id.btnSave).performClick();
        POrder cola = SugarRecord.find(POrder.class, "order_id = ?", "o-1").get(0);
        assertEquals("230.00", cola.getDiscount());
        // 2300.00 − 230.00 = 2070.00.
        assertEquals("2070.00", cola.getTotal());

        edit.findViewById(R.id.fabFinish).performClick();
        idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("FINISH_ORDER") != null);
        View finish = edit.getSupportFragmentManager().findFragmentByTag("FINISH_ORDER").getView();
        // The total shown before saving is the value that must reach the server and appear again
        // on the reopened list.
        String total = text(finish, R.id.tvTotal);
        finish.findViewById(R.id.btnSave).performClick();
        // Confirms the SweetAlert dialog that the save opens.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idleUntil(() -> total.equals(server.records("order_details").get(0).get("total").getAsString()));
        // A fresh screen is opened so the total is read from what was stored and fetched, not from
        // the edit screen.
        OrderDetailActivity reopened = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        RecyclerView shown = reopened.findViewById(R.id.recycler_view);
        idleUntil(() -> shown.getAdapter().getItemCount() == 1);
        assertEquals(total, text(row(shown, 0), R.id.tvTotal));
    }

    @Test
    public void unreachableServerShowsAnError() {
        // The server is stopped before the screen opens, so the first load fails and an error-type
        // SweetAlert dialog is expected.
        server.stop();
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        SweetAlertDialog shown = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error), shown.getTitleText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, shown.getAlertType());
    }

    @Test
    public void loadersFilterStoredOrders() throws Exception {
        signInAndSync("manager", "manager123");
        // All four filters are null, so all three stored orders come back, with od-1001 first.
        ArrayList<OrderDetail> all = OrderDetail.load(app, null, null, null, null);
        assertEquals(3, all.size());
        assertEquals("od-1001", all.get(0).getOrderDetailId());
        assertEquals("Malith Manager", all.get(2).getStaff());
        // The second argument filters by customer id.
        assertEquals("Sunil Fernando", OrderDetail.load(app, null, "3", null, null).get(0).getCustomerName());
        // Both filters apply together. od-1001 belongs to customer 1, so asking for it under
        // customer 2 finds nothing.
        assertEquals(0, OrderDetail.load(app, "od-1001", "2", null, null).size());
        // The range runs from YESTERDAY to YESTERDAY, one day that holds only od-1002.
        assertEquals("od-1002", OrderDetail.load(app, null, null, YESTERDAY, YESTERDAY).get(0).getOrderDetailId());

        // The two lines of od-1001 for customer 1, with the cola line first.
        ArrayList<POrder> lines = POrder.load(app, "od-1001", "1");
        assertEquals(2, lines.size());
        assertEquals("Kani Cola 500ml", lines.get(0).getProductName());
        assertEquals("2280.00", lines.get(0).getTotal());
        // With no order or customer filter, all four stored lines come back.
        assertEquals(4, POrder.load(app, null, null).size());
        assertEquals(2, POrder.loadOrderByDate(app, new Date()).size());
        assertEquals("o-3", POrder.loadOrderByDate(app, YESTERDAY).get(0).getOrderId());
        // A null date does not filter: all four lines come back.
        assertEquals(4, POrder.loadOrderByDate(app, null).size());
    }
}
