/*
 * Drives NewOrderActivity end to end under Robolectric. open signs in as the rep and syncs, then
 * sets an active Wi-Fi network on the shadow ConnectivityManager and overrides the stored
 * settings. It then starts the activity for a customer and waits for the ADD_PRODUCT dialog, whose
 * view is kept in add for choose and pick. Dialogs are found by fragment tag, and SweetAlert
 * prompts through ShadowDialog. RecyclerViews are measured and laid out by hand so their rows
 * exist. Results are read back from unsent POrder and OrderDetail rows and from the server's
 * records.
 */
package lk.appslanka.kanidistribution.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;

/**
 * Job 13: a new order for a customer, its lines added by code, name, category or a scanned serial,
 * finished with a discount, saved unsent, posted to the API stand-in and then marked sent.
 */
public class NewOrderActivityTest extends JobTestBase {

    /**
     * Setting keys that open takes in its key, value pairs.
     */
    private static final String TRACKING = "settings.product_tracking";
    private static final String PREFILL = "settings.pre_fill_products_in_order";

    /**
     * Kept so a test can recreate the activity. activity must then be fetched again from it.
     */
    private ActivityController<NewOrderActivity> controller;
    private NewOrderActivity activity;
    /**
     * The add dialog's root view. It is reassigned whenever that dialog is shown again.
     */
    private View add;

    /** As the rep on Wi-Fi, with the settings (key, value, ...) given, a new order's add dialog. */
    private void open(String customerId, String... settings) throws Exception {
        signInAndSync("rep", "rep123");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Arguments are read in key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < settings.length; i += 2) {
            // The stored setting is changed and saved before the activity starts, so the activity
            // reads the new value.
            Setting setting = Setting.getSetting(settings[i]);
            setting.setValue(settings[i + 1]);
            SugarRecord.save(setting);
        }
        controller = Robolectric.buildActivity(NewOrderActivity.class, new Intent(app, NewOrderActivity.class)
                .putExtra("customer", Customer.getCustomerById(customerId)));
        activity = controller.setup().get();
        activity.findViewById(R.id.fab).performClick();
        // The dialog fragment is added after the click rather than during it, so its view is only
        // there after waiting.
        idleUntil(() -> dialog("ADD_PRODUCT") != null);
        add = dialog("ADD_PRODUCT").getView();
    }

    private Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Confirms the dialog shown last, after checking its title. */
    private void confirm(String title) {
        // The title check guards against confirming some other prompt; a latest dialog that is not
        // a SweetAlertDialog fails the cast.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleText());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // With an always-true condition, idleUntil is used only for the idling it does before
        // checking.
        idleUntil(() -> true);
    }

    /** Types into the product field, taps the one suggestion, enters the quantity and saves. */
    private void choose(String typed, String qty) {
        pick(typed);
        ((EditText) add.findViewById(R.id.etQta)).setText(qty);
        add.findViewById(R.id.btnSave).performClick();
    }

    private void pick(String typed) {
        AutoCompleteTextView product = add.findViewById(R.id.acProduct);
        product.setText(typed);
        // Text that matches none or several products never reaches one suggestion, so this wait
        // does not end.
        idleUntil(() -> product.getAdapter().getCount() == 1);
        // The list only carries the adapter: the listener is called directly for position 0,
        // without the suggestion popup.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(product.getAdapter());
        product.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
    }

    /** A product's unsent line as subtotal, discount and total. */
    private static String figures(String productId) {
        // The first unsent line for the product; the result is subtotal, discount and total
        // separated by spaces.
        POrder line = SugarRecord.find(POrder.class, "sent = 0 AND product_id = ?", productId).get(0);
        return line.getSubTotal() + " " + line.getDiscount() + " " + line.getTotal();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An unlaid RecyclerView has no child views, so findViewHolderForAdapterPosition would
        // return null. 1000 × 3000 px leaves room for the rows these tests touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int lines() {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void newOrderIsSavedAndPosted() throws Exception {
        open("1", TRACKING, "0", PREFILL, "0");
        choose("KC-5", "27");
        choose("biscuits", "30");
        assertEquals(2, lines());

        View finish = finish();
        // 2 cases and 3 units at the customer's price, then a case and 6 units of biscuits.
        assertEquals("5587.52", text(finish, R.id.tvSubtotal));
        ((EditText) finish.findViewById(R.id.etDiscountPercentage)).setText("10");
        assertEquals("558.80", text(finish, R.id.tvDiscount));
        // 5587.52 less the 558.80 shown is 5028.72.
        assertEquals("5028.72", text(finish, R.id.tvTotal));
        finish.findViewById(R.id.btnSave).performClick();
        confirm(activity.getString(R.string.save));

        // The fourth record, at index 3, is the one this save posted.
        idleUntil(() -> server.records("order_details").size() == 4);
        JsonObject posted = server.records("order_details").get(3);
        assertEquals("5028.72", posted.get("total").getAsString());
        // The posted order carries both lines, KC-5 and the biscuits.
        assertEquals(2, posted.getAsJsonArray("orders").size());
        // Once the server has it, the order is marked sent, so a later save does not post it again.
        idleUntil(() -> SugarRecord.find(OrderDetail.class, "order_detail_id = ?", posted.get("id").getAsString()).get(0).getSent() == 1);
        confirm(activity.getString(R.string.success));
        // Confirming the success prompt closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedLineIsEdited() throws Exception {
        open("1", TRACKING, "0", PREFILL, "0");
        choose("KC-5", "27");
        ((DialogFragment) dialog("ADD_PRODUCT")).dismiss();
        idleUntil(() -> dialog("ADD_PRODUCT") == null);
        RecyclerView rows = laidOut(activity.findViewById(R.id.recycler_view));
        // A tap on the row's background reopens the add dialog for that line.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlBackgound).performClick();
        // No idling from here: with a visible box left around a hidden field, frames never end.
        activity.getSupportFragmentManager().executePendingTransactions();
        add = dialog("ADD_PRODUCT").getView();
        assertEquals("27", text(add, R.id.etQta));
        // When a line is being edited, the free and case quantity fields are hidden.
        assertEquals(View.GONE, add.findViewById(R.id.tilFree).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.tilCase).getVisibility());
        ((EditText) add.findViewById(R.id.etQta)).setText("10.5");
        add.findViewById(R.id.btnSave).performClick();
        // Outside an order opened for editing, the quantity entered adds to the line's.
        assertEquals(1, lines());
        // 27 + 10.5 = 37.5.
        assertEquals("37.5", text(laidOut(rows).findViewHolderForAdapterPosition(0).itemView, R.id.tvTotalQty));
    }

    @Test
    public void unitPriceAndPercentageOfLinesThatMerge() throws Exception {
        open("2", TRACKING, "0", PREFILL, "0");
        EditText percentage = add.findViewById(R.id.etDiscountPercentage);
        pick("KS-1000");
        // The box holds the soda's unit price, not its case price of 1800.00.
        assertEquals("150.00", text(add, R.id.etPrice));
        percentage.setText("10");
        choose("KS-1000", "10");
        // 10 units × 150.00 = 1500.00; 10 % of that is 150.00, leaving 1350.00.
        assertEquals("1500.00 150.00 1350.00", figures("2"));

        // Five more at 10 % join the line, whose stored amount is not read as a percentage.
        percentage.setText("10");
        choose("KS-1000", "5");
        assertEquals(1, lines());
        // 15 units × 150.00 = 2250.00; 10 % is 225.00, leaving 2025.00.
        assertEquals("2250.00 225.00 2025.00", figures("2"));

        // A price typed into the box, once emptied, replaces the unit price.
        pick("SM-200");
        ((EditText) add.findViewById(R.id.etPrice)).setText("");
        ((EditText) add.findViewById(R.id.etPrice)).setText("120.00");
        ((EditText) add.findViewById(R.id.etQta)).setText("2");
        add.findViewById(R.id.btnSave).performClick();
        // 2 × 120.00 = 240.00, with no discount taken.
        assertEquals("240.00 0.00 240.00", figures("4"));
    }

    @Test
    public void quickSecondTapsOpenDialogsOfTheirOwn() throws Exception {
        open("1", TRACKING, "0", PREFILL, "0");
        choose("KC-5", "27");
        ((DialogFragment) dialog("ADD_PRODUCT")).dismiss();
        idleUntil(() -> dialog("ADD_PRODUCT") == null);
        // Tapped twice before the dialog is up, add and finish each open a second dialog rather
        // than show the first one again.
        for (int button : new int[]{R.id.fab, R.id.fab, R.id.fabFinish, R.id.fabFinish}) {
            activity.findViewById(button).performClick();
        }
        // Lets the four queued dialog transactions complete before the fragments are counted.
        idleUntil(() -> true);
        assertEquals(4, activity.getSupportFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof DialogFragment).count());
    }

    /** The offers to pre-fill the order shown so far. */
    private List<SweetAlertDialog> offers() {
        List<SweetAlertDialog> offers = new ArrayList<>();
        // getShownDialogs lists every dialog shown during the test, so each offer ever made is
        // counted, not only the visible one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof SweetAlertDialog
                    && activity.getString(R.string.prefil_orders).equals(((SweetAlertDialog) shown).getTitleText())) {
                offers.add((SweetAlertDialog) shown);
            }
        }
        return offers;
    }

    @Test
    public void prefilledLinesStayOnceAfterRecreation() throws Exception {
        open("1", TRACKING, "0", PREFILL, "1");
        // Accepts the first offer, which fills in the level's products.
        offers().get(0).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The two products of level 1.
        assertEquals(2, lines());

        // Turned, the screen shows the same lines and does not offer to pre-fill them again.
        controller.recreate();
        // After recreate the controller holds a new activity instance, which must replace the old
        // reference.
        activity = controller.get();
        assertEquals(2, lines());
        // Still one offer in all, the one made before recreation.
        assertEquals(1, offers().size());
    }

    private View finish() {
        activity.findViewById(R.id.fabFinish).performClick();
        // Like the add dialog, the finish dialog appears only after the click's work has run.
        idleUntil(() -> dialog("FINISH_ORDER") != null);
        return dialog("FINISH_ORDER").getView();
    }

    @Test
    public void customerDiscountComesOffTheSubtotalOnce() throws Exception {
        // The percentage setting for order-detail discounts is switched off for this test.
        open("1", TRACKING, "0", PREFILL, "0", "settings.order_detail_discount_percentage", "0");
        choose("KC-5", "27");
        View finish = finish();
        // Whatever is typed, the customer's 5 % of 2587.52 is taken, rounded up.
        ((EditText) finish.findViewById(R.id.etDiscount)).setText("3");
        assertEquals("5", text(finish, R.id.etDiscount));
        assertEquals("129.38", text(finish, R.id.tvDiscount));
        // 2587.52 − 129.38 = 2458.14.
        assertEquals("2458.14", text(finish, R.id.tvTotal));
    }

    @Test
    public void lineFromCategoryIsCheckedAndRemoved() throws Exception {
        open("2", TRACKING, "0", PREFILL, "0");
        // Opens the product picker by category instead of typing a name.
        add.findViewById(R.id.ivProducts).performClick();
        idleUntil(() -> true);
        // The picker is a child of the add dialog. Its first child fragment holds the categories
        // list.
        Fragment picker = dialog("ADD_PRODUCT").getChildFragmentManager().findFragmentByTag("PRODUCT_ORDER");
        RecyclerView categories = picker.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        // The second category is tapped; the products listed below are that category's.
        laidOut(categories).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The product list is taken as the picker view's second child view.
        RecyclerView products = (RecyclerView) ((ViewGroup) picker.getView()).getChildAt(1);
        assertEquals(2, products.getAdapter().getItemCount());
        laidOut(products).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a product removes the picker and fills in the name field.
        idleUntil(() -> !picker.isAdded());
        assertEquals("Fresh Biscuits 100g", text(add, R.id.acProduct));

        // A quantity of zero or none is refused.
        EditText qty = add.findViewById(R.id.etQta);
        for (String refused : new String[]{"0", ""}) {
            // The error is cleared first, so each assertion shows that this attempt set one.
            qty.setError(null);
            qty.setText(refused);
            add.findViewById(R.id.btnSave).performClick();
            assertNotNull(qty.getError());
        }
        assertEquals(0, lines());

        // A return line counts in the quantities but not in the money.
        ((RadioButton) add.findViewById(R.id.radioReturn)).setChecked(true);
        qty.setText("30");
        add.findViewById(R.id.btnSave).performClick();
        assertEquals(1, lines());
        // Type 3 is what the return radio button records.
        assertEquals(3, SugarRecord.find(POrder.class, "sent = 0").get(0).getOrderTypeId());
        OrderDetail header = SugarRecord.find(OrderDetail.class, "sent = 0").get(0);
        assertEquals("30", header.getQty());
        // The header counts the 30 units but keeps a subtotal of "0".
        assertEquals("0", header.getSubTotal());

        RecyclerView rows = laidOut(activity.findViewById(R.id.recycler_view));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvRemove).performClick();
        confirm("Remove");
        assertEquals(0, lines());
        // Removal deletes the unsent line from the database as well as from the list.
        assertEquals(0, SugarRecord.count(POrder.class, "sent = 0", null));
    }

    @Test
    public void scannedSerialFromStockBecomesALine() throws Exception {
        // The beep the scan plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        open("3", TRACKING, "1", PREFILL, "0");
        // Serial tracking is on, so the test waits until stock for SN-2001 is stored locally
        // before scanning.
        idleUntil(() -> Stock.existForProductSerial("SN-2001") != null);
        // The dialog's camera callback is private, so reflection is used to hand it scan results
        // directly.
        Field field = AddProductFragment.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback camera = (BarcodeCallback) field.get(dialog("ADD_PRODUCT"));

        camera.barcodeResult(new BarcodeResult(new Result("SN-9999", null, null, BarcodeFormat.QR_CODE), null));
        // A serial not found in stock is refused with a toast, and no line is added.
        assertEquals(activity.getString(R.string.not_valid) + " stock", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lines());

        camera.barcodeResult(new BarcodeResult(new Result("SN-2001", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(1, lines());
        POrder scanned = SugarRecord.find(POrder.class, "sent = 0").get(0);
        assertEquals("SN-2001", scanned.getProductSerial());
        // The line created from the stock serial carries that serial and a subtotal of 100.00.
        assertEquals("100.00", scanned.getSubTotal());
    }
}
