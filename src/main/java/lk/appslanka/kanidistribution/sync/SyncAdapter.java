/*
 * Runs one sync pass against the server API and mirrors the results into the local SugarRecord
 * database. onPerformSync builds an authenticated ApiService, resets the shared tableCount, and
 * then either pushes unsent orders, customers and payments (partial) or also starts fetching every
 * reference table (complete). Each step only enqueues a Retrofit call and returns at once, so
 * onPerformSync ends before any response arrives, and the order of the calls fixes only when
 * requests are sent, not when they finish. Every callback raises or lowers tableCount and
 * broadcasts the new value through LocalBroadcastManager. Each post step starts its matching fetch
 * only after the server accepts the post: orders go to getOrderDetails, customers to getCustomers,
 * payments to getPayments.
 */
package lk.appslanka.kanidistribution.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Bank;
import lk.appslanka.kanidistribution.entity.Brand;
import lk.appslanka.kanidistribution.entity.Category;
import lk.appslanka.kanidistribution.entity.City;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.DiscountType;
import lk.appslanka.kanidistribution.entity.Magazine;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.OrderType;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.PaymentType;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.Unit;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sync adapter that pushes unsent local records to the server and pulls the
 * server's tables into the local database, broadcasting progress as it goes.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Log tag shared by every log line in this adapter, for both info and error output.
     */
    private final static String TAG = "EASYBIZ";

    /**
     * Holds the Call created by the latest getCustomers run; it is replaced each time that method
     * runs and is enqueued straight after being assigned.
     */
    private Call<List<Customer>> callCustomers;

    /**
     * Authenticated API client built in onPerformSync. Every network method except getSettings
     * uses it, so none of them may run before onPerformSync has assigned it, or they would
     * dereference null.
     */
    private ApiService service;
    /**
     * Token store read from the app's private "prefs" preferences at the start of each sync and
     * handed to RetrofitBuilder so the service can authenticate its requests.
     */
    private TokenManager tokenManager;
    /**
     * Copied from the sync extras; it only chooses which branch of onPerformSync runs and is not
     * read anywhere else.
     */
    private boolean partial = false;

    /**
     * Running progress counter shared by all callbacks: each successful step adds one and each
     * failed step takes one away. For example, a successful order post (1), a successful order
     * fetch (2) and a failed units fetch leave it at 1. Each broadcast carries the value it has at
     * that moment.
     */
    private int tableCount = 0;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        // autoInitialize is passed straight to the framework base class; this constructor does no
        // other setup, so all state is prepared in onPerformSync.
        super(context, autoInitialize);

    }

    /**
     * Called by the framework on the sync adapter's background thread. The try block covers only
     * building the service and enqueuing the calls; exceptions thrown later inside Retrofit
     * callbacks occur after this method has returned and are not caught here.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.e(TAG, "*******onPerformSync: SYNC STARTED");

        try {
            // A fresh TokenManager is taken on every sync so the token used matches what is
            // currently stored in the preferences.
            tokenManager = TokenManager.getInstance(getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE));
            // The service is rebuilt per sync rather than once in the constructor, so each run
            // picks up the current token from tokenManager.
            service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

            // Reset before any call is enqueued so the counts broadcast during this run start from
            // zero.
            tableCount = 0;

            // Bundle.getBoolean returns false when the key is absent, so a sync requested without
            // SYNC_PARTIAL runs the complete branch.
            partial = extras.getBoolean("SYNC_PARTIAL");
            // Partial sync only starts the three push steps, but each one chains to its matching
            // fetch on success, so orders, customers and payments are still pulled back from the
            // server.
            if (partial) {
                Log.e(TAG, "******* PARTIAL SYNC STARTED");
                postAllOrderDetails();
                postCustomers();
                postPayments();
            } else {
                Log.e(TAG, "******* COMPLETE SYNC STARTED");

                // Settings are fetched with an unauthenticated service. getCustomers later reads
                // the local setting settings.customer_price, and since all calls run concurrently,
                // whether this run's settings are already saved when customers arrive depends on
                // which response returns first.
                getSettings();
                postAllOrderDetails();
                getUsers();
                getDiscounts();
                getBrands();
                postCustomers();
                getOrderTypes();
                getDiscountTypes();
                getUnits();
                getCities();
                getProducts();
                getBanks();
                getCategories();
                postPayments();
                getRoute();
                getPaymentTypes();
                getMagazines();
            }
        } catch (Exception e) {
            // Logs only the exception message; no retry is made and syncResult is not updated.
            Log.e(TAG, "******************* failed" + e.getMessage());
        }
    }

    /**
     * Collects every local order detail whose sent flag is 0, fills each one's orders and
     * discounts lists from its getters (called with true) so they are set on the object before
     * sending, and posts the whole list. The post is sent even when the list is empty. On a
     * successful response it counts one step, broadcasts, and then starts getOrderDetails; on an
     * error response or a network failure it counts one step down and logs.
     */
    public void postAllOrderDetails() {

        // Raw SQL against the order_detail table; only rows with sent = 0 are selected, so details
        // already sent are never posted again through this path.
        List<OrderDetail> orders = SugarRecord.findWithQuery(OrderDetail.class, "SELECT * FROM  order_detail where sent = 0");
        if (!orders.isEmpty()) {
            for (OrderDetail od : orders) {
                od.setOrders(od.getOrders(true));
                od.setDiscounts(od.getDiscounts(true));
            }
        }

        // Runs asynchronously; the callback decides whether the follow-up fetch happens at all.
        service.postOrderDetails(orders).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.order) + " " + getContext().getString(R.string.sync_in_progress)));
                    // The fetch starts only after the server has accepted the post, so the list
                    // pulled back can include the details just sent.
                    getOrderDetails();

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: postAllOrderDetails " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: postAllOrderDetails " + t.getMessage());
            }
        });
    }

    /**
     * Downloads all order details and saves them in one transaction, then gathers the orders
     * attached to each detail into one list and saves those in a second transaction. For example,
     * two details carrying three and zero orders save two detail rows and then three order rows.
     * Unlike most fetches here, a null body is treated as a failure and lowers tableCount.
     */
    private void getOrderDetails() {

        service.getAllOrderDetails().enqueue(new Callback<List<OrderDetail>>() {
            @Override
            public void onResponse(Call<List<OrderDetail>> call, Response<List<OrderDetail>> response) {

                if (response.isSuccessful() && response.body() != null) {
                    List<OrderDetail> myList = response.body();

                    if (!myList.isEmpty()) {
                        // Detail rows are saved before their orders, and the orders are saved only
                        // if at least one detail came back.
                        SugarRecord.saveInTx(myList);
                        // All child orders from every detail are collected first so they go into
                        // the database in a single saveInTx call rather than one transaction per
                        // detail.
                        List<Object> orders = new ArrayList<>();
                        for (OrderDetail od : myList) {
                            orders.addAll(od.getOrders());
                        }
                        if (!orders.isEmpty())
                            SugarRecord.saveInTx(orders);
                    }
                    Log.i(TAG, " TOTAL RECORDS FOR ORDER DETAILS " + myList.size());
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.order) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getOrderDetails" + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<OrderDetail>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: getOrderDetails" + t.getMessage());
            }
        });
    }

    /**
     * Same pattern as the other table fetches: a successful response saves the list when it has
     * rows, and a null or empty body still counts as a successful step with 0 records logged.
     */
    private void getDiscountTypes() {

        service.getAllDiscountTypes().enqueue(new Callback<List<DiscountType>>() {
            @Override
            public void onResponse(Call<List<DiscountType>> call, Response<List<DiscountType>> response) {

                if (response.isSuccessful()) {
                    List<DiscountType> myList = response.body();
                    if (myList != null && !myList.isEmpty())
                        SugarRecord.saveInTx(myList);

                    // The null check keeps the log line from throwing when the server returns a
                    // successful response with no body.
                    Log.i(TAG, " TOTAL RECORDS FOR DiscountTypeS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getDiscountTypes " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<DiscountType>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: getDiscountTypes" + t.getMessage());

            }
        });
    }

    /**
     * Fetches all discounts; a successful response is counted even when the list is null or empty,
     * in which case nothing is saved.
     */
    private void getDiscounts() {

        service.getAllDiscounts().enqueue(new Callback<List<Discount>>() {
            @Override
            public void onResponse(Call<List<Discount>> call, Response<List<Discount>> response) {

                if (response.isSuccessful()) {
                    List<Discount> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR DiscountS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.discount) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getDiscounts " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Discount>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches settings with a client built without the token manager, so this request carries no
     * authentication. The body goes to saveInTx without the null and empty checks used by the
     * other fetches.
     */
    private void getSettings() {

        // A separate unauthenticated service is created for this one call; the shared service
        // field is not used here.
        ApiService serviceNoAuth = RetrofitBuilder.createService(ApiService.class);
        serviceNoAuth.getAllSettings().enqueue(new Callback<List<Setting>>() {
            @Override
            public void onResponse(Call<List<Setting>> call, Response<List<Setting>> response) {
                if (response.isSuccessful()) {
                    SugarRecord.saveInTx(response.body());
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.settings) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getSettings " + response.message());

                }
            }

            @Override
            public void onFailure(Call<List<Setting>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all units, saving them in one transaction when the list is non-empty; the broadcast
     * label uses the payment string.
     */
    private void getUnits() {

        service.getAllUnits().enqueue(new Callback<List<Unit>>() {
            @Override
            public void onResponse(Call<List<Unit>> call, Response<List<Unit>> response) {

                if (response.isSuccessful()) {
                    List<Unit> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR Units " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getUnits " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Unit>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: getUnits " + t.getMessage());
            }
        });
    }

    /**
     * Fetches all products, saving them in one transaction when the list is non-empty, and counts
     * the step even when nothing is returned.
     */
    private void getProducts() {

        service.getAllProducts().enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {

                if (response.isSuccessful()) {
                    List<Product> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR Product " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getProducts " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all categories; null or empty bodies save nothing but still raise tableCount.
     */
    private void getCategories() {

        service.getAllCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {

                if (response.isSuccessful()) {
                    List<Category> myList = response.body();
                    if (myList != null && !myList.isEmpty())
                        SugarRecord.saveInTx(myList);

                    Log.i(TAG, " TOTAL RECORDS FOR Category " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getCategories " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: getCategories" + t.getMessage());
            }
        });
    }

    /**
     * Fetches all cities; the body is saved only when it is non-null and has rows.
     */
    private void getCities() {

        service.getAllCities().enqueue(new Callback<List<City>>() {
            @Override
            public void onResponse(Call<List<City>> call, Response<List<City>> response) {
                if (response.isSuccessful()) {
                    List<City> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR Cities " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getCities " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<City>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Selects customers whose sent column equals "0" through a bound parameter and posts them,
     * even if the list is empty. A successful response counts one step and then starts
     * getCustomers; any error counts one step down and stops the chain.
     */
    private void postCustomers() {

        List<Customer> customers = SugarRecord.find(Customer.class, "sent = ?", new String[]{"0"});
        service.postCustomers(customers).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.order) + " " + getContext().getString(R.string.sync_in_progress)));

                    // The fetch waits for the post so the downloaded customer list comes after the
                    // server has received the local additions.
                    getCustomers();

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: postCustomers " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: postCustomers " + t.getMessage());
            }
        });

    }

    /**
     * Downloads all customers and saves them in one transaction. When the local setting
     * settings.customer_price is enabled, each customer's prices are then saved in their own
     * transaction; for example, three customers of which two carry prices give two extra
     * transactions.
     */
    private void getCustomers() {

        callCustomers = service.customers();
        callCustomers.enqueue(new Callback<List<Customer>>() {
            @Override
            public void onResponse(Call<List<Customer>> call, Response<List<Customer>> response) {
                if (response.isSuccessful()) {

                    List<Customer> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);

                        // Read from the local database at the moment the response is handled, so
                        // it reflects whatever settings have been saved by then.
                        if (Setting.isEnabled("settings.customer_price")) {
                            //Customer Prices..
                            for (Customer customer : myList) {
                                // Customers with a null or empty price list are skipped so
                                // saveInTx is never handed an empty list.
                                if (customer.getPrices() != null && !customer.getPrices().isEmpty())
                                    SugarRecord.saveInTx(customer.getPrices());
                            }
                        }
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR CUSTOMERS " + (myList == null ? 0 : myList.size()));

                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.customer) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getCustomers" + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Customer>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all routes and saves them when the list has rows; the step counts as successful even
     * for an empty body.
     */
    private void getRoute() {

        service.getAllRoutes().enqueue(new Callback<List<Route>>() {
            @Override
            public void onResponse(Call<List<Route>> call, Response<List<Route>> response) {
                if (response.isSuccessful()) {
                    List<Route> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR Route " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getRoute" + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Route>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all magazines and saves them in one transaction when the list is non-empty.
     */
    private void getMagazines() {

        service.getAllMagazines().enqueue(new Callback<List<Magazine>>() {
            @Override
            public void onResponse(Call<List<Magazine>> call, Response<List<Magazine>> response) {
                if (response.isSuccessful()) {
                    List<Magazine> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR Magazine " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getRoute" + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Magazine>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all banks; a successful response always raises tableCount, whether or not any rows
     * were saved.
     */
    private void getBanks() {
        service.getAllBanks().enqueue(new Callback<List<Bank>>() {
            @Override
            public void onResponse(Call<List<Bank>> call, Response<List<Bank>> response) {
                if (response.isSuccessful()) {
                    List<Bank> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR BankS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));

                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getBanks" + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Bank>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all brands and saves them in one transaction when the list is non-empty.
     */
    private void getBrands() {

        service.getAllBrands().enqueue(new Callback<List<Brand>>() {
            @Override
            public void onResponse(Call<List<Brand>> call, Response<List<Brand>> response) {
                if (response.isSuccessful()) {
                    List<Brand> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }
                    Log.i(TAG, " TOTAL RECORDS FOR BRANDS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getBrands " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Brand>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Fetches all order types and saves them in one transaction when the list is non-empty.
     */
    private void getOrderTypes() {

        service.getAllOrderTypes().enqueue(new Callback<List<OrderType>>() {
            @Override
            public void onResponse(Call<List<OrderType>> call, Response<List<OrderType>> response) {

                if (response.isSuccessful()) {
                    List<OrderType> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }
                    Log.i(TAG, " TOTAL RECORDS FOR OrderTypeS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getOrderTypes " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<OrderType>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches users, passing a fixed string argument to the API. The broadcast message here is
     * only the users label, without the in-progress suffix used by most other steps.
     */
    private void getUsers() {

        service.getUsers("1900:01:01 00:00:00").enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful()) {
                    List<User> myList = response.body();
                    if (myList != null && !myList.isEmpty()) {
                        SugarRecord.saveInTx(myList);
                    }

                    Log.i(TAG, " TOTAL RECORDS FOR USERS " + (myList == null ? 0 : myList.size()));
                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.users)));

                    // Logs the HTTP status message of the successful response after the broadcast
                    // has been sent.
                    Log.i(TAG, response.message());
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getUsers " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Pulls all payments and saves them in one transaction when the list has rows. It is not
     * called from onPerformSync directly; it runs only after postPayments gets a successful
     * response.
     */
    private void getPayments() {

        service.getAllPayments().enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {
                if (response.isSuccessful()) {

                    List<Payment> myList = response.body();
                    if (myList != null && !myList.isEmpty())
                        SugarRecord.saveInTx(myList);

                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment) + " " + getContext().getString(R.string.sync_in_progress)));
                    Log.i(TAG, "TOTAL RECORD PAYMENTS : " + (myList == null ? 0 : myList.size()));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getPayments " + response.message());
                }

            }

            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches all payment types; this is the last fetch started by a complete sync, but it may
     * finish before or after the others.
     */
    private void getPaymentTypes() {

        service.getAllPaymentTypes().enqueue(new Callback<List<PaymentType>>() {
            @Override
            public void onResponse(Call<List<PaymentType>> call, Response<List<PaymentType>> response) {
                if (response.isSuccessful()) {

                    List<PaymentType> myList = response.body();
                    if (myList != null && !myList.isEmpty())
                        SugarRecord.saveInTx(myList);

                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment_type) + " " + getContext().getString(R.string.sync_in_progress)));
                    Log.i(TAG, "TOTAL RECORD PAYMENT TYPES : " + (myList == null ? 0 : myList.size()));
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: getPaymentTypes " + response.message());
                }

            }

            @Override
            public void onFailure(Call<List<PaymentType>> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: getPaymentTypes " + t.getMessage());
            }
        });
    }

    /**
     * Selects payments with sent = 0 by raw SQL and posts them, even if none exist. On success it
     * counts one step, broadcasts only the payment label, and starts getPayments; errors count one
     * step down and end the chain.
     */
    private void postPayments() {

        List<Payment> payments = SugarRecord.findWithQuery(Payment.class, "SELECT * FROM  payment where sent = 0");
        service.postPayments(payments).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {

                    tableCount++;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageViaIntent(tableCount, SyncActivity.ACTION_RUNNING_SYNC
                            , getContext().getString(R.string.payment)));
                    // getPayments is enqueued before the log line, so its request is already under
                    // way when the post's status message is logged.
                    getPayments();
                    Log.i(TAG, response.message());
                } else {
                    tableCount--;
                    Log.e(TAG, "onFailure: postPayments " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                tableCount--;
                Log.e(TAG, "onFailure: postPayments " + t.getMessage());
            }
        });
    }

    /**
     * Builds a broadcast with only an action set, with no component or package. It is sent through
     * LocalBroadcastManager, so it reaches only this app's receivers registered there for that
     * action. Receivers read the running total from the int extra COUNT and the label from the
     * string extra MESSAGE.
     */
    private Intent sentMessageViaIntent(final int count, final String action, final String message) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The count is copied into the intent as a primitive int, so later changes to tableCount
        // do not alter a broadcast already built.
        intent.putExtra("COUNT", count);
        intent.putExtra("MESSAGE", message);
        return intent;
    }
}
