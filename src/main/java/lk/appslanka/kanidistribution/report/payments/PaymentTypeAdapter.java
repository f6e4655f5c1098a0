/*
 * Turns a list of Payment entries into RecyclerView rows, each showing the payment type's name and
 * the payment total. The adapter inflates row_payment_by_type for each new holder, and binding
 * reads the entry at that position. A total that is present is shown with thousands separators and
 * two decimals. A missing total is shown as a placeholder.
 */
package lk.appslanka.kanidistribution.report.payments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.MyViewHolder> {

    private List<Payment> payments;

    /**
     * The list is stored as given, so the rows show whatever that list holds when they are bound.
     */
    public PaymentTypeAdapter(Context context, List<Payment> payments) {
        this.payments = payments;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_by_type, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final Payment payment = payments.get(position);

        //two decimal format
        if (payment.getTotal() != null) {
            // The 0 digits force at least one integer digit and exactly two decimals. For example,
            // 1234.5 is shown as 1,234.50 and 0.5 is shown as 0.50.
            String pattern = "###,##0.00";
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            holder.tvTotal.setText(decimalFormat.format(new BigDecimal(payment.getTotal())));
        }else{
            // "--" shows whenever getTotal() is null.
            holder.tvTotal.setText("--");
        }

        holder.tvType.setText(payment.getPaymentType().getName());

    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Looks up the type and total text views once per inflated row, so binding does not search the
     * view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvType, tvTotal;
        public RelativeLayout ll_bg;

        public MyViewHolder(View view) {
            super(view);
            tvType = view.findViewById(R.id.tvType);
            tvTotal = view.findViewById(R.id.tvTotal);
        }
    }

    public interface EventListener {
        public void onEvent(Customer customer,Payment payment);
    }
}
