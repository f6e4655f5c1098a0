/*
 * Tests the payment screen as it is opened from an order's pay button, with the customer, the
 * order and a balance of 2000.00 in its intent. The screen first shows a sheet of payment types
 * with a search box. searchTypes filters that sheet and waits for a given row count; pay types an
 * amount and taps Pay, and confirm presses the latest SweetAlert dialog's confirm button. The
 * tests cover a successful upload of the payment and the order, the amounts that are refused, and
 * failures of the upload at its first step and at a later one.
 */
package lk.appslanka.kanidistribution.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Payment;

public class AddPaymentActivityTest extends JobTestBase {

    /**
     * Opens the screen as an order's pay button does, for order od-1001 with 2000.00 left to pay.
     */
    private FragmentActivity openForOrder() {
        Customer customer = SugarRecord.find(Customer.class, "customer_id = ?", "1").get(0);
        OrderDetail order = SugarRecord.find(OrderDetail.class, "order_detail_id = ?", "od-1001").get(0);
        Intent intent = new Intent(app, AddPaymentActivity.class).putExtra("customer", customer)
                .putExtra("order_detail", order).putExtra("balance", new BigDecimal("2000.00"));
        return Robolectric.buildActivity(AddPaymentActivity.class, intent).setup().get();
    }

    /**
     * Types into the search box of the payment type sheet that the screen opens, and waits for the
     * rows left.
     */
    private RecyclerView searchTypes(FragmentActivity activity, String text, int rows) {
        // The type sheet is taken as the first fragment of the support manager, the only one while
        // it is open.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ((EditText) sheet.getDialog().findViewById(R.id.etSearch)).setText(text);
        RecyclerView list = sheet.getDialog().findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == rows);
        PaymentActivityTest.layout(list);
        return list;
    }

    private FragmentActivity openAndPickAType() {
        FragmentActivity activity = openForOrder();
        // An empty search lists all three payment types, and the first is picked.
        searchTypes(activity, "", 3).findViewHolderForAdapterPosition(0).itemView.performClick();
        return activity;
    }

    private void pay(FragmentActivity activity, String amount) {
        ((EditText) activity.findViewById(R.id.etPaynow)).setText(amount);
        activity.findViewById(R.id.btnPay).performClick();
    }

    private static SweetAlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a SweetAlertDialog.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    @Test
    public void paysAnOrderWithAPickedTypeAndUploadsThePaymentAndTheOrder() throws Exception {
        signInAndSync("rep", "rep123");
        FragmentActivity activity = openForOrder();
        searchTypes(activity, "c", 2);
        // A tap on the search box's right-hand icon clears the search.
        EditText search = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getDialog().findViewById(R.id.etSearch);
        // An ACTION_UP event one pixel inside the box's right edge, 10 pixels down, lands on the
        // icon that clears the search.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 1, 10, 0));
        assertEquals("", search.getText().toString());
        searchTypes(activity, "", 3);
        searchTypes(activity, "cash", 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a type closes the sheet, leaving no fragment in the support manager.
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals("Cash", ((EditText) activity.findViewById(R.id.etPaymentFor)).getText().toString());

        pay(activity, "500.00");
        confirm();
        idleUntil(() -> activity.getString(R.string.success).equals(dialog().getTitleText()));
        // Index 3 is the fourth payment on the server. The three earlier records are those the
        // refusal tests also count.
        JsonObject posted = server.records("payments").get(3);
        assertEquals("500.00", posted.get("amount").getAsString());
        assertEquals("1", posted.get("payment_type_id").getAsString());
        assertEquals("od-1001", posted.get("order_detail_id").getAsString());
        assertEquals(3, posted.get("received_by").getAsInt());
        JsonObject order = server.records("order_details").get(0);
        // Paid goes from 1420.00 to 1420.00 + 500.00 = 1920.00, and the balance goes from 2000.00
        // to 1500.00.
        assertEquals("1920.00", order.get("paid").getAsString());
        assertEquals("1500.00", order.get("balance").getAsString());
        // Today's payments came back from the server, this one now marked sent.
        Payment stored = SugarRecord.find(Payment.class, "payment_id = ?", posted.get("id").getAsString()).get(0);
        assertEquals(1, stored.getSent().intValue());

        // Closing the success dialog ends the screen with RESULT_OK.
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusesAnEmptyOrHalfTypedAmountAndOneOverTheBalance() throws Exception {
        signInAndSync("rep", "rep123");
        FragmentActivity activity = openAndPickAType();
        EditText amount = activity.findViewById(R.id.etPaynow);
        // An empty amount, a lone "." and 2000.01, which is over the 2000.00 balance, each open
        // the invalid-amount dialog.
        for (String refused : new String[]{"", ".", "2000.01"}) {
            pay(activity, refused);
            assertEquals(activity.getString(R.string.amount_is_not_valid), dialog().getTitleText());
            confirm();
        }
        pay(activity, "2000.01");
        // An amount over the balance also sets an error on the field.
        assertEquals(activity.getString(R.string.amount_is_not_valid_bigger), amount.getError().toString());
        confirm();
        // The whole balance may be paid: the confirmation opens.
        pay(activity, "2000.00");
        assertEquals(SweetAlertDialog.CUSTOM_IMAGE_TYPE, dialog().getAlertType());
        // Nothing is stored before the confirmation is accepted, so the count stays at three.
        assertEquals(3, SugarRecord.count(Payment.class));
    }

    @Test
    public void aFailedUploadStopsTheChainAndKeepsThePaymentUnsent() throws Exception {
        signInAndSync("rep", "rep123");
        // The order goes up, then the server is gone before the order is fetched back.
        FragmentActivity first = openAndPickAType();
        pay(first, "100.00");
        confirm();
        // Checks every 50 ms, up to 300 times (15 s), until the order's paid amount reaches
        // 1420.00 + 100.00 = 1520.00 on the server. The following one-second sleep comes before
        // the server is stopped.
        for (int i = 0; i < 300 && !"1520.00".equals(server.records("order_details").get(0).get("paid").getAsString()); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
        server.stop();
        idleUntil(() -> dialog().getTitleText().startsWith("Failure"));
        // This failure still closes the screen as done.
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // With the server gone from the start, the first step fails and the screen stays open.
        FragmentActivity second = openAndPickAType();
        pay(second, "50.00");
        confirm();
        idleUntil(() -> dialog().getTitleText().startsWith("Error"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog().getAlertType());
        assertFalse(second.isFinishing());
        // The payment is stored for the next upload: Pay is not offered again to store it twice.
        assertFalse(second.findViewById(R.id.btnPay).isEnabled());
        // Neither new payment reached the server, which still holds three, and both stay unsent
        // locally.
        assertEquals(3, server.records("payments").size());
        assertEquals(2, SugarRecord.count(Payment.class, "sent = 0", null));
    }
}
