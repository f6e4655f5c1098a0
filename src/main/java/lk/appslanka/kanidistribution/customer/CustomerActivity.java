/*
 * Shows the customers stored in the local database as a searchable list, limited to the route
 * passed in the launching intent when there is one. Each resume rereads the rows on a background
 * task into a list object shared with the adapter. The sync menu item uploads unsent customers,
 * then downloads the server's customers, saves them (and their prices when that setting is on),
 * and rereads the database. A blocking progress dialog covers each database load and network call.
 * The map item turns customers with a non-zero latitude into points keyed by customer id and opens
 * a map screen with them.
 */
package lk.appslanka.kanidistribution.customer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.map.ClsMapPoint;
import lk.appslanka.kanidistribution.map.CustomerLocationsMapActivity;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerActivity extends BaseActivity implements CustomerAdapter.CustomerAdapterListener {

    private static final String TAG = "CustomerActivity";
    /**
     * Request code for the create screen opened from the floating button. onActivityResult never
     * checks it, so any result of RESULT_OK starts a server download.
     */
    private static final int CREATE_CUSTOMER = 100;
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;
    public static boolean newOrder;
    ApiService service;
    TokenManager tokenManager;
    private FloatingActionButton fab;
    private CustomerAdapter adapter;
    /**
     * The same object is handed to the adapter as its unfiltered list. It must be cleared and
     * refilled in place, never reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<Customer> customers = new ArrayList<>();
    private Route route;
    private SearchView searchView;
    private RecyclerView lvCustomers;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Holds the download call from getCustomers so onDestroy can cancel it; the upload call in
     * postCustomers is a local and is not kept here.
     */
    Call<List<Customer>> call;
    /**
     * Rebuilt from scratch by showMap on each use and passed whole as the "POINTS" extra.
     */
    private HashMap<String, ClsMapPoint> clientiMaps = new HashMap<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        fab = findViewById(R.id.fab);
        setTitle(getString(R.string.customer));
        // Null when the screen is opened without a route; loadFromDb then lists every customer.
        route = (Route) getIntent().getSerializableExtra("route");
        lvCustomers = findViewById(R.id.recycler_view);
        // The adapter gets the customers list itself rather than a copy, so the later clear and
        // addAll calls reach it.
        adapter = new CustomerAdapter(this, customers, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lvCustomers.setLayoutManager(mLayoutManager);
        lvCustomers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        lvCustomers.setAdapter(adapter);
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // finish() only schedules the close, so the rest of onCreate still runs after login is
        // started.
        if (tokenManager.getToken() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        // Every upload and download in this screen goes through this service, which is built with
        // the token manager.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        // Asked for up front because the adapter's call buttons check this permission at tap time
        // and only show a toast when it is missing.
        if (!checkPermission("android.permission.CALL_PHONE")) {//Condition to check permission
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, MAKE_CALL_PERMISSION_REQUEST_CODE);//Method to request permission
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CustomerActivity.this, CreateCustomerActivity.class);
                startActivityForResult(i, CREATE_CUSTOMER);
            }
        });
        // The create button is shown only while the customer_create setting is enabled. The
        // action_create menu item opens the same screen without this check and without a result
        // code.
        if (Setting.isEnabled("settings.customer_create")){
            fab.show();
        }else {
            fab.hide();
        }
    }

    /**
     * A customer at latitude 0 counts as having no location and is left off the map. Points share
     * one map keyed by customer id, so a repeated id keeps only the last customer. With no points
     * left, a toast is shown instead of opening the map.
     */
    private void showMap() {
        clientiMaps.clear();
        for (Customer customer:customers){
            if (customer.getLat() !=0){
                ClsMapPoint customerPoint = new ClsMapPoint();
                String title;
                if (customer.getBusiness()==null || customer.getBusiness().isEmpty()){
                    title = customer.getName();
                }else {
                    title = customer.getName()+customer.getBusiness();
                }
                customerPoint.setTitle(title);
                customerPoint.setSnippet(customer.getAddress()+"\n");
                customerPoint.setLat(customer.getLat());
                customerPoint.setLon(customer.getLongtitute());
                customerPoint.setKey(customer.getCustomerId());
                customerPoint.setType("CL");
                customerPoint.setColor("#EB6911");
                clientiMaps.put(customer.getCustomerId(),customerPoint);
            }
        }
        if (!clientiMaps.isEmpty()){
            Intent mapIntent = new Intent(CustomerActivity.this, CustomerLocationsMapActivity.class);
            mapIntent.putExtra("POINTS", clientiMaps);
            startActivity(mapIntent);
        }else {
            Toast.makeText(this, "There is no data to show map.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading on every resume picks up customers created or edited in other screens. It also
        // runs after onActivityResult, since that callback comes before onResume.
        loadFromDb();
    }

    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(CustomerActivity.this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a download; a cancelled create just gets the database reread in
        // onResume.
        if (resultCode == RESULT_OK) {
            getCustomers();
        }
    }

    /**
     * Order matters. Resetting the filter first points the adapter's filtered list back at the
     * shared list. The rows are read on the background thread; the shared list is cleared and
     * refilled, and the adapter notified, on the main thread once the read is done.
     */
    private void loadFromDb() {
        new AsyncTask<Void, Void, List<Customer>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                adapter.getFilter().filter("");
                showAnimation();
            }

            @Override
            protected List<Customer> doInBackground(Void... strings) {
                // With a route, only rows whose route_id matches are loaded. Otherwise all rows
                // are sorted by the sent column ascending, so unsent rows (sent 0) come first.
                if (route != null) {
                    return Customer.find(Customer.class, "route_id = ?", String.valueOf(route.getRouteId()));
                } else {
                    return Customer.listAll(Customer.class, "sent asc");
                }
            }

            @Override
            protected void onPostExecute(List<Customer> loaded) {
                hideAnimation();
                customers.clear();
                customers.addAll(loaded);
                adapter.notifyDataSetChanged();
                // The title becomes the customer label followed by " / " and the row count, for
                // example ending in " / 12" after twelve rows load.
                setTitle(getString(R.string.customer) + " / " + customers.size());
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the route across recreation. onRestoreInstanceState runs before onResume, so the
        // first reload after recreation already sees the restored route.
        outState.putSerializable("route", route);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            route = (Route) savedInstanceState.getSerializable("route");
        }
    }

    /**
     * Uploads unsent customers; the download only follows a successful upload. The notify here
     * runs at once, before any response arrives.
     */
    private void syncCustomers() {
        postCustomers();
        adapter.notifyDataSetChanged();
    }

    /**
     * Any dialog still showing is dismissed first, so the field only ever tracks the newest
     * dialog. Nothing is shown while the activity is finishing, to avoid opening a window on a
     * closing screen.
     */
    private void showAnimation() {
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            sweetAlertDialog.setTitleText(getString(R.string.wait_please));
            // The user can't dismiss it; only hideAnimation closes it.
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }

    private void hideAnimation() {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the search field to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Lets the expanded search field use the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                adapter.getFilter().filter(query);
                // Returning false leaves the default handling of the query in place.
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
        // Handle action bar item clicks here; any other item opens the customer map.
        int id = item.getItemId();

        if (id == R.id.action_sync) {
            syncCustomers();
            return true;
        }
        if (id == R.id.action_create){
            startActivity(new Intent(CustomerActivity.this,CreateCustomerActivity.class));
            return true;
        }
        // Every item other than sync and create reaches this check, and the map opens only while
        // the location_management setting is enabled.
        if (Setting.isEnabled("settings.location_management")){
            showMap();
        }else {
            Toast.makeText(this, "Ask Acme Soft team for enable this feature", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // close search view on back button pressed
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    private void postCustomers() {
        showAnimation();
        // Unsent rows are those whose sent column is "0". The query runs on the main thread before
        // the upload is queued.
        List<Customer> notSentCustomers = Customer.find(Customer.class, "sent = ?", "0");
        Call<ServerResponse> call = service.postCustomers(notSentCustomers);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A failed or non-2xx upload skips the download, so local unsent rows stay as they
                // are.
                if (response.isSuccessful()) {
                    getCustomers();
                }
                hideAnimation();
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                hideAnimation();
            }
        });
    }

    void getCustomers() {
        showAnimation();
        call = service.customers();
        call.enqueue(new Callback<List<Customer>>() {
            @Override
            public void onResponse(Call<List<Customer>> call, Response<List<Customer>> response) {
                // Only a 2xx response with a body changes local data; anything else just closes
                // the dialog.
                if (response.isSuccessful() && response.body() != null) {
                    // The shown list is emptied, and the adapter told, before the database is
                    // rewritten, so stale rows don't stay on screen meanwhile.
                    customers.clear();
                    adapter.notifyDataSetChanged();
                    // Downloaded customers are saved in one transaction on the main thread. Their
                    // prices are saved per customer afterwards, only when customer_price is
                    // enabled and that customer has at least one price.
                    Customer.saveInTx(response.body());
                    if (Setting.isEnabled("settings.customer_price")){
                        for (Customer customer:response.body()){
                            if (customer.getPrices()!=null && !customer.getPrices().isEmpty()){
                                SugarRecord.saveInTx(customer.getPrices());
                            }
                        }
                    }
                    // Rereading from the database, rather than showing the response, keeps the
                    // route limit and sent ordering the same as on resume.
                    loadFromDb();
                }
                hideAnimation();
            }

            @Override
            public void onFailure(Call<List<Customer>> call, Throwable t) {
                Log.w(TAG, "onFailure: " + t.getMessage());
                hideAnimation();
            }
        });
    }

    @Override
    public void onCustomerSelected(Customer customer) {


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling a queued Retrofit call makes its callback run onFailure instead of
        // onResponse.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
