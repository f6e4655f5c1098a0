/*
 * Prints payment, cheque and order receipts from tabs 1, 2 and 3 of CustomerDetailActivity and
 * checks the text the printer's socket receives. Printer supplies the paired device, the
 * device-list pick and the printout reader. openTab starts the activity for customer 1 on a tab,
 * and row waits for that tab's first list row. Each test pairs the printer before opening the
 * screen, so the print sheet meets the bonded device and Bluetooth state the test set.
 */
package lk.appslanka.kanidistribution.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;

/**
 * Job 37: the receipt of a payment, a cheque or an order, printed from the customer's tabs in
 * CustomerDetailActivity through BtService to the printer chosen in DeviceListActivity.
 */
public class PrintFragmentTest extends Printer {

    @Test
    public void printsPaymentReceipt() throws Exception {
        signInAndSync("rep", "rep123");
        // Bluetooth is on, so tapping print goes straight to the device list.
        pairPrinter(true);
        CustomerDetailActivity activity = openTab(1);
        row(activity, 1).findViewById(R.id.ivPrint).performClick();
        choosePrinter(activity);

        // Blocks until the bill's closing line has arrived on the socket, then returns the whole
        // bill.
        String bill = printout();
        assertTrue(bill, bill.contains("*****  PAYMENT RECEIPT  *****\n********************************\n"
                + "Kani Distribution\n12 Main Street, Colombo 03\n0771234567\n"));
        assertTrue(bill, bill.contains("\nCustomer    : Nimal Perera\nOrder No    : 1001\nReceived By : Ruwan Rep\n"));
        assertTrue(bill, bill.contains("\nAmount                   1420.00\nTotal Paid               1420.00\n"));
    }

    @Test
    public void printsChequeReceiptToSavedPrinterOnWidePaper() throws Exception {
        signInAndSync("rep", "rep123");
        pairPrinter(true);
        // A saved printer address and the "80" width setting; the cheque assertions below expect
        // the wider star row and amount column printed with this setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("printer", PRINTER).putString("printer_80", "80").commit();
        CustomerDetailActivity activity = openTab(2);
        // The sync does not bring cheques: the tab's sync action downloads them
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // On the cheque tab the row itself is tapped, not a print icon.
        row(activity, 2).performClick();

        // The saved printer connects straight away and prints, without the device list
        String bill = printout();
        assertEquals(View.GONE, PrintFragment.newInstance().getView().findViewById(R.id.Scan).getVisibility());
        assertTrue(bill, bill.contains("************  CHEQUE RECEIPT  ************\n"));
        assertTrue(bill, bill.contains("\nCheque No   : 200871\nBank        : Commercial Bank\n"));
        assertTrue(bill, bill.contains("\nAmount                                  5000.00\n"));
    }

    @Test
    public void printsOrderReceiptOnceBluetoothIsOn() throws Exception {
        signInAndSync("rep", "rep123");
        // Bluetooth is off, so printing first asks to enable it.
        pairPrinter(false);
        CustomerDetailActivity activity = openTab(3);
        row(activity, 3).findViewById(R.id.tvPrint).performClick();
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the enable request shows the bluetooth_off toast, and nothing is printed.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.bluetooth_off)));

        PrintFragment.newInstance().getView().findViewById(R.id.Scan).performClick();
        enable = nextStarted();
        // The adapter is switched on before RESULT_OK is delivered, so Bluetooth is already on
        // when the result is handled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        choosePrinter(activity);

        String bill = printout();
        assertTrue(bill, bill.contains("*****  ORDER RECEIPT  *****\n"));
        assertTrue(bill, bill.contains("\nCustomer    : Nimal Perera\nOrder No    : 1001\n"));
        // 3600.00 − 180.00 = 3420.00, and subtracting the 1420.00 paid leaves 2000.00.
        assertTrue(bill, bill.contains("\nSubtotal                 3600.00\nDiscount(-)               180.00\n"
                + "Total                    3420.00\nPaid                     1420.00\nBalance                  2000.00\n"));
    }

    /** The first customer's screen, on the given tab. */
    private CustomerDetailActivity openTab(int tab) {
        Customer customer = Customer.getCustomerById("1");
        CustomerDetailActivity activity = Robolectric.buildActivity(CustomerDetailActivity.class,
                new Intent(app, CustomerDetailActivity.class).putExtra("customer", customer)).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        return activity;
    }

    /** The first row of the list on the given tab, once it shows. */
    private View row(CustomerDetailActivity activity, int tab) {
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
        // position, so the tab's fragment is found without holding a reference to it.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // The tab's list fills asynchronously, so this waits for a bound first row.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }
}
