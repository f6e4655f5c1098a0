/*
 * Lists locally stored stock for entering a sale and lets the user search it, filter it by
 * category, download fresh stock, or open the review screen through the floating button. The
 * activity and StockSaleAdapter share one stocks list, which load clears and refills from
 * Stock.load and then redraws. load runs on every onResume, when a sticky CategoryAddedEvent
 * arrives while the screen is started, and after a successful download is confirmed. The sync menu
 * item downloads all stock with Retrofit and saves it in one Sugar transaction, but only while no
 * local stock exists.
 */
package lk.appslanka.kanidistribution.stock.sale;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.category.CategoryFragment;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.stock.sale.review.StockSaleReviewActivity;
import lk.appslanka.kanidistribution.utils.event.CategoryAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockSaleActivity extends BaseActivity  {
    private static final String TAG = "StockActivity";

    /**
     * Held in a field so that onDestroy can cancel a download that is still running when the
     * screen closes.
     */
    Call<List<Stock>> call;
    ApiService service;
    TokenManager tokenManager;
    private SweetAlertDialog sweetAlertDialog;

    private StockSaleAdapter adapter;
    /**
     * The adapter receives this same list object, so load refreshes the screen by clearing and
     * refilling it in place instead of assigning a new list.
     */
    ArrayList<Stock> stocks = new ArrayList<>();


    private ProgressBar progressBar;
    private SearchView searchView;


    private RecyclerView lvStocks;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_sale);
        setTitle(getString(R.string.stocks));

        progressBar = findViewById(R.id.progressBar);
        fab = findViewById(R.id.fab);
        progressBar.setVisibility(View.GONE);

        lvStocks = findViewById(R.id.recycler_view);
        adapter = new StockSaleAdapter(StockSaleActivity.this,stocks);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(StockSaleActivity.this);
        lvStocks.addItemDecoration(new DividerItemDecoration(lvStocks.getContext(), mLayoutManager.getOrientation()));
        lvStocks.setLayoutManager(mLayoutManager);
        lvStocks.setAdapter(adapter);

        // If no token is stored, the login screen is started and this activity is finished.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(StockSaleActivity.this, LoginActivity.class));
            finish();
        }

        // Every download in getStocks goes through this service, which is built with the token
        // manager.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // The horizontal category list is added only when this setting is enabled; otherwise its
        // container stays empty.
        if (Setting.isEnabled("settings.product_category")) {
            CategoryFragment categoryFragment = new CategoryFragment();
            Bundle args = new Bundle();
            args.putSerializable("list_type", "HORIZONTAL");
            categoryFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, categoryFragment).commit();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StockSaleActivity.this, StockSaleReviewActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this screen only between onStart and onStop. A sticky event that was posted
        // before registration is delivered as soon as the screen registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(CategoryAddedEvent event) {
        // Removing the sticky event before loading means it is handled once and is not delivered
        // again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
        load(event.category.getCategoryId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns, for example after the review screen closes. It
        // passes category id 0, the same value that isLocalStockEmpty uses. Because onResume runs
        // after onStart, this load follows any category load started by a sticky event.
        load(0);
    }

    /**
     * Clears and refills the shared list synchronously. Both notifies are posted to the view's
     * message queue, so they run after addAll has finished and both see the filled list.
     */
    void load(int categoryId) {
        lvStocks.scrollToPosition(0);
        this.stocks.clear();
        lvStocks.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
         this.stocks.addAll(Stock.load(StockSaleActivity.this, categoryId,null));
        setTitle(getString(R.string.stocks));
        lvStocks.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void showAnimation(String title, String msg, int type) {
        // Only one dialog is kept: a dialog that is showing is dismissed before the field is
        // replaced, so the progress dialog gives way to the result dialog.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(StockSaleActivity.this, type);
        // Only the success dialog reloads the list on confirm, so newly saved stock appears.
        // Progress and error dialogs get no listener.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    load(0);
                    sweetAlertDialog.dismissWithAnimation();

                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(msg);
        // Made non-cancelable so that back or an outside touch cannot close it.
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
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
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
            // A download runs only while local stock is empty; otherwise the toast asks the user
            // to sync orders first.
            if (isLocalStockEmpty()) {
                getStocks();
            } else {
                Toast.makeText(this, "Local orders exist, please sync the orders", Toast.LENGTH_SHORT).show();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isLocalStockEmpty() {
        return Stock.load(StockSaleActivity.this,0,null).isEmpty();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search field, and only a second press leaves the screen.
        if (searchView != null && (!searchView.isIconified())) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * API CALLS
     */

    void getStocks() {
        // The progress dialog stays up until a callback calls showAnimation again, which dismisses
        // it before showing the result.
        showAnimation(getString(R.string.stocks), getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        // Assigned to the field before enqueue so that onDestroy can cancel it.
        call = service.getAllStock();
        call.enqueue(new Callback<List<Stock>>() {
            @Override
            public void onResponse(Call<List<Stock>> call, Response<List<Stock>> response) {
                if (response.isSuccessful()) {
                    // Only a 2xx body is saved, in one transaction; any other answer shows an error.
                    SugarRecord.saveInTx(response.body());
                    showAnimation(getString(R.string.stocks), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    // The error text is followed by the HTTP reason phrase from the response.
                    showAnimation(getString(R.string.stocks), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }

            }

            @Override
            public void onFailure(Call<List<Stock>> call, Throwable t) {
                // A call cancelled in onDestroy answers here after the screen is gone.
                if (call.isCanceled()) {
                    return;
                }
                Log.w(TAG, "onFailure: " + t.getMessage());
                showAnimation(getString(R.string.stocks), getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }





}
