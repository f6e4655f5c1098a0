package lk.appslanka.kanidistribution.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.stock.StockScreens;

public class ProductScanActivityTest extends StockScreens {

    @Test
    public void aSerialIsFoundAsAnOrderOrAsStock() throws Exception {
        ProductScanActivity activity = open();
        track(activity, "SN-0999");
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG") != null);
        idle();
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG");
        assertEquals("Nimal Perera", text(info.getView(), R.id.tvName));

        activity.findViewById(R.id.rb_stock).performClick();
        activity.onScanned(barcode("SN-2001"));
        idleUntil(() -> "Fresh Biscuits 100g Available".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("SN-2001", ((EditText) activity.findViewById(R.id.etBarcode)).getText().toString());
    }

    @Test
    public void anUnknownSerialSaysSo() throws Exception {
        ProductScanActivity activity = open();
        activity.findViewById(R.id.btnTrack).performClick();
        assertEquals("Please digit product serial", ((TextInputLayout) activity.findViewById(R.id.tilBarcode)).getError());
        track(activity, "SN-0000");
        idleUntil(() -> dialogText().endsWith("Sales details not available"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG"));
        activity.findViewById(R.id.rb_stock).performClick();
        activity.onScanned(barcode("SN-0999"));
        idleUntil(() -> dialogText().endsWith("Not available in stock"));
    }

    private ProductScanActivity open() throws Exception {
        signInAndSync("manager", "manager123");
        return Robolectric.buildActivity(ProductScanActivity.class).setup().get();
    }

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
