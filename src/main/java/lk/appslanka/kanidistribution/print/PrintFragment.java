/*
 * Builds a plain-text receipt and sends it as bytes over a Bluetooth connection from a bottom
 * sheet. onActivityCreated reads the arguments and creates a BtService bound to mHandler. It then
 * connects to a saved printer, asks for Bluetooth to be turned on, or opens the device picker, and
 * onActivityResult carries that chain on. When mHandler hears of a connection it starts PrintBill,
 * which builds the text with bill() off the main thread and writes it. Each BtService lives from
 * onActivityCreated to onDestroyView, while the fragment itself is reused across shows.
 */
package lk.appslanka.kanidistribution.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.print.helper.printer.bt.BtService;

/**
 * Prints the receipt of the payment, cheque or order passed under "payment", for the "customer"
 * passed with it, through BtService to the printer chosen in DeviceListActivity. It goes the way
 * of PrintProductFragment and PrintStockFragment: a saved "printer" address connects straight
 * away, otherwise the device picker opens; once connected the receipt prints by itself, and the
 * print button prints it again.
 */
public class PrintFragment extends BottomSheetDialogFragment {

    protected static final String TAG = "PrintFragment";
    /**
     * Request codes that tell onActivityResult whether the device picker or the enable-Bluetooth
     * prompt returned.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static PrintFragment instance;

    Button mScan, mPrint, mDisc;
    BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mBluetoothConnectProgressDialog;
    private BtService btService;
    private Customer customer;
    /**
     * Declared as Serializable because it may hold a Payment, a Cheque or an OrderDetail. bill()
     * picks its rows with instanceof, and any other type gets only the header and footer.
     */
    private Serializable payment;
    /**
     * Only the payment receipt prints this, as its "Total Paid" row.
     */
    private BigDecimal paid;

    /**
     * The connecting dialog closes on either answer of BtService; a connection prints the
     * receipt, a failure tells the user.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only state changes matter here. CONNECTING is skipped because it is not an answer
            // yet, and a detached fragment is skipped because the dialog and Toasts need its
            // activity. Every other state, not just a named failure, counts as unable to connect.
            if (msg.what != BtService.MESSAGE_STATE_CHANGE || !isAdded()
                    || msg.arg1 == BtService.STATE_CONNECTING) {
                return;
            }
            if (mBluetoothConnectProgressDialog != null) {
                mBluetoothConnectProgressDialog.dismiss();
            }
            if (msg.arg1 == BtService.STATE_CONNECTED) {
                Toast.makeText(getActivity(), "DeviceConnected", Toast.LENGTH_SHORT).show();
                // PrintBill checks the state again on its own thread before writing.
                new PrintBill().execute();
            } else {
                Toast.makeText(getActivity(), R.string.printer_unable_connect, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * This always returns the same fragment once it has been created; the callers set its
     * arguments before showing it.
     */
    public static PrintFragment newInstance() {
        if (instance == null) {
            instance = new PrintFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_print, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read again each time the view is built, so a reused instance prints what
        // the caller set last; getArguments() must not be null.
        customer = (Customer) getArguments().getSerializable("customer");
        payment = getArguments().getSerializable("payment");
        paid = (BigDecimal) getArguments().getSerializable("total_paid");
        // A new service for each view; onDestroyView stops it.
        btService = new BtService(mHandler);

        mScan = getView().findViewById(R.id.Scan);
        mDisc = getView().findViewById(R.id.dis);
        mPrint = getView().findViewById(R.id.mPrint);
        // An empty string means no printer is saved; a saved one hides the scan button, since the
        // sheet connects to it directly.
        String printer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("printer", "");
        if (!printer.isEmpty()) {
            mScan.setVisibility(View.GONE);
        }

        // Exactly one start-up path runs: no adapter only shows a Toast, Bluetooth off asks to
        // enable it, a saved printer connects, otherwise the picker opens.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth is not supported.", Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // After Bluetooth is enabled, onActivityResult opens the picker rather than connecting
            // to the saved printer.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (!printer.isEmpty()) {
            connect(printer);
        } else {
            startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
        }

        // The scan button ignores any saved printer and always leads to the picker, turning
        // Bluetooth on first if needed.
        mScan.setOnClickListener(view -> {
            if (mBluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth is not enabled.", Toast.LENGTH_SHORT).show();
            } else if (!mBluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            } else {
                startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
            }
        });
        // Reprints through the current connection; when there is none, PrintBill shows the
        // not-connected message.
        mPrint.setOnClickListener(view -> new PrintBill().execute());
        mDisc.setOnClickListener(view -> {
            // Like the other print sheets, this turns the whole Bluetooth adapter off.
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.disable();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends this view's service before a later onActivityCreated makes a new one.
        if (btService != null)
            btService.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked address is used for this connection only; nothing here saves it
                    // under "printer".
                    connect(data.getExtras().getString("DeviceAddress"));
                } else {
                    Toast.makeText(getActivity(), R.string.no_printer_connected, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // With Bluetooth now on, the next step is always picking a device.
                    startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called only on paths where mBluetoothAdapter is non-null. The progress dialog is
     * indeterminate and not cancelable, so only mHandler closes it.
     */
    private void connect(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothConnectProgressDialog = ProgressDialog.show(getContext(),
                "Connecting...", device.getName() + " : " + device.getAddress(), true, false);
        btService.connect(device);
    }

    /**
     * The receipt: 47 columns when the "printer_80" preference is "80", else 32 for a 58 mm
     * printer. The shop lines come from the ':'-separated print.company_address_mobile_print
     * setting; the rows depend on whether a payment, a cheque or an order was passed. A payment's
     * receipt also shows "total_paid", the total of the payments listed with it.
     */
    String bill(boolean wide) {
        // Locale.ENGLISH keeps the date in the same form whatever language the app is set to.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        String stars = wide ? "**********************************************\n" : "********************************\n";
        String rule = wide ? "----------------------------------------------\n" : "--------------------------------\n";
        // Each amount row fills the full width: 21 + 1 + 10 = 32 columns on the narrow layout and
        // 31 + 1 + 15 = 47 on the wide one. For example, an amount of 1500 prints "Amount " padded
        // to 21 characters, a space, then "   1500.00" right-aligned in 10.
        String row = wide ? "%-31s %15.2f\n" : "%-21s %10.2f\n";
        // Anything that is neither a Cheque nor an OrderDetail gets the PAYMENT RECEIPT title,
        // including types with no rows below.
        String title = payment instanceof Cheque ? "CHEQUE RECEIPT" : payment instanceof OrderDetail ? "ORDER RECEIPT" : "PAYMENT RECEIPT";

        // The title banner is shorter than the width: on narrow paper ORDER RECEIPT gives 5 + 2 +
        // 13 + 2 + 5 = 27 characters.
        String bill = "\n\n" + (wide ? "************  " : "*****  ") + title + (wide ? "  ************\n" : "  *****\n");
        bill += stars;
        // Each ':'-separated part becomes its own line, so "Shop:Town" prints two lines; a value
        // with no ':' prints as one.
        for (String line : Setting.getSetting("print.company_address_mobile_print").getValue().split(":")) {
            bill += line + "\n";
        }
        bill += stars;
        bill += "Date/Time   : " + simpleDateFormat.format(new Date()) + "\n";
        bill += "Customer    : " + customer.getName() + "\n";
        if (payment instanceof Payment) {
            Payment p = (Payment) payment;
            // The order number appears only when the payment is tied to an order with a serial
            // above 0.
            if (p.getOrderDetail() != null && p.getOrderDetail().getSerialNo() > 0)
                bill += "Order No    : " + p.getOrderDetail().getSerialNo() + "\n";
            if (p.get_receivedBy() != null)
                bill += "Received By : " + p.get_receivedBy() + "\n";
            bill += rule;
            // Amounts go through BigDecimal so %.2f formats them with two decimals.
            bill += String.format(row, "Amount ", new BigDecimal(p.getAmount()));
            bill += String.format(row, "Total Paid ", paid);
        } else if (payment instanceof Cheque) {
            Cheque cheque = (Cheque) payment;
            bill += "Cheque No   : " + cheque.getNo() + "\n";
            if (cheque.getBank() != null)
                bill += "Bank        : " + cheque.getBank().getName() + "\n";
            // The cheque date is printed as stored, without the date format used above.
            bill += "Cheque Date : " + cheque.getChequeAt() + "\n";
            bill += rule;
            bill += String.format(row, "Amount ", new BigDecimal(cheque.getAmount()));
        } else if (payment instanceof OrderDetail) {
            OrderDetail orderDetail = (OrderDetail) payment;
            bill += "Order No    : " + orderDetail.getSerialNo() + "\n";
            bill += rule;
            bill += String.format(row, "Subtotal ", new BigDecimal(orderDetail.getSubTotal()));
            bill += String.format(row, "Discount(-) ", new BigDecimal(orderDetail.getDiscount()));
            bill += String.format(row, "Total ", new BigDecimal(orderDetail.getTotal()));
            bill += String.format(row, "Paid ", new BigDecimal(orderDetail.getPaid()));
            bill += String.format(row, "Balance ", new BigDecimal(orderDetail.getBalance()));
        }
        bill += rule;
        bill += "\n\n\n\n";
        // The blank lines above leave room for the customer's signature.
        bill += wide ? "--------------- CUSTOMER SIGNATURE -----------\n\n" : "----- CUSTOMER SIGNATURE -------\n\n";
        bill += wide ? "                  Thank you\n" : "        Thank you\n";
        bill += stars;
        bill += "\n\n ";
        return bill;
    }

    /**
     * Runs bill() and the write off the main thread; anything that needs the attached fragment is
     * read in onPreExecute first.
     */
    private class PrintBill extends AsyncTask<String, Void, String> {
        SweetAlertDialog sweetAlertDialog;
        private String notConnected;
        private boolean wide;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no activity nothing is set up: notConnected stays null, wide stays false and no
            // dialog appears, and onPostExecute then shows nothing.
            if (getActivity() != null) {
                notConnected = getString(R.string.no_printer_connected);
                // Only the stored value "80" selects the wide layout
                wide = "80".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("printer_80", "58"));
                sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                sweetAlertDialog.setTitleText("Printing...");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Nothing is built or written unless the service reports a live connection.
            if (btService == null || btService.getState() != BtService.STATE_CONNECTED) {
                return notConnected;
            }
            try {
                String bill = bill(wide);
                Log.d("PC", "\n\n" + bill);
                // getBytes() uses the platform default charset.
                btService.write(bill.getBytes());
                // "OK" is the success marker onPostExecute checks; anything else is the error text.
                return "OK";
            } catch (Exception e) {
                Log.e(TAG, "Exe ", e);
                // The exception's message becomes the error dialog's text.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dialogs are shown only while the activity is alive and only if onPreExecute had one
            // to create the progress dialog.
            if (getActivity() != null && !getActivity().isFinishing() && sweetAlertDialog != null) {
                sweetAlertDialog.dismissWithAnimation();
                if ("OK".equals(s)) {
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
