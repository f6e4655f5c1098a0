/*
 * A dialog that edits the rate of one discount row. The order detail and discount come from the
 * arguments, or from saved state after recreation. It shows case, single and total quantities.
 * Each change to the rate recomputes total = cases × rate and writes the rate and total onto the
 * discount, and Save passes that discount to the listener given to setListner. postAllOrderDetails
 * uploads every unsent order detail, together with its orders and discounts, and reports the
 * outcome in SweetAlert dialogs.
 */
package lk.appslanka.kanidistribution.order.discount;

import android.app.Activity;
import android.app.DialogFragment;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscountFragment extends DialogFragment {

    /**
     * The fragment newInstance built last; onDismiss clears it.
     */
    private static DiscountFragment instance = null;
    private Button btnSave;
    private TextView tvSubTotal;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvSingleQty;
    OrderDetail orderDetail;
    private EditText etDiscount;
    private TextView tvTotalQty;
    private TextView tvCaseQty;

    private Discount discount;
    /**
     * The number of whole cases, set once in onActivityCreated. calculateTotal multiplies it by
     * the rate.
     */
    private BigDecimal caseQty;

    private ApiService service;
    TokenManager tokenManager;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Must be set through setListner before the user presses Save, or the Save click throws a
     * NullPointerException.
     */
    private DiscountAddedListner mcallback;
    /**
     * Formats only the total shown on screen. The stored discount total is not formatted.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");


    public static DiscountFragment newInstance(OrderDetail orderDetail, Discount discount) {
        // A new fragment every call, so a dialog being shown never has its arguments replaced.
        instance = new DiscountFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("discount", discount);
        bundle.putSerializable("order_detail", orderDetail);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Takes a Context so the host activity can pass itself in. Throws a RuntimeException when the
     * context does not implement DiscountAddedListner.
     */
    public void setListner(Context context) {
        if (!(context instanceof DiscountAddedListner)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        mcallback = (DiscountAddedListner) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog closes whenever the host pauses, for example when it goes to the background
        // or rotates. A typed rate that was never saved is then not passed back to the activity.
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        instance = null;
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_discount, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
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

        // These are read from the arguments set in newInstance. After recreation, the saved state
        // below overrides them.
        orderDetail = (OrderDetail) getArguments().getSerializable("order_detail");
        discount = (Discount) getArguments().getSerializable("discount");
        if (savedInstanceState != null) {
            orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
            discount = (Discount) savedInstanceState.getSerializable("discount");
        }
        etDiscount = (EditText) getView().findViewById(R.id.etDiscount);
        etDiscount.setText(orderDetail.getDiscount());
        etDiscount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});


        // SharedPreferences initialization
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        //Retrofit initialization
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);


        MathContext m = MathContext.UNLIMITED;
        // Loose units left after whole cases are removed. For example, qty 25 with 12 per unit
        // leaves 1, and any number of cases is allowed. A qtyPerUnit of zero throws.
        BigDecimal singleQty = new BigDecimal(discount.getQty()).remainder(new BigDecimal(discount.getQtyPerUnit()), m);
        // Gives the quantity held in whole cases. For example, 25 − 1 leaves 24.
        BigDecimal caseQty = new BigDecimal(discount.getQty()).subtract(singleQty);
        // The difference is an exact multiple of qtyPerUnit, so divide needs no MathContext. For
        // example, 24 / 12 gives 2.
        this.caseQty = caseQty.divide(new BigDecimal(discount.getQtyPerUnit()));
        tvCaseQty.setText(String.valueOf(this.caseQty));
        tvSingleQty.setText(String.valueOf(singleQty));
        // The total quantity shown comes from the order detail, not from this discount row.
        tvTotalQty.setText(orderDetail.getQty());

        etDiscount.setText("");
        etDiscount.requestFocus();
        // Each edit updates the order's rate, the rate label and the total. An empty field counts
        // as 0.00.
        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!etDiscount.getText().toString().isEmpty()) {
                    // calculateTotal parses this text as a BigDecimal, so it must be a valid
                    // number.
                    orderDetail.setDiscount(etDiscount.getText().toString());
                    tvDiscount.setText(etDiscount.getText().toString());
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


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does nothing while the field is empty. dismissAllowingStateLoss does not
                // throw if the state has already been saved.
                if (!etDiscount.getText().toString().isEmpty()) {
                    dismissAllowingStateLoss();
                    // Passes back the same Discount object that calculateTotal has just updated.
                    mcallback.onAdded(discount);
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Saves the edited order detail and discount so that onActivityCreated can restore them.
        outState.putSerializable("order_detail", orderDetail);
        outState.putSerializable("discount", discount);
        super.onSaveInstanceState(outState);
    }

    public boolean isValidated() {
        return true;
    }

    private void calculateTotal() {
        // The rate is read back from orderDetail, where onTextChanged has just stored it. For
        // example, 2 cases at "7.25" give 14.50, and at "7" they show "14.00" but store "14".
        BigDecimal total = caseQty.multiply(new BigDecimal(orderDetail.getDiscount()));
        tvTotal.setText(decimalFormat.format(total));
        // The raw field text is stored, so an empty field stores "" even though the total was
        // computed with 0.00.
        discount.setDiscount(etDiscount.getText().toString());
        discount.setDiscountTotal(String.valueOf(total));
    }


    @Override
    public void onResume() {
        // The window exists only once the dialog has been created, so the full-width layout is set
        // here.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }


    public void postAllOrderDetails() {
        // This progress dialog is replaced by the result dialog when the callback runs.
        showAnimation(getString(R.string.save), getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);

        // Selects every order detail not yet sent, including those marked by
        // DiscountActivity.save.
        List<OrderDetail> orderDetails = SugarRecord.findWithQuery(OrderDetail.class, "SELECT * FROM  order_detail where sent = 0");
        for (OrderDetail orderDetail : orderDetails) {
            // Attaches each order detail's orders and discounts, as returned by getOrders(true)
            // and getDiscounts(true), so they go with it in the posted list.
            orderDetail.setOrders(orderDetail.getOrders(true));
            orderDetail.setDiscounts(orderDetail.getDiscounts(true));
        }

        // Retrofit runs the call asynchronously. A non-2xx reply reaches onResponse with
        // isSuccessful false, and network or conversion errors reach onFailure. The shown code
        // never changes the sent flag.
        service.postOrderDetails(orderDetails).enqueue(new Callback<ServerResponse>() {

            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.success), getString(R.string.this_order_saved_successfully), SweetAlertDialog.SUCCESS_TYPE);

                } else {
                    showAnimation(getString(R.string.error), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation(getString(R.string.error), getString(R.string.issue_saving) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }

        });
    }

    private void showAnimation(String title, String msg, int type) {
        // Any dialog still showing is dismissed first, so the progress dialog is replaced and not
        // stacked under the new one.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(getActivity(), type);
        // Only the success dialog gets this listener. It returns RESULT_OK with "result",
        // "order_detail" and "discount" extras and finishes the host activity.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    Intent intent = new Intent();
                    intent.putExtra("result", "OK");
                    intent.putExtra("order_detail", orderDetail);
                    intent.putExtra("discount", discount);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(msg);
        // The dialog cannot be closed with back or an outside tap, so it leaves only through its
        // button.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

}
