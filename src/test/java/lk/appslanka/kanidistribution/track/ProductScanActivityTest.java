/*
 * Tests tracking a product serial as a manager. In order mode, a sold serial opens the
 * CUSTOMER_DIALOG sheet with the buyer. That sheet holds a map marker and a distance, a call
 * button that asks for the call permission first, and a receive-payment button whose result
 * downloads the customer's payments. In stock mode, a scanned serial is looked up in stock and
 * reported by toast or dialog. The sheet survives recreation of the activity. Empty and unknown
 * serials each get their own message.
 */
package lk.appslanka.kanidistribution.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.map.MapHost;
import lk.appslanka.kanidistribution.stock.StockScreens;

public class ProductScanActivityTest extends StockScreens {

    @Test
    public void aSerialIsFoundAsAnOrderOrAsStock() throws Exception {
        ActivityController<ProductScanActivity> screen = open();
        ProductScanActivity activity = screen.get();
        // Payments are taken on the customer, not on each order.
        Setting single = Setting.getSetting("settings.close_single_order");
        single.setValue("0");
        SugarRecord.save(single);
        track(activity, "SN-0999");
        // The sheet is added after the lookup finishes, so the test waits for its tag before
        // reading it.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG") != null);
        idle();
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG");
        assertEquals("Nimal Perera", text(info.getView(), R.id.tvName));

        activity.findViewById(R.id.rb_stock).performClick();
        activity.onScanned(barcode("SN-2001"));
        // String.valueOf guards the wait against a null toast text before any toast has been
        // shown.
        idleUntil(() -> "Fresh Biscuits 100g Available".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A scan fills the serial field with the scanned value.
        assertEquals("SN-2001", ((EditText) activity.findViewById(R.id.etBarcode)).getText().toString());

        // The order's customer on the map: the marker at the customer's latitude, 308 km from the office.
        MapHost host = new MapHost();
        ((OrderInfoFragment) info).onMapReady(host.map());
        // A delta of 0 demands the exact latitude of the first marker.
        assertEquals(6.901, host.markers.get(0).getPosition().latitude, 0);
        assertEquals("308.05km", text(info.getView(), R.id.tvDistance));

        // Without the call permission a tap on the number asks for it instead of calling.
        ShadowActivity.PermissionsRequest atOpen = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).clearNextStartedActivities();
        info.getView().findViewById(R.id.tvCall).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started == null || !Intent.ACTION_CALL.equals(started.getAction()));
        assertNotSame(atOpen, shadowOf(activity).getLastRequestedPermission());
        // Granting now lets the call tap at the end start a real call.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        // A payment received here downloads the customer's payments.
        View pay = info.getView().findViewById(R.id.btnReceivePayment);
        // With close_single_order set to 0 above, the receive-payment button is visible on the
        // sheet.
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        Intent payment = nextStarted();
        // The payment screen's OK result hands back the same customer extra it was started with.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK,
                new Intent().putExtra("customer", payment.getSerializableExtra("customer")));
        idleUntil(() -> dialogText().startsWith(app.getString(R.string.success)));

        // Recreated, the sheet keeps its customer and calls the customer's number.
        screen.recreate();
        idle();
        Fragment again = screen.get().getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG");
        again.getView().findViewById(R.id.tvCall).performClick();
        // The restored sheet still holds its customer and dials that customer's number.
        assertEquals("tel:0771111111", nextStarted().getDataString());
    }

    @Test
    public void anUnknownSerialSaysSo() throws Exception {
        ProductScanActivity activity = open().get();
        activity.findViewById(R.id.btnTrack).performClick();
        // An empty serial is refused on the TextInputLayout before any lookup.
        assertEquals("Please digit product serial", ((TextInputLayout) activity.findViewById(R.id.tilBarcode)).getError());
        track(activity, "SN-0000");
        idleUntil(() -> dialogText().endsWith("Sales details not available"));
        // An unknown serial shows a dialog and opens no sheet.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG"));
        activity.findViewById(R.id.rb_stock).performClick();
        activity.onScanned(barcode("SN-0999"));
        // SN-0999 belongs to a sale, so a stock lookup does not find it in stock.
        idleUntil(() -> dialogText().endsWith("Not available in stock"));
    }

    private ActivityController<ProductScanActivity> open() throws Exception {
        // Signs in and syncs before the activity is built, so orders and stock are local when it
        // opens.
        signInAndSync("manager", "manager123");
        return Robolectric.buildActivity(ProductScanActivity.class).setup();
    }

    /**
     * Types the serial and taps the track button, the same path a user takes.
     */
    private static void track(ProductScanActivity activity, String serial) {
        ((EditText) activity.findViewById(R.id.etBarcode)).setText(serial);
        activity.findViewById(R.id.btnTrack).performClick();
    }

    private static Barcode barcode(String value) {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        return barcode;
    }
}
