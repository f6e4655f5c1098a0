/*
 * A dialog for adding stock to one Product that is passed in through newInstance. The user can
 * type a number of cases, which is multiplied by the product's per-unit quantity to fill the
 * quantity field, or use the plus and minus buttons to change that quantity directly. After each
 * change, changeStock shows the current stock plus the entered quantity. Save either replaces the
 * product's quantity or adds to it, depending on the checkbox, and passes the product to the host,
 * which must implement ProductAddedListener. One static instance is shared until the dialog is
 * dismissed.
 */
package lk.appslanka.kanidistribution.product;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.math.BigDecimal;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.order.AutocompleteCustomArrayAdapter;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

import org.jetbrains.annotations.NotNull;

public class ProductUpdateFragment extends DialogFragment {

    /**
     * The one dialog that newInstance hands out, which onDismiss sets back to null so that the
     * next call builds a fresh fragment.
     */
    private static ProductUpdateFragment instance;
    private Product  product;
    private EditText etQta,etPrice,etQtaUnit,etStock,etCase;
    private Button btnPlus,btnMinus;
    private Button btnSave;
    private AutoCompleteTextView acProduct;
    private SweetAlertDialog sweetAlertDialog;
    TokenManager tokenManager;
    private TextView tvTitle;
    private AutocompleteCustomArrayAdapter autocompleteCustomArrayAdapter;
    private CheckBox cbNewStock;
    private ProductAddedListener mcallback;
    /**
     * The quantity last computed from the case field (cases × per-unit quantity).
     */
    private BigDecimal qty = new BigDecimal(0);
    /**
     * While a dialog is still showing, a second call returns the same object with its arguments
     * replaced by the new product.
     */
    public static ProductUpdateFragment newInstance(Product product) {
        if(instance == null)
            instance = new ProductUpdateFragment();

        Bundle args = new Bundle();
        args.putSerializable("product",product);
        instance.setArguments(args);
        return instance;
    }
    public ProductUpdateFragment() {
        // Required empty public constructor
    }
    /**
     * Called from onActivityCreated with the host context; a host that does not implement
     * ProductAddedListener gets a RuntimeException.
     */
    public void setListner(Context context){
        if (context instanceof ProductUpdateFragment.ProductAddedListener) {
            mcallback = (ProductUpdateFragment.ProductAddedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog on pause also runs onDismiss, so a later newInstance starts from a
        // new fragment.
        dismiss();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        instance = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        outState.putSerializable("product",product);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_product_update, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // Widens the dialog window to the full screen width; this is done here because getDialog()
        // has a window by the time onResume runs.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getQta and getQtaPerUnit are used below as numeric strings parsed by BigDecimal, so a
        // non-numeric value throws NumberFormatException when it is used.
        product = (Product)getArguments().getSerializable("product");

        btnSave = getView().findViewById(R.id.btnSave);
        acProduct = getView().findViewById(R.id.acProduct);
        etQta = getView().findViewById(R.id.etQta);
        etPrice = getView().findViewById(R.id.etPrice);
        etQtaUnit = getView().findViewById(R.id.etQtaUnit);
        etStock = getView().findViewById(R.id.etStock);
        btnPlus = getView().findViewById(R.id.btnPlus);
        btnMinus = getView().findViewById(R.id.btnMinus);
        etCase = getView().findViewById(R.id.etCase);
        tvTitle = getView().findViewById(R.id.tvTitle);
        cbNewStock = getView().findViewById(R.id.cbNewStock);

        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));

        // Must run before any button can be clicked, because Save calls mcallback.
        setListner(getContext());

        etQta.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3,2) });
        etCase.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3,2) });
        etStock.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5,2) });


        // Focus starts on the case count, since entering cases fills the quantity field.
        etCase.requestFocus();

        // The stock field starts at the product's current quantity; changeStock later overwrites
        // it with a preview.
        etStock.setText(product.getQta());
        acProduct.setText(product.getName());

        etQta.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Select-all is turned on once the field gains focus, so a later tap and type
                    // replaces the quantity instead of adding to it.
                    etQta.setSelectAllOnFocus(true);
                }
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etQta.getText().toString().isEmpty()){
                    BigDecimal quantity =  new BigDecimal(etQta.getText().toString());
                    // A quantity above 1 drops by one (3 becomes 2, 2.5 becomes 1.5); anything 1
                    // or below, or an empty field, is set to 1.
                    if(quantity.compareTo(new BigDecimal(1)) > 0) {
                        etQta.setText(String.valueOf(quantity.subtract(new BigDecimal(1))));
                    }
                    else {
                        etQta.setText("1");
                    }
                }
                else {
                    etQta.setText("1");
                }
                changeStock();
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etQta.getText().toString().isEmpty()){
                    BigDecimal quantity =  new BigDecimal(etQta.getText().toString());
                    // Adds one to the quantity, e.g. 2.5 becomes 3.5; an empty field becomes 1.
                    etQta.setText(String.valueOf(quantity.add(new BigDecimal(1))));
                }
                else {
                    etQta.setText("1");
                }
                changeStock();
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
                // Clearing the case field leaves the quantity and the preview as they are.
                if(!etCase.getText().toString().isEmpty()){
                    if(product != null){
                        // For example, 2 cases with a per-unit quantity of 12 give 24. Writing to
                        // etQta does not fire this watcher, because the watcher is attached only
                        // to etCase.
                        qty = new BigDecimal(etCase.getText().toString()).multiply(new BigDecimal(product.getQtaPerUnit()));
                        etQta.setText(String.valueOf(qty));
                    }
                    else {
                        // This setText runs inside etCase's own watcher, so afterTextChanged is
                        // called again with "0".
                        etCase.setText("0");
                        acProduct.setError(getString(R.string.required_field));
                    }
                    changeStock();
                }

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the quantity check runs, so the error on an empty
                // field is set on a view that is already closing.
                ProductUpdateFragment.this.dismissAllowingStateLoss();
                if(! etQta.getText().toString().isEmpty()) {
                    // When checked, the entered quantity becomes the new stock. When unchecked, it
                    // is added: stock 10 with 24 entered gives 34, while checked it gives 24.
                    if(cbNewStock.isChecked()){
                        product.setQta(etQta.getText().toString());
                    }else{
                        product.setQta(String.valueOf(new BigDecimal(product.getQta()).add(new BigDecimal(etQta.getText().toString()))));
                    }
                    mcallback.onAdded(product);
                }
                else {
                    etQta.setError(getString(R.string.not_valid));
                }
            }
        });

    }
    /**
     * The preview always adds the quantity to the product's quantity, whatever the checkbox says,
     * and an empty quantity leaves the stock field unchanged.
     */
    private void changeStock(){
        if(!etQta.getText().toString().isEmpty()){
            etStock.setText(String.valueOf(new BigDecimal(product.getQta()).add(new BigDecimal(etQta.getText().toString()))));
        }
    }
    /**
     * The host implements this to receive the product after Save has changed its quantity.
     */
    public interface ProductAddedListener {
        void onAdded(Product product);
    }
}
