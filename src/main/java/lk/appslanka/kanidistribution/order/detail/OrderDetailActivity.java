/*
 * Lists order records fetched from the server for a chosen day, and lets the user switch days,
 * refresh, filter by status, upload one order, print it or open its orders. The orderDetails field
 * is the one list the fetch code refills; getOrderDetails clears it, makes an authenticated
 * Retrofit call, then rebuilds the adapter from the response. The sweetAlertDialog field tracks
 * the single status dialog on screen, so a new message closes the old one first. onCreate must
 * build the adapter before the first fetch, because getOrderDetails notifies mAdapter at once. A
 * sticky PaymentCreatedEvent, received while the activity is started, reloads the day of the paid
 * order.
 */
package lk.appslanka.kanidistribution.order.detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.order.OrderFragment;
import lk.appslanka.kanidistribution.utils.Constants;
import lk.appslanka.kanidistribution.utils.event.PaymentCreatedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives pull-to-refresh from the swipe layout and row actions (open, upload, print) from the
 * adapter.
 */
public class OrderDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        OrderDetailAdapter.OrderDetailClickedListner {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the full fetched list; filter builds a separate list, so this one keeps every row for
     * the next fetch.
     */
    private ArrayList<OrderDetail> orderDetails = new ArrayList<>();
    private HorizontalCalendar horizontalCalendar;
    private OrderDetailAdapter mAdapter;
    /**
     * The last status dialog shown; showAnimation dismisses it before showing the next, and an
     * empty fetch result closes a saving dialog left open by an upload.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitle(getString(R.string.today_order));

        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The activity handles the refresh gesture itself through onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Set list adapter
        setListAdapter(orderDetails);

        // Get todays order
        getOrderDetails(new Date(), 0);

        // Calender for order search
        initCalender();
    }

    /**
     * Creates a new adapter over the given list and attaches it; onCreate calls this before
     * getOrderDetails, because that method uses mAdapter straight away.
     */
    private void setListAdapter(ArrayList<OrderDetail> orderDetails) {
        mAdapter = new OrderDetailAdapter(this, orderDetails);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initCalender() {
        /* starts before 1 year from now */
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);

        /* ends today */
        Calendar endDate = Calendar.getInstance();
        // Adding zero days leaves the end at the current moment, so today is the last date that
        // can be picked.
        endDate.add(Calendar.DATE, 0);

        // The calendar can go back one year and shows three dates at a time.
        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Picking a date reloads that day's orders with a payment flag of 0.
                getOrderDetails(date.getTime(), 0);
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView,
                                         int dx, int dy) {
            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                // Returning true marks the long click as handled, and nothing else happens.
                return true;
            }
        });
    }

    /**
     * A null date sends an empty date string, which the all-orders and credit-bill menu actions
     * use; payment is 1 only for the credit-bill action.
     */
    private void getOrderDetails(Date date, int payment) {
        // Old rows are cleared and the spinner shown before the request, so rows from another day
        // are not visible while the call is pending.
        orderDetails.clear();
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        swipeRefreshLayout.setRefreshing(true);
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));
        // Dates are formatted with the shared MySQL date-only formatter before being sent.
        service.getOrderDetails((date == null) ? "" : Constants.onlyDateFormatMySQL.format(date), payment).enqueue(new Callback<List<OrderDetail>>() {
            @Override
            public void onResponse(@NonNull Call<List<OrderDetail>> call, @NonNull Response<List<OrderDetail>> response) {
                if (response.isSuccessful()) {
                    List<OrderDetail> results = response.body();
                    // Only a non-empty body replaces the rows and shows a success dialog; an empty
                    // body leaves the list empty, because it was cleared before the call.
                    if (results != null && !results.isEmpty()) {
                        orderDetails.clear();
                        orderDetails.addAll(results);
                        Log.d("SYNC", "TOTAL RECORDS GET IN PAYMENT " + results.size());
                        // Rebuilding the adapter here also replaces any status-filtered list with
                        // the full one.
                        setListAdapter(orderDetails);
                        showAnimation(getString(R.string.success), getString(R.string.download_success), SweetAlertDialog.SUCCESS_TYPE);
                    } else if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                        // No result dialog replaces an upload's saving dialog here, so it is closed.
                        sweetAlertDialog.dismissWithAnimation();
                    }
                    // The title shows the row count, for example the order string followed by " /
                    // 12" when twelve rows arrived, or " / 0" when none did.
                    setTitle(getString(R.string.order) + " / " + orderDetails.size());
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    showAnimation(getString(R.string.error), " " + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<OrderDetail>> call, @NonNull Throwable t) {
                // A network or parsing failure ends the same way, showing the exception message.
                swipeRefreshLayout.setRefreshing(false);
                showAnimation(getString(R.string.error), " " + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Shows one dialog of the given SweetAlertDialog type; a progress dialog stays open until a
     * later call replaces it or the empty-result branch dismisses it.
     */
    private void showAnimation(String title, String msg, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(msg);
        // The user cannot cancel it by tapping outside it or pressing back; only success dialogs
        // get an explicit confirm listener that dismisses them.
        sweetAlertDialog.setCancelable(false);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                }
            });
        }
        // Network callbacks can arrive after the user has left, so a finishing activity gets no
        // new dialog.
        if (!isFinishing() && sweetAlertDialog != null) {
            sweetAlertDialog.show();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always returns to today, moving the calendar without animation, whatever
        // date was selected before.
        orderDetails.clear();
        mAdapter.notifyDataSetChanged();
        horizontalCalendar.goToday(false);
        getOrderDetails(new Date(), 0);
    }

    @Override
    public void onOrderDetailSelected(OrderDetail orderDetail) {
        showOrders(orderDetail);
    }

    @Override
    public void onUploadSelected(OrderDetail orderDetail) {
        postAllOrderDetails(orderDetail);
    }

    @Override
    public void onPrintSelected(OrderDetail orderDetail) {
        showPrinterFragment(orderDetail);
    }

    /**
     * The whole OrderDetail is passed to the print dialog as a Serializable under the key
     * "order_detail".
     */
    private void showPrinterFragment(OrderDetail orderDetail) {
        PrintProductFragment printDialog = PrintProductFragment.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("order_detail", orderDetail);
        printDialog.setArguments(args);
        if (!printDialog.isAdded()) {
            printDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            printDialog.show(getSupportFragmentManager(), "PRINT_ORDERS");
        }
    }

    /**
     * The orders dialog receives only the customer id and order detail id as strings.
     */
    private void showOrders(OrderDetail orderDetail) {
        OrderFragment orderDialog = OrderFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("customer", orderDetail.getCustomerId());
        args.putString("order_detail", orderDetail.getOrderDetailId());
        orderDialog.setArguments(args);
        orderDialog.setArguments(args);
        if (!orderDialog.isAdded()) {
            orderDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            orderDialog.show(getSupportFragmentManager(), "ORDERS");
        }
    }

    /**
     * Uploads one order: it shows a saving dialog, replaces the order's orders and discounts with
     * the lists returned by getOrders(true) and getDiscounts(true), then posts it.
     */
    public void postAllOrderDetails(OrderDetail orderDetail) {
        showAnimation(getString(R.string.save), getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        orderDetail.setOrders(orderDetail.getOrders(true));
        orderDetail.setDiscounts(orderDetail.getDiscounts(true));

        // The endpoint takes a list, so the single order is wrapped in a new local list; this
        // local list hides the field of the same name.
        ArrayList<OrderDetail> orderDetails = new ArrayList<>();
        orderDetails.add(orderDetail);
        // Save data on server
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));
        service.postOrderDetails(orderDetails)
                .enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                        if (response.isSuccessful()) {
                            // On success today's list is reloaded, which either replaces the
                            // saving dialog with a success dialog or closes it when no rows come
                            // back.
                            getOrderDetails(new Date(), 0);
                        } else {
                            showAnimation(getString(R.string.error), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                        // A failed upload replaces the saving dialog with an error, and the list
                        // is not reloaded.
                        showAnimation(getString(R.string.error), getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        // The credit-bill action is shown only when the "settings.close_single_order" setting is
        // enabled.
        if (!Setting.isEnabled("settings.close_single_order")) {
            MenuItem menuItem = menu.findItem(R.id.action_credit_bill);
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_all:
                bigDataConfirm();
                break;
            case R.id.action_credit_bill:
                // The credit-bill action fetches with no date and a payment flag of 1.
                getOrderDetails(null, 1);
                break;
            case R.id.action_pending:
                showStatusDialog();
                break;
            case R.id.action_today:
                Toast.makeText(this, getString(R.string.today_order), Toast.LENGTH_SHORT).show();
                getOrderDetails(new Date(), 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before fetching with no date, since that can download a large amount
     * of data; cancelling only closes the prompt.
     */
    private void bigDataConfirm() {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setContentText(getString(R.string.big_data))
                .setCancelText(getString(R.string.no))
                .setTitleText(getString(R.string.big_data_ok))
                .setConfirmText(getString(R.string.yes))
                .setCustomImage(R.drawable.sync)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        getOrderDetails(null, 0);
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        })
                .show();
    }

    /**
     * Keeps rows whose status id equals status and shows them through a new adapter; the title
     * count and orderDetails still reflect the full fetch.
     */
    private void filter(int status) {
        ArrayList<OrderDetail> orderDetailsFiltered = new ArrayList<>();
        for (OrderDetail order : orderDetails) {
            if (order.getStatusId() == status) {
                orderDetailsFiltered.add(order);
            }
        }
        setListAdapter(orderDetailsFiltered);
    }

    private void showStatusDialog() {
        // The choice positions 0, 1 and 2 map to statuses 1, 2 and 3, so picking the second item,
        // delivered, filters for status 2.
        final CharSequence[] items = {getString(R.string.pending), getString(R.string.delivered), getString(R.string.cancelled)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.filer));
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                filter(item + 1);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means events are delivered only when the screen is
        // visible; sticky events posted meanwhile arrive on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop keeps events from reaching a stopped activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(PaymentCreatedEvent event) {
        // The sticky event is removed first, so the next onStart does not deliver it again.
        EventBus.getDefault().removeStickyEvent(event);
        try {
            // The paid order's date is parsed with the same formatter used for requests; if
            // parsing fails, the stack trace is printed and nothing is reloaded.
            Date date = Constants.onlyDateFormatMySQL.parse(event.orderDetail.getOrderDetailAt());
            getOrderDetails(date, 0);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
