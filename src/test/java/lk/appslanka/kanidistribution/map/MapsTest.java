/*
 * Tests two map screens, each driven by calling onMapReady with a GoogleMap from MapHost that
 * records markers and keeps the listeners the screen sets. The listeners are then fired by hand to
 * act as the map would. MapsActivity saves a tapped location to the customer locally with sent set
 * to 0, posts it, and returns it once the success dialog is confirmed; without the fine location
 * permission it asks first and sets the location click listener only after the grant.
 * CustomerLocationsMapActivity marks each customer that has a location, and an info window tap
 * opens a sheet with that customer's details and call buttons.
 */
package lk.appslanka.kanidistribution.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzaz;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerActivity;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;

/**
 * Job 11: the device's current location saved as the customer's (MapsActivity), and the customers
 * with a location on a map (CustomerLocationsMapActivity). Both start at onMapReady, with the map
 * that MapHost stands in for.
 */
public class MapsTest extends JobTestBase {

    /** The latest of the app's dialogs; Play services adds its own, that it is missing. */
    private static SweetAlertDialog dialog() {
        // Walks from the newest shown dialog back to the latest SweetAlertDialog, skipping any
        // others; if none was shown, the index drops below zero and get throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) {
                return (SweetAlertDialog) shown.get(i);
            }
        }
    }

    private static void confirm() {
        // Confirming is followed by idling, so work posted by the click runs before the next
        // check.
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePickedLocationIsSavedPostedAndReturned() throws Exception {
        // Granted before the screen starts, so onMapReady sets the location click listener at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInAndSync("rep", "rep123");
        Intent intent = new Intent(app, MapsActivity.class).putExtra("customer", Customer.getCustomerById("2"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        MapHost host = new MapHost();
        // The map screen starts working only from this call.
        activity.onMapReady(host.map());

        // The user taps the location dot, then confirms.
        Location here = new Location("gps");
        // These coordinates are checked again in the local row, the posted record and the returned
        // customer.
        here.setLatitude(7.0921);
        here.setLongitude(80.0012);
        ((zzaz) host.listeners.get("setOnMyLocationClickListener")).onMyLocationClick(here);
        // Confirming the save dialog writes the location locally and starts the post.
        confirm();
        Customer saved = Customer.getCustomerById("2");
        assertEquals(7.0921, saved.getLat(), 0);
        assertEquals(80.0012, saved.getLongtitute(), 0);
        // sent stays 0: the row is stored but not yet marked as accepted by the server.
        assertEquals(0, saved.getSent());

        // Waits for the post to finish, which the success dialog marks.
        idleUntil(() -> dialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // The second customers record holds the posted latitude and longitude.
        JsonObject posted = server.records("customers").get(1);
        assertEquals(7.0921, posted.get("latitude").getAsDouble(), 0);
        assertEquals(80.0012, posted.get("longitude").getAsDouble(), 0);
        // Confirming the success dialog finishes with RESULT_OK and the updated customer in the
        // result intent.
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Customer returned = (Customer) shadowOf(activity).getResultIntent().getSerializableExtra("customer");
        assertEquals(7.0921, returned.getLat(), 0);
    }

    @Test
    public void withoutThePermissionItIsAskedForAndTheLocationDotComesOnceGranted() throws Exception {
        // No location permission is granted in this test.
        signInAndSync("rep", "rep123");
        Intent intent = new Intent(app, MapsActivity.class).putExtra("customer", Customer.getCustomerById("2"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        MapHost host = new MapHost();
        activity.onMapReady(host.map());
        // Without the permission no location click listener is set, and a request is recorded
        // instead.
        assertNull(host.listeners.get("setOnMyLocationClickListener"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Answering with the recorded request code and a grant makes the screen set the listener.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(host.listeners.get("setOnMyLocationClickListener"));
    }

    @Test
    public void marksEachLocatedCustomerAndAnInfoWindowTapShowsIt() throws Exception {
        // Granted at the start; later denied and granted again to check both paths of the call
        // tap.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        signInAndSync("rep", "rep123");
        // A customer without a location is left off the map.
        Customer unlocated = Customer.getCustomerById("4");
        // A latitude of 0 counts as having no location, so this customer gets no marker.
        unlocated.setLat(0);
        SugarRecord.save(unlocated);
        CustomerActivity list = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        // Waits until the list holds all four customers, so the map menu opens with them.
        idleUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 4);
        // The map screen is built from the intent this menu item started, so it gets the same
        // extras.
        shadowOf(list).clickMenuItem(R.id.action_map);

        ActivityController<CustomerLocationsMapActivity> controller =
                Robolectric.buildActivity(CustomerLocationsMapActivity.class, nextStarted()).setup();
        CustomerLocationsMapActivity activity = controller.get();
        MapHost host = new MapHost();
        activity.onMapReady(host.map());
        ((zzal) host.listeners.get("setOnMapLoadedCallback")).onMapLoaded();
        List<String> titles = new ArrayList<>();
        Marker nimal = null;
        Marker kamal = null;
        // addMarker appends to markers and drawn together, so the same index links a MarkerOptions
        // to its Marker.
        for (int i = 0; i < host.markers.size(); i++) {
            MarkerOptions marker = host.markers.get(i);
            // The title joins name and type with no space, for example "Nimal PereraGrocery", and
            // the latitude follows, e.g. 6.901.
            titles.add(marker.getTitle() + " " + marker.getPosition().latitude);
            nimal = marker.getTitle().startsWith("Nimal") ? host.drawn.get(i) : nimal;
            kamal = marker.getTitle().startsWith("Kamal") ? host.drawn.get(i) : kamal;
        }
        // Sorted, since only which markers exist is checked, not the order they were added.
        titles.sort(null);
        assertEquals(Arrays.asList("Kamal SilvaWholesale 7.0917", "Nimal PereraGrocery 6.901",
                "Sunil FernandoSupermarket 7.2906"), titles);

        activity.onInfoWindowClick(nimal);
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is expected as the second fragment the manager holds.
        Fragment sheet = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(sheet instanceof CustomerInfoInMapFragment);
        assertEquals("Nimal Perera", ((TextView) sheet.getView().findViewById(R.id.tvName)).getText().toString());
        // The sheet shows the same 2000.00 balance as the detail screen.
        assertEquals("2000.00", ((TextView) sheet.getView().findViewById(R.id.tvBalance)).getText().toString());
        sheet.getView().findViewById(R.id.btnCustomerDetails).performClick();
        Intent details = nextStarted();
        assertEquals(CustomerDetailActivity.class.getName(), details.getComponent().getClassName());
        // The sheet's details button opens customer "1".
        assertEquals("1", ((Customer) details.getSerializableExtra("customer")).getCustomerId());

        // Without the call permission, a tap on the number asks for it instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        sheet.getView().findViewById(R.id.tvCall).performClick();
        // As on the detail screen, a denied permission leads to a request and its prompt, and no
        // dial intent.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Recreated, the sheet still calls its customer.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After recreate, the sheet is looked up again with sheet(), because the old fragment
        // belongs to the destroyed activity.
        activity = controller.recreate().get();
        sheet(activity).getView().findViewById(R.id.tvCall).performClick();
        // The restored sheet dials customer "1"'s number.
        assertEquals("tel:0771111111", nextStarted().getDataString());

        // A marker whose customer is no longer stored opens an empty sheet, whose taps do nothing.
        SugarRecord.deleteAll(Customer.class, "customer_id = ?", "2");
        activity.onInfoWindowClick(kamal);
        shadowOf(Looper.getMainLooper()).idle();
        View empty = sheet(activity).getView();
        // With no stored customer, the sheet's name is empty.
        assertEquals("", ((TextView) empty.findViewById(R.id.tvName)).getText().toString());
        empty.findViewById(R.id.tvCall).performClick();
        empty.findViewById(R.id.btnDrive).performClick();
        // Neither the call tap nor the drive tap starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Opened with no points, the map loads and shows none.
        CustomerLocationsMapActivity none = Robolectric.buildActivity(CustomerLocationsMapActivity.class).setup().get();
        MapHost bare = new MapHost();
        none.onMapReady(bare.map());
        ((zzal) bare.listeners.get("setOnMapLoadedCallback")).onMapLoaded();
        // The map loads without error and holds no markers.
        assertTrue(bare.markers.isEmpty());
    }

    /** The customer sheet shown last. */
    private static Fragment sheet(CustomerLocationsMapActivity activity) {
        // The last fragment added is the newest sheet, which after a recreate is the restored one.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }
}
