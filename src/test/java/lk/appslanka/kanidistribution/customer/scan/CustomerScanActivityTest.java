/*
 * Drives CustomerScanActivity by passing barcodes straight to onScanned, with the camera
 * permission granted and the rep's data synced. An unknown code shows a toast and leaves the
 * screen open; the fab resumes scanning; a known code starts CustomerDetailActivity with the
 * matching customer and finishes the scanner.
 */
package lk.appslanka.kanidistribution.customer.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;

/** Job 10: a scanned customer code opens that customer's details. */
public class CustomerScanActivityTest extends JobTestBase {

    private static Barcode code(String value) {
        // Only displayValue is filled in, so the customer lookup has to work from that field
        // alone.
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        return barcode;
    }

    @Test
    public void aKnownCodeOpensTheCustomerAnUnknownOneSaysSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        signInAndSync("rep", "rep123");
        CustomerScanActivity activity = Robolectric.buildActivity(CustomerScanActivity.class).setup().get();

        // "C999" matches no synced customer code.
        activity.onScanned(code("C999"));
        // Idling lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.customer_not_found), ShadowToast.getTextOfLatestToast());
        // Neither a screen start nor finishing follows an unknown code.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The button resumes scanning.
        activity.findViewById(R.id.fab).performClick();
        // "C002" is Kamal Silva's code, so the detail screen opens for that customer.
        activity.onScanned(code("C002"));
        Intent details = nextStarted();
        assertEquals(CustomerDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Kamal Silva", ((Customer) details.getSerializableExtra("customer")).getName());
        // The scanner finishes after handing off, so back does not return to it.
        assertTrue(activity.isFinishing());
    }
}
