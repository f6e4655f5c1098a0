/*
 * Reads barcodes from a scanner fragment and treats each decoded text as a customer key. A
 * non-empty result pauses scanning and then, on the main thread, looks the customer up with
 * Customer.isExistCustomer. A match opens CustomerDetailActivity for that customer and closes this
 * screen; no match shows a toast instead. Scanning then stays paused until the floating button
 * calls resumeScanning. An optional "product" extra only changes the title, and a denied camera
 * permission ends the activity.
 */
package lk.appslanka.kanidistribution.customer.scan;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Product;

public class CustomerScanActivity extends BaseActivity implements BarcodeReader.BarcodeReaderListener {

    private String TAG = "ScanActivity";
    BarcodeReader barcodeReader;
    private FloatingActionButton fab;


    private Product product;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_tenant);
        setTitle(getString(R.string.customer_scan));

        // get the barcode reader instance
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);


        barcodeReader.setBeepSoundFile(null);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The "product" extra may be absent; when it is present it is used only to build the
        // title.
        product = (Product) getIntent().getSerializableExtra("product");
        if (product != null){
            setTitle(getString(R.string.scan)+" "+product.getName());
        }


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place where scanning restarts after onScanned pauses it,
                // including after a scan that matched no customer.
                if (barcodeReader != null) {
                    // continue barcode scanning
                    barcodeReader.resumeScanning();
                    Toast.makeText(CustomerScanActivity.this,"Scanning now...", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    @Override
    public void onScanned(final Barcode barcode) {
        // playing barcode reader beep sound
        barcodeReader.playBeep();

        // An empty decoded value does nothing beyond the beep and leaves scanning running.
        if (!barcode.displayValue.isEmpty()){
            // open the matching customer's details, if any
            barcodeReader.pauseScanning();
            // The lookup, the toast and the activity start are all posted to the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                        Customer customer = Customer.isExistCustomer(barcode.displayValue);
                        if(customer != null){
                            Intent intent = new Intent(CustomerScanActivity.this, CustomerDetailActivity.class);
                            // If CustomerDetailActivity is already in the task, CLEAR_TOP removes
                            // the activities above it; finish closes the scanner in either case.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("customer", customer);
                            startActivity(intent);
                            finish();
                        }else {
                            // After a miss, scanning stays paused until the floating button is
                            // pressed.
                            Toast.makeText(CustomerScanActivity.this, getString(R.string.customer_not_found), Toast.LENGTH_SHORT).show();
                        }
                }
            });

        }
    }

    /**
     * Multiple-barcode and bitmap results are ignored; only onScanned acts on a code.
     */
    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {

    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }

    @Override
    public void onScanError(String errorMessage) {
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCameraPermissionDenied() {
        // Without camera access the screen cannot scan, so it simply closes.
        finish();
    }

}
