package lk.appslanka.kanidistribution.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

/**
 * What the print jobs' tests share: one paired Bluetooth printer, chosen in DeviceListActivity as
 * a user does, whose socket output is the printout.
 */
public abstract class Printer extends JobTestBase {

    protected static final String PRINTER = "00:11:22:33:44:55";
    protected BluetoothSocket socket;
    protected InputStream sink;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Bluetooth on or off, with one paired printer whose socket output is the printout. */
    protected void pairPrinter(boolean on) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sink = shadowOf(socket).getOutputStreamSink();
    }

    /** Taps the paired printer in the device list that the sheet opened. */
    protected void choosePrinter(Activity host) {
        Intent pick = nextStarted();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.lvDevices)).performItemClick(0);
        shadowOf(host).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Reads the socket as the printer does until the bill's last line ("Thank you" or "Thanks you"
     * over a row of stars); returns the bill.
     */
    protected String printout() {
        printed.reset();
        idleUntil(() -> {
            try {
                while (sink.available() > 0) {
                    printed.write(sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.toString().contains("you\n*****");
        });
        return printed.toString();
    }

    /** A closed socket does not connect: the connecting dialog goes and the user is told. */
    protected void closedSocketIsTold(Activity host, View sheet) throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        socket.close();
        ShadowDialog.reset();
        sheet.findViewById(R.id.Scan).performClick();
        choosePrinter(host);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.printer_unable_connect)) && toldNoPrinter());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertEquals(0, sink.available());
    }

    protected boolean toldNoPrinter() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing()
                && app.getString(R.string.no_printer_connected).equals(((SweetAlertDialog) dialog).getContentText());
    }
}
