package lk.appslanka.kanidistribution.order.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.print.DeviceListActivity;

/**
 * Job 38: an order's lines with their totals, printed from the print action of today's order in
 * OrderDetailActivity to the printer chosen in DeviceListActivity.
 */
public class PrintProductFragmentTest extends JobTestBase {

    private BluetoothSocket socket;
    private InputStream sink;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    public void printsOrderLinesAndTotals() throws Exception {
        signInAndSync("rep", "rep123");
        pairPrinter(true);
        OrderDetailActivity activity = openPrintSheet();
        choosePrinter(activity);

        String bill = printout();
        assertTrue(bill, bill.contains("*******  ORDER BILL    *********\n"));
        assertTrue(bill, bill.contains("\nCustomer    : Nimal Perera\nOrder No    : 1001\n"));
        assertTrue(bill, bill.contains("\nKani Cola 500ml          2280.00\n"));
        assertTrue(bill, bill.contains("\nFresh Biscuits 100g      1140.00\n"));
        assertTrue(bill, bill.contains("\nDiscounts\n"));
        assertTrue(bill, bill.contains("\nTotal                    3420.00\nPaid                     1420.00\n"
                + "Balance                  2000.00\nItems                       2.00\n"));

        // On 80 mm paper the print button prints the wide rows to the same printer
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printer_80", "80").commit();
        PrintProductFragment.newInstance().getView().findViewById(R.id.mPrint).performClick();
        bill = printout();
        assertTrue(bill, bill.contains("***************  ORDER BILL   ***************\n"));
        assertTrue(bill, bill.contains("\nKani Cola 500ml                         2280.00\n"));
        assertTrue(bill, bill.contains("\nBalance                                 2000.00\n"));
    }

    @Test
    public void tellsUserWhenBluetoothIsOffOrNoPrinterIsConnected() throws Exception {
        signIn("rep", "rep123");
        pairPrinter(false);
        OrderDetailActivity activity = openPrintSheet();
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.bluetooth_off)));

        PrintProductFragment sheet = PrintProductFragment.newInstance();
        sheet.getView().findViewById(R.id.mPrint).performClick();
        idleUntil(this::toldNoPrinter);

        // A closed socket does not connect: the connecting dialog goes and the user is told
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        socket.close();
        ShadowDialog.reset();
        sheet.getView().findViewById(R.id.Scan).performClick();
        choosePrinter(activity);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.printer_unable_connect)) && toldNoPrinter());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertEquals(0, sink.available());
    }

    private boolean toldNoPrinter() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing()
                && app.getString(R.string.no_printer_connected).equals(((SweetAlertDialog) dialog).getContentText());
    }

    /** Bluetooth on or off, with one paired printer whose socket output is the printout. */
    private void pairPrinter(boolean on) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sink = shadowOf(socket).getOutputStreamSink();
    }

    /** Today's orders, and the print action of the first one. */
    private OrderDetailActivity openPrintSheet() {
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPrint).performClick();
        return activity;
    }

    /** Taps the paired printer in the device list that the sheet opened. */
    private void choosePrinter(Activity host) {
        Intent pick = nextStarted();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.lvDevices)).performItemClick(0);
        shadowOf(host).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Reads the socket as the printer does until the bill's last line; returns the bill. */
    private String printout() {
        printed.reset();
        idleUntil(() -> {
            try {
                while (sink.available() > 0) {
                    printed.write(sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.toString().contains("Thanks you\n*****");
        });
        return printed.toString();
    }
}
