/*
 * Shows a dialog that records a return against one order line chosen in SalesReturnActivity. The
 * caller passes the line and its customer as "customer" and "order" arguments. onActivityCreated
 * binds the views, fills in the product, quantity and price from that line, and sets up Save. Save
 * checks that a return amount was entered, builds and stores a new POrder priced from the line,
 * then closes the dialog and asks the host activity to reload. One static instance is shared
 * between calls, and it is cleared when the dialog is cancelled or saved.
 */
package lk.appslanka.kanidistribution.stock.returns;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.order.ProductFragment;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

public class AddReturnFragment extends DialogFragment {
    /**
     * Shared instance handed out by newInstance; resetViews sets it back to null.
     */
    private static AddReturnFragment instance;
    private Button btnSave;
    private Customer customer;
    private ProductFragment productFragment;
    private EditText etPrice;
    private EditText etQty;
    private EditText etReturn;
    TokenManager tokenManager;
    /**
     * The selected line, read from the arguments. It supplies the ids and unit price for the saved
     * return, and resetViews clears it.
     */
    private POrder order;
    private EditText etProduct;
    /**
     * Hands out one shared instance. It is cleared only in resetViews, so repeated calls before a
     * cancel or a save return the same fragment, and callers must check isAdded before showing it.
     */
    public static AddReturnFragment newInstance() {
        if (instance == null) {
            instance = new AddReturnFragment();
        }
        return instance;
    }

    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_add_return, container, false);
    }

    /**
     * A cancel, such as back or a touch outside the dialog, clears the fields and the shared
     * instance before the default cancel handling runs.
     */
    public void onCancel(DialogInterface dialogInterface) {
        resetViews();
        super.onCancel(dialogInterface);
    }

    /**
     * Needs the views bound in onActivityCreated. Once instance is null, the next newInstance call
     * builds a fresh fragment.
     */
    private void resetViews() {
        this.etQty.setText("");
        this.etReturn.setText("");
        this.etPrice.setText("");
        order = null;
        instance = null;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.btnSave = (Button) getView().findViewById(R.id.btnSave);
        this.etPrice = (EditText) getView().findViewById(R.id.etPrice);
        this.etQty = (EditText) getView().findViewById(R.id.etQty);
        this.etReturn = (EditText) getView().findViewById(R.id.etReturn);
        this.etProduct = (EditText) getView().findViewById(R.id.etProduct);
        this.tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        // The return field only accepts text that passes DecimalDigitsInputFilter with the
        // arguments 5 and 2.
        etReturn.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5,2)});

        // The arguments must hold "order", as showRuturnFragment sets them, because the line's
        // product, qty and price are read from it straight away.
        this.customer = (Customer) getArguments().getSerializable("customer");
        this.order = (POrder) getArguments().getSerializable("order");
        etProduct.setText(order.getProduct().getName());
        etQty.setText(order.getQty());
        etPrice.setText(order.getSinglePrice());
        // The error appears only when an empty field gains focus, so it is just a hint; saving is
        // blocked separately by isValidated.
        this.etReturn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && AddReturnFragment.this.etReturn.getText()
                        .toString()
                        .isEmpty()) {
                    AddReturnFragment.this.etReturn.setError(AddReturnFragment.this.getString(R.string.not_valid));
                }
            }
        });
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AddReturnFragment.this.isValidated()) {
                    // The copy takes product, customer and detail ids from the selected line; its
                    // qty and totals come from the entered return amount.
                    POrder order = new POrder();
                    order.setOrderId(UUID.randomUUID().toString());
                    order.setProductId(AddReturnFragment.this.order.getProductId());
                    order.setCustomerId(AddReturnFragment.this.order.getCustomerId());
                    order.setOrderDetailId(AddReturnFragment.this.order.getOrderDetailId());
                    order.setFree(0);
                    // Type 2 is the value the whole-list save also uses, and SalesReturnAdapter
                    // colours it with R.color.exchange.
                    order.setOrderTypeId(2);
                    order.setOrderAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    order.setQty(AddReturnFragment.this.etReturn.getText().toString());
                    order.setDiscount("0.00");
                    order.setSinglePrice(AddReturnFragment.this.order.getSinglePrice());
                    order.setCaseQty("0.00");
                    order.setCasePrice("0.00");
                    order.setSingleQty(AddReturnFragment.this.etReturn.getText().toString());
                    // Unit price times entered amount, for example "12.50" × "3" = 37.50. The
                    // scale is the sum of the two factors' scales, so the result has 2 decimals
                    // here. The same value is used for every total field below.
                    BigDecimal total = new BigDecimal(AddReturnFragment.this.order.getSinglePrice())
                            .multiply(new BigDecimal(AddReturnFragment.this.etReturn.getText().toString()));
                    order.setDiscount("0.00");
                    order.setSubTotal(total.toString());
                    order.setTotal(total.toString());
                    order.setSingleTotalPrice(total.toString());
                    order.setCaseTotalPrice(total.toString());
                    // sent = 0 is the state SalesReturnAdapter's remove action requires before it
                    // will delete the row.
                    order.setSent(0);
                    SugarRecord.save(order);
                    // The shared instance is cleared, so the next return form starts empty.
                    resetViews();
                    // The cast below requires the host to be SalesReturnActivity; load() then
                    // refreshes the list so it shows the new row.
                    AddReturnFragment.this.dismissAllowingStateLoss();
                    ((SalesReturnActivity) AddReturnFragment.this.getActivity()).load();
                }
            }
        });
    }

    /**
     * Only checks that the field is non-empty; the input filter governs which characters can be
     * typed.
     */
    private boolean isValidated() {
        if (this.etReturn.getText()
                .toString()
                .isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT give a full-width dialog with wrapped height.
     */
    public void onResume() {
        getDialog().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * Only the customer is kept in the saved state; the order line comes back through the
     * arguments when the fragment is recreated.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("customer", this.customer);
    }

    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            this.customer = (Customer) bundle.getSerializable("customer");
        }
    }
}
