/*
 * Prints the current magazine's stock list through the print action on StockActivity's bottom app
 * bar. The Printer base class pairs a printer, chooses it and reads back what the app wrote to the
 * socket. The first test checks the default layout, then sets the printer_80 preference to "80"
 * and checks the wider layout with its extra totals line. The second test covers Bluetooth being
 * off, printing with no connected printer, and a closed socket.
 */
package lk.appslanka.kanidistribution.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.print.Printer;
import lk.appslanka.kanidistribution.settings.SettingsActivity;

/**
 * Job 39: the stock list of the current magazine, printed from StockActivity's print menu to the
 * printer chosen in DeviceListActivity. The printout is what the app writes to the socket.
 */
public class PrintStockFragmentTest extends Printer {

    @Test
    public void printsStockOfCurrentMagazine() throws Exception {
        signInAndSync("rep", "rep123");
        // Storing magazine "1" makes the sheet print that magazine's rows.
        tokenManager().saveMagazine("1");
        // The argument decides whether Bluetooth is on. The second test passes false and gets a
        // request to enable it.
        pairPrinter(true);
        StockActivity activity = openPrintSheet();
        choosePrinter(activity);

        String bill = printout();
        assertTrue(bill, bill.contains("*******  STOCK LIST    *********\n********************************\n"
                + "Kani Distribution\n12 Main Street, Colombo 03\n0771234567\n"));
        // In the default layout, Items counts the product rows: two rows give 2.00.
        assertTrue(bill, bill.contains("\nKani Cola 500ml           120.00\nKani Soda 1L               60.00\n"
                + "--------------------------------\nItems                       2.00\n"));

        // The 80 mm paper set in the settings widens the rows; there Items sums the quantities
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("printer_80")).setValue("80");
        // Presses print on the sheet again, so the new paper setting takes effect.
        PrintStockFragment.newInstance().getView().findViewById(R.id.mPrint).performClick();
        bill = printout();
        assertTrue(bill, bill.contains("***************  STOCK LIST    ***************\n"));
        assertTrue(bill, bill.contains("\nKani Cola 500ml                          120.00\n"
                + "Kani Soda 1L                              60.00\n"));
        // In the 80 layout, Products counts the rows (2.00) and Items adds the quantities: 120.00
        // + 60.00 = 180.00.
        assertTrue(bill, bill.contains("\nProducts                                   2.00\n"));
        assertTrue(bill, bill.contains("\nItems                                    180.00\n"));
    }

    @Test
    public void tellsUserWhenBluetoothIsOffOrNoPrinterIsConnected() throws Exception {
        signInAndSync("rep", "rep123");
        tokenManager().saveMagazine("1");
        pairPrinter(false);
        StockActivity activity = openPrintSheet();
        // With Bluetooth off, opening the print sheet asks the system to enable it.
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Declining that request shows the bluetooth_off toast instead of continuing.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.bluetooth_off)));

        PrintStockFragment sheet = PrintStockFragment.newInstance();
        sheet.getView().findViewById(R.id.mPrint).performClick();
        // Bluetooth stays off, so a print attempt must end in the no-printer message that the base
        // class checks.
        idleUntil(this::toldNoPrinter);

        closedSocketIsTold(activity, sheet.getView());
    }

    /**
     * Opens StockActivity and triggers the bottom app bar's print item as a tap would, which opens
     * the print sheet.
     */
    private StockActivity openPrintSheet() {
        StockActivity activity = Robolectric.buildActivity(StockActivity.class).setup().get();
        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.print, 0);
        return activity;
    }
}
