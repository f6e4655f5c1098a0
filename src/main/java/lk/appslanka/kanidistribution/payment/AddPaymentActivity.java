/*
 * Records a payment from a customer, optionally against one order, entered on this screen. It
 * stores the payment locally through SugarRecord, then runs a chain of network calls. Pay checks
 * the amount and payment type and asks for confirmation. Then save updates the order's paid and
 * balance, writes a Payment with sent = 0 and calls postAllOrderDetails, which posts every unsent
 * order. getOrders then refreshes that order from the server, postPayments posts every unsent
 * payment, and getPayments pulls today's payments. Each step reports through showAnimation, which
 * replaces one shared dialog. The payment type comes from the intent or from a bottom sheet that
 * answers with a sticky PaymentTypeAddedEvent, received while the screen is registered between
 * onStart and onStop.
 */
package lk.appslanka.kanidistribution.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.PaymentType;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.paymentType.PaymentTypeBottomSheetFragment;
import lk.appslanka.kanidistribution.utils.Constants;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;
import lk.appslanka.kanidistribution.utils.event.PaymentCreatedEvent;
import lk.appslanka.kanidistribution.utils.event.PaymentTypeAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPaymentActivity extends BaseActivity {
    private static final String TAG = "PC";
    private TextInputEditText etPaynow, etPaymentFor, etNote;
    private Button btnCancel, btnPay;
    private TextView tvCustomer, tvBalance;
    private Customer customer;
    private User user;
    private TokenManager tokenManager;
    private ApiService service;
    /**
     * Reset to true at the start of each isValid call and cleared by any failing check, so it only
     * holds the result of the latest check.
     */
    private boolean isPaynowValid = true;
    /**
     * The one progress and result dialog owned by showAnimation; each new call dismisses the one
     * still showing before replacing it.
     */
    private SweetAlertDialog sweetAlertDialog;
    private PaymentType paymentType;
    /**
     * Null when the payment is not tied to an order: save then skips the order update, getOrders
     * goes straight to postPayments, and the payment gets no order id.
     */
    private OrderDetail orderDetail;
    /**
     * Amount still owed, shown on screen and used by isValid as the upper limit when
     * settings.close_single_order is enabled; onCreate replaces this zero with the intent's value.
     */
    private BigDecimal balance = new BigDecimal(0.0d);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        setTitle(getString(R.string.add_payment));

        etPaynow = findViewById(R.id.etPaynow);
        etNote = findViewById(R.id.etNote);
        etPaymentFor = findViewById(R.id.etPaymentFor);
        btnCancel = findViewById(R.id.btnCancel);
        btnPay = findViewById(R.id.btnPay);
        tvCustomer = findViewById(R.id.tvCustomer);
        tvBalance = findViewById(R.id.tvBalance);
        // The digit filter restricts what can be typed; isValid still checks for an empty field or
        // a lone "." before any BigDecimal is built from the text.
        etPaynow.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(6, 2)});
        etPaynow.setSelectAllOnFocus(true);
        etPaynow.requestFocus();

        // With no type in the intent the bottom sheet opens at once, and the choice arrives later
        // through onMessageEvent.
        paymentType = (PaymentType) getIntent().getSerializableExtra("payment_type");
        if (paymentType != null) {
            etPaymentFor.setText(paymentType.getName());
        } else {
            showPaymentType();

        }

        customer = (Customer) getIntent().getSerializableExtra("customer");
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order_detail");
        balance = (BigDecimal) getIntent().getSerializableExtra("balance");
        DecimalFormat df = new DecimalFormat("0.00");
        // DecimalFormat("0.00") always shows two decimals, e.g. a balance of 1500 is shown as
        // "1500.00 LKR".
        tvBalance.setText(df.format(balance) + " LKR");
        user = User.getRoleOfUser(this);
        // Tokens kept in the "prefs" shared preferences back the authenticated Retrofit service
        // used by every network step below.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        tvCustomer.setText(customer.getName());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(AddPaymentActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(AddPaymentActivity.this.getString(R.string.exit))
                        .setContentText(AddPaymentActivity.this.getString(R.string.are_you_sure_exit))
                        .setConfirmText(AddPaymentActivity.this.getString(R.string.dialog_ok))
                        .setCancelText(AddPaymentActivity.this.getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                AddPaymentActivity.this.finish();
                            }
                        }).show();
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid also reacts on its own, marking the field with an error or opening the
                // type picker, before this warning dialog appears.
                if (isValid()) {
                    new SweetAlertDialog(AddPaymentActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setCustomImage(R.drawable.save)
                            .setTitleText(AddPaymentActivity.this.getString(R.string.payment) + " -  " + etPaynow.getText().toString() + " LKR  ")
                            .setContentText(AddPaymentActivity.this.getString(R.string.payment_confirmation))
                            .setConfirmText(AddPaymentActivity.this.getString(R.string.confirm))
                            .setCancelText(AddPaymentActivity.this.getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // This runs only after confirmation, and creates the new
                                    // Payment row with a fresh id.
                                    save();
                                }
                            }).show();
                } else {
                    new SweetAlertDialog(AddPaymentActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(AddPaymentActivity.this.getString(R.string.amount_is_not_valid))
                            .setContentText(AddPaymentActivity.this.getString(R.string.enter_valid_amount))
                            .setConfirmText(AddPaymentActivity.this.getString(R.string.dialog_ok))
                            .setCancelText(AddPaymentActivity.this.getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // Clearing the field lets the user type a fresh amount after
                                    // dismissing the warning.
                                    etPaynow.setText("");

                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Reads back the objects onSaveInstanceState stored under the same keys as the intent extras;
     * this runs after onCreate, so these values overwrite what onCreate took from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.customer = (Customer) savedInstanceState.getSerializable("customer");
            this.paymentType = (PaymentType) savedInstanceState.getSerializable("payment_type");
            this.orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
            this.balance = (BigDecimal) savedInstanceState.getSerializable("balance");

        }
    }

    /**
     * Keeps the chosen payment type, customer, order and balance across recreation, so a type
     * picked from the bottom sheet is not lost.
     */
    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", customer);
        outState.putSerializable("payment_type", paymentType);
        outState.putSerializable("order_detail", orderDetail);
        outState.putSerializable("balance", balance);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscriber is sticky, registering here also delivers a PaymentTypeAddedEvent
        // that was posted before registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removing the sticky event after use keeps it from being applied again at the next
     * registration.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(PaymentTypeAddedEvent paymentTypeAddedEvent) {
        paymentType = paymentTypeAddedEvent.paymentType;
        etPaymentFor.setText(paymentType.getName());
        EventBus.getDefault().removeStickyEvent(paymentTypeAddedEvent);
    }

    private void save() {
        // One screen stores one payment. After a failed upload it stays stored with sent = 0 for
        // the next upload, so Pay is not offered again to store it twice.
        btnPay.setEnabled(false);
        // One timestamp serves createdAt, updatedAt and paymentAt; Locale.ENGLISH keeps the digits
        // ASCII whatever the device language.
        String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        // Paid is kept as text and summed as BigDecimal: e.g. paid "300.00" plus an entry of 200
        // gives 500.00, and a total of 1200.00 then leaves a balance of 700.00. sent = 0 queues
        // the order for postAllOrderDetails.
        if (orderDetail != null) {
            BigDecimal paid;
            // A null paid means nothing has been paid yet, so the entered amount becomes the whole
            // paid figure.
            if (orderDetail.getPaid() == null) {
                paid = new BigDecimal(this.etPaynow.getText().toString());

            } else {
                paid = new BigDecimal(orderDetail.getPaid()).add(new BigDecimal(this.etPaynow.getText().toString()));
            }
            BigDecimal total = new BigDecimal(this.orderDetail.getTotal());
            orderDetail.setPaid(String.valueOf(paid));
            orderDetail.setBalance(String.valueOf(total.subtract(paid)));
            this.orderDetail.setSent(0);
            SugarRecord.save(this.orderDetail);
        }


        Payment payment = new Payment();
        // A random UUID gives each payment its own id on the device, before any server call.
        payment.setPaymentId(UUID.randomUUID().toString());
        payment.setAmount(this.etPaynow.getText().toString());
        payment.setCreatedAt(createdAt);
        payment.setUpdatedAt(createdAt);
        payment.setPaymentAt(createdAt);
        payment.setCustomerId(customer.getCustomerId());
        payment.setPaymentTypeId(paymentType.getPaymentTypeId());
        payment.setNote(etNote.getText().toString());
        // The order id is attached only when close_single_order is on and an order was passed;
        // otherwise only the customer links the payment.
        if (Setting.isEnabled("settings.close_single_order")) {
            if (this.orderDetail != null) {
                payment.setOrderDetailId(this.orderDetail.getOrderDetailId());
            }
        }
        payment.setReceivedBy(user.getUserId());
        payment.setDeletedBy(null);
        payment.setCreatedBy(user.getUserId());
        payment.setUpdatedBy(user.getUserId());
        // sent = 0 puts this row in the set that postPayments selects with its query.
        payment.setSent(0);
        SugarRecord.save(payment);
        // The payment is saved locally before any network call, so it survives a failed upload.
        postAllOrderDetails();
    }

    /**
     * Uploads every order with sent = 0, not only the one just edited, so orders left from earlier
     * failures go too. Before sending, each order gets its orders and discounts attached through
     * getOrders(true) and getDiscounts(true), so the request carries them.
     */
    public void postAllOrderDetails() {
        showAnimation(getString(R.string.saving) + " orders", SweetAlertDialog.PROGRESS_TYPE);
        List<OrderDetail> orderDetails = SugarRecord.findWithQuery(OrderDetail.class, "SELECT * FROM  order_detail where sent = 0");
        for (OrderDetail orderDetail : orderDetails) {
            orderDetail.setOrders(orderDetail.getOrders(true));
            orderDetail.setDiscounts(orderDetail.getDiscounts(true));
        }
        // The chain goes on only after a successful response; an error shows an ERROR_TYPE dialog
        // with no confirm handler, which leaves the screen open with the payment stored.
        service.postOrderDetails(orderDetails).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    getOrders();
                } else {
                    showAnimation("Error " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }

            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation("Error " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * With an order, the server's copies of that customer's order are fetched and saved over the
     * local rows before payments are posted; with no order it goes straight to postPayments.
     */
    private void getOrders() {

        if (orderDetail != null) {
            service.getAllOrderDetails(customer.getCustomerId(), orderDetail.getOrderDetailId()).enqueue(new Callback<List<OrderDetail>>() {
                @Override
                public void onResponse(Call<List<OrderDetail>> call, Response<List<OrderDetail>> response) {
                    if (response.isSuccessful()) {
                        List<OrderDetail> orderDetails = response.body();
                        if (orderDetails != null && !orderDetails.isEmpty()) {
                            SugarRecord.saveInTx(orderDetails);
                        }
                        postPayments();
                    } else {
                        // This failure uses SUCCESS_TYPE, so confirming it still finishes
                        // with RESULT_OK. The payment stays stored locally with sent = 0.
                        showAnimation("Failure " + response.message(), SweetAlertDialog.SUCCESS_TYPE);
                    }
                }

                @Override
                public void onFailure(Call<List<OrderDetail>> call, Throwable t) {
                    showAnimation("Failure " + t.getMessage(), SweetAlertDialog.SUCCESS_TYPE);


                }
            });
        } else {
            postPayments();
        }
    }

    /**
     * Returns false for an empty amount, a lone ".", no payment type, or, when close_single_order
     * is on, an amount above the balance. E.g. with a balance of 500.00, 600 compares as 1 and
     * fails, while 500 compares as 0 and passes, so paying exactly the balance is allowed.
     */
    private boolean isValid() {
        isPaynowValid = true;
        // An empty field or a lone "." would make new BigDecimal throw below and in save.
        if (etPaynow.getText().toString().isEmpty() || etPaynow.getText().toString().trim().equals(".")) {
            etPaynow.setError(this.getString(R.string.amount_is_not_valid));
            isPaynowValid = false;
        }

        if (paymentType == null) {
            isPaynowValid = false;
            showPaymentType();
        }
        if (Setting.isEnabled("settings.close_single_order")) {
            // The first check does not return early, so the same empty and "." test is repeated
            // here to guard the parse.
            if (!etPaynow.getText().toString().isEmpty() && !etPaynow.getText().toString().trim().equals(".")) {
                BigDecimal paynow = new BigDecimal(etPaynow.getText().toString());
                Log.d(TAG, "is valid" + paynow.compareTo(this.balance));
                if (paynow.compareTo(this.balance) == 1) {
                    isPaynowValid = false;
                    etPaynow.setError(this.getString(R.string.amount_is_not_valid_bigger));

                }
            }
        }

        return isPaynowValid;
    }

    /**
     * A freshly built fragment is not yet added, so its visibility check passes and each call
     * shows a new sheet.
     */
    private void showPaymentType() {
        PaymentTypeBottomSheetFragment bottomSheetFragment = new PaymentTypeBottomSheetFragment();
        if (!bottomSheetFragment.isVisible()) {
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This menu item lets the user change the payment type after one has been set.
        if (id == R.id.action_add_payment_type) {
            showPaymentType();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads all payments with sent = 0, including any stored by an earlier failed attempt; on
     * success it moves on to getPayments for today.
     */
    private void postPayments() {
        showAnimation(getString(R.string.saving) + " payments", SweetAlertDialog.PROGRESS_TYPE);
        List<Payment> payments = SugarRecord.findWithQuery(Payment.class, "SELECT * FROM  payment where sent = 0");
        service.postPayments(payments).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    getPayments(new Date());
                } else {
                    Log.d("KANI", response.toString());
                    showAnimation(AddPaymentActivity.this.getString(R.string.payment) + " saving - " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation(AddPaymentActivity.this.getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);

            }
        });
    }

    /**
     * Fetches the server's payments for the given date, or for an empty string when date is null,
     * and saves them locally. Success and failure both use SUCCESS_TYPE, so confirming either one
     * returns to the caller with RESULT_OK.
     */
    private void getPayments(Date date) {
        service.getAllPaymentForDate(date == null ? "" : Constants.onlyDateFormatMySQL.format(date)).enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {
                if (response.isSuccessful()) {
                    List<Payment> payments = response.body();
                    if (payments != null && !payments.isEmpty()) {
                        SugarRecord.saveInTx(payments);
                    }
                    showAnimation(AddPaymentActivity.this.getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation("Failure " + response.message(), SweetAlertDialog.SUCCESS_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                showAnimation("Failure " + t.getMessage(), SweetAlertDialog.SUCCESS_TYPE);


            }
        });
    }

    /**
     * Back asks for the same confirmation as the Cancel button instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        new SweetAlertDialog(AddPaymentActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(AddPaymentActivity.this.getString(R.string.exit))
                .setCancelText(getString(R.string.no))
                .setContentText(AddPaymentActivity.this.getString(R.string.are_you_sure_exit))
                .setConfirmText(AddPaymentActivity.this.getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        AddPaymentActivity.this.finish();
                    }
                }).show();

    }

    /**
     * Does nothing once the activity is finishing, so a late network callback does not show a
     * dialog on a closing screen.
     */
    private void showAnimation(String title, int type) {
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(this, type);
            // Only SUCCESS_TYPE gets a confirm handler, which returns RESULT_OK with the customer,
            // posts a sticky PaymentCreatedEvent and finishes. Other types leave the screen open.
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "OK");
                        returnIntent.putExtra("customer", customer);
                        setResult(RESULT_OK, returnIntent);
                        // Posted sticky so a subscriber that registers later still receives it,
                        // carrying the order or null when there was none.
                        EventBus.getDefault().postSticky(new PaymentCreatedEvent(orderDetail));
                        finish();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            // Not cancellable, so the dialog cannot be dismissed by Back or by touching outside
            // it.
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }
}
