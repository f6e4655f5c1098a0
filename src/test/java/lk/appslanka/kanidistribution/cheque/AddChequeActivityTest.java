/*
 * Tests the add-cheque screen. It is opened for customer 2, and the date picker and then the bank
 * sheet are driven one after the other. A valid cheque is posted to the fake server with its bank,
 * customer, description and release date, and is marked sent locally. Empty fields are refused,
 * and a cheque whose post fails stays stored as unsent with the screen still open. A row tapped in
 * the cheque list opens for editing, and the edit updates the existing server record.
 */
package lk.appslanka.kanidistribution.cheque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.payment.PaymentActivityTest;
import lk.appslanka.kanidistribution.utils.Constants;

public class AddChequeActivityTest extends JobTestBase {

    /**
     * Opens the screen as the customer's "receive cheque" button does, picks the release date in
     * the picker that opens, then the bank of that row in the sheet that follows.
     */
    private ActivityController<AddChequeActivity> openAndPickDateAndBank(Calendar releaseAt, int bankRow) {
        // Customer 2 comes from the synced data, and its id must come back in the posted
        // customer_id.
        Customer customer = SugarRecord.find(Customer.class, "customer_id = ?", "2").get(0);
        ActivityController<AddChequeActivity> controller = Robolectric.buildActivity(AddChequeActivity.class,
                new Intent(app, AddChequeActivity.class).putExtra("customer", customer)).setup();
        FragmentActivity activity = controller.get();
        // Setup opens the date picker straight away, so the latest dialog is the picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(releaseAt.get(Calendar.YEAR), releaseAt.get(Calendar.MONTH), releaseAt.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens the bank sheet as a fragment, which shows up asynchronously.
        idleUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView banks = sheet.getDialog().findViewById(R.id.recycler_view);
        PaymentActivityTest.layout(banks);
        // Tapping a row picks that bank and closes the sheet. Waiting until no fragments remain
        // means the caller sees the chosen bank already filled in.
        banks.findViewHolderForAdapterPosition(bankRow).itemView.performClick();
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
        return controller;
    }

    /**
     * Sets the number and amount and taps pay. The screen then either puts an error on a field or
     * shows a confirm dialog.
     */
    private static void fill(Activity activity, String no, String amount) {
        ((EditText) activity.findViewById(R.id.etNo)).setText(no);
        ((EditText) activity.findViewById(R.id.etAmount)).setText(amount);
        activity.findViewById(R.id.btnPay).performClick();
    }

    /**
     * Returns null when no dialog has been shown or the latest one is not a SweetAlertDialog, such
     * as the date picker. This lets tests assert that no confirm dialog came up.
     */
    private static SweetAlertDialog dialog() {
        Object latest = ShadowDialog.getLatestDialog();
        return latest instanceof SweetAlertDialog ? (SweetAlertDialog) latest : null;
    }

    /**
     * Taps confirm on the latest SweetAlertDialog, so a confirm or result dialog must be showing.
     */
    private static void confirm() {
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    @Test
    public void recordsACustomersChequeWithItsBankAndPostsIt() throws Exception {
        signInAndSync("rep", "rep123");
        Calendar releaseAt = Calendar.getInstance();
        // The release date is set ten days ahead, so it differs from the cheque date.
        releaseAt.add(Calendar.DATE, 10);
        // Turning the device keeps the picked date and bank.
        FragmentActivity activity = openAndPickDateAndBank(releaseAt, 1).recreate().get();
        // Bank row 1 is Commercial Bank, which is posted below as bank_id 2.
        assertEquals("Commercial Bank", ((EditText) activity.findViewById(R.id.etBank)).getText().toString());
        ((EditText) activity.findViewById(R.id.etDesc)).setText("Post-dated");
        fill(activity, "555111", "750.00");
        confirm();
        idleUntil(() -> activity.getString(R.string.success).equals(dialog().getTitleText()));
        // Index 3 is the fourth server record, the new one after the three cheques from the sync.
        JsonObject posted = server.records("cheques").get(3);
        assertEquals("555111", posted.get("no").getAsString());
        assertEquals("750.00", posted.get("amount").getAsString());
        assertEquals("2", posted.get("customer_id").getAsString());
        assertEquals("2", posted.get("bank_id").getAsString());
        assertEquals("Post-dated", posted.get("desc").getAsString());
        // Only the date prefix, in onlyDateFormatMySQL, is compared, so any time part of
        // release_at is ignored.
        assertTrue(posted.get("release_at").getAsString().startsWith(Constants.onlyDateFormatMySQL.format(releaseAt.getTime())));
        // Stored on the device, then marked sent once posted, so the next save does not post it again.
        assertEquals(1, SugarRecord.find(Cheque.class, "no = ?", "555111").get(0).getSent().intValue());
        // The second confirm closes the success dialog, and the screen finishes with RESULT_OK.
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusesAMissingAmountOrNumberAndKeepsAChequeWhosePostFails() throws Exception {
        signInAndSync("rep", "rep123");
        FragmentActivity activity = openAndPickDateAndBank(Calendar.getInstance(), 0).get();
        EditText no = activity.findViewById(R.id.etNo);
        EditText amount = activity.findViewById(R.id.etAmount);
        fill(activity, "555111", "");
        // An empty amount gives the amount error rather than the required-field error.
        assertEquals(activity.getString(R.string.amount_is_not_valid), amount.getError().toString());
        fill(activity, "", "750.00");
        assertEquals(activity.getString(R.string.required_field), no.getError().toString());
        // Neither refused attempt reached the confirm dialog.
        assertNull(dialog());

        // With the server stopped the post fails, but the cheque has already been stored locally.
        // Its sent flag must stay 0 so that a later sync can send it.
        server.stop();
        fill(activity, "555111", "750.00");
        confirm();
        idleUntil(() -> dialog().getAlertType() == SweetAlertDialog.ERROR_TYPE);
        assertTrue(dialog().getTitleText().startsWith(activity.getString(R.string.save_issue_customer)));
        assertFalse(activity.isFinishing());
        assertEquals(0, SugarRecord.find(Cheque.class, "no = ?", "555111").get(0).getSent().intValue());
    }

    @Test
    public void editsTheChequeTappedInTheChequeList() throws Exception {
        signInAndSync("rep", "rep123");
        Activity list = Robolectric.buildActivity(ChequeActivity.class).setup().get();
        // The title is matched exactly as the screen writes it, with two spaces before the count.
        idleUntil(() -> list.getTitle().toString().equals("Total Cheques -  2"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        PaymentActivityTest.layout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row tap started AddChequeActivity, and the test builds that activity from the
        // started intent so that it receives the tapped cheque.
        FragmentActivity activity = Robolectric.buildActivity(AddChequeActivity.class, nextStarted()).setup().get();
        assertEquals("100234", ((EditText) activity.findViewById(R.id.etNo)).getText().toString());
        assertEquals("Bank of Ceylon", ((EditText) activity.findViewById(R.id.etBank)).getText().toString());
        ((EditText) activity.findViewById(R.id.etAmount)).setText("2600.00");
        // Toggling the released switch is posted as released 1.
        activity.findViewById(R.id.swReleased).performClick();
        activity.findViewById(R.id.btnPay).performClick();
        confirm();
        // The edit changes server record 0 in place; the record count stays 3, so no new cheque
        // was created.
        idleUntil(() -> "2600.00".equals(server.records("cheques").get(0).get("amount").getAsString()));
        JsonObject changed = server.records("cheques").get(0);
        assertEquals(1, changed.get("released").getAsInt());
        assertEquals("3", changed.get("updated_by").getAsString());
        assertEquals(3, server.records("cheques").size());
    }
}
