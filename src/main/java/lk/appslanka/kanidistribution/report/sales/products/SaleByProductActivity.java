/*
 * Lists ordered quantity per product for one chosen day, or for all days, using
 * SalesByProductAdapter over the orders list. onCreate installs the adapter, starts a fetch for
 * today and builds a calendar covering the past year. Calendar picks, pull-to-refresh and the two
 * menu items all go through getPOrders. getPOrders empties the list, turns on the spinner and
 * replaces the stored Call with a new authenticated request. Each completed reply updates the
 * title with the current order count and stops the spinner. An HTTP error or a network failure
 * also opens a SweetAlert dialog carrying the server or exception message.
 */
package lk.appslanka.kanidistribution.report.sales.products;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * SaleByProductActivity
 *
 */
public class SaleByProductActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SalesByProductAdapter mAdapter;
    private SweetAlertDialog sweetAlertDialog;
    private HorizontalCalendar horizontalCalendar;
    private ArrayList<POrder> orders = new ArrayList<>();
    /**
     * Holds the most recent request so that getPOrders can cancel it before starting another.
     */
    private Call<List<POrder>> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(getString(R.string.payment));

        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // This must run before getPOrders, which calls mAdapter.notifyDataSetChanged and would
        // find mAdapter null otherwise.
        setListAdapter(orders);
        swipeRefreshLayout.setRefreshing(true);
        getPOrders(new Date());
        // The calendar exists only after this call, and onRefresh uses horizontalCalendar.
        initCalender();
    }

    private void initCalender() {
        //calendarview init
        /** starts 1 year before now */
        Calendar startDate = Calendar.getInstance();
        // The calendar starts one year back from now, so older dates cannot be picked.
        startDate.add(Calendar.YEAR, -1);

        /** ends today */
        Calendar endDate = Calendar.getInstance();
        // Adding zero days keeps the end date at today.
        endDate.add(Calendar.DATE, 0);

        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // A selected date starts a new fetch, which cancels any request still running for
                // an earlier pick.
                getPOrders(date.getTime());
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {

            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                // Returning true marks the long click as handled, with no further action.
                return true;
            }
        });
    }


    /**
     * A null date sends an empty string, meaning all dates. Any other date is formatted with
     * Constants.onlyDateFormatMySQL.
     */
    private void getPOrders(final Date date) {
        orders.clear();
        mAdapter.notifyDataSetChanged();

        //scroll recyclerview to first item
        recyclerView.scrollToPosition(0);

        // The spinner is turned on for every fetch, including calendar picks and menu actions, not
        // only pull-to-refresh.
        swipeRefreshLayout.setRefreshing(true);

        //api call with bearer token
        ApiService api = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));

        // Only the latest pick is answered: a request still running for an earlier one is cancelled.
        if (call != null) {
            call.cancel();
        }
        // For example, the "All orders" menu item passes null, so the request carries "" instead
        // of a formatted day.
        call = api.getAllOrderByProduct(date == null ? "" : Constants.onlyDateFormatMySQL.format(date));

        call.enqueue(new Callback<List<POrder>>() {
            @Override
            public void onResponse(Call<List<POrder>> call, Response<List<POrder>> response) {
                if (response.isSuccessful()) {
                    List<POrder> orderList = response.body();

                    // A null or empty body leaves the list cleared from the start of getPOrders,
                    // so the title that follows reads 0.
                    if (orderList != null && !orderList.isEmpty()) {
                        orders.clear();
                        orders.addAll(orderList);
                        Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + orderList.size());

                        // The adapter wraps orders, so notifying it shows the new rows.
                        mAdapter.notifyDataSetChanged();

                    }
                    // With 12 orders returned, the title becomes "Total POrders -  12".
                    setTitle("Total POrders -  " + orders.size());
                } else {
                    // The list was cleared, so the title shows 0 rather than the last count.
                    setTitle("Total POrders -  " + orders.size());
                    showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
                // The spinner stops after any HTTP reply, whether it succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<POrder>> call, Throwable t) {
                // A cancelled request reports here. Returning early stops a superseded call from
                // clearing the spinner or showing an error while the newer request is still
                // running.
                if (call.isCanceled()) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                // After a network failure the list stays empty from the start of getPOrders, so
                // the title reads 0.
                setTitle("Total POrders -  " + orders.size());
                showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });

    }


    private void showAnimation(String title, String message, int alertType) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
            sweetAlertDialog.dismissWithAnimation();

        sweetAlertDialog = new SweetAlertDialog(this, alertType);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(message);
        sweetAlertDialog.setCancelable(false);
        if (!isFinishing() && sweetAlertDialog != null) {
            sweetAlertDialog.show();
        }
    }

    @Override
    public void onRefresh() {
        // The list is emptied before the calendar moves back to today and today's orders are
        // fetched again.
        orders.clear();
        mAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);

        //go to today dates
        horizontalCalendar.goToday(true);

        getPOrders(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The action_all item passes null to load every date, and action_today passes today's
        // date. Both fall through to the superclass.
        switch (id) {
            case R.id.action_all:
                Toast.makeText(this, "All orders", Toast.LENGTH_SHORT).show();
                getPOrders(null);
                break;
            case R.id.action_today:
                Toast.makeText(this, "Today's orders", Toast.LENGTH_SHORT).show();
                getPOrders(new Date());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This is called only from onCreate. Later data reaches the screen through
     * notifyDataSetChanged on the same adapter and list.
     */
    private void setListAdapter(final ArrayList<POrder> collectionToList) {

        mAdapter = new SalesByProductAdapter(this, orders);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Divider in RecyclerView
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }
}
