/*
 * Binds a list of Payment records to row_payment rows, showing receiver, customer, amount, serial
 * number and payment time, with a "--" placeholder for each missing value. The print icon is
 * hidden for payments dated more than two days back and in any PaymentActivity. Tapping it passes
 * the payment's customer and the payment to the optional EventListener. The constructor stores the
 * caller's list reference, so the owner edits that list and then calls notifyDataSetChanged. The
 * row background is red or white depending on the payment's sent value.
 */
package lk.appslanka.kanidistribution.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.utils.Constants;

import org.joda.time.DateTime;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.MyViewHolder> {
    /**
     * Stays null when the two-argument constructor is used, so print taps then reach no one; the
     * click handler checks for this.
     */
    EventListener listener;
    /**
     * The same list object the caller passed in, so getItemCount and binding always follow the
     * caller's latest contents.
     */
    private List<Payment> payments;
    private Context context;

    private final User user;
    /**
     * Looks up each row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCustomer,tvCenter, tvSerialNo, tvAmount, tvPaymentAt, tvReceivedBy;
        public ImageView thumbnail,ivPrint;
        public RelativeLayout ll_bg;
        public LinearLayout llPrint;

        public MyViewHolder(View view) {
            super(view);
            tvCustomer = (TextView) view.findViewById(R.id.tvCustomer);
            tvCenter = (TextView) view.findViewById(R.id.tvCenter);
            tvSerialNo = (TextView) view.findViewById(R.id.tvSerialNo);
            tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvPaymentAt = (TextView) view.findViewById(R.id.tvPaymentAt);
            tvReceivedBy = (TextView) view.findViewById(R.id.tvReceivedBy);
            ivPrint = (ImageView) view.findViewById(R.id.ivPrint);
            ll_bg = (RelativeLayout) view.findViewById(R.id.ll_bg);

            llPrint = view.findViewById(R.id.llPrint);
        }
    }

    public PaymentAdapter(Context context, List<Payment> payments,  EventListener listener) {
        this.context = context;
        this.payments = payments;
        this.listener = listener;
        user = User.getRoleOfUser(context) ;
    }

    /**
     * Without a listener, a tap on the print icon only toggles its enabled state.
     */
    public PaymentAdapter(Context context, List<Payment> payments) {
        this.context = context;
        this.payments = payments;
        user = User.getRoleOfUser(context);
    }

    @NonNull
    @Override
    public PaymentAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_payment, viewGroup, false);

        return new PaymentAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PaymentAdapter.MyViewHolder holder, final int position) {
        final Payment payment = payments.get(position);
        // The _receivedBy string takes precedence. Otherwise the name of the received object is
        // used, and "--" is kept only when both are null.
        if(payment.get_receivedBy() != null){
            holder.tvReceivedBy.setText(payment.get_receivedBy());
        }else{
            holder.tvReceivedBy.setText("--");
            if(payment.getReceived() != null)
                holder.tvReceivedBy.setText(payment.getReceived().getName());
        }

        if(payment.getCustomer() != null){
            holder.tvCustomer.setText(payment.getCustomer().getName());
        }else{
            holder.tvCustomer.setText("--");
        }
        if(payment.getAmount() != null) {
            // Groups thousands and always shows two decimals: 1234.5 becomes "1,234.50" and 0.5
            // becomes "0.50".
            DecimalFormat df = new DecimalFormat("###,##0.00");
            holder.tvAmount.setText(df.format(new BigDecimal(payment.getAmount())));
        }else{
            holder.tvAmount.setText("--");
        }
        // A serial number of zero or below is treated as absent and shown as " -- ".
        if(payment.getOrderDetail() != null && payment.getOrderDetail().getSerialNo() > 0){
            holder.tvSerialNo.setText(String.valueOf(payment.getOrderDetail().getSerialNo()));
        }else{
            holder.tvSerialNo.setText(" -- ");
        }

        if(payment.getPaymentAt() != null) {
            try {
                // Parsing uses the MySQL-style pattern in Constants. On a ParseException the time
                // shows "--" and the print icon's visibility is left as it was.
                Date date = Constants.dateFormatMySQL.parse(payment.getPaymentAt());
                holder.tvPaymentAt.setText(Constants.dateFormatForDisplay.format(date));
                // -2 days
                Date minusDays = new DateTime().minusDays(2).toDate();
                if(date.before(minusDays)) {
                    holder.ivPrint.setVisibility(View.GONE);
                }else{
                    holder.ivPrint.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                holder.tvPaymentAt.setText("--");
                e.printStackTrace();
            }
        }else{
            holder.tvPaymentAt.setText("--");
        }

        // This runs after the date check, so in PaymentActivity it overrides a VISIBLE set above.
        // Moving it earlier would let the date rule show the icon again.
        if(context instanceof PaymentActivity){
            holder.ivPrint.setVisibility(View.GONE);
        }

        // Set on every bind so the lambda captures this row's current payment. The icon is
        // disabled around the synchronous callback and re-enabled once it returns.
        holder.ivPrint.setOnClickListener(view -> {
            holder.ivPrint.setEnabled(false);
            if(listener != null) {
                listener.onEvent(payment.getCustomer(), payment);
            }
            holder.ivPrint.setEnabled(true);
        });
        // getSent() must not be null here. Both branches set a colour, so a recycled row never
        // keeps the previous row's background.
        if(payment.getSent().intValue() == 0){
            holder.ll_bg.setBackgroundResource(R.color.red);
        }else{
            holder.ll_bg.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * The customer passed in may be null when the payment has none; the receiver has to handle
     * that.
     */
    public interface EventListener{
        public void onEvent(Customer customer, Payment payment);
    }
}
