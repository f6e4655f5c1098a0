/*
 * A report screen for a date range held in from and to, which both start at the current moment so
 * that the first report covers today. For that range it lists payments grouped by type and shows
 * the sale count, subtotal, discount, total and net profit. The floating button and the date label
 * open a two-date calendar, and the menu opens a single-date calendar. Each completed choice sets
 * from and to, then rebuilds the list with setListAdapter and recomputes the figures with
 * getSales, which ends by calling profitCalucation.
 */
package lk.appslanka.kanidistribution.report;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.report.payments.PaymentTypeAdapter;
import lk.appslanka.kanidistribution.utils.Constants;

import ru.slybeaver.slycalendarview.SlyCalendarDialog;

public class DailyReportActivity extends BaseActivity {

    private PaymentTypeAdapter mAdapter;
    private RecyclerView recyclerView;
    private ArrayList<Payment> payments;
    private FloatingActionButton fab;
    private SlyCalendarDialog slyCalendarDialogSingle,slyCalendarDialog;
    private SlyCalendarDialog.Callback listener;
    /**
     * Groups thousands and always shows two decimals, e.g. 1234.5 is shown as "1,234.50".
     */
    DecimalFormat decimalFormat = new DecimalFormat(  "###,###,##0.00");
    private TextView tvDates,tvNumSale,tvNetProfit,tvSubTotal;
    private Date from = new Date(),to = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_report);
        setTitle(getString(R.string.reports));

        recyclerView = findViewById(R.id.recycler_view);
        fab = findViewById(R.id.fab);
        tvDates = findViewById(R.id.tvDates);
        tvNumSale= findViewById(R.id.tvNumSale);
        tvNetProfit= findViewById(R.id.tvNetProfit);
        tvSubTotal = findViewById(R.id.tvSubTotal);

        // The range label uses the same display format on both ends; both selection callbacks
        // refresh it.
        tvDates.setText(Constants.dateFormatForDisplay.format(from) +" -  "+Constants.dateFormatForDisplay.format(to));

        // The list is built first, then the totals and profit for the same from and to.
        setListAdapter();
        getSales();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slyCalendarDialog.show(getSupportFragmentManager(), "TAG_SLYCALENDAR");
            }
        });

        tvDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slyCalendarDialog.show(getSupportFragmentManager(), "TAG_SLYCALENDAR");
            }
        });

        // The range dialog that this callback reads is created below; the callback only runs after
        // show, by which time the dialog exists.
        listener =  new SlyCalendarDialog.Callback() {
            @Override public void onCancelled() { }

            @Override public void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes)
            {
                if (firstDate != null) {

                    // If only one date was picked, its hour and minute are set on that Calendar
                    // and nothing reloads, so the range stays as it was.
                    if(secondDate == null){
                        firstDate.set(Calendar.HOUR_OF_DAY,hours);
                        firstDate.set(Calendar.MINUTE,minutes);
                    }else {
                        // The dates are read back from the dialog itself rather than taken from
                        // the callback's Calendar arguments.
                        to = slyCalendarDialog.getCalendarSecondDate();
                        from = slyCalendarDialog.getCalendarFirstDate();
                        tvDates.setText(Constants.dateFormatForDisplay.format(from) +" -  "+Constants.dateFormatForDisplay.format(to));
                        setListAdapter();
                        getSales();
                    }


                }

            }
        };
        slyCalendarDialog = new SlyCalendarDialog();
        slyCalendarDialog.setSingle(false).setCallback(listener);

        slyCalendarDialogSingle = new SlyCalendarDialog();
        slyCalendarDialogSingle.setSingle(true).setCallback(new SlyCalendarDialog.Callback() {
            @Override public void onCancelled() { }

            @Override public void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes)
            {

                // Both ends are set to the picked day, so the report covers that one day.
                to = slyCalendarDialogSingle.getCalendarFirstDate();
                from = slyCalendarDialogSingle.getCalendarFirstDate();
                tvDates.setText(Constants.dateFormatForDisplay.format(from) +" -  "+Constants.dateFormatForDisplay.format(to));
                setListAdapter();
                getSales();

            }
        });


    }

    /**
     * Rebuilds the adapter for each range.
     */
    private void setListAdapter(){

        // The list is queried fresh on each call, with null passed as the last argument.
        payments = Payment.getPaymentsByType(this,from,to,null);
        mAdapter = new PaymentTypeAdapter(this,payments);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        // One divider only, however often the range changes.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(mDividerItemDecoration);
        }
        // A new adapter is attached each time, which replaces the old list instead of merging into
        // it.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Totals are summed as BigDecimal from each detail's string values over every day of the
     * range; an empty range shows 0 sales and "0.00" everywhere.
     */
    private void getSales(){

       // These two views are looked up on each call, while the other totals views are kept in
       // fields.
       TextView tvTotalSale = findViewById(R.id.tvTotalSale);
        TextView tvTotalDiscount = findViewById(R.id.tvTotalDiscount);


        // load matches the single day of its first date, so each day of the range is loaded in turn.
        List<OrderDetail> orderDetails = new ArrayList<>();
        // The loop compares formatted date strings and includes the last day: from equal to to
        // gives one load, a three-day range gives three, and from after to gives none.
        String lastDay = Constants.onlyDateFormatMySQL.format(to);
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        while (Constants.onlyDateFormatMySQL.format(day.getTime()).compareTo(lastDay) <= 0) {
            orderDetails.addAll(OrderDetail.load(this, null, null, day.getTime(), to));
            day.add(Calendar.DATE, 1);
        }
        BigDecimal total = new BigDecimal(0),discount = new BigDecimal(0),subTotal = new BigDecimal(0),temp = new BigDecimal(0);
        for (OrderDetail o:orderDetails) {

            total = total.add(new BigDecimal(o.getTotal()));
            discount = discount.add(new BigDecimal(o.getDiscount()));
            subTotal = subTotal.add(new BigDecimal(o.getSubTotal()));

        }
        tvTotalSale.setText(decimalFormat.format(total));
        tvTotalDiscount.setText(decimalFormat.format(discount));
        // This counts order detail rows, not distinct orders.
        tvNumSale.setText(String.valueOf(orderDetails.size()));
        tvSubTotal.setText(decimalFormat.format(subTotal));
        profitCalucation();
    }


    /**
     * Covers every day from `from` to `to`. Unit price = total / qty rounded half-up to 2 places,
     * and profit = qty × (unit price − initial price). Example: total 100, qty 3 → 33.33; initial
     * price 30 gives 3 × 3.33 = 9.99, not 10. A qty of 0 throws ArithmeticException.
     */
    private void profitCalucation(){

        // loadOrderByDate matches a single day, so each day of the range is loaded in turn.
        ArrayList<POrder> pOrders = new ArrayList<>();
        String lastDay = Constants.onlyDateFormatMySQL.format(to);
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        while (Constants.onlyDateFormatMySQL.format(day.getTime()).compareTo(lastDay) <= 0) {
            pOrders.addAll(POrder.loadOrderByDate(this, day.getTime()));
            day.add(Calendar.DATE, 1);
        }
        BigDecimal netProfit = new BigDecimal(0);
        for (POrder pOrder:pOrders) {
            // The total is divided by the quantity before the initial price is subtracted, so the
            // rounding to two places applies per unit (see the comment above).
            BigDecimal salePrice = new BigDecimal(pOrder.getTotal()).divide(new BigDecimal(pOrder.getQty()),2, RoundingMode.HALF_UP);
            Log.d("KANI","-----------> sale price "+salePrice);
            BigDecimal singleProfit = salePrice.subtract(new BigDecimal(pOrder.getProduct().getInitPrice()));
            Log.d("KANI","-----------> single profit price "+singleProfit);
            // Each order adds quantity × per-unit profit. A sale below the initial price gives a
            // negative amount, which lowers the net profit.
            netProfit = netProfit.add(new BigDecimal(pOrder.getQty()).multiply(singleProfit));
        }
        tvNetProfit.setText(decimalFormat.format(netProfit));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen range so that it can be restored after the activity is recreated.
        outState.putSerializable("from",from);
        outState.putSerializable("to",to);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has already loaded and shown the default range, so the restored
        // from and to are used by the next load.
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            from = (Date) savedInstanceState.getSerializable("from");
            to = (Date) savedInstanceState.getSerializable("to");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_daily_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_date) {
            // Shows the single-date dialog, whose callback makes from and to the same day.
            slyCalendarDialogSingle.show(getSupportFragmentManager(), "SINGLE");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
