/*
 * Tests the customer list after a rep sign-in and sync. It checks the rows and title, searching on
 * several fields, opening a tapped customer, narrowing by a route passed as an extra, and the sync
 * item. The sync uploads unsent customers, shown first on red, and then downloads the list. A sync
 * that cannot reach the server closes its progress dialog and leaves rows unsent.
 */
package lk.appslanka.kanidistribution.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import lk.appslanka.kanidistribution.entity.Route;

/** Job 7: the customer list, its search, the route extra, the upload and download. */
public class CustomerActivityTest extends JobTestBase {

    @Before
    public void firstStart() throws Exception {
        // Grants CALL_PHONE before each test, so the screen opens with the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        signInAndSync("rep", "rep123");
    }

    private CustomerActivity open(Intent intent) {
        return Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
    }

    /** The rows the list shows, top to bottom. */
    private List<View> rows(CustomerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> names(CustomerActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /**
     * Sets the query without submitting it, so filtering must happen as the text changes. It waits
     * until the names match expected exactly and in order.
     */
    private void search(CustomerActivity activity, String query, String... expected) {
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery(query, false);
        idleUntil(() -> names(activity).equals(Arrays.asList(expected)));
    }

    /**
     * Reads the colour of rlBackgound, which must be a plain ColorDrawable.
     */
    private int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.rlBackgound).getBackground()).getColor();
    }

    @Test
    public void listsSearchesAndOpensTheTappedCustomer() {
        CustomerActivity activity = open(new Intent(app, CustomerActivity.class));
        idleUntil(() -> names(activity).size() == 4);
        // A row width above 0 shows the rows were laid out at real size and not collapsed.
        assertTrue(rows(activity).get(0).findViewById(R.id.tvName).getWidth() > 0);
        assertEquals("Customer / 4", activity.getTitle().toString());

        // The search icon opens the search field; it is not another menu item that opens the map.
        activity.findViewById(R.id.search_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Queries match case-insensitively on names, shop text, mobile number and code, and the
        // names are shown in upper case.
        search(activity, "silva", "KAMAL SILVA");
        search(activity, "perera stores", "NIMAL PERERA");
        search(activity, "0774444444", "PRIYA JAYASINGHE");
        search(activity, "c003", "SUNIL FERNANDO");
        // An empty query brings back all four customers in their first order.
        search(activity, "", "NIMAL PERERA", "KAMAL SILVA", "SUNIL FERNANDO", "PRIYA JAYASINGHE");

        rows(activity).get(1).findViewById(R.id.rlBackgound).performClick();
        Intent details = nextStarted();
        assertEquals(CustomerDetailActivity.class.getName(), details.getComponent().getClassName());
        // Row 1 is Kamal Silva, passed to the details screen as customer 2.
        assertEquals("2", ((Customer) details.getSerializableExtra("customer")).getCustomerId());
    }

    @Test
    public void routeExtraListsOnlyThatRoutesCustomers() {
        Route route = new Route();
        // A route with only its id set is enough for the list to narrow to route 2's two
        // customers.
        route.setRouteId("2");
        CustomerActivity activity = open(new Intent(app, CustomerActivity.class).putExtra("route", route));
        idleUntil(() -> names(activity).equals(Arrays.asList("SUNIL FERNANDO", "PRIYA JAYASINGHE")));
        assertEquals("Customer / 2", activity.getTitle().toString());
    }

    @Test
    public void syncUploadsUnsentCustomersThenDownloadsTheList() {
        // Saved without setting sent, so it counts as unsent.
        Customer unsent = new Customer();
        unsent.setCustomerId("c-new");
        unsent.setName("New Shop");
        SugarRecord.save(unsent);
        CustomerActivity activity = open(new Intent(app, CustomerActivity.class));
        idleUntil(() -> names(activity).size() == 5);
        // Unsent customers come first, on red.
        assertEquals("NEW SHOP", names(activity).get(0));
        int red = ContextCompat.getColor(app, R.color.red_btn_bg_color);
        assertEquals(red, background(rows(activity).get(0)));

        shadowOf(activity).clickMenuItem(R.id.action_sync);
        SweetAlertDialog progress = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, progress.getAlertType());
        assertTrue(progress.isShowing());
        idleUntil(() -> SugarRecord.count(Customer.class, "sent = 0", null) == 0 && names(activity).size() == 5
                && background(rows(activity).get(4)) != red);
        assertEquals("New Shop", Customer.getCustomerById("c-new").getName());
        assertEquals(1, server.records("customers").get(4).get("sent").getAsInt());

        // Without the server, the rows stay unsent and the progress dialog goes away.
        unsent.setCustomerId("c-offline");
        SugarRecord.save(unsent);
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        SweetAlertDialog offline = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to close even though the server is unreachable.
        idleUntil(() -> !offline.isShowing());
        assertEquals(1, SugarRecord.count(Customer.class, "sent = 0", null));
    }
}
