/*
 * Manages the bulk upload of serial numbers for one product. onCreate requires a stored access
 * token, or it opens the login screen and stops. It then builds an authenticated ApiService, binds
 * the shared stocks list to a BulkInsertStockAdapter and downloads all stock into the local store.
 * load() refills the list from the local store and runs on resume, on return from the scanner,
 * after a success dialog is confirmed and after an adapter removal. The save menu uploads every
 * unsent row and deletes those rows locally once the server accepts them. One dialog field is
 * reused by showAnimation, and the two call fields let onDestroy cancel requests in flight.
 */
package lk.appslanka.kanidistribution.stock.bulk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.xzing.ScanProductSerialActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductBulkInsertActivity extends AppCompatActivity {
    /**
     * Request code for the scanner; onActivityResult reloads whatever code and result come back.
     */
    public static final int SCAN = 100;
    private FloatingActionButton fab;
    private Product product;
    private RecyclerView lvStocks;
    private BulkInsertStockAdapter adapter;
    /**
     * Shared by reference with the adapter; load() changes it in place, so the adapter never needs
     * a new list.
     */
    private ArrayList<Stock> stocks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_bulk_insert);

        // With no stored token the login screen opens and this one closes before any download.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // The return stops the rest of the setup once login is opened.
        if (tokenManager.getToken().getAccessToken() == null) {
            startActivity(new Intent(ProductBulkInsertActivity.this, LoginActivity.class));
            finish();
            return;
        }
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // load() and the title read this product, so the screen expects it in the intent.
        product = (Product) getIntent().getSerializableExtra("product");

        if (product != null)
            setTitle(getString(R.string.bulk_insert) + " " + product.getName());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductBulkInsertActivity.this, ScanProductSerialActivity.class);
                intent.putExtra("product", product);
                // The scanner gets the same product so new serials are saved against it.
                startActivityForResult(intent, SCAN);
            }
        });

        lvStocks = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new BulkInsertStockAdapter(this, stocks);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The divider uses the layout manager's orientation, which is vertical by default.
        lvStocks.addItemDecoration(new DividerItemDecoration(lvStocks.getContext(), linearLayoutManager.getOrientation()));
        lvStocks.setLayoutManager(linearLayoutManager);
        lvStocks.setAdapter(adapter);

        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(ProductBulkInsertActivity.this, LoginActivity.class));
            finish();
        }
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // The download starts after the list is wired; onResume then loads local rows at once, and
        // the list shows downloaded rows after the success dialog is confirmed.
        getStocks();
    }

    public void load() {
        // Scrolls to the top before the contents are replaced.
        lvStocks.scrollToPosition(0);

        stocks.clear();
        // Reports the cleared list before refilling it.
        adapter.notifyDataSetChanged();

        stocks.addAll(Stock.loadBulkInserted(this, product.getProductId(), true));
        adapter.notifyDataSetChanged();

        // The title shows the count and the product, for example "12 / Phone" for 12 rows.
        setTitle(stocks.size() + " / " + product.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        load();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
            savedInstanceState.putSerializable("product", product);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the product under the same key the intent uses.
        outState.putSerializable("product", product);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for any result, including a cancelled scan.
        load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bulk_insert, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save_stocks) {
            // With an empty list the menu item does nothing beyond the default handling.
            if (!stocks.isEmpty()) {
                new SweetAlertDialog(ProductBulkInsertActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.upload))
                        .setCancelText(getString(R.string.no))
                        .setContentText(getString(R.string.sure_save_this_serial_no))
                        .setConfirmText(getString(R.string.yes))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // The upload starts only after the user confirms.
                                postStocks();
                            }
                        })
                        .show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation or close ends the running request and its dialog with this screen.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
            sweetAlertDialog.dismiss();
        if (call != null)
            call.cancel();
        if (postCall != null)
            postCall.cancel();
    }

    private void postStocks() {
        showAnimation(getString(R.string.saving), getString(R.string.saving_serial_numbers), SweetAlertDialog.PROGRESS_TYPE);

        // The query takes every unsent row in the table, whichever product it belongs to, not just
        // the rows listed.
        List<Stock> stocks = SugarRecord.find(Stock.class, "sent = ?", "0");

        postCall = service.postAllStock(stocks);
        postCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // Once the server accepts the batch, the local unsent rows are deleted so they
                    // are not uploaded again.
                    SugarRecord.deleteAll(Stock.class, "sent = ?", "0");

                    showAnimation(getString(R.string.success), getString(R.string.saved_successfully), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error), " Error " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // A call cancelled by onDestroy reaches onFailure; returning skips a dialog on a
                // screen that is closing.
                if (call.isCanceled())
                    return;
                showAnimation(getString(R.string.error), " Error " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * The only dialog handle; showAnimation replaces it and onDestroy dismisses it.
     */
    private SweetAlertDialog sweetAlertDialog;
    private ApiService service;
    private TokenManager tokenManager;
    // Kept so onDestroy can cancel them.
    private Call<List<Stock>> call;
    private Call<ServerResponse> postCall;

    void getStocks() {
        showAnimation(getString(R.string.stocks), getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);

        call = service.getAllStock();
        call.enqueue(new Callback<List<Stock>>() {
            @Override
            public void onResponse(Call<List<Stock>> call, Response<List<Stock>> response) {
                if (response.isSuccessful()) {
                    // All downloaded rows are saved in one transaction.
                    SugarRecord.saveInTx(response.body());

                    showAnimation(getString(R.string.stocks), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.stocks), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Stock>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                showAnimation(getString(R.string.stocks), getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void showAnimation(String title, String message, int type) {
        // The open dialog is dismissed before the field points to a new one, so only one shows at
        // a time.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
            sweetAlertDialog.dismissWithAnimation();

        sweetAlertDialog = new SweetAlertDialog(ProductBulkInsertActivity.this, type);

        // Only success dialogs reload the list on confirm; progress and error dialogs do not.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();

                    load();
                }
            });
        }
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(message);
        // Back and outside touches cannot close the dialog, so a progress dialog stays until the
        // next showAnimation replaces it.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    private void hideAnimation() {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
            sweetAlertDialog.dismissWithAnimation();
    }
}
