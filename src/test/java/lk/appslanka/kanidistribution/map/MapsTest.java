package lk.appslanka.kanidistribution.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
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
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) {
                return (SweetAlertDialog) shown.get(i);
            }
        }
    }

    private static void confirm() {
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePickedLocationIsSavedPostedAndReturned() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInAndSync("rep", "rep123");
        Intent intent = new Intent(app, MapsActivity.class).putExtra("customer", Customer.getCustomerById("2"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        MapHost host = new MapHost();
        activity.onMapReady(host.map());

        // The user taps the location dot, then confirms.
        Location here = new Location("gps");
        here.setLatitude(7.0921);
        here.setLongitude(80.0012);
        ((zzaz) host.listeners.get("setOnMyLocationClickListener")).onMyLocationClick(here);
        confirm();
        Customer saved = Customer.getCustomerById("2");
        assertEquals(7.0921, saved.getLat(), 0);
        assertEquals(80.0012, saved.getLongtitute(), 0);
        assertEquals(0, saved.getSent());

        idleUntil(() -> dialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        JsonObject posted = server.records("customers").get(1);
        assertEquals(7.0921, posted.get("latitude").getAsDouble(), 0);
        assertEquals(80.0012, posted.get("longitude").getAsDouble(), 0);
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Customer returned = (Customer) shadowOf(activity).getResultIntent().getSerializableExtra("customer");
        assertEquals(7.0921, returned.getLat(), 0);
    }

    @Test
    public void marksEachLocatedCustomerAndAnInfoWindowTapShowsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        signInAndSync("rep", "rep123");
        // A customer without a location is left off the map.
        Customer unlocated = Customer.getCustomerById("4");
        unlocated.setLat(0);
        SugarRecord.save(unlocated);
        CustomerActivity list = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        idleUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 4);
        shadowOf(list).clickMenuItem(R.id.action_map);

        CustomerLocationsMapActivity activity = Robolectric.buildActivity(CustomerLocationsMapActivity.class, nextStarted()).setup().get();
        MapHost host = new MapHost();
        activity.onMapReady(host.map());
        ((zzal) host.listeners.get("setOnMapLoadedCallback")).onMapLoaded();
        List<String> titles = new ArrayList<>();
        Marker nimal = null;
        for (int i = 0; i < host.markers.size(); i++) {
            MarkerOptions marker = host.markers.get(i);
            titles.add(marker.getTitle() + " " + marker.getPosition().latitude);
            nimal = marker.getTitle().startsWith("Nimal") ? host.drawn.get(i) : nimal;
        }
        titles.sort(null);
        assertEquals(Arrays.asList("Kamal SilvaWholesale 7.0917", "Nimal PereraGrocery 6.901",
                "Sunil FernandoSupermarket 7.2906"), titles);

        activity.onInfoWindowClick(nimal);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(sheet instanceof CustomerInfoInMapFragment);
        assertEquals("Nimal Perera", ((TextView) sheet.getView().findViewById(R.id.tvName)).getText().toString());
        assertEquals("2000.00", ((TextView) sheet.getView().findViewById(R.id.tvBalance)).getText().toString());
        sheet.getView().findViewById(R.id.btnCustomerDetails).performClick();
        Intent details = nextStarted();
        assertEquals(CustomerDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", ((Customer) details.getSerializableExtra("customer")).getCustomerId());
    }
}
