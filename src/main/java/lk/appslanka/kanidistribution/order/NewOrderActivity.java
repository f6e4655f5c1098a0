/*
 * Builds one customer's sales order on the device: an order header (OrderDetail) and its lines
 * (POrder) are kept in the local SugarRecord database and tied together by orderDetailId. Products
 * come in through a dialog fragment that calls back onProductAdded. That method creates the header
 * on the first line and then merges or saves the line. loadOrders then reloads the list from the
 * database and writes fresh totals to the header. Settings flags switch on product and stock
 * downloads, editing of an existing order, pre-filled lines, location capture and serial checks
 * before finishing. The header, customer, flags and lines are carried across recreation through
 * the saved state bundle.
 */
package lk.appslanka.kanidistribution.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.interfaces.AddedProductListner;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.ClsNetworkUtils;
import lk.appslanka.kanidistribution.utils.Constants;
import lk.appslanka.kanidistribution.utils.GPSTracker;
import lk.appslanka.kanidistribution.xzing.ScanProductSerialActivity;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the listener the add and finish fragments report back to. Every path that changes
 * lines ends in loadOrders, which needs orderDetail and customer already set.
 */
public class NewOrderActivity extends BaseActivity implements AddedProductListner {

    /**
     * Request code for the serial scan screen. onActivityResult does not compare it and reloads
     * lines for any result.
     */
    private static final int ASSIGN_PRODUCT_SERIAL = 1200;
    private FloatingActionButton fab;
    private TokenManager tokenManager;
    private ApiService service;
    /**
     * Kept so onDestroy can cancel the product download, after which the callback sees a cancelled
     * call and returns early.
     */
    private Call<List<Product>> call;
    /**
     * Same role for the stock download started by getStocks.
     */
    private Call<List<Stock>> stockCall;
    private Customer customer;
    private FloatingActionButton fabFinish;
    private RecyclerView lvOrders;
    /**
     * The adapter holds this very list, so it is cleared and refilled in place, never replaced. It
     * mirrors the stored lines of the current header and customer.
     */
    private ArrayList<POrder> orders = new ArrayList<>();
    /**
     * Order header. It is null until the intent supplies one, pre-fill builds one or the first
     * product is added, and loadOrders and calculateTotals dereference it.
     */
    private OrderDetail orderDetail;
    private OrderAdapter adapter;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Key linking header and lines. It is a fresh UUID per screen instance unless replaced by the
     * intent's header or the saved state, and deleteAll uses it to drop an empty header.
     */
    private String orderDetailId = UUID.randomUUID().toString();
    public boolean editMode = false;
    /**
     * Set once pre-fill has built lines. It is saved in state so the prompt is not offered again,
     * and it makes a repeated product replace the line's quantity instead of adding to it.
     */
    private boolean freeFill = false;
    private AddProductFragment addProductFragment;
    private FinishOrderFragment finishOrderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        fab = findViewById(R.id.fab);
        fabFinish = findViewById(R.id.fabFinish);
        fabFinish.hide();
        lvOrders = findViewById(R.id.recycler_view);

        // The customer extra must be present: its name becomes the title and its id is stamped on
        // every header and line.
        customer = (Customer) getIntent().getSerializableExtra("customer");
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order_detail");
        // Reusing the given header's id makes new lines and totals land on that existing order.
        if (orderDetail != null) {
            this.orderDetailId = orderDetail.getOrderDetailId();
        }
        editMode = getIntent().getBooleanExtra("edit_mode", false);


        setTitle(customer.getName());
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        this.service = RetrofitBuilder.createServiceWithAuth(ApiService.class, this.tokenManager);
        this.adapter = new OrderAdapter(this, orders);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.lvOrders.setLayoutManager(layoutManager);
        this.lvOrders.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.lvOrders.setAdapter(this.adapter);

        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddProductFragment(null);
            }
        });

        this.fabFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinishOrderFragement();
            }
        });

        // Products are downloaded into the local table only when stock management is on and the
        // device is online. Offline, only a toast is shown.
        if (Setting.isEnabled("settings.stock_management")) {
            if (orders.isEmpty()) {
                if (ClsNetworkUtils.isConnected(this)) {
                    getProducts();
                } else {
                    Toast.makeText(this, getString(R.string.connection_slow), Toast.LENGTH_SHORT).show();
                }
            }
        }


        // Editing an existing order loads its stored lines and hides the add button, so the add
        // dialog is not opened from that button.
        if (editMode && Setting.isEnabled("settings.order_editable")) {
            fab.hide();
            loadOrders();
        }

        // Pre-fill is offered only for new orders, and only builds the lines if the user confirms;
        // once built, a recreated screen does not offer it again.
        if (Setting.isEnabled("settings.pre_fill_products_in_order")) {
            // A prompt the user declined leaves freeFill false, so after recreation it is offered
            // again.
            if (!editMode && (savedInstanceState == null || !savedInstanceState.getBoolean("free_fill"))) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText(getString(R.string.prefil_orders))
                        .setCancelText(getString(R.string.no))
                        .setContentText(getString(R.string.prefil_orders_desc))
                        .setConfirmText(getString(R.string.yes))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                createPrefilOrders();
                            }
                        })
                        .show();
            }
        }

        // With product tracking on, stock records are downloaded every time the screen is created,
        // recreation included.
        if (Setting.isEnabled("settings.product_tracking")) {
            getStocks();
        }

    }

    /**
     * Shows a progress dialog and stores the downloaded stock list in one transaction. It then
     * swaps the dialog for a success or error one, since showAnimation dismisses the previous
     * dialog each time.
     */
    void getStocks() {
        showAnimation(getString(R.string.stocks), getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        this.stockCall = service.getAllStock();
        this.stockCall.enqueue(new Callback<List<Stock>>() {
            @Override
            public void onResponse(Call<List<Stock>> call, Response<List<Stock>> response) {
                if (response.isSuccessful()) {
                    SugarRecord.saveInTx(response.body());
                    showAnimation(getString(R.string.stocks), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.stocks), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Stock>> call, Throwable t) {
                // Cancelled when the screen is destroyed.
                if (call.isCanceled()) {
                    return;
                }
                showAnimation(getString(R.string.stocks), getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Builds a new header with zero totals and one line per local product whose level is 1. Each
     * line gets quantity "40", order type 1, no discount and the shared orderDetailId. It then
     * reloads so the totals are computed from those lines. Because the list is then non-empty,
     * onProductAdded does not build a second header; unlike that header, no location is recorded
     * here.
     */
    private void createPrefilOrders() {
        this.freeFill = true;
        String[] filter = {String.valueOf(1)};
        List<Product> products = SugarRecord.find(Product.class, "level = ?", filter);
        orderDetail = new OrderDetail();
        this.orderDetail.setOrderDetailId(this.orderDetailId);
        orderDetail.setStatusId(1);
        orderDetail.setTotal("0.00");
        orderDetail.setSubTotal("0.00");
        orderDetail.setDiscount("0.00");
        orderDetail.setOrderDetailAt(Constants.dateFormatMySQL.format(new Date()));
        orderDetail.setCreatedAt(Constants.dateFormatMySQL.format(new Date()));
        orderDetail.setCustomerId(customer.getCustomerId());
        orderDetail.setUserId(User.getRoleOfUser(this).getUserId());
        orderDetail.setSent(0);
        SugarRecord.save(orderDetail);

        for (Product product : products) {
            POrder order = new POrder(product);
            order.setOrderId(UUID.randomUUID().toString());
            order.setCustomerId(customer.getCustomerId());
            order.setOrderAt(Constants.dateFormatMySQL.format(new Date()));
            order.setOrderTypeId(1);
            order.setDiscount("0.00");
            order.setProductId(product.getProductId());
            order.setCasePrice(product.getPrice());
            order.setSinglePrice(product.getUnitPrice());
            order.setSent(0);
            order.setFree(0);
            order.setSinglePrice(product.getUnitPrice());
            order.setQty("40");
            order.setOrderDetailId(this.orderDetailId);
            SugarRecord.save(order);
        }

        loadOrders();
    }

    /**
     * With product tracking on, every line needs a non-empty serial. The first line without one
     * stops the finish, is scrolled into view and a toast is shown. Otherwise the finish dialog
     * opens with the current header and customer and reports back to this screen.
     */
    private void showFinishOrderFragement() {

        if (Setting.isEnabled("settings.product_tracking")) {
            //check serial fill
            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getProductSerial() == null || orders.get(i).getProductSerial().isEmpty()) {
                    Toast.makeText(this, getString(R.string.missing_serial), Toast.LENGTH_SHORT).show();
                    lvOrders.scrollToPosition(i);
                    return;
                }
            }

        }

        this.finishOrderFragment = FinishOrderFragment.newInstance(this.orderDetail, this.customer);
        this.finishOrderFragment.setListner(NewOrderActivity.this);
        if (!this.finishOrderFragment.isAdded()) {
            finishOrderFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            finishOrderFragment.show(getSupportFragmentManager(), "FINISH_ORDER");
        }
    }


    /**
     * Opens the add dialog, passing null for a new line or an existing line, which the dialog
     * receives under the order key along with the customer. Its result comes back through
     * onProductAdded.
     */
    public void showAddProductFragment(POrder order) {
        addProductFragment = AddProductFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", customer);
        bundle.putSerializable("order", order);
        addProductFragment.setArguments(bundle);
        addProductFragment.setListner(NewOrderActivity.this);
        if (!addProductFragment.isAdded()) {
            addProductFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            addProductFragment.show(getSupportFragmentManager(), "ADD_PRODUCT");
        }
    }

    /**
     * Restores what onSaveInstanceState wrote under the same keys. This runs after onCreate, so it
     * overrides the id and header set there.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {

            orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
            customer = (Customer) savedInstanceState.getSerializable("customer");
            editMode = savedInstanceState.getBoolean("edit_mode");
            freeFill = savedInstanceState.getBoolean("free_fill");

            // The TypeToken keeps the element type so Gson rebuilds POrder objects rather than
            // generic maps.
            Type setOfOrdersType = new TypeToken<List<POrder>>() {
            }.getType();
            // The list is refilled in place, since the adapter holds this same list.
            orders.clear();
            orders.addAll(new Gson().<List<POrder>>fromJson(savedInstanceState.getString("orders"), setOfOrdersType));
            orderDetailId = savedInstanceState.getString("order_detail_id");
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull final Bundle outState) {
        // These keys must match those read in onRestoreInstanceState and in onCreate's pre-fill
        // check.
        outState.putSerializable("order_detail", orderDetail);
        outState.putSerializable("customer", customer);
        outState.putBoolean("edit_mode", editMode);
        outState.putBoolean("free_fill", freeFill);
        // Lines are stored as a Gson JSON string rather than as a serializable list.
        outState.putString("orders", new Gson().toJson(orders));
        outState.putString("order_detail_id", orderDetailId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives a line from the add dialog and makes sure a header exists. It then either folds the
     * line into an existing unsent line for the same header, product, customer and order type, or
     * saves it as a new line. Finally it reloads the list and totals.
     */
    @Override
    public void onProductAdded(Object order, Product product) {
        Toast.makeText(this, product.getName(), Toast.LENGTH_SHORT).show();
        POrder pOrder = (POrder) order;
        // In edit mode with editing allowed and no pre-fill, the incoming line is written once
        // before it is linked to the header below.
        if (editMode && Setting.isEnabled("settings.order_editable") && !freeFill) {
            SugarRecord.save(pOrder);
        }

        //Order pre-filling not setted 
        if (orders.size() == 0) {
            // An empty list means no header has been built yet, so one is created with zero totals
            // under the screen's orderDetailId. Location is taken only when location management is
            // on.
            orderDetail = new OrderDetail();
            orderDetail.setOrderDetailId(this.orderDetailId);
            orderDetail.setStatusId(1);
            orderDetail.setTotal("0.00");
            orderDetail.setSubTotal("0.00");
            orderDetail.setDiscount("0.00");
            orderDetail.setOrderDetailAt(Constants.dateFormatMySQL.format(new Date()));
            orderDetail.setCreatedAt(Constants.dateFormatMySQL.format(new Date()));
            orderDetail.setCustomerId(customer.getCustomerId());
            orderDetail.setUserId(User.getRoleOfUser(this).getUserId());
            orderDetail.setSent(0);
            if (Setting.isEnabled("settings.location_management")) {
                GPSTracker gpsTracker = new GPSTracker(this);
                orderDetail.setLat(gpsTracker.getLatitude());
                orderDetail.setLongtitute(gpsTracker.getLongitude());
            }
            SugarRecord.save(orderDetail);
        }
        pOrder.setProduct(product);
        pOrder.setOrderDetailId(this.orderDetailId);
        pOrder.setCustomerId(customer.getCustomerId());

        // Only unsent lines (sent = 0) count as matches, and every value is bound as a string, the
        // order type too.
        List<POrder> matchOrders = SugarRecord.findWithQuery(POrder.class, "SELECT * FROM p_order WHERE sent = ? " +
                " AND order_detail_id = ? AND product_id = ? " +
                " AND customer_id = ? " +
                " AND order_type_id = ? ", "0", this.orderDetail.getOrderDetailId(), pOrder.getProductId(), customer.getCustomerId(), String.valueOf(pOrder.getOrderTypeId()));

        // With product tracking on, matches are ignored and each add is saved as its own line.
        // Otherwise only the first match is updated and any further matches stay as they are.
        if (matchOrders.size() > 0 && !Setting.isEnabled("settings.product_tracking")) {
            POrder findOrder = matchOrders.get(0);
            findOrder.setProduct(product);
            // In edit mode or after pre-fill, the incoming quantity and discount replace the
            // stored ones: a line with 5 receiving 3 ends with 3.
            if (editMode || freeFill || Setting.isEnabled("settings.product_tracking")) {
                // pOrder's discount is already an amount; setQty takes a percentage when they are on.
                findOrder.setDiscount(Setting.isEnabled("settings.order_discount_percentage") ? pOrder.getDiscountPercentage() : pOrder.getDiscount());
                findOrder.setQty(pOrder.getQty());
            } else {
                // Otherwise quantities are added: an existing "5" receiving "3" is saved as "8".
                // Both strings must be numeric or BigDecimal throws.
                BigDecimal newQty = new BigDecimal(findOrder.getQty()).add(new BigDecimal(pOrder.getQty()));
                if (Setting.isEnabled("settings.order_discount_percentage")) {
                    // The existing line's own percentage is set back before the quantity changes.
                    findOrder.setDiscount(findOrder.getDiscountPercentage());
                }
                findOrder.setQty(String.valueOf(newQty));
            }
            SugarRecord.save(findOrder);
            Log.d("KANI", "FOUND " + findOrder.getOrderDetailId() + " " + findOrder.getOrderTypeId());
        } else {
            SugarRecord.save(pOrder);
            Log.d("KANI", "NEW " + pOrder.getOrderDetailId() + " " + pOrder.getOrderTypeId());
        }
        loadOrders();
    }

    /**
     * Sums money fields only over lines of order type 1 but counts quantities over all lines, then
     * saves them on the header. For example, a type 1 line with subtotal 100, discount 10, total
     * 90 and quantity 2, plus a line of another type with quantity 1, gives subtotal 100, discount
     * 10, total 90 and quantity 3. With no lines the sums are written as "0", not "0.00", since
     * new BigDecimal(0.00) has scale 0. A null or non-numeric field throws.
     */
    private void calculateTotals() {
        BigDecimal totalBill = new BigDecimal(0.00);
        BigDecimal total = new BigDecimal(0.00);
        BigDecimal disc = new BigDecimal(0.00);
        BigDecimal totalQtyTmp = new BigDecimal(0);
        BigDecimal totalCaseQtyTmp = new BigDecimal(0);
        BigDecimal totalSingleQtyTmp = new BigDecimal(0);

        for (POrder order : orders) {
            //if order is order type and not return
            if (order.getOrderTypeId() == 1) {
                totalBill = totalBill.add(new BigDecimal(order.getSubTotal()));
                total = total.add(new BigDecimal(order.getTotal()));
                disc = disc.add(new BigDecimal(order.getDiscount()));
            }
            totalQtyTmp = totalQtyTmp.add(new BigDecimal(order.getQty()));
            totalCaseQtyTmp = totalCaseQtyTmp.add(new BigDecimal(order.getCaseQty()));
            totalSingleQtyTmp = totalSingleQtyTmp.add(new BigDecimal(order.getSingleQty()));
        }

        this.orderDetail.setSubTotal(String.valueOf(totalBill));
        this.orderDetail.setDiscount(String.valueOf(disc));
        this.orderDetail.setTotal(String.valueOf(total));
        this.orderDetail.setQty(String.valueOf(totalQtyTmp));
        this.orderDetail.setCaseQty(String.valueOf(totalCaseQtyTmp));
        this.orderDetail.setSingleQty(String.valueOf(totalSingleQtyTmp));
        SugarRecord.save(this.orderDetail);
    }

    /**
     * Clears and notifies first, then reloads the lines of the current header and customer from
     * the database. The finish button shows only when there is at least one line. The header
     * totals are then recalculated and saved, so orderDetail must not be null here.
     */
    public void loadOrders() {
        orders.clear();
        adapter.notifyDataSetChanged();
        ArrayList<POrder> tmpOrders = POrder.load(this, this.orderDetail.getOrderDetailId(), this.customer.getCustomerId());
        orders.addAll(tmpOrders);
        adapter.notifyDataSetChanged();
        if (orders.size() > 0) {
            fabFinish.show();
        } else {
            fabFinish.hide();
        }
        this.calculateTotals();
    }

    /**
     * Back never leaves directly: only confirming the dialog finishes the screen.
     */
    @Override
    public void onBackPressed() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.exit))
                .setCancelText(getString(R.string.no))
                .setContentText(getString(R.string.are_you_sure_exit))
                .setConfirmText(getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // A new order's header with no lines is deleted on exit, so leaving an
                        // untouched order leaves no empty record. An order opened for editing is
                        // kept, even when its lines are not loaded.
                        if (orders.isEmpty() && !editMode) {
                            SugarRecord.deleteAll(OrderDetail.class, "order_detail_id = ?", orderDetailId);
                        }
                        sDialog.dismissWithAnimation();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Cancelled calls reach onFailure with isCanceled true and return before any dialog is shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
        if (stockCall != null) {
            stockCall.cancel();
        }
        //For remove empty orders, but not an order opened for editing
        if (orders.isEmpty() && !editMode) {
            Log.i("KANI", "remove order details --> " + orderDetailId);
            // Repeats the back-confirm deletion for other ways the screen closes. An id already
            // removed matches no row.
            SugarRecord.deleteAll(OrderDetail.class, "order_detail_id = ?", orderDetailId);
        }
    }

    /**
     * Downloads all products, saves them locally in one transaction and hides the progress dialog.
     * On an error response or failure, an error dialog replaces it.
     */
    void getProducts() {
        showAnimation(getString(R.string.wait_please), getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        this.call = service.getAllProducts();
        this.call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                if (response.isSuccessful()) {
                    List<Product> products = response.body();
                    SugarRecord.saveInTx(products);
                    hideAnimation();
                } else {
                    showAnimation(getString(R.string.error), getString(R.string.downloding) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // Cancelled when the screen is destroyed.
                if (call.isCanceled()) {
                    return;
                }
                showAnimation(getString(R.string.error), getString(R.string.downloding) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }


    /**
     * Keeps one status dialog at a time: a visible one is dismissed before the new one of the
     * given type is shown. The new dialog cannot be dismissed with back or an outside tap.
     */
    private void showAnimation(String title, String message, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.setContentText(message);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.show();
    }

    /**
     * Does nothing when no dialog is showing.
     */
    private void hideAnimation() {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
            sweetAlertDialog.dismissWithAnimation();
    }

    /**
     * Opens the serial scanner with the line and its product under ASSIGN_PRODUCT_SERIAL.
     */
    public void initScan(POrder pOrder) {
        Intent intent = new Intent(NewOrderActivity.this, ScanProductSerialActivity.class);
        intent.putExtra("order", pOrder);
        intent.putExtra("product", pOrder.getProduct());
        startActivityForResult(intent, ASSIGN_PRODUCT_SERIAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadOrders();
    }
}
