/*
 * Tests the create-customer screen in its three modes: a new customer, an edit of a passed
 * customer, and a bottle change set by the bottle extra. New customers are stored unsent before
 * the upload, and the upload's success dialog returns the customer as the result. Edits change the
 * existing row and server record. Empty required fields are refused without storing, uploading or
 * showing a dialog.
 */
package lk.appslanka.kanidistribution.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;

/** Job 9: creating and editing a customer. */
public class CreateCustomerActivityTest extends JobTestBase {

    /**
     * Replaced by each call to open, so field and the button taps always act on the most recent
     * screen.
     */
    private CreateCustomerActivity activity;

    @Before
    public void firstStart() throws Exception {
        signInAndSync("rep", "rep123");
        // Only this screen's dialogs count.
        ShadowDialog.reset();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(CreateCustomerActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns null when no dialog has been shown since the reset in firstStart.
     */
    private SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savesANewCustomerUnsentAndUploadsIt() {
        open(new Intent(app, CreateCustomerActivity.class));
        field(R.id.etName).setText("Lanka Hardware");
        field(R.id.etAddress).setText("3 Hill Street, Kandy");
        field(R.id.etMobile).setText("0775555555");
        // The route spinner starts with "no route", then the routes by name: Colombo North, Kandy Road.
        ((Spinner) activity.findViewById(R.id.spRoute)).setSelection(2);
        activity.findViewById(R.id.btnSave).performClick();

        Customer saved = SugarRecord.find(Customer.class, "name = ?", "Lanka Hardware").get(0);
        assertEquals(0, saved.getSent());
        // Position 2 in the spinner is Kandy Road, whose route id is "2".
        assertEquals("2", saved.getRouteId());
        idleUntil(() -> dialog().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // Index 4 is the fifth server record, after the four customers from the sync.
        assertEquals("0775555555", server.records("customers").get(4).get("mobile").getAsString());

        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Idling lets the confirm click run, so the result is set and the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(saved.getCustomerId(),
                ((Customer) shadowOf(activity).getResultIntent().getSerializableExtra("customer")).getCustomerId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editingChangesThePassedCustomerAndBottlesAreAddedOrTaken() {
        // Counted first to show that an edit updates the existing row instead of adding one.
        long count = SugarRecord.count(Customer.class);
        open(new Intent(app, CreateCustomerActivity.class).putExtra("customer", Customer.getCustomerById("3")));
        assertEquals("Sunil Fernando", field(R.id.etName).getText().toString());
        field(R.id.etMobile).setText("0779999999");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(count, SugarRecord.count(Customer.class));
        assertEquals("0779999999", Customer.getCustomerById("3").getMobile());
        // The route shown is kept.
        assertEquals("2", Customer.getCustomerById("3").getRouteId());
        // Server record 2 is customer 3's, and it is updated in place.
        idleUntil(() -> "0779999999".equals(server.records("customers").get(2).get("mobile").getAsString()));

        open(new Intent(app, CreateCustomerActivity.class)
                .putExtra("customer", Customer.getCustomerById("4")).putExtra("bottle", true));
        field(R.id.etBottles).setText("5");
        activity.findViewById(R.id.btnSave).performClick();
        open(new Intent(app, CreateCustomerActivity.class)
                .putExtra("customer", Customer.getCustomerById("4")).putExtra("bottle", false));
        field(R.id.etBottles).setText("2");
        activity.findViewById(R.id.btnSave).performClick();
        // Starting from 0, giving 5 and then taking 2 leaves 3.
        assertEquals(3, Customer.getCustomerById("4").getBottles());
    }

    @Test
    public void anEmptyRequiredFieldIsRefused() {
        long count = SugarRecord.count(Customer.class);
        open(new Intent(app, CreateCustomerActivity.class));
        field(R.id.etName).setText("Lanka Hardware");
        field(R.id.etAddress).setText("3 Hill Street, Kandy");
        activity.findViewById(R.id.btnSave).performClick();
        assertNotNull(field(R.id.etMobile).getError());

        // Giving bottles needs their number.
        open(new Intent(app, CreateCustomerActivity.class)
                .putExtra("customer", Customer.getCustomerById("4")).putExtra("bottle", true));
        activity.findViewById(R.id.btnSave).performClick();
        assertNotNull(field(R.id.etBottles).getError());

        // Neither refused save stored a row, left an unsent customer, showed a dialog or reached
        // the server, which still has its 4 records.
        assertEquals(count, SugarRecord.count(Customer.class));
        assertEquals(0, SugarRecord.count(Customer.class, "sent = 0", null));
        assertNull(dialog());
        assertEquals(4, server.records("customers").size());
    }
}
