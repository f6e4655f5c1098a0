/*
 * Lists the payments the server returns for a date picked on a horizontal calendar: today at
 * first, or an empty date from the "All" menu item. Each fetched list is saved locally, and the
 * title shows the count and the sum. getPayments clears the shared payments list, cancels any
 * request still running and starts a new one; its callback refills the list and calls
 * setListAdapter, which rebuilds the adapter and recomputes the title. Pull-to-refresh moves the
 * calendar back to today and reloads today. Errors appear in a non-cancellable dialog through
 * showAnimation, which first dismisses any dialog still showing.
 */
package lk.appslanka.kanidistribution.payment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {


    private PaymentAdapter mAdapter;
    /**
     * The one list every step shares: getPayments clears and refills it, and each adapter is built
     * over it.
     */
    private ArrayList<Payment> payments = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SweetAlertDialog sweetAlertDialog;
    private HorizontalCalendar horizontalCalendar;
    /**
     * The request last started by getPayments, kept so that the next request can cancel it.
     */
    private Call<List<Payment>> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setTitle(getString(R.string.payment));
        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // An adapter must exist before getPayments runs, because it calls notifyDataSetChanged on
        // mAdapter.
        setListAdapter(payments);
        getPayments(new Date());
        initCalender();
    }

    private void initCalender() {
        /* starts one year before now */
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);

        /* ends today */
        Calendar endDate = Calendar.getInstance();
        // Adding 0 days leaves endDate at now, so no date after today can be picked.
        endDate.add(Calendar.DATE, 0);

        // The calendar spans one year up to today and shows three dates on screen at once.
        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .build();
        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Each picked date fetches that day's payments; getPayments cancels the request
                // for an earlier pick.
                getPayments(date.getTime());

            }

            //Optional long press date feature
            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                return true;
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView,
                                         int dx, int dy) {
            }
        });
    }

    /**
     * Clears the list and scrolls to the top first, so an empty list and the spinner show while
     * the request runs. A null date is sent as an empty string.
     */
    private void getPayments(Date date) {
        payments.clear();
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        swipeRefreshLayout.setRefreshing(true);
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));
        // Only the latest pick is answered: a request still running for an earlier one is cancelled.
        if (call != null) {
            call.cancel();
        }
        call = service.getAllPaymentForDate(date == null ? "" : Constants.onlyDateFormatMySQL.format(date));
        call.enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {

                if (response.isSuccessful()) {
                    List<Payment> paymentList = response.body();

                    // A null or empty body leaves the list cleared, and the title then shows 0.
                    if (paymentList != null && !paymentList.isEmpty()) {
                        payments.clear();
                        payments.addAll(paymentList);
                        // The fetched payments are also saved locally through SugarRecord in one
                        // transaction.
                        SugarRecord.saveInTx(paymentList);
                        Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + paymentList.size());
                    }
                    setListAdapter(payments);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    // The list was cleared, so the title shows 0 rather than the last load's figures.
                    setListAdapter(payments);
                    showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);


                }
            }


            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                // A cancelled call also ends here; returning early leaves the spinner, the list
                // and the dialog to the newer request.
                if (call.isCanceled()) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                setListAdapter(payments);
                showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);


            }


        });
    }


    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.setCancelable(false);
        // The dialog is built either way but is shown only while the activity is not finishing.
        if (!isFinishing()) {
            if (sweetAlertDialog != null) {
                sweetAlertDialog.show();
            }
        }
    }

    @Override
    public void onRefresh() {
        payments.clear();
        mAdapter.notifyDataSetChanged();
        // goToday moves the calendar back to today, so a refresh reloads today rather than the
        // last picked date.
        horizontalCalendar.goToday(true);
        getPayments(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both items go through getPayments, so any request still running is cancelled first.
        if (id == R.id.action_all) {
            Toast.makeText(this, "All payments", Toast.LENGTH_SHORT).show();
            getPayments(null);
        } else if (id == R.id.action_today) {
            Toast.makeText(this, "Today's payments", Toast.LENGTH_SHORT).show();
            getPayments(new Date());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the adapter over the payments field and recomputes the title from it. E.g. amounts
     * "100.00" and "250.50" give the title "2 of 350.50", and an empty list gives "0 of 0".
     */
    private void setListAdapter(ArrayList<Payment> paymentList) {
        mAdapter = new PaymentAdapter(this, payments);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        // One divider only, however often the adapter is rebuilt.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        BigDecimal total = new BigDecimal(0);
        for (Payment payment : payments) {
            total = total.add(new BigDecimal(payment.getAmount()));
        }
        setTitle(payments.size() + " of " + total);
    }
}
