/*
 * Shows a bottom sheet that connects to a Bluetooth printer over an RFCOMM socket and prints a
 * text bill for the OrderDetail passed in the fragment arguments under "order_detail". When the
 * host activity is created, a saved "printer" address in the default shared preferences leads
 * straight to connect(); otherwise the user is asked to enable Bluetooth or pick a device in
 * DeviceListActivity, and onActivityResult passes the chosen address to connect(). connect() runs
 * run() on a new thread to open the socket, and dismissing the connecting dialog launches a
 * PrintBill task. PrintBill builds one of two bill layouts in the background, writes it with
 * trailing command bytes to the shared mBluetoothSocket, and reports the outcome in a dialog. The
 * socket is closed when the view is destroyed or the sheet is dismissed.
 */
package lk.appslanka.kanidistribution.order.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.print.DeviceListActivity;
import lk.appslanka.kanidistribution.print.UnicodeFormatter;
import lk.appslanka.kanidistribution.print.helper.printer.bt.BtService;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Runnable so connect() can hand this fragment to a Thread; run() holds the blocking
 * socket connect and must stay off the main thread.
 */
public class PrintProductFragment extends BottomSheetDialogFragment implements Runnable {


    /**
     * Set by connect() before the thread starts; run() reads it to create the socket.
     */
    BluetoothDevice mBluetoothDevice;
    /**
     * Default adapter, or null on hardware without Bluetooth; onActivityCreated and the scan
     * button check for null, while ListPairedDevices and connect() expect it to be non-null.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in run(); the printer must
     * offer a matching service for the connection to succeed.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created in connect() and dismissed by mHandler; its dismiss listener is what starts printing
     * after each connection attempt.
     */
    private ProgressDialog mBluetoothConnectProgressDialog;
    /**
     * Written by the connecting thread in run(), read by PrintBill on its background thread, and
     * closed in onDestroyView and onDismiss; it stays null until the first connect().
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Request codes that onActivityResult tells apart: 2 for the system enable-Bluetooth prompt, 1
     * for the device picker.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int PRINT_BILL = 1;
    /**
     * Any message dismisses the connecting dialog, and that dismissal runs the print through the
     * listener set in connect(). run() posts 0 once connected and 1 when the connection failed;
     * the print then tells the user that no printer is connected.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            // Only 0 maps to the connected text, so any other code is reported as a failure.
            Toast.makeText(getActivity(), msg.what == 0 ? "DeviceConnected" : getString(R.string.printer_unable_connect),
                    Toast.LENGTH_SHORT).show();
        }
    };
    protected static final String TAG = "TAG";
    public static BtService pl = null;
    public static boolean checkState = true;
    /**
     * Cached by newInstance, so repeated calls return the same fragment object while the class
     * stays loaded.
     */
    private static PrintProductFragment instance;
    Button mPrint, mScan, mDisc;
    /**
     * Starts at 0.00 and is replaced only when a restored state bundle reaches
     * onViewStateRestored.
     */
    private BigDecimal paid = new BigDecimal("0.00");

    /**
     * Order to print, read from the "order_detail" argument in onActivityCreated and written back
     * to the saved state in onSaveInstanceState; each PrintBill keeps its own reference to it.
     */
    private OrderDetail orderDetail;

    /**
     * Lazily creates the one shared instance; callers must set arguments holding "order_detail"
     * before the sheet is shown, because onActivityCreated calls getArguments() without a null
     * check.
     */
    public static PrintProductFragment newInstance() {

        if (instance == null) {
            instance = new PrintProductFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_print, container, false);
    }

    private Thread thread;

    /**
     * Picks one of three start paths: no adapter shows a toast and nothing connects; a disabled
     * adapter asks the user to enable it and continues in onActivityResult; an enabled adapter
     * connects at once to the saved address, or opens the device picker when none is saved.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        orderDetail = (OrderDetail) getArguments().getSerializable("order_detail");

        mScan = getView().findViewById(R.id.Scan);
        mDisc = getView().findViewById(R.id.dis);
        // An empty string means no printer address was saved; the scan button is hidden only when
        // one exists, so without a saved address the user can still pick a device.
        String new_mac_add = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("printer", "");
        if (!new_mac_add.isEmpty()) {
            mScan.setVisibility(View.GONE);
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth is not supported.", Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer comes back as REQUEST_ENABLE_BT, and that path opens the device
                // picker even when an address is saved; it never calls connect() with the saved
                // address.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                if(!new_mac_add.isEmpty()){
                    connect(new_mac_add);
                }else{
                    // Only logs the bonded devices; the choice itself happens in
                    // DeviceListActivity.
                    ListPairedDevices();
                    Intent connectIntent = new Intent(getActivity(),
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent,
                            REQUEST_CONNECT_DEVICE);
                }
            }
        }

        // Repeats the start checks but ignores the saved address, so once Bluetooth is on it
        // always opens the picker.
        mScan.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View mView) {
                                         mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                         if (mBluetoothAdapter == null) {
                                             Toast.makeText(getActivity(), "Bluetooth is not enabled.", Toast.LENGTH_SHORT).show();
                                         } else {
                                             if (!mBluetoothAdapter.isEnabled()) {
                                                 Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                 startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                             } else {
                                                 ListPairedDevices();
                                                 Intent connectIntent = new Intent(getActivity(),
                                                         DeviceListActivity.class);
                                                 startActivityForResult(connectIntent,
                                                         REQUEST_CONNECT_DEVICE);
                                             }
                                         }
                                     }
                                 }

        );
        mPrint = getView().findViewById(R.id.mPrint);
        mPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View mView) {
                // Each tap starts a new PrintBill, which prints only if a socket from an earlier
                // connect() is still connected.
                new PrintBill(orderDetail).execute();
            }
        });
        mDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {

                // Turns off the whole Bluetooth adapter rather than just this connection; this
                // handler does not close mBluetoothSocket.
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.disable();
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A bundle without a "total_paid" entry yields null, which then replaces the 0.00
            // default.
            paid = (BigDecimal) savedInstanceState.getSerializable("total_paid");
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the arguments use.
        outState.putSerializable("order_detail", orderDetail);
    }

    @Override
    public void onStart() {
        checkState = true;
        super.onStart();
    }

    /**
     * Closing the socket with the view means a later print needs a fresh connect(); close failures
     * are only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe " + e);
        }
        if (getActivity() != null)
            getActivity().setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Continues the flows started with startActivityForResult: a picked address from the
     * "DeviceAddress" extra goes to connect(), an accepted enable request opens the picker, and a
     * refused one shows the bluetooth_off toast. A cancelled picker does nothing, so no connection
     * is made.
     */
    @Override
    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK) {
                    // A RESULT_OK from the picker must carry an Intent whose extras hold the
                    // address; the picked address is passed on but not stored in preferences here.
                    Bundle mExtra = mDataIntent.getExtras();
                    String mDeviceAddress = mExtra.getString("DeviceAddress");
                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    connect(mDeviceAddress);
                }
                break;

            case REQUEST_ENABLE_BT:
                if (mResultCode == Activity.RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(getActivity(),
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs name and address of each bonded device and changes no state; an empty set logs nothing.
     * It requires a non-null mBluetoothAdapter.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
            }
        }
    }

    @Override
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice
                    .createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothAdapter.cancelDiscovery();
            // Blocks until the link is up or throws IOException.
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            // The socket, if one was created, is closed and mHandler hears of the failure.
            if (null != mBluetoothSocket)
                closeSocket(mBluetoothSocket);
            mHandler.sendEmptyMessage(1);
            return;
        }
    }

    /**
     * Closes the given socket and only logs a failure, so run() still goes on to report the
     * connection error; mBluetoothSocket keeps its reference, and PrintBill's isConnected check
     * then fails.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Writes the value big-endian into four bytes and returns the last one, the lowest-order byte,
     * and prints all four to standard output. Example: 0x1D becomes 00 00 00 1D and 0x1D is
     * returned; 0xA2 returns the signed byte -94, and OutputStream.write(int) sends its low eight
     * bits, 0xA2.
     */
    public static byte intToByteArray(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++) {
            System.out.println("Byte  [" + k + "] = " + "0x"
                    + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];
    }

    /**
     * Resolves the address to a device, shows the connecting dialog and starts run() on a new
     * thread; getRemoteDevice throws IllegalArgumentException for a string that is not a valid
     * Bluetooth address.
     */
    private void connect(String address) {
        mBluetoothDevice = mBluetoothAdapter
                .getRemoteDevice(address);
        // true then false makes the dialog indeterminate and not cancelable, so only mHandler
        // closes it.
        mBluetoothConnectProgressDialog = ProgressDialog.show(getContext(),
                "Connecting...", mBluetoothDevice.getName() + " : "
                        + mBluetoothDevice.getAddress(), true, false);
        new Thread(this).start();
        // Printing starts once the connecting dialog has been dismissed
        mBluetoothConnectProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                new PrintBill(orderDetail).execute();
            }
        });
    }

    /**
     * AsyncTask that shows a progress dialog, builds and sends the bill off the main thread, then
     * turns the returned string into a result dialog: exactly "OK" counts as printed, and any
     * other text is shown as the error.
     */
    private class PrintBill extends AsyncTask<String, Void, String> {
        public PrintBill(OrderDetail orderDetail) {
            this.orderDetail = orderDetail;
        }

        SweetAlertDialog sweetAlertDialog;
        /**
         * Two-digit day, month and year followed by 24-hour time, used for the Date/Time line.
         */
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        private OrderDetail orderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created only while the fragment is attached; onPostExecute
            // checks it for null before use.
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
            // Gives up before touching the stream when connect() never ran, or when the socket
            // failed or was closed.
            if (mBluetoothSocket == null || !mBluetoothSocket.isConnected()) {
                return getString(R.string.no_printer_connected);
            }
            // Any value other than "80", including the "58" default, selects the narrow layout in
            // the else branch.
            String printerSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("printer_80", "58");
            if (printerSize.equals("80")) {
                try {
                    // Wide layout: item rows pad the name to 31 characters and right-align the
                    // amount in 15.
                    String bill = "\n" + "\n***************  ORDER BILL   ***************\n";
                    // The company setting is split on ':' so that each part prints on its own
                    // line; "A:B:C" gives three lines.
                    String[] split = Setting.getSetting("print.company_address_mobile_print").getValue().split(":");
                    StringBuilder shopDetail = new StringBuilder();
                    for (String sp : split) {
                        shopDetail.append(sp).append("\n");
                    }
                    bill += ("**********************************************\n" +
                            shopDetail.toString() +
                            "**********************************************\n");

                    bill += "Date/Time   : " + simpleDateFormat.format(new Date()) + "\n";
                    bill += "Customer    : " + orderDetail.getCustomer().getName() + "\n";
                    bill += "Order No    : " + orderDetail.getSerialNo() + "\n";
                    bill += "----------------------------------------------\n";
                    ArrayList<POrder> pOrders = POrder.load(getContext(), orderDetail.getOrderDetailId(), orderDetail.getCustomerId());
                    for (int i = 0; i < pOrders.size(); i++) {
                        POrder pOrder = pOrders.get(i);
                        String productName = pOrder.getProductName();
                        // Names longer than 30 characters are cut to 30 so they fit the 31-wide
                        // name column.
                        if (productName.length() > 30) {
                            productName = productName.substring(0, 30);
                        }
                        bill += String.format("%-31s %15.2f\n", productName, new BigDecimal(pOrder.getTotal()));
                        // Both quantities are compared by equals with "0.00": when neither
                        // matches, case and single print on one line, otherwise only the one that
                        // differs, and no line when both match. Example: case "2.00" at 150 with
                        // single "0.00" gives the line "2.00 X 150".
                        if (!pOrder.getSingleQty().equals("0.00") && !pOrder.getCaseQty().equals("0.00")) {
                            bill += String.format("%-31s %15s\n", pOrder.getCaseQty() + " X " + pOrder.getCasePrice(),
                                    pOrder.getSingleQty() + " X " + pOrder.getSinglePrice());
                        } else {
                            if (!pOrder.getCaseQty().equals("0.00")) {
                                bill += String.format("%-31s\n", pOrder.getCaseQty() + " X " + pOrder.getCasePrice());
                            } else if (!pOrder.getSingleQty().equals("0.00")) {
                                bill += String.format("%-31s\n", pOrder.getSingleQty() + " X " + pOrder.getSinglePrice());
                            }
                        }
                        // A free quantity gets its own line only when it is above zero.
                        if (pOrder.getFree() > 0) {
                            bill += String.format("%-10s %10s\n", "Free ", pOrder.getFree() + "");
                        }
                        bill += "----------------------------------------------\n";
                    }
                    // The heading depends only on the list being non-empty, while each row below
                    // prints only when its discount total is above zero.
                    List<Discount> discounts = Discount.loadByCategory(getContext(), orderDetail.getOrderDetailId());
                    if (!discounts.isEmpty())
                        bill += ("Discounts\n");
                    for (int i = 0; i < discounts.size(); i++) {
                        Discount discount = discounts.get(i);
                        String category = discount.getCategory();
                        if (category.length() > 30)
                            category = category.substring(0, 30);

                        if (new BigDecimal(discount.getDiscountTotal()).compareTo(BigDecimal.ZERO) > 0) {
                            // Category padded to 26 characters, then quantity in 8 and total in
                            // 12, each with two decimals.
                            bill += String.format("%-26s %8.2f %12.2f\n", category, new BigDecimal(discount.getQty()), new BigDecimal(discount.getDiscountTotal()));
                        }
                    }
                    bill += "----------------------------------------------\n";
                    // Summary amounts are taken from orderDetail as stored; none is recomputed
                    // from the item rows above.
                    bill += String.format("%-31s %15.2f\n", "Discount(-) ", new BigDecimal(orderDetail.getDiscount()));
                    bill += String.format("%-31s %15.2f\n", "Subtotal ", new BigDecimal(orderDetail.getSubTotal()));
                    bill += String.format("%-31s %15.2f\n", "Total ", new BigDecimal(orderDetail.getTotal()));
                    bill += String.format("%-31s %15.2f\n", "Paid ", new BigDecimal(orderDetail.getPaid()));
                    bill += String.format("%-31s %15.2f\n", "Balance ", new BigDecimal(orderDetail.getBalance()));
                    // Items counts the POrder rows and prints as a decimal, so three rows show as
                    // 3.00.
                    bill += String.format("%-31s %15.2f\n", "Items ", new BigDecimal(pOrders.size()));
                    bill += "----------------------------------------------\n";
                    bill += "\n\n\n\n\n\n";
                    bill += "--------------- CUSTOMER SIGNATURE -----------\n\n";
                    bill += ("------------       POWERED BY      -----------\n" +
                            "          ACME POINT OF SALE TECHNOLOGY \n" +
                            "           +00 000000000 | +00 0000000 \n" +
                            "                  Thanks you\n" +
                            "**********************************************\n");
                    bill += "\n\n ";
                    Log.d("PC", "\n\n" + bill);
                    // The bill text is encoded with the platform default charset before being
                    // written.
                    OutputStream opstream = mBluetoothSocket.getOutputStream();
                    opstream.write(bill.getBytes());
                    // ESC/POS: GS h (barcode height) and GS w (barcode width)
                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(104));
                    opstream.write(intToByteArray(0xA2));
                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(0x77));
                    opstream.write(intToByteArray(0x2));
                    // "OK" only means every byte was written to the stream without an exception;
                    // the printer does not confirm anything.
                    return "OK";
                } catch (Exception e) {
                    Log.e("MainActivity", "Exe ", e);
                    return e.getMessage();
                }
            } else {
                try {
                    // Narrow layout with the same sections as the wide one: names cut at 20
                    // characters, and amounts in a 10-wide column after a 21-wide label.
                    String bill = "\n" + "\n*******  ORDER BILL    *********\n";
                    String[] split = Setting.getSetting("print.company_address_mobile_print").getValue().split(":");
                    StringBuilder shopDetail = new StringBuilder();
                    for (String sp : split) {
                        shopDetail.append(sp).append("\n");
                    }
                    bill += ("********************************\n" +
                            shopDetail.toString() +
                            "********************************\n");

                    bill += "Date/Time   : " + simpleDateFormat.format(new Date()) + "\n";
                    bill += "Customer    : " + orderDetail.getCustomer().getName() + "\n";
                    bill += "Order No    : " + orderDetail.getSerialNo() + "\n";
                    bill += "--------------------------------\n";
                    ArrayList<POrder> pOrders = POrder.load(getContext(), orderDetail.getOrderDetailId(), orderDetail.getCustomerId());
                    for (int i = 0; i < pOrders.size(); i++) {
                        POrder pOrder = pOrders.get(i);
                        String productName = pOrder.getProductName();
                        if (productName.length() > 20) {
                            productName = productName.substring(0, 20);
                        }
                        bill += String.format("%-21s %10.2f\n", productName, new BigDecimal(pOrder.getTotal()));
                        if (!pOrder.getSingleQty().equals("0.00") && !pOrder.getCaseQty().equals("0.00")) {
                            // Both quantities share one line, with the case part padded to 10
                            // characters.
                            bill += String.format("%-10s %10s\n", pOrder.getCaseQty() + " X " + pOrder.getCasePrice(),
                                    pOrder.getSingleQty() + " X " + pOrder.getSinglePrice());
                        } else {
                            if (!pOrder.getCaseQty().equals("0.00")) {
                                bill += String.format("%-20s\n", pOrder.getCaseQty() + " X " + pOrder.getCasePrice());
                            } else if (!pOrder.getSingleQty().equals("0.00")) {
                                bill += String.format("%-20s\n", pOrder.getSingleQty() + " X " + pOrder.getSinglePrice());
                            }
                        }
                        if (pOrder.getFree() > 0) {
                            bill += String.format("%-10s %10s\n", "Free ", pOrder.getFree() + "");
                        }
                        bill += "--------------------------------\n";
                    }
                    List<Discount> discounts = Discount.loadByCategory(getContext(), orderDetail.getOrderDetailId());
                    if (!discounts.isEmpty())
                        bill += ("Discounts\n");
                    for (int i = 0; i < discounts.size(); i++) {
                        Discount discount = discounts.get(i);
                        String category = discount.getCategory();
                        if (category.length() > 20)
                            category = category.substring(0, 20);

                        if (new BigDecimal(discount.getDiscountTotal()).compareTo(BigDecimal.ZERO) > 0) {
                            // %3.2f sets only a minimum width, so a quantity such as 12.00 prints
                            // all five characters and widens the row.
                            bill += String.format("%-17s %3.2f %7.2f\n",
                                    category,
                                    new BigDecimal(discount.getQty()),
                                    new BigDecimal(discount.getDiscountTotal()));
                        }
                    }
                    bill += "--------------------------------\n";
                    // Same summary block as the wide layout, narrowed to the 21 and 10 columns.
                    bill += String.format("%-21s %10.2f\n", "Discount(-) ", new BigDecimal(orderDetail.getDiscount()));
                    bill += String.format("%-21s %10.2f\n", "Subtotal ", new BigDecimal(orderDetail.getSubTotal()));
                    bill += String.format("%-21s %10.2f\n", "Total ", new BigDecimal(orderDetail.getTotal()));
                    bill += String.format("%-21s %10.2f\n", "Paid ", new BigDecimal(orderDetail.getPaid()));
                    bill += String.format("%-21s %10.2f\n", "Balance ", new BigDecimal(orderDetail.getBalance()));
                    bill += String.format("%-21s %10.2f\n", "Items ", new BigDecimal(pOrders.size()));
                    bill += "--------------------------------\n";
                    bill += "\n";
                    bill += "--------------------------------\n";
                    bill += "\n\n\n\n\n\n";
                    bill += "----- CUSTOMER SIGNATURE -------\n\n";
                    bill += ("**********  POWERED BY *********\n" +
                            " ACME POINT OF SALE TECHNOLOGY  \n" +
                            " +00 000000000 | +00 0000000    \n" +
                            "        Thanks you\n" +
                            "********************************\n");
                    bill += "\n\n ";
                    Log.d("PC", "\n\n" + bill);
                    OutputStream opstream = mBluetoothSocket.getOutputStream();
                    opstream.write(bill.getBytes());
                    // ESC/POS: GS h (barcode height) and GS w (barcode width)
                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(104));
                    opstream.write(intToByteArray(0xA2));
                    opstream.write(intToByteArray(0x1D));
                    opstream.write(intToByteArray(0x77));
                    opstream.write(intToByteArray(0x2));
                    return "OK";
                } catch (Exception e) {
                    Log.e("MainActivity", "Exe ", e);
                    return e.getMessage();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (getActivity() != null && !getActivity().isFinishing() && sweetAlertDialog != null) {
                sweetAlertDialog.dismissWithAnimation();
                if (s.equals("OK")) {
                    sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.setTitleText("Success")
                            .setContentText("Successfully printed").show();
                } else {
                    sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText("Oops...")
                            .setContentText(s)
                            .show();
                }
            }
        }
    }
}
