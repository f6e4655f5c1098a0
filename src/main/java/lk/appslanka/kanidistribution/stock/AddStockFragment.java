/*
 * Dialog for adding a stock line or editing one. A Stock passed in the "stock" argument switches
 * the dialog to edit mode, set up in onResume. The product can be picked from an autocomplete list
 * or from a ProductFragment picker. The picker's choice arrives as a sticky EventBus event,
 * received only between onStart and onStop. Quantity can be typed, stepped with the plus and minus
 * buttons or derived from a case count. On save, a Stock is built and handed to the
 * AddedStockListner set through setListner, and the form is reset for the next entry. Stored
 * settings control whether the price, picker and case fields are shown.
 */
package lk.appslanka.kanidistribution.stock;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.interfaces.AddedProductListner;
import lk.appslanka.kanidistribution.order.AutocompleteCustomArrayAdapter;
import lk.appslanka.kanidistribution.order.ProductFragment;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;
import lk.appslanka.kanidistribution.utils.event.ProductAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Also implements AddedProductListner, but products from the picker arrive through onMessageEvent
 * rather than onProductAdded.
 */
public class AddStockFragment extends DialogFragment implements AddedProductListner {

    private static final int LAUNCH_PRODUCT_SCAN_ACTIVITY = 100;
    /**
     * The fragment the last newInstance call built.
     */
    private static AddStockFragment instance;
    /**
     * Views are looked up in onActivityCreated, so they are null before it runs.
     */
    private LinearLayout llMain, llPrice, llScan;
    private ImageView ivCamera, ivProducts;
    private Button btnSave, btnMinus, btnPlus;
    private AutoCompleteTextView acProduct;
    private EditText etPrice, etQta, etCase, etQtaUnit;
    private TextInputLayout tilCase;
    /**
     * Filled from Product.load once per onActivityCreated and shared with the autocomplete
     * adapter.
     */
    private ArrayList<Product> products = new ArrayList<>();
    private AutocompleteCustomArrayAdapter autocompleteCustomArrayAdapter;

    /**
     * The product currently chosen; set by a list click, a picker event or edit mode, and cleared
     * when the product text empties or the form resets.
     */
    private Product product;
    /**
     * Non-null means edit mode in onResume and makes save update this object rather than create a
     * new one.
     */
    private Stock stock;
    private TextView tvTitle;
    private AddedStockListner mcallback;
    private TokenManager tokenManager;
    /**
     * Kept so that the picker can be dismissed when its event arrives.
     */
    private ProductFragment productFragment;
    private int magazine_id = 1;
    private CompoundBarcodeView barcodeScannerView;
    /**
     * When true, each scan result plays mPlayer.
     */
    private Boolean AUDIO_ACTIVE_STATE = true;
    private MediaPlayer mPlayer;

    private void validateProductSerial(String serial) {
        // Only a missing stock match produces a message; the POrder lookup result is not used.
        Stock stock = Stock.existForProductSerial(serial);
        POrder.existForProductSerial(serial);
        if (stock == null) {
            Toast.makeText(getContext(), getString(R.string.not_valid) + " stock", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses the scanner and turns the torch off after a result with text, so one scan is handled
     * at a time.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (AUDIO_ACTIVE_STATE)
                mPlayer.start();

            if (result.getText() != null) {
                barcodeScannerView.setTorchOff();
                barcodeScannerView.pause();
                validateProductSerial(result.getText());
            }
        }


        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public void triggerScan(View v) {
        // decodeSingle delivers at most one result per call, so each scan needs another call here.
        barcodeScannerView.decodeSingle(callback);
    }

    /**
     * The new instance has no arguments, and onActivityCreated reads getArguments(), so a bundle
     * must be set before the dialog is shown.
     */
    public static AddStockFragment newInstance() {
        instance = new AddStockFragment();

        return instance;
    }

    @Override
    public void onDetach() {
        // The scanner view may never have been set, hence the null check before stopping the torch
        // and camera.
        if (barcodeScannerView != null) {
            barcodeScannerView.setTorchOff();
            barcodeScannerView.pause();
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here also delivers any sticky ProductAddedEvent posted while the dialog was
        // not started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Closes the picker, shows and applies the chosen product, then removes the sticky event so it
     * is not delivered again at the next onStart.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(ProductAddedEvent event) {
        if (productFragment != null && productFragment.isAdded()) {
            productFragment.dismissAllowingStateLoss();
        }
        Toast.makeText(getActivity(), event.message.getName(), Toast.LENGTH_SHORT).show();
        product = event.message;
        setProduct(product);
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Must be called before save for the stock to be delivered; a context without
     * AddedStockListner throws at once.
     */
    public void setListner(Context context) {
        if(context instanceof AddedStockListner) {
            mcallback = (AddedStockListner)context;
        } else {
            throw new RuntimeException(context.toString()+" must implement AddedStockListner");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as the app going to the background, closes the dialog.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_add_stock, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clears the form before cancel.
        resetViews();
        super.onCancel(dialog);
    }

    private void showProducts() {
        // A new picker is created on every call, so isAdded is false and the show always runs.
        productFragment = ProductFragment.newInstance();
        if (!productFragment.isAdded())
            productFragment.show(getChildFragmentManager(), "PRODUCT_ORDER");
    }

    /**
     * Restores add-mode defaults of quantity 1 and price 0.00, and clears the stock so the next
     * save creates a new record.
     */
    private void resetViews() {
        acProduct.requestFocus();
        acProduct.setError(null);
        etQta.setText("1");
        acProduct.setText("");
        product = null;
        etQtaUnit.setText("");
        etCase.setText("");
        etPrice.setText("0.00");
        stock = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnSave = (Button) getView().findViewById(R.id.btnSave);
        ivProducts = (ImageView) getView().findViewById(R.id.ivProducts);
        ivCamera = (ImageView) getView().findViewById(R.id.ivCamera);
        acProduct = (AutoCompleteTextView) getView().findViewById(R.id.acProduct);
        etPrice = (EditText) getView().findViewById(R.id.etPrice);
        etQta = (EditText) getView().findViewById(R.id.etQta);
        etQtaUnit = (EditText) getView().findViewById(R.id.etQtaUnit);
        btnPlus = (Button) getView().findViewById(R.id.btnPlus);
        btnMinus = (Button) getView().findViewById(R.id.btnMinus);
        etCase = (EditText) getView().findViewById(R.id.etCase);
        tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        llPrice = (LinearLayout) getView().findViewById(R.id.llPrice);
        llMain = (LinearLayout) getView().findViewById(R.id.llMain);
        llScan = (LinearLayout) getView().findViewById(R.id.llScan);
        tilCase = getView().findViewById(R.id.tilCase);


        // The shared preferences back the TokenManager that supplies the magazine id at save.
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));

        // Quantity and case fields share the same filter settings; price uses 5 in place of 3.
        etQta.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        etCase.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        etPrice.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        // A missing "stock" key gives null, which means add mode; onViewStateRestored may later
        // replace this with the saved stock.
        stock = (Stock) getArguments().getSerializable("stock");

        if (Setting.isEnabled("settings.editable_price")) {
            llPrice.setVisibility(View.VISIBLE);
        } else
            llPrice.setVisibility(View.GONE);

        if (Setting.isEnabled("settings.stock_management")) {
            ivProducts.setVisibility(View.VISIBLE);
        } else
            ivProducts.setVisibility(View.GONE);

        if (Setting.isEnabled("settings.case_management")) {
            tilCase.setVisibility(View.VISIBLE);
            etCase.setVisibility(View.VISIBLE);
        } else {
            tilCase.setVisibility(View.GONE);
            etCase.setVisibility(View.GONE);
        }

        products.addAll(Product.load(getActivity()));
        autocompleteCustomArrayAdapter = new AutocompleteCustomArrayAdapter(getActivity(), R.layout.row_product_autocomplete, products);
        acProduct.setAdapter(autocompleteCustomArrayAdapter);
        // Suggestions appear only after two characters are typed; the drop-down height is in
        // pixels.
        acProduct.setThreshold(2);
        acProduct.setDropDownHeight(600);

        acProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                product = (Product) parent.getItemAtPosition(position);
                setProduct(product);
            }
        });

        acProduct.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    acProduct.setSelectAllOnFocus(true);
                } else {
                    // Leaving the field without a chosen product clears the typed text, so the
                    // field shows text only when a product is chosen.
                    if (product == null) {
                        acProduct.setText("");
                    }
                }
            }
        });

        acProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String productName = acProduct.getText().toString();
                // Emptying the text drops the chosen product, so isValidated then rejects the
                // form.
                if (productName.isEmpty()) {
                    product = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etQta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etQta.setSelectAllOnFocus(true);
                }
            }
        });

        etPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field is copied into the product; other edits stay in the field,
                // and save reads them from there.
                if (etPrice.getText().toString().isEmpty()) {
                    if (product != null) {
                        product.setPrice(etPrice.getText().toString());
                    }
                }
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty (or a lone ".") becomes 1; values above 1 drop by one (2.5 gives 1.5, 1.5
                // gives 0.5); values of 1 or less are set to 1.
                if (etQta.getText().toString().isEmpty() || etQta.getText().toString().equals("."))
                    etQta.setText("1");
                else {
                    BigDecimal qty = new BigDecimal(etQta.getText().toString());
                    if (qty.compareTo(new BigDecimal(1)) > 0)
                        etQta.setText(String.valueOf(qty.subtract(new BigDecimal(1))));
                    else
                        etQta.setText("1");
                }
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or "." becomes 1; otherwise adds one while keeping the scale, so "2.50"
                // becomes "3.50".
                if (etQta.getText().toString().isEmpty() || etQta.getText().toString().equals("."))
                    etQta.setText("1");
                else {
                    BigDecimal qty = new BigDecimal(etQta.getText().toString());
                    etQta.setText(String.valueOf(qty.add(new BigDecimal(1))));
                }
            }
        });

        etCase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone "." is no number yet and is left as typed.
                if (!etCase.getText().toString().isEmpty() && !etCase.getText().toString().equals(".")) {
                    if (product != null) {
                        BigDecimal qty = new BigDecimal(etCase.getText().toString()).multiply((new BigDecimal(product.getQtaPerUnit())));
                        etQta.setText(String.valueOf(qty));
                    } else {
                        // With no product there is no per-unit figure, so the case field is reset
                        // and the product field is marked as required.
                        etCase.setText("0");
                        acProduct.setError(getString(R.string.required_field));
                    }
                }
            }
        });

        // The unit is filled only from the product and cannot be edited.
        etQtaUnit.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidated()) {
                    // A new record gets a random UUID; an edited record keeps its id.
                    if (stock == null) {
                        // ADD
                        stock = new Stock();
                        stock.setStockId(UUID.randomUUID().toString());
                    }
                    // Qty and stock are both set from the same quantity, which may hold decimals.
                    BigDecimal qty = new BigDecimal(etQta.getText().toString());
                    stock.setProductId(product.getProductId());
                    // Each save, including an edit, sets the sent flag back to 0.
                    stock.setSent(0);
                    // With editable price off or the field empty, the stock keeps whatever price
                    // it already had.
                    if (Setting.isEnabled("settings.editable_price") && !etPrice.getText().toString().isEmpty())
                        stock.setPrice(etPrice.getText().toString());
                    stock.setQty(String.valueOf(qty));
                    stock.setStock(String.valueOf(qty));
                    // The timestamp uses the device's default time zone and locale.
                    stock.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    stock.setMagazineId(tokenManager.getMagazine());
                    // Without a listener the built stock is discarded, though the form is still
                    // reset.
                    if (mcallback != null) mcallback.onStockAdded(stock);
                    // Clearing the stock here means the next save in the same dialog adds a new
                    // record, even after an edit.
                    resetViews();
                }
            }
        });

        ivProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProducts();
            }
        });
    }

    /**
     * Fills name, price and unit from the product. Clearing the case field does not touch the
     * quantity, because the case watcher ignores empty text.
     */
    private void setProduct(Product product) {
        acProduct.setText(product.getName());
        etPrice.setText(product.getPrice());
        etQtaUnit.setText(product.getUnitName());
        etCase.selectAll();
        etCase.setText("");
        etCase.requestFocus();
        // Focus stays on the case field only when case management is on and quantity discount is
        // off.
        if (Setting.isEnabled("settings.quantity_discount") || !Setting.isEnabled("settings.case_management")) {
            etQta.requestFocus();
        }
    }

    /**
     * Checks in order: product text, then a non-zero quantity such as "0.00" being rejected, then
     * the chosen product. The first failure marks its field and returns false.
     */
    public boolean isValidated() {
        if (acProduct.getText().toString().isEmpty()) {
            acProduct.setError(getString(R.string.select_product));
            return false;
        }
        if (etQta.getText().toString().isEmpty() || etQta.getText().toString().equals(".")
                || new BigDecimal(etQta.getText().toString()).signum() == 0) {
            etQta.setError(getString(R.string.not_valid));
            return false;
        }
        if (product == null) {
            acProduct.setError(getString(R.string.select_product));
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        // The window size is set before the dialog resumes, making it full width with height
        // fitted to its content.
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        super.onResume();
        // Edit mode locks the product and hides the picker, the price and the case fields, so only
        // the quantity can change.
        if (stock != null) {
            ivProducts.setVisibility(View.GONE);
            etPrice.setVisibility(View.GONE);
            acProduct.setEnabled(false);
            tilCase.setVisibility(View.GONE);
            etCase.setVisibility(View.GONE);
            etQta.setText(stock.getQty());
            // The product is reloaded from the stored id and attached to the stock, so the names
            // and prices shown come from current product data.
            product = Product.load(stock.getProductId());
            stock.setProduct(product);
            acProduct.setText(product.getName());
            acProduct.dismissDropDown();
            etPrice.setText(product.getPrice());
            etQtaUnit.setText(product.getUnitName());
        } else {
            resetViews();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the stock being edited across recreation; onViewStateRestored reads it back.
        outState.putSerializable("stock", stock);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onActivityCreated, so a saved stock replaces the one taken from the
            // arguments.
            stock = (Stock) savedInstanceState.getSerializable("stock");
        }
    }

    @Override
    public void onProductAdded(Object source, Product product) {
    }
}
