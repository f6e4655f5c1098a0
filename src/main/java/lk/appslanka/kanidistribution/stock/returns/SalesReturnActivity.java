/*
 * Lists the order lines of one OrderDetail received in the intent and lets the user record returns
 * against them. onCreate connects a RecyclerView to the pOrders list, which is shared with
 * SalesReturnAdapter, and load() refills that list from POrder.load. A row's return action calls
 * showRuturnFragment, which opens AddReturnFragment; after a save there, the fragment calls load()
 * again. The floating button runs save(), which asks for confirmation, stores a type 2 copy of
 * every listed line, and writes the summed quantity and totals back onto the OrderDetail.
 */
package lk.appslanka.kanidistribution.stock.returns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.customer.CustomerAdapter;
import lk.appslanka.kanidistribution.customer.CustomerFragment;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.main.MainActivity;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class SalesReturnActivity extends BaseActivity implements CustomerAdapter.CustomerAdapterListener {

    private static final String TAG = "POrderActivity";
    /**
     * Cancelled and cleared in onDestroy if it was set.
     */
    Call<ResponseBody> call;
    private Customer customer;
    private CustomerFragment customerFragment;

    ApiService service;
    TokenManager tokenManager;
    private ProgressBar progressBar;
    private SearchView searchView;
    private RecyclerView lvpOrders;
    private SalesReturnAdapter adapter;
    /**
     * The adapter holds this same list object, so load() changes it in place and then notifies the
     * adapter.
     */
    ArrayList<POrder> pOrders = new ArrayList<>();
    private SweetAlertDialog sweetAlertDialog;
    private OrderDetail orderDetail;
    private AddReturnFragment fragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sales_return);
        setTitle(getString(R.string.sales_return));
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        this.lvpOrders = findViewById(R.id.recycler_view);
        adapter = new SalesReturnAdapter(this, pOrders);
        // Both extras are needed later: load() reads the ids from orderDetail, and save() reads
        // customer.
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order_detail");
        customer = (Customer) getIntent().getSerializableExtra("customer");
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.lvpOrders.addItemDecoration(
                new DividerItemDecoration(this.lvpOrders.getContext(), linearLayoutManager.getOrientation()));
        this.lvpOrders.setLayoutManager(linearLayoutManager);
        this.lvpOrders.setAdapter(adapter);
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // finish() does not return from onCreate, so the setup below, including load(), still runs
        // before the activity closes.
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called from onCreate, after AddReturnFragment saves, and after the adapter removes a row. It
     * scrolls to the top, empties the list and notifies, then refills the list from storage and
     * notifies again.
     */
    public void load() {
        lvpOrders.scrollToPosition(0);
        pOrders.clear();
        adapter.notifyDataSetChanged();
        pOrders.addAll(POrder.load(this, orderDetail.getOrderDetailId(), orderDetail.getCustomerId()));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(call != null) {
            call.cancel();
            call = null;
        }
    }

    void postPOrder() {
    }

    /**
     * Any alert that is still showing is closed first, so only one is on screen at a time. For the
     * success type, confirming goes back to MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);

        if(type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    Intent i = new Intent(SalesReturnActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SalesReturnActivity.this.startActivity(i);

                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    /**
     * Back asks for confirmation, and only confirming finishes the activity.
     */
    public void onBackPressed() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.exit))
                .setContentText(getString(R.string.are_you_sure_exit))
                .setConfirmText(getString(R.string.ok))
                .setCancelText(getString(R.string.no))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        finish();
                    }
                }).show();
    }

    /**
     * The chosen customer replaces the intent's customer, and its id is used for every line that
     * save() writes.
     */
    @Override
    public void onCustomerSelected(Customer customer) {
        if(customerFragment != null) {
            customerFragment.dismiss();
        }
        this.customer = customer;
        setTitle(this.customer.getName());
    }

    /**
     * Example: lines of qty "2" at "10.00" and qty "1" at "5.50" give line totals of 20.00 and
     * 5.50. The loop sums these to a total and subtotal of 25.50 and a quantity of 3. The starting
     * values come from new BigDecimal(0.00), which has scale 0, so the sums take the scale of the
     * line values.
     */
    public void save() {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.success))
                .setContentText(getString(R.string.save_confirmation))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // One timestamp, in local time, is shared by every line written in this
                        // save.
                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        orderDetail.setSent(0);
                        BigDecimal subTotal = new BigDecimal(0.00);
                        BigDecimal total = new BigDecimal(0.00);
                        BigDecimal qty = new BigDecimal(0.00);
                        for (POrder order: pOrders) {
                            POrder returnOrder = new POrder();
                            returnOrder.setOrderId(UUID.randomUUID().toString());
                            returnOrder.setProductId(order.getProductId());
                            // The customer id comes from the activity's customer, not from the
                            // listed line.
                            returnOrder.setCustomerId(customer.getCustomerId());
                            returnOrder.setOrderDetailId(orderDetail.getOrderDetailId());
                            returnOrder.setFree(0);
                            returnOrder.setOrderTypeId(2);
                            returnOrder.setOrderAt(date);
                            returnOrder.setQty(order.getQty());
                            orderDetail.setDiscount("0.00");
                            returnOrder.setSinglePrice(order.getSinglePrice());
                            returnOrder.setCaseQty("0.00");
                            returnOrder.setCasePrice("0.00");
                            returnOrder.setSingleQty(order.getQty());
                            // Line total is unit price times line quantity; it feeds both the
                            // stored line and the running sums.
                            BigDecimal lineTotal = new BigDecimal(order.getSinglePrice()).multiply(new BigDecimal(order.getQty()));
                            returnOrder.setTotal(lineTotal.toString());
                            returnOrder.setSingleTotalPrice(lineTotal.toString());
                            returnOrder.setSent(0);
                            SugarRecord.save(returnOrder);
                            subTotal = subTotal.add(lineTotal);
                            total = total.add(lineTotal);
                            qty = qty.add(new BigDecimal(order.getQty()));
                        }

                        // Once the loop finishes, the sums go onto the OrderDetail, which is saved
                        // with sent set to 0 from the start of this handler.
                        orderDetail.setDiscount("0.00");
                        orderDetail.setQty(qty.toString());
                        orderDetail.setSingleQty(qty.toString());
                        orderDetail.setTotal(total.toString());
                        orderDetail.setSubTotal(subTotal.toString());
                        SugarRecord.save(orderDetail);

                    }
                })
                .show();
    }

    /**
     * newInstance may return a fragment that is already on screen. The isAdded check stops it
     * being shown twice, while the arguments are replaced on every call.
     */
    public void showRuturnFragment(POrder order) {
        this.fragment = AddReturnFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", order.getCustomer());
        bundle.putSerializable("order", order);
        this.fragment.setArguments(bundle);
        if (!this.fragment.isAdded()) {
            this.fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            this.fragment.show(getSupportFragmentManager(), "ADD_PRODUCT");
        }
    }
}
