/*
 * Shows an order's subtotal, quantities and total in a dialog, and lets the user enter a discount.
 * Depending on two settings, the discount is a fixed amount, the customer's stored percentage, or
 * an order-level percentage. Text watchers on the discount fields call calculateTotal on each
 * edit, which writes the discount and total back into the OrderDetail held in arguments and saved
 * state. Save asks for confirmation, stores the order locally as unsent, and, on a fast
 * connection, posts every unsent order and marks them sent on success. The success alert returns
 * the order and customer to the host activity and finishes it.
 */
package lk.appslanka.kanidistribution.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.interfaces.AddedProductListner;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.ClsNetworkUtils;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinishOrderFragment extends DialogFragment {
    /**
     * Set only through setListner.
     */
    private AddedProductListner mcallback;
    private EditText etDiscount, etDiscountPercentage;
    private Button btnSave;
    private TextView tvSubTotal, tvDiscount, tvTotal, tvSingleQty, tvTotalQty, tvCaseQty;
    /**
     * Read from the arguments and mutated by calculateTotal; this edited copy is what gets saved,
     * posted and returned.
     */
    OrderDetail orderDetail;
    /**
     * Holds the alert currently on screen; showAnimation dismisses it before showing a new one.
     */
    private SweetAlertDialog sweetAlertDialog;
    /**
     * The fragment newInstance built last; it is cleared in onDismiss.
     */
    private static FinishOrderFragment instance;

    /**
     * The caller must pass a context that implements AddedProductListner, or a RuntimeException is
     * thrown.
     */
    public void setListner(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof AddedProductListner) {
            mcallback = (AddedProductListner) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private ApiService service;
    TokenManager tokenManager;
    private Customer customer;
    private TextInputLayout tinDiscount;
    private TextInputLayout tilDiscountPercentage;

    public static FinishOrderFragment newInstance(OrderDetail orderDetail, Customer customer) {
        // A new fragment every call, so a dialog being shown never has its arguments replaced.
        instance = new FinishOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("order_detail", orderDetail);
        bundle.putSerializable("customer", customer);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog, which in turn runs onDismiss and clears the static
        // instance.
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        instance = null;
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment places the view in its own dialog
        // window.
        View v = inflater.inflate(R.layout.fragment_finish_order, container, false);
        return v;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btnSave = (Button) getView().findViewById(R.id.btnSave);
        tvSubTotal = (TextView) getView().findViewById(R.id.tvSubtotal);
        tvDiscount = (TextView) getView().findViewById(R.id.tvDiscount);
        tvTotal = (TextView) getView().findViewById(R.id.tvTotal);
        tvSingleQty = (TextView) getView().findViewById(R.id.tvSingleQty);
        tvTotalQty = (TextView) getView().findViewById(R.id.tvTotalQty);
        tvCaseQty = (TextView) getView().findViewById(R.id.tvCaseQty);
        tinDiscount = (TextInputLayout) getView().findViewById(R.id.tinDiscount);
        etDiscountPercentage = (EditText) getView().findViewById(R.id.etDiscountPercentage);
        tilDiscountPercentage = (TextInputLayout) getView().findViewById(R.id.tilDiscountPercentage);
        orderDetail = (OrderDetail) getArguments().getSerializable("order_detail");
        customer = (Customer) getArguments().getSerializable("customer");
        // Saved state overrides the arguments, so discount and total edits made before recreation
        // are kept.
        if (savedInstanceState != null) {
            orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
        etDiscount = (EditText) getView().findViewById(R.id.etDiscount);
        // This text is set before the watchers are added below, so it does not trigger
        // calculateTotal.
        etDiscount.setText(orderDetail.getDiscount());
        etDiscount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});
        etDiscountPercentage.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        // Requests made by this service carry the stored token, as built by
        // RetrofitBuilder.createServiceWithAuth.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        tvTotal.setText(orderDetail.getTotal());
        tvSubTotal.setText(orderDetail.getSubTotal());
        tvTotalQty.setText(orderDetail.getQty());
        tvCaseQty.setText(orderDetail.getCaseQty());
        tvSingleQty.setText(orderDetail.getSingleQty());
        // The amount field is shown unless customer discounts are off, and the percentage setting
        // overrides this. With both settings on, only the percentage field is visible. The helper
        // text appears only for a customer discount other than "0.00".
        tinDiscount.setVisibility(View.VISIBLE);
        if (Setting.isEnabled("settings.customer_discount")) {
            if (customer.getDiscount() != null && !customer.getDiscount().equals("0.00")) {
                tinDiscount.setHelperText(getString(R.string.customer_has_discount) + " " + customer.getDiscount() + "%");
                tinDiscount.setVisibility(View.VISIBLE);
            }
        } else {
            tinDiscount.setVisibility(View.GONE);
        }
        if (Setting.isEnabled("settings.order_detail_discount_percentage")) {
            tilDiscountPercentage.setVisibility(View.VISIBLE);
            tinDiscount.setVisibility(View.GONE);
        } else {
            tilDiscountPercentage.setVisibility(View.GONE);
        }
        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the amount resets the stored discount to "0.00" before recalculating.
                // calculateTotal changes this field's values only when customer discounts are
                // enabled.
                if (!etDiscount.getText().toString().isEmpty()) {
                    calculateTotal();

                } else {
                    tvDiscount.setText("0.00");
                    orderDetail.setDiscount("0.00");
                    calculateTotal();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etDiscountPercentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When cleared, the discount is zeroed here. afterTextChanged then writes "0",
                // which fires this method again with a non-empty value. The field therefore never
                // stays empty, and calculateTotal always gets parseable text.
                if (!etDiscountPercentage.getText().toString().isEmpty()) {
                    calculateTotal();
                } else {
                    orderDetail.setDiscount("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etDiscountPercentage.getText().toString().isEmpty()) {
                    etDiscountPercentage.setText("0");
                    calculateTotal();
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull @NotNull Bundle bundle) {
        // The mutated orderDetail is stored, not the original argument, so onActivityCreated and
        // onViewStateRestored get the edited values back.
        bundle.putSerializable("order_detail", orderDetail);
        bundle.putSerializable("customer", customer);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }

    }

    private void calculateTotal() {

        // Zero is kept when the amount field is empty, leaving the total equal to the subtotal.
        BigDecimal totalDiscount = new BigDecimal(0.00);
        if (Setting.isEnabled("settings.customer_discount")) {
            if (customer.getDiscount() != null && !customer.getDiscount().equals("0.00")) {
                // Customer discount is a percentage of the subtotal. The text is set only when it
                // differs, because setting it calls this method again through the field's watcher.
                if (!customer.getDiscount().equals(etDiscount.getText().toString())) {
                    etDiscount.setText(customer.getDiscount());
                }
                if (!etDiscount.getText().toString().isEmpty()) {
                    // Scale comes from the product of percentage and subtotal. For example, 5.00
                    // of 1234.50 gives 6172.5000, divided by 100 to 61.7250, for a total of
                    // 1172.7750.
                    totalDiscount = new BigDecimal(etDiscount.getText().toString()).multiply(new BigDecimal(orderDetail.getSubTotal())).divide(new BigDecimal(100), RoundingMode.CEILING);
                }
            } else {
                if (!etDiscount.getText().toString().isEmpty()) {
                    // Without a customer percentage, the field is an absolute amount: 50 off a
                    // subtotal of 1234.50 leaves 1184.50.
                    totalDiscount = new BigDecimal(etDiscount.getText().toString());
                }
            }
            orderDetail.setDiscount(String.valueOf(totalDiscount));
            tvDiscount.setText(orderDetail.getDiscount());
            // Rebuilt from the subtotal, since the watchers call this on every keystroke.
            tvTotal.setText(String.valueOf(new BigDecimal(orderDetail.getSubTotal()).subtract(totalDiscount)));
            orderDetail.setTotal(String.valueOf(new BigDecimal(orderDetail.getSubTotal()).subtract(totalDiscount)));
        }
        // This branch runs after the customer branch, so with both settings on, its discount and
        // total overwrite the ones above.
        if (Setting.isEnabled("settings.order_detail_discount_percentage")) {
            String value = etDiscountPercentage.getText() == null ? "0" : etDiscountPercentage.getText().toString();
            // afterTextChanged keeps the field at least "0", so parsing here does not meet empty
            // text.
            BigDecimal discountPercentage = new BigDecimal(value);

            // A hundredth of the subtotal is rounded up to two decimals. For example, 10% of
            // 1234.50 gives 12.345, rounded up to 12.35, times 10 = 123.50, leaving a total of
            // 1111.00. The total is rebuilt from the subtotal each time.
            BigDecimal discount = new BigDecimal(orderDetail.getSubTotal())
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING)
                    .multiply(discountPercentage);
            orderDetail.setDiscount(String.valueOf(discount));
            tvDiscount.setText(orderDetail.getDiscount());
            tvTotal.setText(String.valueOf(new BigDecimal(orderDetail.getSubTotal()).subtract(discount)));
            orderDetail.setTotal(String.valueOf(new BigDecimal(orderDetail.getSubTotal()).subtract(discount)));
        }

    }

    /**
     * The order is written locally with sent = 0 before any network call. On a slow or absent
     * connection it stays unsent and is included the next time postAllOrderDetails runs.
     */
    public void save() {
        sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                orderDetail.setSent(0);
                SugarRecord.save(orderDetail);
                if (ClsNetworkUtils.isConnected(getActivity()) && ClsNetworkUtils.isConnectedFast(getActivity())) {
                    postAllOrderDetails();
                } else {
                    showAnimation(getString(R.string.info), getString(R.string.this_order_saved_successfully) + " " + getString(R.string.connection_slow), SweetAlertDialog.SUCCESS_TYPE);
                }
            }
        });
        sweetAlertDialog.setCancelText(getString(R.string.cancel));
        sweetAlertDialog.setTitleText(getString(R.string.save));
        sweetAlertDialog.setContentText(getString(R.string.save_confirmation));
        sweetAlertDialog.show();
    }


    @Override
    public void onResume() {
        // The width is set on every resume, so the dialog fills the screen horizontally and wraps
        // its content vertically.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * Posts every row still marked unsent, not just this order, as one request; each one first
     * gets its lines from getOrders(true). On failure or an unsuccessful response, the rows stay
     * at sent = 0 and are sent again on a later save.
     */
    public void postAllOrderDetails() {
        // The progress alert is replaced by the success or error alert when the response arrives.
        showAnimation(getString(R.string.save), getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        String sql = "SELECT * FROM  order_detail where SENT = ?";
        String[] sqlArgs = {"0"};
        List<OrderDetail> orderDetails = SugarRecord.findWithQuery(OrderDetail.class, sql, sqlArgs);
        for (OrderDetail orderDetail : orderDetails) {
            orderDetail.setOrders(orderDetail.getOrders(true));
        }
        service.postOrderDetails(orderDetails).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NotNull Call<ServerResponse> call, @NotNull Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // The server has them now, so a later save does not post them again.
                    for (OrderDetail posted : orderDetails) {
                        posted.setSent(1);
                        SugarRecord.save(posted);
                    }
                }
                // The dialog is dismissed when the host pauses, so the answer may come after it
                // has left.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.success), getString(R.string.this_order_saved_successfully), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(@NotNull Call<ServerResponse> call, @NotNull Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error), getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Replaces any alert on screen with a non-cancelable one. Only the success type gets a confirm
     * action, which returns RESULT_OK with the edited order and customer and finishes the host
     * activity. Error alerts keep the library's default confirm.
     */
    private void showAnimation(String title, String body, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(getActivity(), type);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    // By the time the alert is confirmed, the fragment may already be detached, so
                    // there may be no activity to finish.
                    if (getActivity() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("result", "OK");
                        intent.putExtra("order_detail", orderDetail);
                        intent.putExtra("customer", customer);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(body);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
}
