/*
 * Shows the current magazine's stock rows in a searchable list. It also downloads stock from the
 * server, uploads rows added locally, and lets the user pick a magazine, add or edit rows, print,
 * or delete unsent rows. The activity and StockAdapter share one ArrayList, so load refills it
 * from the local database and then notifies the adapter. The magazine id stored in TokenManager
 * decides which rows load shows and which rows deletion matches, and onSelected changes it. Each
 * network step opens a progress dialog, which showAnimation later replaces with a success or error
 * dialog.
 */
package lk.appslanka.kanidistribution.stock;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.category.CategoryFragment;
import lk.appslanka.kanidistribution.entity.Magazine;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.magazine.MagazineAdapter;
import lk.appslanka.kanidistribution.magazine.MagazineBottomSheetFragment;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.event.CategoryAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockActivity extends BaseActivity implements AddedStockListner, MagazineAdapter.OnMagazineSelectedListener {
    private static final String TAG = "StockActivity";
    /**
     * This is the same list object the adapter holds as its items, so the clear and addAll calls
     * in load change the adapter's data directly.
     */
    ArrayList<Stock> stocks = new ArrayList<>();
    private RecyclerView lvStocks;
    private ProgressBar progressBar;
    private StockAdapter adapter;
    TokenManager tokenManager;
    ApiService service;
    /**
     * Kept so onDestroy can cancel a download still in flight; each getStocks call overwrites it.
     */
    Call<List<Stock>> call;
    private SweetAlertDialog sweetAlertDialog;
    private FloatingActionButton fab;
    private SearchView searchView;
    /**
     * Magazine record for the stored magazine id. It stays null until an id is stored and found;
     * while null, deletion is refused and the print dialog receives null.
     */
    private Magazine selectedMagazine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocks);
        setTitle(getString(R.string.stocks));
        progressBar =  findViewById(R.id.progressBar);
        fab =  findViewById(R.id.fab);
        progressBar.setVisibility(View.GONE);
        lvStocks = findViewById(R.id.recycler_view);
        // The adapter is built over the shared stocks list, which stays empty until onResume calls
        // load.
        adapter = new StockAdapter(StockActivity.this, stocks);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        lvStocks.addItemDecoration(new DividerItemDecoration(lvStocks.getContext(), ((LinearLayoutManager) layoutManager).getOrientation()));
        lvStocks.setLayoutManager(layoutManager);
        lvStocks.setAdapter(adapter);
        // With no token the login screen is started and this one finished; finish does not return,
        // so the steps below still run.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        // Every request on this screen goes through this authenticated service, built from the
        // same TokenManager.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // The horizontal category list is added only when this setting is enabled.
        if (Setting.isEnabled("settings.product_category")) {
            CategoryFragment mFragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("list_type", "HORIZONTAL");
            mFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, mFragment).commit();
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a bundle with no stock in it, unlike a row click in
                // StockAdapter, which passes the row. The activity is the listener, so the result
                // comes back through onStockAdded.
                AddStockFragment fragment = AddStockFragment.newInstance();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                fragment.setListner(StockActivity.this);
                if (!fragment.isAdded()) {
                    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    fragment.show(getSupportFragmentManager(), "ADD_STOCK");
                }
            }
        });

        final BottomAppBar bottomAppBar = findViewById(R.id.bottomAppBar);
        bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.print:
                        showPrinterFragment();
                        break;
                    case R.id.sync_stock:
                        postStocks();
                        break;
                    case R.id.showMagazines:
                        showMagazines();
                        break;
                    case R.id.deleteAll:
                        deleteAllMagazineStock();
                        break;
                }
                // Returning false reports the item as not handled, although the chosen action has
                // already run.
                return false;
            }
        });
    }


    /**
     * A new fragment is created on each call, so isVisible is false and the sheet is always shown.
     * This activity implements OnMagazineSelectedListener, whose onSelected stores the pick.
     */
    private void showMagazines() {
        MagazineBottomSheetFragment mBottomSheetDialogFragment = new MagazineBottomSheetFragment();
        if (!mBottomSheetDialogFragment.isVisible()) {
            mBottomSheetDialogFragment.show(getSupportFragmentManager(), mBottomSheetDialogFragment.getTag());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is registered only while started, so a sticky event posted while stopped is
        // delivered on the next onStart.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(CategoryAddedEvent event) {
        // The sticky event is removed first so the next registration does not deliver it again.
        // The list then reloads for that category.
        EventBus.getDefault().removeStickyEvent(event);
        load(event.category.getCategoryId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored magazine the picker opens so one can be chosen.
        if (tokenManager.getMagazine() == null) {
            showMagazines();
        }
        // Stock is downloaded only when no unsent orders are stored; otherwise a toast asks for
        // them to be synced first.
        if (!isOfflineOrderAvailable()) {
            getStocks();

        } else {
            Toast.makeText(this, "Local orders exist, please sync the orders", Toast.LENGTH_SHORT).show();
        }
        // load(0) lists every category for the stored magazine. If a download started above, its
        // callback reloads the list again when it ends.
        selectedMagazine = Magazine.getMagazine(tokenManager.getMagazine());
        if (selectedMagazine != null) {
            load(0);
        } else {
            showMagazines();
        }
    }

    /**
     * id is a category id; callers with no category chosen pass 0. The stored magazine id filters
     * the rows; before one is chosen, every magazine's rows are listed.
     */
    private void load(int id) {
        lvStocks.scrollToPosition(0);
        stocks.clear();
        adapter.notifyDataSetChanged();
        stocks.addAll(Stock.load(this, id, tokenManager.getMagazine()));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit call onFailure with isCanceled true, and the callback in
        // getStocks then returns early.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * Any dialog still showing is dismissed first, so a progress dialog is replaced rather than
     * stacked. Only the success type gets a confirm listener here. Every dialog is set not
     * cancelable, so back or an outside tap does not close it.
     */
    private void showAnimation(String title, String message, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(message);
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
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both submit and each text change pass the query to the adapter's filter, so the list
        // narrows while typing. An empty query restores the full list.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This toolbar sync downloads stock without the unsent-order check that onResume makes.
        if (item.getItemId() == R.id.action_sync) {
            getStocks();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // True when unsent orders are stored locally
    private boolean isOfflineOrderAvailable() {
        return !SugarRecord.find(OrderDetail.class, "sent = ?", "0").isEmpty();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search view, and only a second press leaves the screen.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();

    }

    void getStocks() {
        showAnimation(getString(R.string.stocks), getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        call = service.getAllStock();
        call.enqueue(new Callback<List<Stock>>() {
            @Override
            public void onResponse(Call<List<Stock>> call, Response<List<Stock>> response) {
                if (response.isSuccessful()) {
                    // The downloaded rows are saved in one transaction.
                    SugarRecord.saveInTx(response.body());
                    showAnimation(getString(R.string.stocks), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.stocks), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
                // The list reloads after success or error, from whatever the local database now
                // holds.
                load(0);
            }

            @Override
            public void onFailure(Call<List<Stock>> call, Throwable t) {
                // A call cancelled by onDestroy also ends here; the screen is gone, so nothing is
                // shown.
                if (call.isCanceled() || isFinishing()) {
                    return;
                }
                Log.w(TAG, "onFailure: " + t.getMessage());
                showAnimation(getString(R.string.stocks), getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    @Override
    public void onStockAdded(Stock stock) {
        Toast.makeText(this, stock.getQty() + " " + getString(R.string.added), Toast.LENGTH_SHORT).show();
        // The row from AddStockFragment, new or edited, is saved under the stored magazine id, and
        // then the list reloads with no category filter.
        Stock.createOrUpdate(stock, tokenManager.getMagazine());
        load(0);
    }

    @Override
    public void onSelected(final Magazine magazine) {
        // The pick takes effect only after confirmation; cancelling leaves the stored magazine
        // unchanged.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.current_magazzine))
                .setContentText(getString(R.string.make_as_current_magazine))
                .setConfirmText(getString(R.string.dialog_ok))
                .setCancelText(getString(R.string.dialog_cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        selectedMagazine = Magazine.getMagazine(magazine.getMagazineId());
                        // The magazine id is stored as a string, the form that load and
                        // deleteAllMagazineStock pass to their queries.
                        TokenManager.getInstance(PreferenceManager.getDefaultSharedPreferences(StockActivity.this)).saveMagazine(String.valueOf(magazine.getMagazineId()));
                        load(0);
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .show();

    }

    private void deleteAllMagazineStock() {
        // Only rows of the stored magazine with sent = 0 are matched; rows already sent are never
        // offered for deletion. With no stored magazine there is nothing to match.
        List<Stock> items = tokenManager.getMagazine() == null ? new ArrayList<Stock>()
                : SugarRecord.find(Stock.class, "magazine_id = ? and sent = 0", tokenManager.getMagazine());
        // The confirm dialog needs both a selected magazine and at least one unsent row. Otherwise
        // one toast is shown per missing condition, so both can appear.
        if (selectedMagazine != null && !items.isEmpty()) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.stock_removal) + " " + selectedMagazine.getName())
                    .setContentText(getString(R.string.current_magazzine_removal_desc))
                    .setConfirmText(getString(R.string.dialog_ok))
                    .setCancelText(getString(R.string.dialog_cancel))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The delete repeats the same where clause rather than deleting the
                            // fetched list.
                            SugarRecord.deleteAll(Stock.class, "magazine_id = ? and sent = 0", tokenManager.getMagazine());
                            load(0);
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        } else {
            if (selectedMagazine == null) {
                Toast.makeText(this, getString(R.string.magazine_missing), Toast.LENGTH_SHORT).show();
            }
            if(items.isEmpty()){
                Toast.makeText(this, getString(R.string.not_offline_data_for_removal), Toast.LENGTH_SHORT).show();

            }
        }

    }

    private void postStocks() {
        showAnimation(getString(R.string.saving), getString(R.string.saving_serial_numbers), SweetAlertDialog.PROGRESS_TYPE);
        // Every unsent row is posted, whatever magazine it belongs to.
        List<Stock> items = SugarRecord.find(Stock.class, "sent = ?", "0");

        service.postAllProductStock(items).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // On success the stock is downloaded again. That replaces the saving dialog
                    // with the download dialogs and reloads the list.
                    getStocks();
                } else {
                    showAnimation(getString(R.string.error), " Error " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation(getString(R.string.error), " Error " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void showPrinterFragment() {
        PrintStockFragment fragment = PrintStockFragment.newInstance();
        Bundle bundle = new Bundle();
        // selectedMagazine is passed as it stands and is null when no stored magazine was found.
        bundle.putSerializable("magazine", selectedMagazine);
        fragment.setArguments(bundle);
        if (!fragment.isAdded()) {
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(getSupportFragmentManager(), "PRINT_STOCK");
        }
    }
}
