/*
 * Tests printing an order's bill over Bluetooth, using the printer helpers of the Printer base
 * class: pairing, choosing a device and reading back the printed text. One test checks the lines,
 * totals and layout of the bill at the default width and then with the 80 mm preference. The other
 * checks the user feedback when Bluetooth is refused or no printer is connected. Both reach the
 * print sheet through openPrintSheet, which taps the print action of the first order of the day.
 */
package lk.appslanka.kanidistribution.order.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.print.Printer;

/**
 * Job 38: an order's lines with their totals, printed from the print action of today's order in
 * OrderDetailActivity to the printer chosen in DeviceListActivity.
 */
public class PrintProductFragmentTest extends Printer {

    @Test
    public void printsOrderLinesAndTotals() throws Exception {
        signInAndSync("rep", "rep123");
        // With false, opening the sheet asks to turn Bluetooth on, as the next test shows.
        pairPrinter(true);
        OrderDetailActivity activity = openPrintSheet();
        choosePrinter(activity);

        String bill = printout();
        // The text is passed as the assertion message, so a failure shows the whole bill.
        assertTrue(bill, bill.contains("*******  ORDER BILL    *********\n"));
        assertTrue(bill, bill.contains("\nCustomer    : Nimal Perera\nOrder No    : 1001\n"));
        assertTrue(bill, bill.contains("\nKani Cola 500ml          2280.00\n"));
        assertTrue(bill, bill.contains("\nFresh Biscuits 100g      1140.00\n"));
        assertTrue(bill, bill.contains("\nDiscounts\n"));
        // The lines add up to 2280.00 + 1140.00 = 3420.00, and 3420.00 − 1420.00 paid = 2000.00
        // balance. Items counts the two lines.
        assertTrue(bill, bill.contains("\nTotal                    3420.00\nPaid                     1420.00\n"
                + "Balance                  2000.00\nItems                       2.00\n"));

        // On 80 mm paper the print button prints the wide rows to the same printer
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printer_80", "80").commit();
        PrintProductFragment.newInstance().getView().findViewById(R.id.mPrint).performClick();
        bill = printout();
        // The wide layout pads the same fields with more spaces and widens the header.
        assertTrue(bill, bill.contains("***************  ORDER BILL   ***************\n"));
        assertTrue(bill, bill.contains("\nKani Cola 500ml                         2280.00\n"));
        assertTrue(bill, bill.contains("\nBalance                                 2000.00\n"));
    }

    @Test
    public void tellsUserWhenBluetoothIsOffOrNoPrinterIsConnected() throws Exception {
        // Signs in without syncing, so no orders are needed for the Bluetooth checks.
        signIn("rep", "rep123");
        pairPrinter(false);
        OrderDetailActivity activity = openPrintSheet();
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the request to enable Bluetooth must show the bluetooth_off toast.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.bluetooth_off)));

        PrintProductFragment sheet = PrintProductFragment.newInstance();
        sheet.getView().findViewById(R.id.mPrint).performClick();
        // With no printer connected, the print button tells the user so rather than printing.
        idleUntil(this::toldNoPrinter);

        closedSocketIsTold(activity, sheet.getView());
    }

    /** Today's orders, and the print action of the first one. */
    private OrderDetailActivity openPrintSheet() {
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The first row exists only once the asynchronous load has filled the list.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPrint).performClick();
        return activity;
    }
}
