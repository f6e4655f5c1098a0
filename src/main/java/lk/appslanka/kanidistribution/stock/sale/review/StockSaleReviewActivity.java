/*
 * Lets the user review the stock lines that carry a sale quantity, choose a customer, record the
 * sale locally and upload the new stock levels. onResume and a category event rebuild the list
 * through load. The floating button checks for an empty list, then for a chosen customer, then
 * asks for confirmation before save. save writes one POrder per line and one OrderDetail with
 * Sugar, lowers each Stock by its quantity and clears its quantity and price; a dialog then starts
 * postStock. postStock sends those same Stock objects, reloads the list and reports the result in
 * one shared SweetAlertDialog, which on success returns to MainActivity.
 */
package lk.appslanka.kanidistribution.stock.sale.review;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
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
import lk.appslanka.kanidistribution.category.CategoryFragment;
import lk.appslanka.kanidistribution.customer.CustomerAdapter;
import lk.appslanka.kanidistribution.customer.CustomerFragment;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.main.MainActivity;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.event.CategoryAddedEvent;
import lk.appslanka.kanidistribution.utils.event.CustomerAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockSaleReviewActivity extends BaseActivity implements CustomerAdapter.CustomerAdapterListener {

    /**
     * The list the adapter was built with; load clears and refills this same object, so the
     * adapter never needs a new list.
     */
    ArrayList<Stock> stocks = new ArrayList<Stock>();
    private static final String TAG = "StockActivity";
    private ProgressBar progressBar;
    TokenManager tokenManager;
    /**
     * The upload in progress, kept so onDestroy can cancel it.
     */
    Call<ServerResponse> call;
    ApiService service;
    /**
     * The single status dialog; showAnimation closes it before showing a new one.
     */
    private SweetAlertDialog sweetAlertDialog;
    private SearchView searchView;
    private RecyclerView lvStocks;
    private StockReviewAdapter adapter;
    /**
     * The last customer picker opened, kept so a selection or a customer event can dismiss it.
     */
    private CustomerFragment customerFragment;
    /**
     * Null until a customer is chosen; the button refuses to save without one, and save reads its
     * id.
     */
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_review_sale);
        setTitle(getString(R.string.sales_review));

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        lvStocks = findViewById(R.id.recycler_view);
        // The adapter wraps stocks before anything is loaded; the rows appear once load fills the
        // list.
        adapter = new StockReviewAdapter(StockSaleReviewActivity.this, stocks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(lvStocks.getContext(), layoutManager.getOrientation());
        lvStocks.addItemDecoration(dividerItemDecoration);
        lvStocks.setLayoutManager(layoutManager);
        lvStocks.setAdapter(adapter);
        // The token comes from private preferences named "prefs"; without a token the user is sent
        // to LoginActivity.
        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        tokenManager = TokenManager.getInstance(preferences);
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        // The category strip appears only when this setting is on; it replaces whatever is in
        // item_detail_container and gets list_type HORIZONTAL.
        if (Setting.isEnabled("settings.product_category")) {
            CategoryFragment fragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("list_type", "HORIZONTAL");
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment)
                    .commit();
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order of checks: an empty list closes the screen, a missing customer opens the
                // picker, and only with both present does the save confirmation appear.
                if (stocks.isEmpty()) {
                    Toast.makeText(StockSaleReviewActivity.this, "Please make the orders", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (customer == null) {
                    showCustomers();
                } else {
                    new SweetAlertDialog(StockSaleReviewActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.save))
                            .setCancelText(getString(R.string.no))
                            .setContentText(getString(R.string.save_confirmation))
                            .setConfirmText(getString(R.string.yes))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The dialog is closed before save, so it is gone when save
                                    // shows its own success dialog.
                                    sweetAlertDialog.dismissWithAnimation();
                                    save();
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events reach this screen only while it is
        // visible; sticky events posted earlier are delivered when it registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(CategoryAddedEvent event) {
        // Removing the sticky event stops it from being delivered again at the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
        load(event.category.getCategoryId());
    }

    @Subscribe(sticky = true)
    public void onCustomerAdded(CustomerAddedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // A customer from the event replaces any earlier choice, and the title shows that
        // customer's name.
        customer = event.customer;
        setTitle(customer.getName());
        // The event may come before the picker was opened, posted with the customer chosen on
        // the route screen.
        if (customerFragment != null) {
            customerFragment.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up quantities entered on the sale screen when the user
        // comes back.
        load(0);
    }

    private void load(int categoryId) {
        // The list is scrolled to the top, emptied and redrawn before refilling, so the rows never
        // point into a half-built list.
        lvStocks.scrollToPosition(0);
        stocks.clear();
        adapter.notifyDataSetChanged();
        for (Stock stock : Stock.load(StockSaleReviewActivity.this, categoryId, null)) {
            // Only the lines given a quantity on the sale screen are reviewed; save() clears it.
            if (stock.getQty() != null) {
                stocks.add(stock);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set to null after cancelling, so the cancelled call is not used again.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void showAnimation(String title, String contentText, int type) {
        // Closing the current dialog first lets the progress dialog give way to the result dialog.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(StockSaleReviewActivity.this, type);
        // Only a success dialog gets this listener; its confirm opens MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing MainActivity in
        // the task.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    Intent intent = new Intent(StockSaleReviewActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(contentText);
        // Not cancelable, so the dialog closes only through its button.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    private void hideAnimation() {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sale_review, menu);

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        // The search settings come from this activity's own searchable entry in the manifest.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Integer.MAX_VALUE lets the expanded search box use the full width of the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                adapter.getFilter().filter(query);
                return false;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sync) {
            return true;
        } else if (id == R.id.action_add_customer) {
            // Opens the picker, then passes the item on to the base class.
            showCustomers();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCustomers() {
        // Each call creates a new picker and keeps it in customerFragment, so later dismiss calls
        // act on the newest one.
        customerFragment = new CustomerFragment();
        if (!customerFragment.isVisible()) {
            customerFragment.show(getSupportFragmentManager(), "CUSTOMER_DIALOG");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search box; only a second press leaves the screen.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    void postStock() {
        showAnimation(getString(R.string.stocks), getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        // Sends the Stock objects that save just changed, so the server gets the reduced stock
        // levels, with quantity and price already null.
        call = service.postAllStock(stocks);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // The saved lines are no longer pending, so they leave the list and a second save
                // finds none.
                load(0);
                if (response.isSuccessful()) {
                    showAnimation(getString(R.string.stocks), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    // The error text is the error string followed by the HTTP response's message.
                    showAnimation(getString(R.string.stocks), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // A call cancelled in onDestroy answers here after the screen is gone.
                if (call.isCanceled()) {
                    return;
                }
                // The sale is already stored locally by save, so a failed upload still reloads the
                // list and shows the exception's message.
                load(0);
                Log.w(TAG, "onFailure: " + t.getMessage());
                showAnimation(getString(R.string.stocks), getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    @Override
    public void onCustomerSelected(Customer customer) {
        // A customer picked in the dialog closes it and replaces any earlier choice.
        if (customerFragment != null) {
            customerFragment.dismiss();
        }
        this.customer = customer;
        setTitle(this.customer.getName());
    }

    private void save() {
        // One timestamp, formatted in the device's default time zone, is shared by the header and
        // every order line of this sale.
        String saleTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        OrderDetail orderDetail = new OrderDetail();
        // The header gets a new UUID, the current user's id, the chosen customer and sent set to
        // 0; the orders below refer to it by its id.
        orderDetail.setCaseQty("0.00");
        orderDetail.setOrderDetailId(UUID.randomUUID().toString());
        orderDetail.setUserId(User.getRoleOfUser(StockSaleReviewActivity.this).getUserId());
        orderDetail.setCustomerId(customer.getCustomerId());
        orderDetail.setCreatedAt(saleTime);
        orderDetail.setUpdatedAt(saleTime);
        orderDetail.setOrderDetailAt(saleTime);
        orderDetail.setSent(0);

        // Running sums over all lines; they start at zero, so an empty list would give totals of
        // 0.
        BigDecimal subTotal = new BigDecimal(0.00);
        BigDecimal total = new BigDecimal(0.00);
        BigDecimal totalQty = new BigDecimal(0.00);
        for (Stock stock : stocks) {
            POrder order = new POrder();
            order.setOrderId(UUID.randomUUID().toString());
            order.setProductId(stock.getProductId());
            order.setCustomerId(customer.getCustomerId());
            order.setOrderDetailId(orderDetail.getOrderDetailId());
            order.setFree(0);
            order.setOrderTypeId(1);
            order.setOrderAt(saleTime);
            // The quantity goes to both qty and singleQty, and the case fields are set to "0.00".
            order.setQty(stock.getQty());

            orderDetail.setDiscount("0.00");
            order.setSinglePrice(stock.getPrice());
            order.setCaseQty("0.00");
            order.setCasePrice("0.00");
            order.setSingleQty(stock.getQty());
            // Example: price "12.50" and quantity "3" give 37.50, which becomes the line's
            // subtotal, total, single total and case total.
            BigDecimal orderTotal = new BigDecimal(stock.getPrice()).multiply(new BigDecimal(stock.getQty()));
            order.setDiscount("0.00");
            order.setSubTotal(orderTotal.toString());
            order.setTotal(orderTotal.toString());
            order.setSingleTotalPrice(orderTotal.toString());
            order.setCaseTotalPrice(orderTotal.toString());
            order.setSent(0);
            SugarRecord.save(order);

            // Subtotal and total grow by the same amount, because every discount is "0.00".
            subTotal = subTotal.add(orderTotal);
            total = total.add(orderTotal);
            totalQty = totalQty.add(new BigDecimal(stock.getQty()));

            // Example: stock "10" minus quantity "3" stores "7"; clearing quantity and price means
            // load no longer lists this line.
            BigDecimal updatedStock = new BigDecimal(stock.getStock()).subtract(new BigDecimal(stock.getQty()));
            stock.setStock(updatedStock.toString());
            stock.setQty(null);
            stock.setPrice(null);
            // Each order and stock is saved inside the loop, so if the loop stops partway, the
            // lines already handled stay saved.
            SugarRecord.save(stock);
        }
        orderDetail.setDiscount("0.00");
        // Quantity and single quantity both hold the sum of all line quantities.
        orderDetail.setQty(totalQty.toString());
        orderDetail.setSingleQty(totalQty.toString());
        orderDetail.setTotal(total.toString());
        orderDetail.setSubTotal(subTotal.toString());
        // The header is saved after the loop, once its totals are complete.
        SugarRecord.save(orderDetail);

        SweetAlertDialog savedDialog = new SweetAlertDialog(StockSaleReviewActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.success))
                .setContentText(getString(R.string.save_confirmation))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // The upload starts only after the user confirms this dialog.
                        postStock();
                    }
                });
        // Not cancelable: the saved lines stay listed until the upload has answered.
        savedDialog.setCancelable(false);
        savedDialog.show();
    }

}
