package lk.appslanka.kanidistribution.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First-start screen that scans the tenant's QR code. Its text is the tenant's API URL, which is
 * saved as the one Tenant row; then the settings are downloaded and stored and login opens, as the
 * splash screen does once a tenant exists.
 */
public class TenantScanActivity extends AppCompatActivity implements BarcodeReader.BarcodeReaderListener {

    BarcodeReader barcodeReader;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_tenant);

        // get the barcode reader instance
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        barcodeReader.setBeepSoundFile(null);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts scanning after a scan whose settings could not be downloaded.
                barcodeReader.resumeScanning();
                Toast.makeText(TenantScanActivity.this, "Scanning now...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onScanned(final Barcode barcode) {
        barcodeReader.playBeep();

        if (!barcode.displayValue.isEmpty()) {
            barcodeReader.pauseScanning();
            runOnUiThread(new Runnable() {
                public void run() {
                    // A new scan replaces the tenant, so the table keeps one row.
                    SugarRecord.deleteAll(Tenant.class);
                    Tenant tenant = new Tenant();
                    tenant.setUrl(barcode.displayValue);
                    SugarRecord.save(tenant);
                    try {
                        getSettings();
                    } catch (IllegalArgumentException e) {
                        // A text that is no web address is no tenant: it is not kept, and the
                        // user is told as for a failed connection.
                        SugarRecord.deleteAll(Tenant.class);
                        Toast.makeText(TenantScanActivity.this, "Contact Apps lanka Team" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void getSettings() {
        RetrofitBuilder.createService(ApiService.class).getAllSettings().enqueue(new Callback<List<Setting>>() {
            @Override
            public void onResponse(Call<List<Setting>> call, Response<List<Setting>> response) {
                if (response.isSuccessful()) {
                    SugarRecord.saveInTx(response.body());
                    Toast.makeText(TenantScanActivity.this, "Settings saved", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(TenantScanActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // Scanning stays paused until the button is pressed.
                    Toast.makeText(TenantScanActivity.this, "Contact Apps lanka Team" + response.message(), Toast.LENGTH_SHORT).show();
                    Log.d("KANI", response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Setting>> call, Throwable t) {
                Toast.makeText(TenantScanActivity.this, "Contact Apps lanka Team" + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("KANI", t.getMessage());
            }
        });
    }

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
        // Without camera permission no tenant can be scanned, so the screen closes.
        finish();
    }
}
