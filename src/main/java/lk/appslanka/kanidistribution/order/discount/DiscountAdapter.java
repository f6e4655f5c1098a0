/*
 * Binds each Discount in the activity's shared list to a row_discount view that shows its
 * category, quantity, rate and total. Tapping a row calls back into
 * DiscountActivity.showDiscountFragment with that row's Discount. The context must therefore be a
 * DiscountActivity.
 */
package lk.appslanka.kanidistribution.order.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Discount;

public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.MyViewHolder> {


    /**
     * The constructor replaces this empty list with the activity's own list, so changes made there
     * appear after a notify call.
     */
    private ArrayList<Discount> discounts = new ArrayList<>();
    private Context mContext;

    public DiscountAdapter(Context context, ArrayList<Discount> discounts) {
        this.discounts = discounts;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_discount, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Discount discount = discounts.get(position);
        holder.tvCategory.setText(discount.getCategory());
        holder.tvQty.setText(discount.getQty());
        holder.tvDiscount.setText(discount.getDiscount());
        holder.tvDiscountTotal.setText(discount.getDiscountTotal());
        // The listener is set again on every bind, so a recycled view always opens the row now
        // bound to it.
        holder.llBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DiscountActivity) mContext).showDiscountFragment(discount);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        return discounts != null && !discounts.isEmpty() ? discounts.size() : 0;
    }

    /**
     * Looks up the row's views once when the row is inflated, and reuses them on every later bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategory;
        TextView tvQty;
        TextView tvDiscountTotal;
        TextView tvDiscount;
        public LinearLayout llBg;

        public MyViewHolder(View view) {
            super(view);
            tvCategory = (TextView) view.findViewById(R.id.tvCategory);
            tvQty = (TextView) view.findViewById(R.id.tvQty);
            tvDiscountTotal = (TextView) view.findViewById(R.id.tvDiscountTotal);
            tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
            llBg = (LinearLayout) view.findViewById(R.id.llBg);
        }
    }
}
