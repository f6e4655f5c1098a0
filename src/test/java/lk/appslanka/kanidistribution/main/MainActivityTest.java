/*
 * Checks MainActivity's tile grid, drawer actions and blocking dialogs against roles, settings and
 * local data. The tile helper binds each grid item through the adapter by hand, so the titles and
 * click targets can be read without layout. drawer runs a navigation item and returns the
 * SweetAlertDialog it showed; confirm taps that dialog's confirm button and returns the next
 * started intent. Settings and offline rows are written before open, because the screen reads them
 * when it starts. Rows saved with sent set to 0 count as offline data: they show a banner and turn
 * re-init and logout into requests to sync first.
 */
package lk.appslanka.kanidistribution.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.sync.SyncActivity;

public class MainActivityTest extends JobTestBase {

    @Before
    public void automaticTime() {
        // A device with automatic date and time, so the time zone warning stays away.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    /**
     * A new activity for each call, so it reads the settings and rows as they are at that moment.
     */
    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> true);
        return main;
    }

    private View tile(MainActivity main, int position) {
        RecyclerView grid = main.findViewById(R.id.gv_items);
        // Creating and binding a holder per position, with view type 0 for all, reaches every item
        // whether or not the grid has laid it out.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private List<String> tiles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = main.findViewById(R.id.gv_items);
        // Titles are collected in adapter order.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            titles.add(((TextView) tile(main, i).findViewById(R.id.tv_title)).getText().toString());
        return titles;
    }

    private SweetAlertDialog drawer(MainActivity main, int item) {
        // Reset first so the dialog returned is the one this item showed, or null when the item
        // shows none.
        ShadowDialog.reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent confirm(SweetAlertDialog dialog) {
        // Returns null when confirming starts no activity, as the offline re-init check relies on.
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void setting(String key, String value) {
        // Written straight to the Setting table, so the next open reads the new value.
        Setting setting = Setting.getSetting(key);
        setting.setValue(value);
        SugarRecord.save(setting);
    }

    private void saveOfflineCustomer() {
        Customer customer = new Customer();
        customer.setCustomerId("c-offline");
        // sent set to 0 marks the row as not yet uploaded, which is what the offline checks look
        // for.
        customer.setSent(0);
        SugarRecord.save(customer);
    }

    @Test
    public void tilesFollowTheRolesAndSettings() throws Exception {
        List<String> adminOnly = Arrays.asList("Orders", "Payments", "Sales by product", "Payments by staff",
                "Cheques", "Payment types", "Staff", "Bank", "Categories");
        signInAndSync("admin", "admin123");
        List<String> admin = tiles(open());
        // Passing the list as the message shows the actual tiles when the check fails.
        assertTrue(admin.toString(), admin.containsAll(adminOnly) && admin.contains("Reports") && admin.contains("Visits"));

        // Changed while still signed in as admin, so the only difference is these two settings.
        setting("settings.daily_report", "0");
        setting("settings.visit", "0");
        List<String> off = tiles(open());
        assertTrue(off.toString(), !off.contains("Reports") && !off.contains("Visits"));

        // The rep signs in without another sync, so the tiles depend only on the role.
        signIn("rep", "rep123");
        List<String> rep = tiles(open());
        assertTrue(rep.toString(), rep.contains("Customers") && rep.contains("Stocks"));
        for (String title : adminOnly)
            assertFalse(title, rep.contains(title));
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        signInAndSync("admin", "admin123");
        MainActivity main = open();
        // The version line shown in the drawer.
        assertEquals("Software solutions 1.0", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
        List<String> opened = new ArrayList<>();
        int count = ((RecyclerView) main.findViewById(R.id.gv_items)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // The click goes to ll_menu_container, the tile's clickable part; each click's started
            // screen is recorded by short class name.
            tile(main, i).findViewById(R.id.ll_menu_container).performClick();
            opened.add(shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        }
        // The list follows adapter order; RouteActivity appears twice because two tiles open the
        // same screen.
        assertEquals(Arrays.asList(".customer.CustomerActivity", ".customer.scan.CustomerScanActivity",
                ".track.ProductScanActivity", ".order.detail.OrderDetailActivity", ".payment.PaymentActivity",
                ".route.RouteActivity", ".visit.VisitActivity", ".route.RouteActivity",
                ".stock.StockActivity", ".customer.CreateCustomerActivity", ".report.DailyReportActivity",
                ".report.sales.products.SaleByProductActivity", ".appointment.AppointmentActivity",
                ".report.payments.users.PaymentByStaffActivity", ".cheque.ChequeActivity", ".product.ProductActivity",
                ".paymentType.PaymentTypeActivity", ".users.UserActivity", ".bank.BankActivity",
                ".category.CategoryActivity"), opened);
    }

    @Test
    public void theDrawerSyncsReinitialisesOpensSettingsAndAsksBeforeLogout() throws Exception {
        signInAndSync("admin", "admin123");
        MainActivity main = open();
        // With no unsent rows, the offline banner is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.tvOffline).getVisibility());

        Intent sync = confirm(drawer(main, R.id.nav_sync));
        // Confirming sync starts a forced sync.
        assertTrue(sync.getBooleanExtra("SYNC_FORCE", false));

        // Settings opens without a dialog, so the returned null is ignored.
        drawer(main, R.id.nav_settings);
        assertEquals(".settings.SettingsActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());

        // Logout only asks; nothing is confirmed, so the admin stays signed in for the rest of the
        // test.
        SweetAlertDialog logout = drawer(main, R.id.nav_logout);
        assertEquals(main.getString(R.string.are_you_sure_logout), logout.getContentText());

        // Re-init empties the tables and the forced sync it opens fills them again.
        Intent reinit = confirm(drawer(main, R.id.nav_re_init));
        // The tables are emptied on confirm, before any sync has run.
        assertEquals(0, SugarRecord.count(Customer.class));
        assertEquals(SyncActivity.class.getName(), reinit.getComponent().getClassName());
        assertTrue(reinit.getBooleanExtra("SYNC_FORCE", false));
        // The sync screen is built from the re-init intent, then the base class's sync runs with
        // an empty Bundle.
        Robolectric.buildActivity(SyncActivity.class, reinit).setup();
        sync(new Bundle());
        // After the forced sync, the local customer count matches the server's customer records
        // again.
        assertEquals(server.records("customers").size(), SugarRecord.count(Customer.class));
    }

    @Test
    public void offlineRowsShowTheBannerAndBlockReinitAndLogout() throws Exception {
        signInAndSync("admin", "admin123");
        // Saved after the sync, so this row is still unsent when MainActivity opens.
        saveOfflineCustomer();
        MainActivity main = open();
        // The count taken before re-init is tried, so the refusal can be proved below.
        long customers = SugarRecord.count(Customer.class);

        View banner = main.findViewById(R.id.tvOffline);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping the banner asks whether to sync now.
        banner.performClick();
        assertEquals(main.getString(R.string.are_you_sure_sync),
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());

        SweetAlertDialog reinit = drawer(main, R.id.nav_re_init);
        // With unsent rows, re-init shows a warning title instead of asking.
        assertEquals(main.getString(R.string.offline_data_exist), reinit.getTitleText());
        // Confirming the warning starts nothing, and the count check shows no rows were removed.
        assertEquals(null, confirm(reinit));
        assertEquals(customers, SugarRecord.count(Customer.class));

        SweetAlertDialog logout = drawer(main, R.id.nav_logout);
        assertEquals(main.getString(R.string.offline_data_explain), logout.getContentText());
        // Logout explains the offline data, and confirming it starts a forced sync rather than
        // signing out.
        assertTrue(confirm(logout).getBooleanExtra("SYNC_FORCE", false));
    }

    @Test
    public void anInactiveUserGetsTheBlockingDialog() throws Exception {
        // The admin deactivates the rep on the server.
        signIn("admin", "admin123");
        // A User with only active set to 0 is the body sent to change the status.
        User inactive = new User();
        inactive.setActive(0);
        // execute runs the call synchronously; isSuccessful means a 2xx answer.
        assertTrue(RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager())
                .changeUserStatus(inactive, 3).execute().isSuccessful());

        // The deactivated user signs in afterwards, so MainActivity shows the blocking dialog as
        // it opens.
        signIn("rep", "rep123");
        MainActivity main = open();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.in_active), dialog.getTitleText());
        // Not cancelable, so back cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        confirm(dialog);
        // Confirming the dialog finishes MainActivity.
        assertTrue(main.isFinishing());
    }
}
