/*
 * Checks the serial-scanning screen by posting decoded codes straight to the scanner view's result
 * handler. A decode shows the preview and a confirm dialog, and confirming stores a stock row for
 * the product given in the intent. A serial already in stock is turned away with a toast, and a
 * serial typed by hand goes through the same dialog. The test ends by opening the screen with no
 * product and checking that a typed serial brings up no dialog.
 */
package lk.appslanka.kanidistribution.xzing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.stock.StockScreens;

public class ScanProductSerialActivityTest extends StockScreens {

    @Test
    public void serialsAreTakenOneScanAtATime() throws Exception {
        signInAndSync("admin", "admin123");
        // The beep's sound file is the device's part.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The product in the extra is the one each saved serial is tied to, as the getProductId
        // checks below show.
        Intent open = new Intent(app, ScanProductSerialActivity.class).putExtra("product", Product.load("2"));
        ScanProductSerialActivity activity = Robolectric.buildActivity(ScanProductSerialActivity.class, open).setup().get();
        CompoundBarcodeView scanner = activity.findViewById(R.id.zxing_barcode_scanner);

        decoded(scanner, "SN-7001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodePrev).getVisibility());
        assertEquals("SN-7001: " + activity.getString(R.string.sure_save_this_serial_no), dialogText());
        // The row is looked up only after confirming. Its stock of "1" shows that one serial
        // counts as one unit.
        confirm();
        assertEquals("SN-7001 is saved", ShadowToast.getTextOfLatestToast());
        Stock saved = Stock.existForProductSerial("SN-7001");
        assertEquals("2", saved.getProductId());
        assertEquals("1", saved.getStock());
        // A single decode takes one code: the next one waits until the preview is tapped.
        decoded(scanner, "SN-7002");
        assertNull(Stock.existForProductSerial("SN-7002"));
        // The dialog still names the first serial, so the second decode raised no dialog of its
        // own.
        assertTrue(dialogText().startsWith("SN-7001"));
        // Tapping the preview lets one more decode through, and here it re-reads the serial
        // already saved.
        activity.findViewById(R.id.barcodePrev).performClick();
        decoded(scanner, "SN-7001");
        assertEquals("Already exist this serial in stock", ShadowToast.getTextOfLatestToast());

        // Typed in by hand when the camera cannot read it.
        activity.findViewById(R.id.tb_scan).performClick();
        ((EditText) activity.findViewById(R.id.tv_qr_edit)).setText("SN-7002");
        activity.findViewById(R.id.btn_ok_scan).performClick();
        // Runs the work queued by the OK click, so the dialog is up before confirm() answers it.
        idle();
        confirm();
        assertEquals("2", Stock.existForProductSerial("SN-7002").getProductId());
        assertEquals(2, SugarRecord.count(Stock.class));

        // Opened without a product, a typed serial is not offered for saving, as with the camera.
        ScanProductSerialActivity bare = Robolectric.buildActivity(ScanProductSerialActivity.class).setup().get();
        bare.findViewById(R.id.tb_scan).performClick();
        ((EditText) bare.findViewById(R.id.tv_qr_edit)).setText("SN-7004");
        bare.findViewById(R.id.btn_ok_scan).performClick();
        idle();
        // The bare screen opened no dialog, so the latest one is the earlier dialog, which must no
        // longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** What the camera's decoder thread hands the scanner view when it reads a code. */
    private static void decoded(CompoundBarcodeView scanner, String code) throws Exception {
        // resultHandler is private to BarcodeView, hence the reflection to reach the handler the
        // decoder posts to.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // The result carries no source data, so this override supplies a blank 4x4 bitmap for any
        // preview image the screen asks for.
        BarcodeResult result = new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null) {
            @Override
            public Bitmap getBitmapWithResultPoints(int color) {
                return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            }
        };
        ((Handler) handler.get(scanner.getBarcodeView()))
                .obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // Lets the posted message, and whatever the screen does in answer, run before the caller
        // checks the outcome.
        idle();
    }
}
