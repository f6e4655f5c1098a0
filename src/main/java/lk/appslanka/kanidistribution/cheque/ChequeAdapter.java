/*
 * Shows a list of cheques in a RecyclerView, one row per cheque with its number, customer, bank,
 * amount, date, status and sent state. The adapter keeps the list passed to its constructor, not a
 * copy, so the owner changes rows by editing that list and calling notifyDataSetChanged. The
 * constructor requires the context to implement onChequeSelectedListener. A tapped row passes its
 * cheque to that listener, but only when the context is a CustomerDetailActivity or a
 * ChequeActivity.
 */
package lk.appslanka.kanidistribution.cheque;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.order.OrderFragment;
import lk.appslanka.kanidistribution.utils.Constants;

public class ChequeAdapter extends RecyclerView.Adapter<ChequeAdapter.MyViewHolder> {
    /**
     * The empty list is replaced in the constructor by the caller's list, which is the one the
     * adapter reads from then on.
     */
    private ArrayList<Cheque> cheques = new ArrayList<>();
    private onChequeSelectedListener onChequeSelectedListener;
    private OrderFragment orderFragment;
    private Context mContext;

    public ChequeAdapter(Context context, ArrayList<Cheque> cheques) {
        this.cheques = cheques;
        this.mContext = context;
        // Runs in the constructor, so building the adapter from a context that does not implement
        // onChequeSelectedListener throws straight away.
        setOnChequeSelectedListener(context);
    }

    public void setOnChequeSelectedListener(Context context) {
        if (context instanceof onChequeSelectedListener) {
            this.onChequeSelectedListener = (onChequeSelectedListener) context;
        } else {throw new RuntimeException(context.toString() + " must implement onCustomerSelectedListiner");}
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cheque, parent, false);
        return new MyViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Cheque cheque = cheques.get(position);
        // Row numbers start at 1, so position 0 shows "1".
        holder.tvNo.setText(String.valueOf(position + 1));
        holder.tvChequeNo.setText(cheque.getNo());
        if (cheque.getCustomer() != null) {
            holder.tvName.setText(cheque.getCustomer().getName() + "\n" + cheque.getCustomer().getAddress());
        } else {
            holder.tvName.setText("--");
        }

        if (cheque.getBank() != null) {
            holder.tvBank.setText(cheque.getBank().getName() + " - " + cheque.getBank().getAddress());
        } else {
            holder.tvBank.setText("--");
        }

        if (cheque.getAmount() != null) {
            holder.tvAmount.setText(cheque.getAmount());
        }

        // Turns the stored date string from the dateFormatMySQL pattern into the
        // dateFormatForDisplay pattern; if parsing fails, the row shows "--/--/----" and the list
        // still binds.
        try {
            Date date = Constants.dateFormatMySQL.parse(cheque.getChequeAt());
            String currentDateFormated = Constants.dateFormatForDisplay.format(date);
            holder.tvReleaseAt.setText(currentDateFormated);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvReleaseAt.setText("--/--/----");
        }

        // Only a released value of exactly 1 counts as OK in green; every other value gets the
        // pending text in purple.
        if (cheque.getReleased() == 1) {
            holder.tv_status.setText("OK");
            holder.tv_status.setTextColor(ContextCompat.getColor(mContext, R.color.darkgreen));
        } else {
            holder.tv_status.setText("PEDING");
            holder.tv_status.setTextColor(ContextCompat.getColor(mContext, R.color.darkpurple));
        }

        // The listener is set in the constructor, but a tap is passed on only for the two host
        // types checked here; under any other host the tap does nothing.
        holder.rlBackgound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChequeSelectedListener != null && mContext instanceof CustomerDetailActivity) {
                    onChequeSelectedListener.onChequeSelected(cheque);

                } else if ((onChequeSelectedListener != null && mContext instanceof ChequeActivity)) {
                    onChequeSelectedListener.onChequeSelected(cheque);
                }
            }
        });
        // A sent value of 0 gives a light blue row and any other value a white one; both branches
        // set a colour, so a recycled row never keeps the colour of the cheque it showed before.
        if (cheque.getSent() == 0){
            holder.rlBackgound.setBackgroundColor(ContextCompat.getColor(mContext,R.color.lightBlue));
        }else{
            holder.rlBackgound.setBackgroundColor(ContextCompat.getColor(mContext,R.color.white));
        }

    }

    @Override
    public int getItemCount() {
        return cheques.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAmount;
        TextView tvBank;
        TextView tvChequeNo;
        TextView tvReleaseAt;
        TextView tvNo;
        TextView tv_status;
        public RelativeLayout rlBackgound;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlBackgound = (RelativeLayout) view.findViewById(R.id.rlBackgound);
            tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvChequeNo = (TextView) view.findViewById(R.id.tvChequeNo);
            tvReleaseAt = (TextView) view.findViewById(R.id.tvReleaseAt);
            tv_status = view.findViewById(R.id.tvStatus);
            tvNo = view.findViewById(R.id.tvNo);
            tvBank = view.findViewById(R.id.tvBank);
        }
    }

    /**
     * The host activity implements this to receive the cheque from a tapped row.
     */
    public interface onChequeSelectedListener {
        public void onChequeSelected(Cheque cheque);
    }
}
