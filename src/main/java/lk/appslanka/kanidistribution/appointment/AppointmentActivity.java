/*
 * Shows a list of appointments for one day picked on a horizontal calendar, or for all days,
 * fetched from the server and kept locally. onCreate builds the adapter first, then loads today's
 * appointments, then sets up the calendar. Every reload goes through getAppointments, which
 * empties the shared list, asks the server asynchronously and refills the list and the title from
 * the callback. Picking a calendar date, pulling to refresh and the two menu items all end in that
 * method with a different date or null.
 */
package lk.appslanka.kanidistribution.appointment;

import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Appointment;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The class implements the adapter's selection interface because the AppointmentAdapter
 * constructor throws unless its context implements it.
 */
public class AppointmentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AppointmentAdapter.onAppointmentSelectedListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppointmentAdapter mAdapter;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * This single list object is handed to every adapter built here, so clearing or filling it in
     * place changes what the RecyclerView shows once notified.
     */
    private ArrayList<Appointment> appointments = new ArrayList<>();
    /**
     * Read by onRefresh, so it must exist before the user can pull to refresh; it is built at the
     * end of onCreate.
     */
    private HorizontalCalendar horizontalCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments);
        setTitle(getString(R.string.appointments));
        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The adapter must exist before getAppointments runs, because that method calls
        // mAdapter.notifyDataSetChanged straight away.
        setListAdapter(appointments);
        getAppointments(new Date());
        initCalender();
    }

    /**
     * The calendar spans one year before to one year after the current moment, with three dates
     * visible; selecting a date reloads that day through getAppointments.
     */
    private void initCalender() {
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);

        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 1);
        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                getAppointments(date.getTime());
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView,
                                         int dx, int dy) {

            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                return true;
            }
        });

    }

    /**
     * The list is emptied and the view reset before the request, so old rows vanish while the
     * refresh spinner runs; the callback fills the list again on success.
     */
    private void getAppointments(Date date) {
        swipeRefreshLayout.setRefreshing(true);
        appointments.clear();
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        // The auth token comes from the "prefs" preferences, and the service built from it sends
        // that token with the request.
        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        TokenManager tokenManager = TokenManager.getInstance(preferences);
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        // A null date requests all appointments
        String filterDate = date == null ? "" : Constants.onlyDateFormatMySQL.format(date);
        // The call is asynchronous; the callbacks below stop the spinner on every path, success,
        // HTTP error or network failure.
        service.getAllAppointments(filterDate).enqueue(new Callback<List<Appointment>>() {
            @Override
            public void onResponse(Call<List<Appointment>> call, Response<List<Appointment>> response) {
                if (response.isSuccessful()) {
                    List<Appointment> appointmentList = response.body();
                    // A null or empty body leaves the list as cleared before the request, so the
                    // title then reads a total of 0.
                    if (appointmentList != null && !appointmentList.isEmpty()) {
                        appointments.clear();
                        appointments.addAll(appointmentList);
                        // The received appointments are also written to the local Sugar database
                        // in a single transaction.
                        SugarRecord.saveInTx(appointmentList);
                        Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + appointmentList.size());
                        setListAdapter(appointments);
                    }
                    AppointmentActivity.this.setTitle("Total Appointments -  " + appointments.size());
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    // An unsuccessful HTTP response shows the server's status message in an error
                    // dialog.
                    showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Appointment>> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Any dialog still showing is dismissed first so only one is on screen; it cannot be cancelled
     * with back, and it is only shown while the activity is not finishing, because the callback
     * may arrive after the user has left.
     */
    private void showAnimation(String title, String message, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(message);
        sweetAlertDialog.setCancelable(false);
        if (!isFinishing() && sweetAlertDialog != null) {
            sweetAlertDialog.show();
        }
    }

    /**
     * Pull to refresh always returns to today: the calendar scrolls back with animation and
     * today's appointments are fetched.
     */
    @Override
    public void onRefresh() {
        appointments.clear();
        mAdapter.notifyDataSetChanged();
        horizontalCalendar.goToday(true);
        getAppointments(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_appointments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // "Today" passes the current date; "All" passes null, which getAppointments turns into an
        // empty filter.
        if (id == R.id.action_today) {
            Toast.makeText(this, "Today's appointments", Toast.LENGTH_SHORT).show();
            getAppointments(new Date());
        } else if (id == R.id.action_all) {
            Toast.makeText(this, "All appointments", Toast.LENGTH_SHORT).show();
            getAppointments(null);
        }

        return super.onOptionsItemSelected(item);
    }

    private void filter(int status) {
        ArrayList<Appointment> allAppointments = new ArrayList<>();
        for (Appointment appointment : appointments) {
        }
        setListAdapter(allAppointments);
    }

    /**
     * Builds a new adapter over the shared appointments list with a vertical LinearLayoutManager,
     * and a divider that follows that manager's orientation.
     */
    private void setListAdapter(ArrayList<Appointment> appointmentList) {
        mAdapter = new AppointmentAdapter(AppointmentActivity.this, appointments);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager) mLayoutManager).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onAppointmentSelected(Appointment appointment) {

    }
}
