/*
 * Opens ProductActivity after an admin sign-in and sync, with the product tracking setting forced
 * on or off, and taps a product row. With tracking on, a tap starts ProductBulkInsertActivity for
 * the product. With it off, a tap shows the UPDATE_PRODUCT stock dialog, whose save writes the new
 * stock both locally and to the server. serverStock reads the server's first product record, and
 * row lays the list out before each read so a reloaded list is seen.
 */
package lk.appslanka.kanidistribution.product;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.stock.bulk.ProductBulkInsertActivity;

/**
 * Job 30: the products tile. Products are listed by name, so row 1 is Kani Cola 500ml (id 1,
 * stock 240, 12 a case).
 */
public class ProductActivityTest extends JobTestBase {

    private ProductActivity activity;


    /** Signs in, syncs, sets product tracking as the tenant has it and opens the tile. */
    private void open(boolean tracking) throws Exception {
        signInAndSync("admin", "admin123");
        // The synced settings must hold a settings.product_tracking row, since get(0) throws
        // otherwise; the value is saved before the activity is built.
        Setting setting = SugarRecord.find(Setting.class, "key = ?", "settings.product_tracking").get(0);
        setting.setValue(tracking ? "1" : "0");
        SugarRecord.save(setting);
        activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // Returns a child by index, which matches the adapter position only while the list is
        // unscrolled.
        return list.getChildAt(position);
    }

    /** Taps Kani Cola and returns the stock dialog's view. */
    private View tapColaForDialog() {
        row(1).findViewById(R.id.rlBackgound).performClick();
        // The dialog is added asynchronously, so this waits until its tag resolves.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("UPDATE_PRODUCT") != null);
        return activity.getSupportFragmentManager().findFragmentByTag("UPDATE_PRODUCT").getView();
    }

    private String serverStock() {
        // Reads "qta" from the first products record on the server, used here as Kani Cola's
        // stock.
        return server.records("products").get(0).get("qta").getAsString();
    }

    @Test
    public void withTrackingAProductOpensItsBulkSerials() throws Exception {
        open(true);
        assertEquals("KANI COLA 500ML", ((TextView) row(1).findViewById(R.id.tvName)).getText().toString());
        assertTrue(row(1).findViewById(R.id.tvName).getWidth() > 0);
        row(1).findViewById(R.id.rlBackgound).performClick();
        Intent next = nextStarted();
        assertEquals(ProductBulkInsertActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", ((Product) next.getSerializableExtra("product")).getProductId());
    }

    @Test
    public void casesAreAddedToTheStockSavedAndSent() throws Exception {
        open(false);
        View dialog = tapColaForDialog();
        ((EditText) dialog.findViewById(R.id.etCase)).setText("2");
        // Two cases at 12 a case give 24 units, and adding them to the stock of 240 gives 264.
        assertEquals("24", ((EditText) dialog.findViewById(R.id.etQta)).getText().toString());
        assertEquals("264", ((EditText) dialog.findViewById(R.id.etStock)).getText().toString());
        dialog.findViewById(R.id.btnSave).performClick();

        // Waits for the success alert before checking the saved values.
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals("264", serverStock());
        assertEquals("264", SugarRecord.find(Product.class, "product_id = ?", "1").get(0).getQta());
        // There are still four products, so the save updated Kani Cola's row rather than adding
        // one.
        assertEquals(4, SugarRecord.count(Product.class));
        assertEquals("264", ((TextView) row(1).findViewById(R.id.tvStock)).getText().toString());
    }

    @Test
    public void newStockReplacesAndAnEmptyQuantitySendsNothing() throws Exception {
        open(false);
        View dialog = tapColaForDialog();
        // Saving with an empty quantity sets an error on the quantity field, and the server stock
        // stays at 240.
        dialog.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> true);
        assertNotNull(((EditText) dialog.findViewById(R.id.etQta)).getError());
        assertEquals("240", serverStock());

        dialog = tapColaForDialog();
        ((CheckBox) dialog.findViewById(R.id.cbNewStock)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.etQta)).setText("50");
        // With new stock checked, 50 replaces the stock of 240 instead of being added to it.
        dialog.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> "50".equals(serverStock()));
        // After a successful save the dialog is gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UPDATE_PRODUCT"));
        assertEquals("50", SugarRecord.find(Product.class, "product_id = ?", "1").get(0).getQta());
    }
}
