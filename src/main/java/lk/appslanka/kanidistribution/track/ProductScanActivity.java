/*
 * Looks up a product serial, typed in or read from a camera barcode, on the authenticated API as
 * either a sales order or a stock item, depending on the radio selection. onCreate wires the views
 * and sends the user to login when no token is stored. It then builds the API service. onScanned
 * and the Track button both pass the serial to isExistOrder or isExistStock. Each lookup opens a
 * non-cancelable progress dialog through showAnimation, and its callback either hides it and shows
 * the result or swaps it for an error dialog. After a hit, scanning stays paused until the
 * floating button resumes it.
 */
package lk.appslanka.kanidistribution.track;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.orm.SugarRecord;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductScanActivity extends BaseActivity implements BarcodeReader.BarcodeReaderListener {
    private String TAG = "ScanActivity";

    private FloatingActionButton fab;
    BarcodeReader barcodeReader;
    private TextInputLayout tilBarcode;
    private TextInputEditText etBarcode;
    private Button btnTrack;
    private RadioGroup radioGroup;
    // 1 = track an order, 2 = track stock
    private int selected = 1;
    private TokenManager tokenManager;
    private ApiService service;

    private SweetAlertDialog sweetAlertDialog;
    /**
     * Written only by ispOrderAvailable.
     */
    POrder pOrder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_scan);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The reader is a fragment declared in the layout, found by id; the fab listener checks it
        // for null before resuming.
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        tilBarcode = findViewById(R.id.tilBarcode);
        etBarcode = findViewById(R.id.etBarcode);
        btnTrack = findViewById(R.id.btnTrack);
        radioGroup = findViewById(R.id.radioGroup);

        // Reads the token from the private "prefs" preferences; with none stored, the login screen
        // is started and this activity finished.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(ProductScanActivity.this, LoginActivity.class));
            finish();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (barcodeReader != null) {
                    barcodeReader.resumeScanning();
                    Toast.makeText(ProductScanActivity.this, "Scanning now...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Maps the checked button to selected; any other id leaves the previous mode in place, so
        // order mode (1) holds until rb_stock is picked.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getCheckedRadioButtonId() == R.id.rb_order) {
                    selected = 1;
                }
                if (group.getCheckedRadioButtonId() == R.id.rb_stock) {
                    selected = 2;
                }
            }
        });

        etBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Built with the token manager so the lookups below carry the stored credentials.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);


        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only sets the error on the layout; a non-empty one first clears
                // any earlier error, so the message goes away once a serial is entered and Track
                // is pressed.
                if (!etBarcode.getText().toString().isEmpty()) {
                    tilBarcode.setError(null);
                    if (selected == 1) {

                        isExistOrder(etBarcode.getText().toString());
                    } else if (selected == 2) {
                        isExistStock(etBarcode.getText().toString());
                    }

                } else {
                    tilBarcode.setError("Please digit product serial");
                }
            }
        });
    }

    @Override
    public void onScanned(final Barcode barcode) {
        // playing barcode reader beep sound
        barcodeReader.playBeep();

        // Empty decoded values are ignored and scanning continues; otherwise the reader is paused
        // so one code triggers one lookup, and only the floating button resumes it.
        if (!barcode.displayValue.isEmpty()) {
            barcodeReader.pauseScanning();

            // Posts the text update, the toast and the lookup to the main thread, since they touch
            // views and open dialogs. The scanned value also lands in etBarcode, so Track can
            // repeat the same lookup.
            runOnUiThread(new Runnable() {
                public void run() {
                    etBarcode.setText(barcode.displayValue);
                    etBarcode.requestFocus();
                    Toast.makeText(ProductScanActivity.this, barcode.displayValue, Toast.LENGTH_SHORT).show();

                    if (selected == 1) {

                        isExistOrder(barcode.displayValue);
                    } else if (selected == 2) {
                        isExistStock(barcode.displayValue);
                    }
                }
            });
        }
    }

    private void isExistOrder(String serial) {
        // In either failure path the error dialog replaces this progress dialog rather than
        // stacking on it, because showAnimation dismisses the current one first.
        showAnimation(getString(R.string.order), getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        service.track(serial).enqueue(new Callback<POrder>() {
            @Override
            public void onResponse(Call<POrder> call, Response<POrder> response) {
                // Success needs both a 2xx status and a non-null body; a missing body is reported
                // as not available.
                if (response.isSuccessful() && response.body() != null) {
                    POrder pOrder = response.body();
                    hideAnimation();
                    loadFragment(pOrder);
                } else {
                    showAnimation(getString(R.string.not_available), "Sales details not available", SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<POrder> call, Throwable t) {
                showAnimation(getString(R.string.not_available), "Sales details not available", SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void isExistStock(String serial) {
        showAnimation(getString(R.string.stock), getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);

        service.track_stock(serial).enqueue(new Callback<Stock>() {
            @Override
            public void onResponse(Call<Stock> call, Response<Stock> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Stock stock = response.body();
                    // A stock hit only produces a toast with the product name; no details screen
                    // is opened.
                    Toast.makeText(ProductScanActivity.this, stock.getProduct().getName() + " Available", Toast.LENGTH_LONG).show();
                    hideAnimation();
                } else {
                    showAnimation(getString(R.string.not_available), "Not available in stock", SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<Stock> call, Throwable t) {
                showAnimation(getString(R.string.not_available), "Not available in stock", SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Creates a new OrderInfoFragment each time, passes the order as a Serializable under the key
     * "order", and shows it as a dialog tagged CUSTOMER_DIALOG.
     */
    private void loadFragment(POrder pOrder) {
        final OrderInfoFragment fragment = new OrderInfoFragment();
        if (!fragment.isVisible()) {
            final Bundle args = new Bundle();
            args.putSerializable("order", pOrder);
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), "CUSTOMER_DIALOG");
        }
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }

    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {

    }

    /**
     * Without camera access the scanner cannot run, so the activity closes.
     */
    @Override
    public void onCameraPermissionDenied() {
        finish();
    }

    @Override
    public void onScanError(String errorMessage) {
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Queries the local Sugar table by the pOrder_serial column and returns the first row, or null
     * when nothing matches.
     */
    public POrder ispOrderAvailable(String orderSerial) {
        List<POrder> pOrders = SugarRecord.find(POrder.class, "pOrder_serial = ?", orderSerial);
        /*** Keep the first matching order in the pOrder field ***/
        if (!pOrders.isEmpty()) {
            pOrder = pOrders.get(0);
            return pOrders.get(0);
        }
        return null;
    }


    /**
     * A showing dialog is dismissed before the field is reassigned, so this field holds the one
     * current dialog. Dialogs are non-cancelable, so back or an outside tap cannot close a
     * progress dialog. Only SUCCESS_TYPE gets a confirm listener that closes it.
     */
    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(this, type);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
        sweetAlertDialog.setTitleText(title)
                .setContentText(content);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    /**
     * Does nothing when no dialog exists or the current one is already hidden.
     */
    private void hideAnimation() {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
    }
}
