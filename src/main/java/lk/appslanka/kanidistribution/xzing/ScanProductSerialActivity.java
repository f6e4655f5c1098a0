/*
 * Records product serial numbers as stock entries, either from camera barcode scans or from
 * serials typed in by hand. The product comes in as a serializable intent extra and is kept across
 * instance state saves. Both entry paths stop before saving when no product is set. A serial is
 * first looked up with Stock.existForProductSerial, and a duplicate only raises a toast. A new
 * serial needs the user to confirm it in a dialog before it is stored as a Stock row with a random
 * UUID id and stock "1". The camera decodes one barcode per request, so each further scan has to
 * be re-armed through triggerScan.
 */
package lk.appslanka.kanidistribution.xzing;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.orm.SugarRecord;

import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;

public class ScanProductSerialActivity extends AppCompatActivity {

    private Button btn_ok_scan;
    private ToggleButton tb_flash, tb_sound, tb_scan;
    private MediaPlayer mPlayer;
    private TextView barcodePreview;
    private TextView tv_msg;
    private CompoundBarcodeView barcodeScannerView;
    /**
     * Set by the sound toggle and read by the scan callback before it plays the beep. It starts
     * true, so the beep plays until the toggle is first changed.
     */
    private Boolean AUDIO_ACTIVE_STATE = true;
    private Product product;
    private RelativeLayout rl_qr_edit;
    private TextView tv_qr_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_product_serial);
        setTitle(getString(R.string.read_barcode));

        // Null when the intent has no "product" extra; the title then stays the generic
        // read-barcode text.
        product = (Product) getIntent().getSerializableExtra("product");
        if (product != null) {
            setTitle(getString(R.string.bulk_insert) + " " + product.getName());
        }

        tb_flash = (ToggleButton) findViewById(R.id.tb_flash);
        tb_sound = (ToggleButton) findViewById(R.id.tb_sound);
        tb_scan = (ToggleButton) findViewById(R.id.tb_scan);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        rl_qr_edit = (RelativeLayout) findViewById(R.id.rl_qr_edit);
        // The view is an EditText held through its TextView supertype, which is enough for getText
        // and focus.
        tv_qr_edit = (EditText) findViewById(R.id.tv_qr_edit);
        btn_ok_scan = (Button) findViewById(R.id.btn_ok_scan);

        barcodePreview = (TextView) findViewById(R.id.barcodePrev);
        tv_qr_edit.requestFocus();

        mPlayer = MediaPlayer.create(this, R.raw.beep_scan);
        barcodeScannerView.setStatusText("");
        // Arms the first single-shot decode; the callback fires once and then the scanner stops
        // decoding until triggerScan runs again.
        triggerScan(barcodeScannerView);

        tb_flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    barcodeScannerView.setTorchOn();
                } else {
                    barcodeScannerView.setTorchOff();
                }
            }
        });

        tb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    AUDIO_ACTIVE_STATE = true;
                } else {
                    AUDIO_ACTIVE_STATE = false;
                }
            }
        });

        tb_scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Manual mode pauses the camera and disables the flash and sound toggles, since
                // neither applies while typing.
                if (isChecked) {
                    rl_qr_edit.setVisibility(View.VISIBLE);
                    tb_flash.setEnabled(false);
                    tb_sound.setEnabled(false);
                    barcodeScannerView.pause();
                    tv_qr_edit.requestFocus();
                } else {
                    barcodeScannerView.resume();
                    rl_qr_edit.setVisibility(View.GONE);
                    tb_flash.setEnabled(true);
                    tb_sound.setEnabled(true);
                    // Resuming the preview alone does not decode, so a fresh single-shot scan is
                    // requested here.
                    triggerScan(barcodeScannerView);
                }
            }
        });

        btn_ok_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on the camera path, without a product nothing is offered for saving.
                if (product == null) {
                    return;
                }
                // An empty field is not looked up at all; the user is prompted to type a code
                // instead.
                if (!tv_qr_edit.getText().toString().isEmpty()) {
                    // A null lookup means no stock row has this serial yet; any non-null result is
                    // treated as a duplicate.
                    if (Stock.existForProductSerial(tv_qr_edit.getText().toString()) == null) {
                        new SweetAlertDialog(ScanProductSerialActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(tv_qr_edit.getText().toString())
                                .setCancelText(getString(R.string.no))
                                .setContentText(getString(R.string.sure_save_this_serial_no))
                                .setConfirmText(getString(R.string.yes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        Stock stock = new Stock();
                                        stock.setStockId(UUID.randomUUID().toString());
                                        stock.setProductId(product.getProductId());
                                        stock.setStock("1");
                                        // The serial is read from the field again at confirm time,
                                        // so the saved value is whatever the field holds when Yes
                                        // is pressed.
                                        stock.setProductSerial(tv_qr_edit.getText().toString());
                                        SugarRecord.save(stock);
                                        Toast.makeText(ScanProductSerialActivity.this, tv_qr_edit.getText().toString() + " is saved", Toast.LENGTH_SHORT).show();
                                    }
                                }).show();
                    } else {
                        Toast.makeText(ScanProductSerialActivity.this, "Already exist this serial in stock", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    tv_msg.setText("ADD CODE MENUALLY");
                }
            }
        });

        tv_qr_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; it never saves, and saving happens only
                // through the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (tv_qr_edit.getText().toString().isEmpty()) {
                        tv_msg.setText("ADD CODE MENUALLY");
                    }
                    return true;
                }
                return false;
            }
        });


        barcodePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the preview after a scan hides it and arms the next single-shot decode.
                triggerScan(barcodeScannerView);
                barcodePreview.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; the default activity handling runs only when it
        // returns false.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the field is assigned only in onCreate after the layout is set.
        if (barcodeScannerView != null) {
            barcodeScannerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }
    }

    /**
     * Takes an unused View so it fits the View click handler signature, as do resume and
     * triggerScan.
     */
    public void pause(View view) {
        barcodeScannerView.pause();
    }

    public void resume(View view) {
        barcodeScannerView.resume();
    }

    public void triggerScan(View view) {
        // Each call requests exactly one decode result through callback.
        barcodeScannerView.decodeSingle(callback);
    }

    /**
     * Runs once per decodeSingle request. It shows the decoded frame, beeps if sound is on, and
     * offers the serial for saving when a product is set.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            // setBackground exists only from API 16, so older devices get the yellow text color
            // without the frame image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                barcodePreview.setBackground(new BitmapDrawable(result.getBitmapWithResultPoints(Color.YELLOW)));
            }
            barcodePreview.setTextColor(Color.YELLOW);

            if (AUDIO_ACTIVE_STATE) {
                mPlayer.start();
            }

            // Without a product the preview still appears and the beep still plays, but no lookup
            // or dialog follows.
            if (result.getText() != null) {
                barcodePreview.setVisibility(View.VISIBLE);
                if (product != null) {

                    // The same duplicate check as the manual path, keyed on the decoded text.
                    if (Stock.existForProductSerial(result.getText()) == null) {
                        new SweetAlertDialog(ScanProductSerialActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(result.getText())
                                .setCancelText(getString(R.string.no))
                                .setContentText(getString(R.string.sure_save_this_serial_no))
                                .setConfirmText(getString(R.string.yes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        Stock stock = new Stock();
                                        stock.setStockId(UUID.randomUUID().toString());
                                        stock.setProductId(product.getProductId());
                                        stock.setStock("1");
                                        // This path explicitly marks the new row as not sent.
                                        stock.setSent(0);
                                        stock.setProductSerial(result.getText());
                                        SugarRecord.save(stock);
                                        Toast.makeText(ScanProductSerialActivity.this, result.getText() + " is saved", Toast.LENGTH_SHORT).show();
                                    }
                                }).show();
                    } else {
                        Toast.makeText(ScanProductSerialActivity.this, "Already exist this serial in stock", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the product with the instance state so a recreated activity can still save
        // serials.
        outState.putSerializable("product", product);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreate has read the intent extra, so the saved value takes
            // precedence when present.
            product = (Product) savedInstanceState.getSerializable("product");
        }
    }
}
