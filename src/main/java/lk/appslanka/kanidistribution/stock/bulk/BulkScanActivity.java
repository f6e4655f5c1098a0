/*
 * Camera screen that registers serial numbers for the one product passed in the "product" extra.
 * Each non-empty scan pauses the reader and checks the local stock for that serial. If the serial
 * is new, a confirmation dialog saves a new Stock row for one unit; if it exists, a toast says so.
 * Scanning stays paused until the floating button resumes it, so codes are taken one at a time.
 */
package lk.appslanka.kanidistribution.stock.bulk;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;

public class BulkScanActivity extends AppCompatActivity implements BarcodeReader.BarcodeReaderListener {
    private String TAG = "ScanActivity";

    /**
     * Scanner fragment declared in the layout and looked up in onCreate.
     */
    BarcodeReader barcodeReader;
    private FloatingActionButton fab;
    /**
     * Product from the intent; the save step reads its id, so the screen expects one to be passed.
     */
    private Product product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_tenant);

        setTitle(getString(R.string.bulk_insert));
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        product = (Product) getIntent().getSerializableExtra("product");

        if (product != null)
            setTitle(getString(R.string.bulk_insert) + " " + product.getName());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeReader != null) {
                    // After the pause in onScanned, this button is the only way scanning restarts.
                    barcodeReader.resumeScanning();
                    Toast.makeText(BulkScanActivity.this, "Scanning now...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onScanned(final Barcode barcode) {
        // The beep plays for every read, including one with an empty value.
        barcodeReader.playBeep();

        if (!barcode.displayValue.isEmpty()) {
            // Pausing keeps the same code from being read again while the dialog is open.
            barcodeReader.pauseScanning();

            // The lookup and dialog are posted to the UI thread so the dialog is built there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null result means the serial is not yet in local stock.
                    Stock stock = Stock.existForProductSerial(barcode.displayValue);

                    if (stock == null) {
                        new SweetAlertDialog(BulkScanActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(barcode.displayValue)
                                .setCancelText(getString(R.string.no))
                                .setContentText(getString(R.string.sure_save_this_serial_no))
                                .setConfirmText(getString(R.string.yes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();

                                        Stock stock = new Stock();
                                        // A random UUID gives the row an id without asking the
                                        // server.
                                        stock.setStockId(UUID.randomUUID().toString());
                                        stock.setProductId(product.getProductId());
                                        // Each serial counts as a single unit.
                                        stock.setStock("1");
                                        stock.setProductSerial(barcode.displayValue);
                                        SugarRecord.save(stock);

                                        Toast.makeText(BulkScanActivity.this, barcode.displayValue + " is saved", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(BulkScanActivity.this, "Already exist this serial in stock", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
        // Only the first barcode of a multiple read is shown, through its string form.
        Toast.makeText(this, "IMEI " + barcodes.get(0), Toast.LENGTH_SHORT).show();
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
        // Without camera permission the screen cannot scan, so it closes.
        finish();
    }
}
