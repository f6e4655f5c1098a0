/*
 * Shows a dialog that adds one product line to a customer's order, or edits an existing line
 * passed in through its arguments. The product can come from the autocomplete box, or from the
 * category picker, which answers through a sticky ProductAddedEvent on the EventBus. When product
 * tracking is on, it comes instead from a scanned serial that is checked against stock. Settings
 * flags decide which inputs are shown and how the discount is stored. Save validates the form,
 * fills a POrder (with a random UUID when new) and hands it and the product to the listener given
 * through setListner, then clears the form for the next line. The shared product and order fields
 * link all these paths, and resetViews sets both back to null.
 */
package lk.appslanka.kanidistribution.order;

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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.interfaces.AddedProductListner;
import lk.appslanka.kanidistribution.utils.Constants;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;
import lk.appslanka.kanidistribution.utils.event.ProductAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The caller must put a Serializable Customer under "customer" and a POrder, or null, under
 * "order" in the arguments before the view is created, since onActivityCreated reads both. A
 * non-null order switches onResume into edit mode.
 */
public class AddProductFragment extends DialogFragment {

    private static final int LAUNCH_PRODUCT_SCAN_ACTIVITY = 100;

    private static AddProductFragment instance;
    private ImageView ivProducts, ivCamera;
    private Button btnSave, btnPlus, btnMinus;
    private RadioGroup radioGroup;
    private AutoCompleteTextView acProduct;
    private EditText etQta, etQtaUnit, etPrice, etFree, etCase, etOrderId, etDiscount, etDiscountPercentage;
    private TextInputLayout tilCase, tilFree, tilDiscount, tilDiscountPercentage;
    private LinearLayout llPrice, llMain, llScan;
    private TextView tvTitle;
    /**
     * The line being edited or built; null means the next save or scan creates a new POrder. It is
     * cleared by resetViews after each add.
     */
    private POrder order;
    private Customer customer;
    /**
     * The product currently chosen, set by an autocomplete pick, a category event or edit mode. It
     * is cleared when the product text is emptied or the form resets. Save and the case conversion
     * need it non-null.
     */
    private Product product;
    /**
     * The autocomplete source, filled in onActivityCreated from Product.load.
     */
    private ArrayList<Product> products = new ArrayList<>();
    private AutocompleteCustomArrayAdapter autocompleteCustomArrayAdapter;
    /**
     * The order type sent with each line, following the radio buttons below: 1 normal, 2 exchange,
     * 3 return, 4 free.
     */
    private int orde_type_id = 1;
    private ProductFragment productFragment;
    /**
     * Receives each finished line. It stays null until setListner runs, and then saves and scans
     * build the order but pass it to no one.
     */
    private AddedProductListner mcallback;
    TokenManager tokenManager;
    /**
     * The scanner view and the beep player are created only when product tracking is enabled. The
     * scan methods use them without checks, while onDetach checks for null.
     */
    private CompoundBarcodeView barcodeScannerView;
    private MediaPlayer mPlayer;
    /**
     * Controls the beep on each scan result; nothing in this class sets it to false.
     */
    private Boolean AUDIO_ACTIVE_STATE = true;

    /**
     * Asks the scanner for a single decode. The result comes once to callback, so each further
     * scan needs another call.
     */
    public void triggerScan(View view) {
        barcodeScannerView.decodeSingle(callback);
    }

    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {

            // The beep plays for every result, even one without text.
            if (AUDIO_ACTIVE_STATE) {
                mPlayer.start();
            }
            // Pausing the camera before validation stops further frames while the line is built.
            // Scanning stays paused until triggerScan or toggleScan runs again.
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

    /**
     * Turns a scanned serial into a one-unit order line. The serial must exist in stock. A serial
     * already used in an order only raises a notice, and the line is still built when stock is
     * found. An order passed in for editing is reused; otherwise a new one gets a random UUID.
     */
    private void validateProductSerial(String productSerial) {

        Stock stock = Stock.existForProductSerial(productSerial);
        POrder pOrder = POrder.existForProductSerial(productSerial);
        if (pOrder != null) {
            Toast.makeText(getContext(), getString(R.string.this_serial_already_exist_in_order), Toast.LENGTH_SHORT).show();
        }
        if (stock == null) {
            Toast.makeText(getContext(), getString(R.string.not_valid)+" stock", Toast.LENGTH_SHORT).show();
        }

        if (stock != null) {
            // This local shadows the field, so the form's chosen product is left as it is until
            // resetViews clears it.
            Product product = Product.load(stock.getProductId());

            if (order == null) {
                order = new POrder(product);
                order.setOrderId(UUID.randomUUID().toString());
            }

            // The customer comes from the arguments. The line gets the current time, the current
            // order type and fixed values: discount 0.00, free 0 and quantity 1, since one serial
            // is one unit.
            order.setCustomerId(customer.getCustomerId());
            order.setOrderAt(Constants.dateFormatMySQL.format(new Date()));
            order.setOrderTypeId(orde_type_id);
            order.setDiscount(("0.00"));
            order.setProductId(product.getProductId());
            // The case and unit prices are copied from the product as loaded, not from the price
            // box.
            order.setCasePrice(product.getPrice());
            order.setSinglePrice(product.getUnitPrice());
            order.setProductSerial(stock.getProductSerial());

            order.setSent(0);
            order.setFree(0);
            order.setQty("1");

            if (mcallback != null) {
                mcallback.onProductAdded(order, product);
            }

            resetViews();
        }

    }

    /**
     * Returns a bare fragment; the caller adds the arguments before showing it.
     */
    public static AddProductFragment newInstance() {

        // A new fragment every call, so a dialog being shown never has its arguments replaced.
        instance = new AddProductFragment();

        return instance;
    }


    /**
     * Turns off the torch and stops the camera when the dialog leaves its host. The null check
     * covers the case where tracking is off and no scanner was set up.
     */
    public void onDetach() {
        if (barcodeScannerView != null) {
            barcodeScannerView.setTorchOff();
            barcodeScannerView.pause();
        }

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers any sticky ProductAddedEvent posted while the dialog was
        // stopped. onStop unregisters to keep the pair balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(ProductAddedEvent event) {
        // The picker is a child dialog opened by showProducts, and it is closed once its choice
        // arrives. Allowing state loss lets this run even after the state was saved.
        if (productFragment != null && productFragment.isAdded()) {
            productFragment.dismissAllowingStateLoss();
        }
        Toast.makeText(getActivity(), event.message.getName(), Toast.LENGTH_SHORT).show();

        // The product is set before setProduct so that the price box's watcher, fired by setText
        // there, writes into this product.
        product = event.message;
        setProduct(event.message);

        // Removing the sticky event stops it from being delivered again on the next onStart, which
        // would pick the same product a second time.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Starts the camera and waits for one code, or turns the torch off and pauses. It needs
     * barcodeScannerView, so it can only be used when tracking is on.
     */
    private void toggleScan(boolean scan) {
        if (scan){
            barcodeScannerView.resume();
            triggerScan(barcodeScannerView);
        } else {
            barcodeScannerView.setTorchOff();
            barcodeScannerView.pause();
        }
    }

    /**
     * Takes the host as the listener. A context that does not implement AddedProductListner
     * throws, so call this with the activity before any save.
     */
    public void setListner(Context context) {
        if (context instanceof AddedProductListner) {
            mcallback = (AddedProductListner) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as the app going to the background, closes the dialog, so a half-filled
        // form is not kept.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates the layout; the views are looked up in onActivityCreated, which runs after
        // the view exists.
        return inflater.inflate(R.layout.fragment_add_order, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Clears the form and the order so that a later show starts fresh.
        resetViews();
        super.onCancel(dialog);
    }

    private void showProducts() {
        // Create and show the dialog.
        productFragment = ProductFragment.newInstance();
        if (!productFragment.isAdded()) {
            productFragment.show(getChildFragmentManager(), "PRODUCT_ORDER");
        }

    }

    /**
     * Puts the form back to its start values and drops both the product and the order.
     */
    private void resetViews() {

        acProduct.requestFocus();
        acProduct.setError(null);
        etQta.setText("1");
        acProduct.setText("");
        // The product goes null before the price box is set, so the price watcher does not write
        // 0.00 into the last product.
        product = null;
        etQtaUnit.setText("");
        etCase.setText("");
        etDiscount.setText("0");
        etDiscountPercentage.setText("0");
        etFree.setText("0");
        etPrice.setText("0.00");
        // A null order means the next save or scan creates a new line, even right after editing
        // one.
        order = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        btnSave = (Button) getView().findViewById(R.id.btnSave);
        ivProducts = (ImageView) getView().findViewById(R.id.ivProducts);
        ivCamera = (ImageView) getView().findViewById(R.id.ivCamera);
        acProduct = (AutoCompleteTextView) getView().findViewById(R.id.acProduct);
        etFree = (EditText) getView().findViewById(R.id.etFree);
        etPrice = (EditText) getView().findViewById(R.id.etPrice);
        etQta = (EditText) getView().findViewById(R.id.etQta);
        etOrderId = (EditText) getView().findViewById(R.id.etOrderId);
        etPrice = (EditText) getView().findViewById(R.id.etPrice);
        etQtaUnit = (EditText) getView().findViewById(R.id.etQtaUnit);
        btnPlus = (Button) getView().findViewById(R.id.btnPlus);
        btnMinus = (Button) getView().findViewById(R.id.btnMinus);
        etCase = (EditText) getView().findViewById(R.id.etCase);
        etDiscount = (EditText) getView().findViewById(R.id.etDiscount);
        etDiscountPercentage = (EditText) getView().findViewById(R.id.etDiscountPercentage);
        radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup);
        tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        llPrice = (LinearLayout) getView().findViewById(R.id.llPrice);
        llMain = (LinearLayout) getView().findViewById(R.id.llMain);
        llScan = (LinearLayout) getView().findViewById(R.id.llScan);
        tilCase = (TextInputLayout) getView().findViewById(R.id.tilCase);
        tilFree = (TextInputLayout) getView().findViewById(R.id.tilFree);
        tilDiscount = (TextInputLayout) getView().findViewById(R.id.tilDiscount);
        tilDiscountPercentage= (TextInputLayout) getView().findViewById(R.id.tilDiscountPercentage);

        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));

        // The quantity, free and case boxes share one digit limit, while the discount, percentage
        // and price boxes get a larger first count.
        etQta.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        etFree.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        etCase.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});
        etDiscount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
        etDiscountPercentage.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});
        etPrice.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        // Both values come from the arguments; a missing Bundle throws a NullPointerException
        // here.
        customer = (Customer) getArguments().getSerializable("customer");
        order = (POrder) getArguments().getSerializable("order");

        // Each settings flag shows or hides one input. A hidden box keeps its reset value, so free
        // stays 0 and the discounts stay 0.
        if (Setting.isEnabled("settings.free_order")) {
            etFree.setVisibility(View.VISIBLE);
            tilFree.setVisibility(View.VISIBLE);
        } else {
            tilFree.setVisibility(View.GONE);
            etFree.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.editable_price")) {
            llPrice.setVisibility(View.VISIBLE);
        } else {
            llPrice.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.product_category")) {
            ivProducts.setVisibility(View.VISIBLE);
        } else {
            ivProducts.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.case_management")) {
            tilCase.setVisibility(View.VISIBLE);
            etCase.setVisibility(View.VISIBLE);
        } else {
            tilCase.setVisibility(View.GONE);
            etCase.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.order_discount_percentage")){
            tilDiscountPercentage.setVisibility(View.VISIBLE);
        } else {
            tilDiscountPercentage.setVisibility(View.GONE);
        }

        if (Setting.isEnabled("settings.order_discount")) {
            tilDiscount.setVisibility(View.VISIBLE);
        } else {
            tilDiscount.setVisibility(View.GONE);
        }

        // In tracking mode each line is one serial, so the quantity is fixed at 1, the type choice
        // is hidden, and the scan panel replaces the main form. Scanning starts at once.
        if (Setting.isEnabled("settings.product_tracking")) {
            etQta.setText("1");
            etQta.setEnabled(false);
            btnMinus.setEnabled(false);
            btnPlus.setEnabled(false);
            radioGroup.setVisibility(View.GONE);

            llScan.setVisibility(View.VISIBLE);
            llMain.setVisibility(View.GONE);

            barcodeScannerView = (CompoundBarcodeView) getView().findViewById(R.id.zxing_barcode_scanner);
            // The scanner view and the beep player exist only in this branch.
            mPlayer = MediaPlayer.create(getActivity(), R.raw.beep_scan);

            barcodeScannerView.setStatusText("");

            barcodeScannerView.resume();
            triggerScan(barcodeScannerView);
        } else {
            llScan.setVisibility(View.GONE);
            llMain.setVisibility(View.VISIBLE);
        }

        // Sets the order type and colours the save button to match. Any other id falls back to
        // normal.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioExchange:
                        orde_type_id = 2;
                        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.exchange));
                        break;
                    case R.id.radioFree:
                        orde_type_id = 4;
                        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.free));
                        break;
                    case R.id.radioNormal:
                        orde_type_id = 1;
                        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.normal));
                        break;
                    case R.id.radioReturn:
                        orde_type_id = 3;
                        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.return_order));
                        break;
                    default:
                        orde_type_id = 1;
                        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.normal));
                        break;
                }
            }
        });

        // Loaded when the activity is created and appended to the adapter's list.
        products.addAll(Product.load(getActivity()));
        autocompleteCustomArrayAdapter = new AutocompleteCustomArrayAdapter(getActivity(),
                R.layout.row_product_autocomplete, products);

        acProduct.setAdapter(autocompleteCustomArrayAdapter);
        // Suggestions appear after two typed characters, and the drop-down is limited to 600
        // pixels.
        acProduct.setThreshold(2);
        acProduct.setDropDownHeight(600);
        acProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                    long arg3) {
                // A pick sets both the field and the form through setProduct.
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
                    // Leaving the box without a picked product clears the typed text, so free text
                    // is never left standing for a product.
                    if (product == null) {
                        acProduct.setText("");
                    }
                }
            }
        });
        acProduct.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Emptying the box drops the product, so isValidated and the case watcher see no
                // product.
                if (acProduct.getText().toString().isEmpty()) {
                    product = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
                // The box holds the unit price; an emptied box leaves the product's price as it is.
                if (!etPrice.getText().toString().isEmpty()) {
                    // Writes into the shared Product object. Save reads the single price from it,
                    // and the listener receives it.
                    if (product != null) {
                        product.setUnitPrice(etPrice.getText().toString());
                    }
                }
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps the quantity at 1 or more: empty text becomes 1, values above 1 drop by
                // one, and anything else becomes 1. For example, 3 gives 2 and 1 stays 1.
                if (etQta.getText().toString().isEmpty()) {
                    etQta.setText("1");
                } else {
                    BigDecimal qta = new BigDecimal(etQta.getText().toString());
                    if (qta.compareTo(new BigDecimal(1)) > 0) {
                        etQta.setText(String.valueOf(qta.subtract(new BigDecimal(1))));
                    } else {
                        etQta.setText("1");
                    }
                }


            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (etQta.getText().toString().isEmpty()) {
                    etQta.setText("1");
                } else {
                    // BigDecimal addition keeps the scale, so 1.50 becomes 2.50.
                    BigDecimal qta = new BigDecimal(etQta.getText().toString());
                    etQta.setText(String.valueOf(qta.add(new BigDecimal(1))));
                }


            }
        });

        etDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An emptied discount becomes 0.00 when the box loses focus, so save can parse
                    // it.
                    if (etDiscount.getText().toString().isEmpty()) {
                        etDiscount.setText("0.00");
                    }
                }
            }
        });

        etDiscountPercentage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    // An empty percentage, or one above 100, is refused and set back to 0.
                    if (etDiscountPercentage.getText().toString().isEmpty()
                            || Double.parseDouble(etDiscountPercentage.getText().toString())>100){
                        tilDiscountPercentage.setError(getString(R.string.not_valid));
                        etDiscountPercentage.setText("0");
                    }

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

                if (!etCase.getText().toString().isEmpty()) {

                    if (product != null) {
                        // The number of cases is multiplied by the product's per-unit count to
                        // give the quantity. For example, 2 cases at 12 per unit put 24 in the
                        // quantity box.
                        BigDecimal qty = new BigDecimal(etCase.getText().toString()).multiply(new BigDecimal(product.getQtaPerUnit()));
                        etQta.setText(String.valueOf(qty));
                    } else {
                        // Without a product, the case count is reset and the product box is
                        // flagged.
                        etCase.setText("0");
                        acProduct.setError(getString(R.string.required_field));
                    }
                }
            }
        });

        // The order id and unit name boxes are for display only.
        etOrderId.setEnabled(false);
        etQtaUnit.setEnabled(false);

        etOrderId.setText("");

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the line only after isValidated, so the product is non-null and the
                // quantity is a non-zero number here.
                if (isValidated()) {
                    if (order == null) {
                        order = new POrder(product);
                        order.setOrderId(UUID.randomUUID().toString());
                    }

                    order.setCustomerId(customer.getCustomerId());
                    order.setOrderAt(Constants.dateFormatMySQL.format(new Date()));
                    order.setOrderTypeId(orde_type_id);

                    // The quantity may hold decimals, as the field's filter, the plus button and
                    // the case conversion allow.
                    final BigDecimal qta = new BigDecimal(etQta.getText().toString());

                    // For the discount, the last enabled flag wins. With quantity discount the box
                    // holds a per-unit amount that is multiplied by the quantity, so quantity 3
                    // and 2.50 give 7.50; otherwise the box is stored as typed. Order discount
                    // then writes the box as typed again, and percentage, when on, replaces it
                    // with the percentage text.
                    if (Setting.isEnabled("settings.quantity_discount")) {
                        BigDecimal unit_discount = new BigDecimal(etDiscount.getText().toString());
                        BigDecimal discount_total = qta.multiply(unit_discount);
                        order.setDiscount(String.valueOf(discount_total));
                    } else {
                        order.setDiscount(etDiscount.getText().toString());
                    }

                    if (Setting.isEnabled("settings.order_discount")) {
                        order.setDiscount(etDiscount.getText().toString());
                    }

                    if (Setting.isEnabled("settings.order_discount_percentage")) {
                        order.setDiscount(etDiscountPercentage.getText().toString());
                    }

                    // The prices come from the product, so a unit price edited in the price box
                    // has already reached here through its watcher.
                    order.setProductId(product.getProductId());
                    order.setCasePrice(product.getPrice());
                    order.setSinglePrice(product.getUnitPrice());
                    order.setSent(0);

                    try {
                        // The free count must be a whole number. Empty text, or decimal text such
                        // as 1.5, fails parsing and is stored as 0.
                        int free = Integer.parseInt(etFree.getText().toString());
                        order.setFree(free);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        order.setFree(0);
                    }

                    // When prices are editable, a non-empty price box overrides the single price.
                    if (Setting.isEnabled("settings.editable_price")) {
                        if (!etPrice.getText().toString().isEmpty()) {
                            order.setSinglePrice(etPrice.getText().toString());
                        }
                    }

                    // The quantity is stored as the text parsed above.
                    order.setQty(String.valueOf(qta));

                    // With no listener, the line is built but not passed on.
                    if (mcallback != null) {
                        mcallback.onProductAdded(order, product);
                    }

                    // Clears the form and the order so that the next save starts a new line.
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
     * Fills the form from a chosen product and moves focus to the next input. Setting the price
     * box runs its watcher, which writes the same price back into the product field.
     */
    private void setProduct(Product product) {
        acProduct.setText(product.getName());
        etPrice.setText(product.getUnitPrice());
        etQtaUnit.setText(product.getUnitName());

        // Emptying the case box leaves the quantity as it is, since the case watcher ignores empty
        // text.
        etCase.selectAll();
        etCase.setText("");
        etCase.requestFocus();

        // The case field keeps focus only when cases are managed without quantity discount
        if (Setting.isEnabled("settings.quantity_discount") || !Setting.isEnabled("settings.case_management")) {
            etQta.requestFocus();
        }

        // When percentage discount is on, its focus request wins over both earlier ones.
        if (Setting.isEnabled("settings.order_discount_percentage")){
            etDiscountPercentage.requestFocus();
        }
    }

    /**
     * Checks in order and stops at the first failure in each branch: first the product text, then
     * a non-zero quantity, then that a product was actually picked. For example, typed text with
     * quantity 1 but no pick fails on the last check.
     */
    public boolean isValidated() {

        boolean valid = true;

        if (acProduct.getText().toString().isEmpty()) {
            acProduct.setError(getString(R.string.select_product));
            valid = false;
        } else {

            if (etQta.getText().toString().isEmpty() || new BigDecimal(etQta.getText().toString()).signum() == 0) {
                etQta.setError(getString(R.string.not_valid));
                valid = false;
            } else {
                if (product == null) {
                    acProduct.setError(getString(R.string.select_product));
                    valid = false;
                }
            }
        }
        return valid;

    }

    @Override
    public void onResume() {

        // Widens the dialog window to the full screen width, with its height fitted to the
        // content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();

        // In edit mode, the product, type, free, price and case inputs are hidden or locked, and
        // the form is filled from the line; the quantity and discount boxes are left as they are.
        if (order != null) {
            ivProducts.setVisibility(View.GONE);
            tilFree.setVisibility(View.GONE);
            etFree.setVisibility(View.GONE);
            etPrice.setVisibility(View.GONE);
            acProduct.setEnabled(false);
            radioGroup.setVisibility(View.GONE);
            tilCase.setVisibility(View.GONE);
            etCase.setVisibility(View.GONE);


            orde_type_id = order.getOrderTypeId();

            etFree.setText(String.valueOf(order.getFree()));

            etQta.setText(order.getQty());
            // The product is reloaded by id, attached to the order and set as the form's product,
            // so save passes validation.
            product = Product.load(order.getProductId());

            order.setProduct(product);

            acProduct.setText(product.getName());
            acProduct.dismissDropDown();
            etPrice.setText(order.getSinglePrice());
            etQtaUnit.setText(product.getUnitName());

            if (Setting.isEnabled("settings.quantity_discount")) {
                etDiscount.setVisibility(View.VISIBLE);
                BigDecimal total_discount = new BigDecimal(order.getDiscount());
                // Reverses the per-unit multiplication done at save: the stored total is divided
                // by the quantity, keeping the total's scale and rounding up. For example "10.00"
                // over "3" shows 3.34.
                etDiscount.setText(String.valueOf(total_discount.divide(new BigDecimal(order.getQty()), BigDecimal.ROUND_CEILING)));
            } else {
                etDiscount.setText(order.getDiscount());
            }
            etDiscountPercentage.setText(order.getDiscountPercentage());


        } else {
            // In new-line mode the form resets and the first radio button is checked, which fires
            // the type listener for that button.
            resetViews();

            orde_type_id = 1;
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Only the customer is saved, not the order or the form, and onPause dismisses the dialog
        // anyway.
        savedInstanceState.putSerializable("customer", customer);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the customer over the one read from the arguments.
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
    }
}
