/*
 * Shows payment totals per staff member for one day, or for all days, in a RecyclerView backed by
 * the paymentsByUsers list. onCreate installs the adapter, starts a fetch for today and then
 * builds a calendar covering the past year. Picking a date, pulling to refresh and both menu items
 * all go through getPaymentsByUsers. That method empties the list and queues an authenticated
 * Retrofit request. A non-empty successful reply replaces the list contents and rebuilds the
 * adapter. An HTTP error or a network failure opens a SweetAlert dialog carrying the server or
 * exception message.
 */
package lk.appslanka.kanidistribution.report.payments.users;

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
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * PaymentByStaffActivity
 *
 */
public class PaymentByStaffActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PaymentByStaffAdapter mAdapter;
    private SweetAlertDialog sweetAlertDialog;
    private HorizontalCalendar horizontalCalendar;
    /**
     * This is the one list the adapter renders. It is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<PaymentByUser> paymentsByUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_by_staff);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(getString(R.string.payments_by_staff));

        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // This must run before the first fetch, because getPaymentsByUsers calls
        // mAdapter.notifyDataSetChanged and mAdapter is null until this call.
        setListAdapter(paymentsByUsers);
        swipeRefreshLayout.setRefreshing(true);
        getPaymentsByUsers(new Date());
        // The calendar is built here, and onRefresh relies on horizontalCalendar being set.
        initCalender();
    }

    private void initCalender() {
        //calendarview init
        /** starts 1 year before now */
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);

        /** ends today */
        Calendar endDate = Calendar.getInstance();
        // Adding zero days leaves the end date at today, so the calendar offers no future dates.
        endDate.add(Calendar.DATE, 0);

        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .build();

        // Each date selection fetches that day's totals. Scrolling does nothing.
        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                getPaymentsByUsers(date.getTime());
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
     * A null date asks the server for all dates by sending an empty string. Any other date is
     * formatted with Constants.onlyDateFormatMySQL.
     */
    private void getPaymentsByUsers(final Date date) {
        // The list is cleared and the adapter notified before the request, so the previous day's
        // rows disappear while the new data loads.
        paymentsByUsers.clear();
        mAdapter.notifyDataSetChanged();

        //scroll recyclerview to first item
        recyclerView.scrollToPosition(0);

        //api call with bearer token
        ApiService api = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));

        // An example is the "All" menu item, which passes null, so the request carries "" instead
        // of a formatted day.
        Call<List<PaymentByUser>> call = api.getPaymentByUsers(date == null ? "" : Constants.onlyDateFormatMySQL.format(date));

        call.enqueue(new Callback<List<PaymentByUser>>() {
            @Override
            public void onResponse(Call<List<PaymentByUser>> call, Response<List<PaymentByUser>> response) {
                if (response.isSuccessful()) {
                    List<PaymentByUser> paymentList = response.body();

                    // A null or empty body leaves the list as cleared at the start of the call, so
                    // the screen stays empty.
                    if (paymentList != null && !paymentList.isEmpty()) {
                        // The list is cleared again here because earlier requests are not
                        // cancelled. Clearing before addAll makes the response that arrives last
                        // replace the rows rather than add to them.
                        paymentsByUsers.clear();
                        paymentsByUsers.addAll(paymentList);
                        Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + paymentList.size());

                        swipeRefreshLayout.setRefreshing(false);

                        //set to adapter
                        setListAdapter(paymentsByUsers);

                    }
                } else {
                    showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }

            }

            @Override
            public void onFailure(Call<List<PaymentByUser>> call, Throwable t) {
                showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.SUCCESS_TYPE);
            }
        });


        // This runs as soon as the request is queued, because enqueue does not wait for the reply.
        // It therefore does not wait for the response.
        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Any dialog still showing is dismissed first, so at most one alert is visible. The new dialog
     * cannot be cancelled, so the user must use its button to close it. It is only shown while the
     * activity is not finishing.
     */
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
        // The list is emptied before the calendar jumps back to today and today's totals are
        // fetched again.
        paymentsByUsers.clear();
        mAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);

        //go to today dates
        horizontalCalendar.goToday(true);

        getPaymentsByUsers(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The action_all item passes null to load every date, and action_today passes today's
        // date. Either way the call falls through to the superclass.
        switch (id) {
            case R.id.action_all:
                Toast.makeText(this, "All payments By Ref", Toast.LENGTH_SHORT).show();
                getPaymentsByUsers(null);
                break;
            case R.id.action_today:
                Toast.makeText(this, "Today's payments By Ref", Toast.LENGTH_SHORT).show();
                getPaymentsByUsers(new Date());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new PaymentByStaffAdapter over paymentsByUsers. It sets a vertical
     * LinearLayoutManager with a divider matching that orientation, adds default item animations
     * and attaches the adapter.
     */
    private void setListAdapter(final ArrayList<PaymentByUser> collectionToList) {

        mAdapter = new PaymentByStaffAdapter(this, paymentsByUsers);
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
