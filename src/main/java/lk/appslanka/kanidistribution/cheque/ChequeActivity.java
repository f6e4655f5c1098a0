/*
 * Lists cheques fetched from the server for a day picked on a horizontal calendar, or for all
 * days, and can narrow them to realized or not realized. Every fetch goes through getCheques,
 * whether it comes from start-up, a pull-to-refresh, a menu item or a calendar pick. getCheques
 * clears the list, cancels any request still running, and on success stores the returned cheques
 * and their banks locally before showing them. The status filter works only on the list already
 * loaded, and every list change is shown through setListAdapter, which builds a new adapter.
 * Tapping a cheque opens it for editing.
 */
package lk.appslanka.kanidistribution.cheque;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChequeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        ChequeAdapter.onChequeSelectedListener {
    /**
     * The rows from the last successful fetch. filter shows a copy, so this list stays complete
     * and another status can be chosen without fetching again.
     */
    private ArrayList<Cheque> cheques = new ArrayList<>();
    private ChequeAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private HorizontalCalendar horizontalCalendar;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * The request in flight, kept so that a newer getCheques can cancel it.
     */
    private Call<List<Cheque>> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheques);
        setTitle(getString(R.string.cheques));
        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The empty list gets an adapter first, so the recycler has one before any data arrives.
        setListAdapter(cheques);
        // Today's cheques load at start; the calendar built next does not take part in this first
        // fetch.
        getCheques(new Date());

        initCalender();

    }

    private void initCalender() {
        // The calendar covers one year before to one year after today, with three dates visible at
        // a time.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, +1);
        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView).range(startDate, endDate)
                .datesNumberOnScreen(3).build();
        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Each date picked on the calendar replaces the list with that day's cheques.
                getCheques(date.getTime());
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {
            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                return true;
            }
        });
    }

    private void getCheques(Date date) {
        swipeRefreshLayout.setRefreshing(true);
        // The list is cleared and shown again before the call, so rows from the previous date, or
        // a filter of them, never show while the new ones load.
        cheques.clear();
        setListAdapter(cheques);
        recyclerView.scrollToPosition(0);
        TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        // Only the latest pick is answered: a request still running for an earlier one is cancelled.
        if (call != null) {
            call.cancel();
        }
        (call = service.getAllChques(date == null ? "" : Constants.onlyDateFormatMySQL.format(date)))
                .enqueue(new Callback<List<Cheque>>() {
                    @Override
                    public void onResponse(Call<List<Cheque>> call, Response<List<Cheque>> response) {
                        if (response.isSuccessful()) {
                            List<Cheque> chequeList = response.body();
                            // A null or empty body leaves the cleared list in place, so the title
                            // then shows 0.
                            if (chequeList != null && !chequeList.isEmpty()) {
                                cheques.clear();
                                cheques.addAll(chequeList);
                                // The fetched cheques are stored locally, and then each cheque's
                                // bank is saved on its own when present.
                                SugarRecord.saveInTx(chequeList);
                                for (Cheque cheque:chequeList){
                                    if (cheque.getBank()!=null)
                                    SugarRecord.save(cheque.getBank());
                                }
                                Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + chequeList.size());
                                setListAdapter(cheques);
                            }
                            // The title counts the rows just shown, for example "Total Cheques -
                            // 4" for four returned cheques.
                            setTitle("Total Cheques -  " + cheques.size());
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            // The list was cleared, so the title shows 0 rather than the last count.
                            setTitle("Total Cheques -  " + cheques.size());
                            showAnimation("Failure", " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Cheque>> call, Throwable t) {
                        // A cancelled call was replaced by a newer one, which owns the spinner and
                        // the title, so nothing is changed here.
                        if (call.isCanceled()) {
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        setTitle("Total Cheques -  " + cheques.size());
                        showAnimation("Failure", " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
                    }
                });
    }

    /**
     * Only one dialog is kept at a time, and none is shown while the activity is finishing.
     */
    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.setCancelable(false);
        if (!isFinishing() && sweetAlertDialog != null)
            sweetAlertDialog.show();

    }

    @Override
    public void onRefresh() {
        // Refresh always goes back to today: the calendar jumps to it and today's cheques are
        // fetched.
        cheques.clear();
        mAdapter.notifyDataSetChanged();
        horizontalCalendar.goToday(true);
        getCheques(new Date());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cheques, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each menu item starts a new fetch, except pending, which only filters what is loaded.
        switch (item.getItemId()) {
            case R.id.action_all:
                Toast.makeText(this, "All cheques", Toast.LENGTH_SHORT).show();
                getCheques(null);
                break;
            case R.id.action_today:
                Toast.makeText(this, "Today's cheques", Toast.LENGTH_SHORT).show();
                getCheques(new Date());
                break;
            case R.id.action_pending:
                showStatusDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A tapped cheque opens in AddChequeActivity to be edited.
     */
    @Override
    public void onChequeSelected(Cheque cheque) {
        Intent intent = new Intent(this, AddChequeActivity.class);
        intent.putExtra("cheque", cheque);
        startActivity(intent);
    }

    private void filter(int status) {
        final ArrayList<Cheque> filteredList = new ArrayList<>();

        for (Cheque cheque : cheques) {
            // released is 0 or 1, the same values as the dialog positions passed in.
            if (cheque.getReleased() == status) {
                filteredList.add(cheque);
            }
        }
        setListAdapter(filteredList);
    }

    private void setListAdapter(ArrayList<Cheque> cheques) {
        // A new adapter is built on each call instead of notifying the old one, so mAdapter always
        // points at the latest one.
        mAdapter = new ChequeAdapter(ChequeActivity.this, cheques);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ChequeActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        // One divider only, however often the adapter is rebuilt.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    private void showStatusDialog() {
        final CharSequence[] items = {"Not realized", "Realized"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter cheques of");
        // -1 means no item starts out selected, so the first tap always picks a status.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The selected position is the released status to filter by
                switch (item) {
                    case 0:
                        ChequeActivity.this.filter(0);
                        break;
                    case 1:
                        ChequeActivity.this.filter(1);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
