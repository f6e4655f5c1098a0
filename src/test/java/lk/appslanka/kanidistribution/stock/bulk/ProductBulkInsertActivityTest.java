/*
 * Tests the serial-by-serial stock screen for one product end to end. Signed out, the screen sends
 * the user to login. Signed in, it lists only the product's serialised stock rows, and its title
 * reads count / product name. Serials scanned in BulkScanActivity are saved locally as one unit
 * each and marked unsent. When the scan screen returns, the list reloads, and the save menu posts
 * the unsent serials to the fake server. Once uploaded, the local copy of the new serial is gone
 * and the count drops back.
 */
package lk.appslanka.kanidistribution.stock.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.stock.StockScreens;
import lk.appslanka.kanidistribution.xzing.ScanProductSerialActivity;

public class ProductBulkInsertActivityTest extends StockScreens {

    @Test
    public void scannedSerialsAreSavedAsSingleUnitsAndUploaded() throws Exception {
        // Before signing in, the screen sends the user to log in.
        ProductBulkInsertActivity signedOut = Robolectric.buildActivity(ProductBulkInsertActivity.class).create().get();
        // With no token, onCreate finishes the screen at once and the next started activity is the
        // login screen.
        assertTrue(signedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        signInAndSync("admin", "admin123");
        Product cola = Product.load("1");
        // A line counted in on the stock screen carries no serial and is not listed here.
        Stock counted = new Stock();
        // The stock id is chosen by hand; only the missing serial keeps this row out of the serial
        // list and the title count.
        counted.setStockId("counted-1");
        counted.setProductId("1");
        counted.setStock("7");
        counted.setSent(1);
        SugarRecord.save(counted);
        // The product list opens this screen with the tapped product.
        Intent open = new Intent(app, ProductBulkInsertActivity.class).putExtra("product", cola);
        ProductBulkInsertActivity bulk = Robolectric.buildActivity(ProductBulkInsertActivity.class, open).setup().get();
        // Waits for the local Stock table to hold five rows, including the one saved above, before
        // the title is read.
        idleUntil(() -> SugarRecord.count(Stock.class) == 5);
        idle();
        confirm();
        // The leading 1 counts the one downloaded serial (SN-1001), not the counted line with its
        // 7 units.
        assertEquals("1 / Kani Cola 500ml", bulk.getTitle().toString());
        // The fab only starts the scanner for a result; the test then drives BulkScanActivity
        // directly with the same product extra.
        bulk.findViewById(R.id.fab).performClick();
        Intent scan = shadowOf(bulk).getNextStartedActivityForResult().intent;
        assertEquals(ScanProductSerialActivity.class.getName(), scan.getComponent().getClassName());

        BulkScanActivity scanner = Robolectric.buildActivity(BulkScanActivity.class,
                new Intent(app, BulkScanActivity.class).putExtra("product", cola)).setup().get();
        scanner.onScanned(barcode("SN-7003"));
        idle();
        confirm();
        assertEquals("SN-7003 is saved", ShadowToast.getTextOfLatestToast());
        Stock saved = Stock.existForProductSerial("SN-7003");
        assertEquals("1", saved.getProductId());
        // Each scanned serial is one unit, so stock is "1" and sent is 0 until the upload.
        assertEquals("1", saved.getStock());
        assertEquals(0, saved.getSent());
        scanner.onScanned(barcode("SN-1001"));
        idle();
        // SN-1001 came down with the synced stock, so a second scan of it is refused.
        assertEquals("Already exist this serial in stock", ShadowToast.getTextOfLatestToast());
        // Six rows: the five from before plus SN-7003; the duplicate added nothing.
        assertEquals(6, SugarRecord.count(Stock.class));

        // A cancelled result is enough to make the screen reload its list; the title now counts 2.
        shadowOf(bulk).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("2 / Kani Cola 500ml", bulk.getTitle().toString());
        // The downloaded serial shows as uploaded, the new one as not yet uploaded.
        RecyclerView serials = bulk.findViewById(R.id.recycler_view);
        assertEquals("SN-1001", text(row(serials, 0), R.id.tvProductSerial));
        // Rows already on the server show the cloud-done icon and local-only rows the cloud-off
        // icon, as read through cloud().
        assertEquals(R.drawable.ic_baseline_cloud_done_24, cloud(row(serials, 0)));
        assertEquals(R.drawable.ic_baseline_cloud_off_24, cloud(row(serials, 1)));
        shadowOf(bulk).clickMenuItem(R.id.save_stocks);
        idle();
        confirm();
        idleUntil(() -> server.records("stocks").size() == 5);
        // The upload appends the fifth stock record, so index 4 is the one just posted.
        JsonObject posted = server.records("stocks").get(4);
        assertEquals("SN-7003", posted.get("product_serial").getAsString());
        assertEquals("1", posted.get("stock").getAsString());
        // After a successful post the local SN-7003 row is removed, and the title goes back to a
        // count of 1.
        idleUntil(() -> Stock.existForProductSerial("SN-7003") == null);
        confirm();
        assertEquals("1 / Kani Cola 500ml", bulk.getTitle().toString());
    }

    /**
     * Reads which drawable resource the row's ivOffline image was made from, using Robolectric's
     * shadow of the drawable.
     */
    private static int cloud(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivOffline)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a vision Barcode with only displayValue set, standing in for a camera scan of that
     * serial.
     */
    static Barcode barcode(String value) {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        return barcode;
    }
}
