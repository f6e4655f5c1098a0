/*
 * Checks the image upload for customer "1" from start to end. The gallery pick is answered with a
 * small PNG served through the content resolver, the upload is started, and the stored file is
 * then fetched back over HTTP and compared byte for byte with what was picked. The steps must run
 * in this order: the pick result fills the preview, the upload click starts a background request,
 * the success dialog signals it finished, and confirming that dialog sets RESULT_OK.
 */
package lk.appslanka.kanidistribution.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;

/** Job 12: the picked image is uploaded and the stand-in holds it as the customer's image. */
public class UploadImageActivityTest extends JobTestBase {

    @Test
    public void sendsThePickedImageForTheCustomer() throws Exception {
        signInAndSync("rep", "rep123");
        Intent intent = new Intent(app, UploadImageActivity.class).putExtra("customer", Customer.getCustomerById("1"));
        UploadImageActivity activity = Robolectric.buildActivity(UploadImageActivity.class, intent).setup().get();
        // Upload is disabled before any image has been picked.
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());

        // The gallery answers the pick with its content URI.
        activity.findViewById(R.id.btnChoose).performClick();
        // The pick is started for a result; the test replays this exact intent with receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 ARGB bitmap compressed to PNG; PNG is lossless, so the quality value of 100 has
        // no effect on the bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        Uri picked = Uri.parse("content://gallery/images/7");
        // The supplier makes a fresh stream for each open, so the activity can read the URI more
        // than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A drawable in the preview shows the picked URI was read and decoded.
        assertNotNull(((ImageView) activity.findViewById(R.id.ivImage)).getDrawable());
        activity.findViewById(R.id.btnUpload).performClick();

        // The upload is asynchronous; the SweetAlert dialog turning to SUCCESS_TYPE marks its end.
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // The first customers record's "image" field holds the path under which the server stored
        // the file.
        String stored = server.records("customers").get(0).get("image").getAsString();
        // The file URL is built by swapping "api" for "storage" in the base URL and appending the
        // stored path.
        try (InputStream in = new URL(server.baseUrl().replace("api", "storage") + stored).openStream()) {
            // Byte equality proves the image reached the server unchanged.
            assertArrayEquals(image, in.readAllBytes());
        }
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
