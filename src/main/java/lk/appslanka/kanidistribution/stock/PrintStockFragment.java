/*
 * Prints a magazine's stock list on a Bluetooth receipt printer over an RFCOMM socket, from a
 * bottom-sheet dialog. On creation it reads the Magazine from the arguments. It then either
 * connects straight to the address saved under "printer" in the default preferences, or asks to
 * enable Bluetooth and opens DeviceListActivity, whose result reaches connect() through
 * onActivityResult. connect() shows a progress dialog and runs this fragment's run() on a new
 * thread to open the socket; the handler dismisses that dialog, and its dismiss listener starts a
 * PrintBill task. PrintBill formats the list for one of two paper widths, writes it to the shared
 * mBluetoothSocket and shows the outcome in a dialog.
 */
package lk.appslanka.kanidistribution.stock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Magazine;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.print.DeviceListActivity;
import lk.appslanka.kanidistribution.print.UnicodeFormatter;
import lk.appslanka.kanidistribution.print.helper.printer.bt.BtService;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Runnable so the fragment itself is the body of the connect thread; run() assigns
 * mBluetoothSocket on that thread, and PrintBill later reads it on the AsyncTask worker thread.
 */
public class PrintStockFragment extends BottomSheetDialogFragment implements Runnable {

    /**
     * Static, so it is shared by every instance; onStart sets it to true.
     */
    public static boolean checkState = true;
    /**
     * Cached by newInstance(), so every caller receives the same fragment object along with
     * whatever arguments were set on it.
     */
    private static PrintStockFragment instance;
    protected static final String TAG = "TAG";
    private static final int REQUEST_ENABLE_BT = 2;
    public static final int PRINT_BILL = 1;
    Button mScan, mPrint, mDisc;
    BluetoothAdapter mBluetoothAdapter;
    // Serial Port Profile (SPP) UUID
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created in connect() and dismissed by mHandler; run() only sends messages after connect()
     * has assigned it.
     */
    private ProgressDialog mBluetoothConnectProgressDialog;
    /**
     * Opened by run(), written by PrintBill.doInBackground, and closed in onDestroyView and
     * onDismiss.
     */
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    private Magazine magazine;
    private Thread thread;
    /**
     * Request code for the device picker; onActivityResult tells it apart from REQUEST_ENABLE_BT
     * (2).
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Starts at 0.00 and is replaced from the saved state under "total_paid" in
     * onViewStateRestored.
     */
    private BigDecimal paid = new BigDecimal("0.00");
    public static BtService btService;

    public PrintStockFragment() {
    }

    /**
     * Creates the fragment lazily on the first call; later calls return the cached object, not a
     * fresh one.
     */
    public static PrintStockFragment newInstance() {
        if (null == instance) {
            instance = new PrintStockFragment();
        }
        return instance;
    }

    /**
     * This no-argument Handler binds to the looper of the thread that constructs the fragment. Any
     * message dismisses the connect dialog; what is 0 once connected and 1 when connecting failed.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Dismissing here fires the OnDismissListener set in connect(), so a print attempt
            // follows on both success and failure.
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(getActivity(), msg.what == 0 ? "DeviceConnected" : getString(R.string.printer_unable_connect), Toast.LENGTH_SHORT).show();

        }

    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The ids looked up in onActivityCreated (Scan, dis, mPrint) must exist in this layout.
        return inflater.inflate(R.layout.fragment_print, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires arguments holding a Serializable Magazine under "magazine"; getArguments()
        // returns null when none were set, and the dereference would then throw.
        magazine = (Magazine) getArguments().getSerializable("magazine");

        mScan = getView().findViewById(R.id.Scan);
        mDisc = getView().findViewById(R.id.dis);

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An address saved by earlier use; when none is saved the default is returned, and the
        // Scan button stays visible so a printer can be picked.
        String printer = prfs.getString("printer", "");

        if (!printer.isEmpty()) {
            mScan.setVisibility(View.GONE);
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {

            Toast.makeText(getActivity(), "Bluetooth is not supported.",
                    Toast.LENGTH_SHORT).show();

        } else {

            // When Bluetooth is off, the saved address is not used on this pass: the enable result
            // comes back as REQUEST_ENABLE_BT and leads to the device picker.
            if (!mBluetoothAdapter.isEnabled()) {

                Intent mIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);

                startActivityForResult(mIntent, REQUEST_ENABLE_BT);

            } else {

                if (!printer.isEmpty()) {
                    connect(printer);
                } else {

                    // Only logs the bonded devices; the actual choice is made in
                    // DeviceListActivity.
                    ListPairedDevices();

                    Intent connectIntent = new Intent(
                            getActivity(), DeviceListActivity.class);

                    this.startActivityForResult(connectIntent,
                            REQUEST_CONNECT_DEVICE);
                }

            }

        }

        mScan.setOnClickListener(new OnClickListener() {
            public void onClick(View mView) {

                // Fetched again because the adapter may have been missing or disabled when the
                // sheet opened.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {

                    Toast.makeText(getActivity(), "Bluetooth is not enabled.",
                            Toast.LENGTH_SHORT).show();

                } else {

                    if (!mBluetoothAdapter.isEnabled()) {

                        Intent mIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);

                        startActivityForResult(mIntent, REQUEST_ENABLE_BT);

                    } else {

                        ListPairedDevices();

                        Intent connectIntent = new Intent(
                                getActivity(), DeviceListActivity.class);

                        startActivityForResult(connectIntent,
                                REQUEST_CONNECT_DEVICE);
                    }

                }

            }

        });

        mPrint = (Button) getView().findViewById(R.id.mPrint);
        mPrint.setOnClickListener(new OnClickListener() {
            public void onClick(View mView) {
                // Starts a print whether or not a socket is open; doInBackground reports the
                // no-printer message in that case.
                new PrintBill(magazine).execute();
            }
        });

        mDisc.setOnClickListener(new OnClickListener() {
            public void onClick(View mView) {
                // Turns Bluetooth off for the whole device, not just this connection.
                if (null != mBluetoothAdapter)
                    mBluetoothAdapter.disable();

            }
        });


    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            paid = (BigDecimal) savedInstanceState.getSerializable("total_paid");
        }

    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("order_detail", magazine);
    }

    @Override
    public void onStart() {
        checkState = true;
        super.onStart();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Releases the printer connection with the view; a close failure is only logged.
            if (null != mBluetoothSocket) {
                mBluetoothSocket.close();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (null != mBluetoothSocket) {
                mBluetoothSocket.close();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe " + e);
        }
        // getActivity() is null once the fragment is detached; otherwise every dismissal sets the
        // host's result to RESULT_CANCELED.
        if (getActivity() != null)
            getActivity().setResult(Activity.RESULT_CANCELED);
    }

    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {

            case REQUEST_CONNECT_DEVICE:

                if (mResultCode == Activity.RESULT_OK) {

                    // Assumes the picker returns a non-null intent with the address in the
                    // "DeviceAddress" extra whenever it reports RESULT_OK.
                    Bundle mExtra = mDataIntent.getExtras();

                    String mDeviceAddress = mExtra.getString("DeviceAddress");

                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    connect(mDeviceAddress);

                }

                break;

            case REQUEST_ENABLE_BT:

                // Once the user agrees to enable Bluetooth, the flow continues to the device
                // picker; a refusal only shows a toast.
                if (mResultCode == Activity.RESULT_OK) {

                    ListPairedDevices();

                    Intent connectIntent = new Intent(getActivity(),
                            DeviceListActivity.class);

                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);

                } else {

                    Toast.makeText(getActivity(), R.string.bluetooth_off, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    private void ListPairedDevices() {

        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();

        // getBondedDevices() returns an empty set when nothing is paired, so nothing is logged.
        if (mPairedDevices.size() > 0) {

            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());

            }

        }

    }


    /**
     * Runs on the thread started by connect(). Discovery is cancelled before connect() because an
     * ongoing scan slows the connection, and connect() blocks until it either succeeds or throws
     * IOException.
     */
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            // Message 0 makes the handler report a connected device.
            mHandler.sendEmptyMessage(0);

        } catch (IOException eConnectException) {

            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            // On failure the socket, if one was created, is closed and mHandler hears of it.
            if (null != mBluetoothSocket)
                closeSocket(mBluetoothSocket);
            mHandler.sendEmptyMessage(1);
            return;
        }

    }

    /**
     * A failed close is logged and swallowed, so run() can still send its failure message.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {

            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {

            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    // Returns the lowest byte of the given int
    public static byte intToByteArray(int value) {
        // The buffer is big-endian, so b[3] holds the low byte. For example, 0xa2 gives {00, 00,
        // 00, A2} and returns byte -94; OutputStream.write(int) sends the low 8 bits of -94, which
        // is 0xA2. Each of the four bytes is also printed to standard output.
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++) {
            System.out.println("Alex  [" + k + "] = " + "0x" + UnicodeFormatter.byteToHex(b[k]));
        }

        return b[3];
    }

    private void connect(String address) {

        // getRemoteDevice throws IllegalArgumentException when the string is not a valid Bluetooth
        // address.
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);


        // Indeterminate and not cancelable, so only mHandler's message closes it.
        mBluetoothConnectProgressDialog = ProgressDialog.show(getContext(),
                "Connecting...", mBluetoothDevice.getName() + " : "
                        + mBluetoothDevice.getAddress(), true, false);

        // The new thread runs this fragment's run(), keeping the blocking connect off the UI
        // thread.
        Thread mBlutoothConnectThread = new Thread(this);
        mBlutoothConnectThread.start();

        // Printing starts from this dismiss listener, not from a button. The dialog is shown as
        // non-cancelable, and run() sends the dismissing message once connect() returns or fails;
        // after a failure the print tells the user that no printer is connected.
        mBluetoothConnectProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                new PrintBill(magazine).execute();
            }
        });


    }

    /**
     * Shows a progress dialog on the UI thread, builds and sends the text on a worker thread, then
     * swaps the progress dialog for a success or error dialog. It holds the Magazine it was given
     * at construction.
     */
    private class PrintBill extends AsyncTask<String, Void, String> {

        /**
         * Prints the day/month/two-digit year followed by 24-hour time with seconds.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        private Magazine magazine;
        SweetAlertDialog sweetAlertDialog;


        public PrintBill(Magazine magazine) {
            this.magazine = magazine;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the fragment is detached no progress dialog is made, and onPostExecute then
            // shows no result either.
            if (getActivity() != null) {
                sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                sweetAlertDialog.setTitleText("Printing...");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // This localized text is returned instead of "OK", so it ends up in the error dialog.
            if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
                return getString(R.string.no_printer_connected);
            }
            SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Only the value "80" selects the wide layout, whose title and star lines are 46
            // characters; any other value, including the default "58", selects the 32-character
            // layout.
            String printer_80 = prfs.getString("printer_80", "58");
            if (printer_80.equals("80")) {
                try {
                    String bill =
                            "\n" +
                                    "\n" +
                                    "***************  STOCK LIST    ***************\n";
                    String address = Setting.getSetting("print.company_address_mobile_print").getValue();
                    // The stored address uses ':' to separate lines; for example "A:B:C" prints as
                    // three lines, A, B and C.
                    String[] add = address.split(":");
                    StringBuilder companyAddress = new StringBuilder();
                    for (String anAdd : add) {
                        companyAddress.append(anAdd);
                        companyAddress.append("\n");
                    }
                    bill = bill + "**********************************************\n";
                    bill = bill + companyAddress.toString();
                    bill = bill + "**********************************************\n";

                    bill = bill + "Date/Time   : " + simpleDateFormat.format(new Date()) + "\n";
                    bill = bill + "--------------------------------------------" + "\n";

                    // Loads the stock rows for this magazine's id.
                    ArrayList<Stock> stockList = Stock.load(getContext(), 0, magazine.getMagazineId());

                    BigDecimal items = new BigDecimal(0);
                    for (int i = 0; i < stockList.size(); i++) {
                        Stock stock = stockList.get(i);
                        // Running total of quantities, printed as the Items row; the Products row
                        // prints the number of rows instead.
                        items = items.add(new BigDecimal(stock.getStock()));
                        String productName = stock.getProduct().getName();
                        // Names longer than 30 characters are cut to 30 so they fit the 31-wide
                        // left-justified column. For example, a 35-character name keeps its first
                        // 30.
                        if (productName.length() > 30)
                            productName = productName.substring(0, 30);
                        // For example, a name "Soap" with stock 12 prints "Soap" padded to 31
                        // characters, a space, then 12.00 right-justified in 15 characters.
                        bill += String.format("%-31s %15.2f\n", productName, new BigDecimal(stock.getStock()));
                    }

                    bill += "----------------------------------------------\n";
                    bill += String.format("%-31s %15.2f\n", "Products ", new BigDecimal(stockList.size()));
                    bill += "----------------------------------------------\n";
                    bill += String.format("%-31s %15.2f\n", "Items ", items);
                    bill += "----------------------------------------------\n\n\n";
                    bill = bill + "--------------- STAFF SIGNATURE --------------\n";
                    bill = bill + "------------       POWERED BY      -----------\n" +
                            "          SAMPLE DEVELOPER COMPANY INC. \n" +
                            "           +00 555010000 | +00 5550100 \n" +
                            "                  Thanks you\n" +
                            "**********************************************\n";

                    bill = bill + "\n\n" + " ";
                    Log.d("PC", "\n\n" + bill);
                    // This needs the socket opened by run().
                    OutputStream writer = mBluetoothSocket.getOutputStream();
                    // getBytes() encodes with the platform default charset.
                    writer.write(bill.getBytes());
                    // GS h: barcode height, GS w: barcode width
                    writer.write(intToByteArray(0x1D));
                    writer.write(intToByteArray(0x68));
                    writer.write(intToByteArray(0xa2));
                    writer.write(intToByteArray(0x1D));
                    writer.write(intToByteArray(0x77));
                    writer.write(intToByteArray(0x02));
                    // The exact string onPostExecute checks to choose the success dialog.
                    return "OK";
                } catch (Exception ex) {
                    Log.e("MainActivity", "Exe ", ex);
                    // The exception message becomes the error dialog's text.
                    return ex.getMessage();
                }
            } else {
                try {
                    String bill =
                            "\n" +
                                    "\n" +
                                    "*******  STOCK LIST    *********\n";

                    String address = Setting.getSetting("print.company_address_mobile_print").getValue();
                    String[] add = address.split(":");
                    StringBuilder companyAddress = new StringBuilder();
                    for (String anAdd : add) {
                        companyAddress.append(anAdd);
                        companyAddress.append("\n");
                    }
                    bill = bill + "********************************\n";
                    bill = bill + companyAddress.toString();
                    bill = bill + "********************************\n";
                    bill = bill + "Date/Time   : " + simpleDateFormat.format(new Date()) + "\n";
                    bill = bill + "--------------------------------" + "\n";

                    ArrayList<Stock> stockList = Stock.load(getContext(), 0, magazine.getMagazineId());

                    for (int i = 0; i < stockList.size(); i++) {
                        Stock stock = stockList.get(i);
                        String productName = stock.getProduct().getName();
                        // The narrow layout cuts names to 20 characters for a 21-wide column,
                        // followed by a space and a 10-wide quantity, so each row is 32
                        // characters.
                        if (productName.length() > 20)
                            productName = productName.substring(0, 20);
                        bill += String.format("%-21s %10.2f\n", productName, new BigDecimal(stock.getStock()));
                    }

                    bill += "--------------------------------\n";
                    // Unlike the wide layout, Items here is the number of stock rows, not the sum
                    // of quantities.
                    bill += String.format("%-21s %10.2f\n", "Items ", new BigDecimal(stockList.size()));
                    bill += "--------------------------------\n\n";

                    // The blank lines leave room to sign above the signature caption.
                    bill = bill + "--------------------------------\n\n\n\n\n\n\n";
                    bill = bill + "----- STAFF SIGNATURE -------\n\n";
                    bill = bill + "**********  POWERED BY *********\n" +
                            " SAMPLE DEVELOPER COMPANY INC.  \n" +
                            " +00 555010000 | +00 5550100    \n" +
                            "        Thanks you\n" +
                            "********************************\n";
                    bill = bill + "\n\n" + " ";
                    Log.d("PC", "\n\n" + bill);

                    OutputStream writer = mBluetoothSocket.getOutputStream();
                    writer.write(bill.getBytes());
                    // GS h: barcode height, GS w: barcode width
                    writer.write(intToByteArray(0x1D));
                    writer.write(intToByteArray(0x68));
                    writer.write(intToByteArray(0xa2));
                    writer.write(intToByteArray(0x1D));
                    writer.write(intToByteArray(0x77));
                    writer.write(intToByteArray(0x02));
                    return "OK";
                } catch (Exception ex) {
                    Log.e("MainActivity", "Exe ", ex);
                    return ex.getMessage();
                }
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            if (getActivity() != null) {
                // sweetAlertDialog is null when onPreExecute ran without an activity; in that
                // case, or while the activity is finishing, no result is shown.
                if (!getActivity().isFinishing() && sweetAlertDialog != null) {
                    sweetAlertDialog.dismissWithAnimation();

                    // Any other result, including the no-printer message or an exception message,
                    // shows the error dialog with that text.
                    if ("OK".equals(msg)) {
                        sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                        sweetAlertDialog.setTitleText("Success")
                                .setContentText("Successfully printed")
                                .show();
                    } else {
                        sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText("Oops...")
                                .setContentText(msg)
                                .show();

                    }
                }
            }
        }
    }

}
