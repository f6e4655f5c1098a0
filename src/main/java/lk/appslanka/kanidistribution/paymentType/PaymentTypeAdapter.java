/*
 * Lists PaymentType names in upper case and supports search through getFilter, which keeps names
 * containing the query regardless of case. Tapping a row dismisses the owning bottom sheet when
 * one was given, then posts a sticky PaymentTypeAddedEvent on the default EventBus.
 * itemListFiltered starts as the same object as paymentTypes, so items the owner adds to its list
 * appear until a non-empty query swaps in a new list.
 */
package lk.appslanka.kanidistribution.paymentType;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.PaymentType;
import lk.appslanka.kanidistribution.utils.event.PaymentTypeAddedEvent;

import org.greenrobot.eventbus.EventBus;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.MyViewHolder> implements Filterable {
    /**
     * Null when the two-argument constructor is used, so row taps then only post the event.
     */
    PaymentTypeBottomSheetFragment fragment;
    private Context context;
    private ArrayList<PaymentType> paymentTypes;
    private ArrayList<PaymentType> itemListFiltered;

    public PaymentTypeAdapter(Context context, ArrayList<PaymentType> paymentTypes) {
        this.context = context;
        this.paymentTypes = paymentTypes;
        // Aliases the caller's list rather than copying it, so the owner's later addAll calls are
        // visible through the displayed list.
        itemListFiltered = paymentTypes;
    }

    public PaymentTypeAdapter(Context context, ArrayList<PaymentType> paymentTypes, PaymentTypeBottomSheetFragment fragment) {
        this.paymentTypes = paymentTypes;
        this.context = context;
        this.fragment = fragment;
        this.itemListFiltered = paymentTypes;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_payment_type, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        final PaymentType paymentType = this.itemListFiltered.get(position);
        if (paymentType.getName() != null) {
            // Names are shown in upper case; a null name shows "--".
            holder.tvName.setText(paymentType.getName().toUpperCase());
        } else {
            holder.tvName.setText("--");
        }

        holder.ll_bg.setOnClickListener(v -> {
            if (fragment != null) {
                fragment.dismiss();
            }
            // Posted as sticky so subscribers that register after the tap still receive the last
            // selection.
            EventBus.getDefault().postSticky(new PaymentTypeAddedEvent(paymentType));
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // charSequence must be non-null; callers pass the search text or "".
                String charString = charSequence.toString();
                if (charString.isEmpty()) {
                    // An empty query restores the original list reference, so the full list
                    // reappears.
                    itemListFiltered = paymentTypes;
                } else {
                    ArrayList<PaymentType> filteredList = new ArrayList<>();
                    for (PaymentType paymentType : paymentTypes) {

                        // Matching is a case-insensitive substring test, so "CA" matches "Cash"
                        // and "Credit Card". Every name must be non-null here.
                        if (paymentType.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(paymentType);
                        }
                    }

                    itemListFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                // Filter runs performFiltering off the main thread and then hands these values to
                // publishResults on the main thread.
                filterResults.values = itemListFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                itemListFiltered = (ArrayList<PaymentType>) filterResults.values;
                // A full refresh is needed because the displayed list may now be a different
                // object.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // A null or empty displayed list counts as zero rows.
        if (itemListFiltered != null && !itemListFiltered.isEmpty()) {
            return itemListFiltered.size();
        } else {
            return 0;
        }
    }

    /**
     * Caches the row's views; binding fills only tvName and sets the tap handler on ll_bg.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvCode, tvTotal;
        public Button btnCustomers;
        public ImageView ivCustomers;
        public RelativeLayout ll_bg;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvCode = (TextView) view.findViewById(R.id.tvCode);
            tvTotal = (TextView) view.findViewById(R.id.tvTotal);
            ll_bg = (RelativeLayout) view.findViewById(R.id.ll_bg);

            ivCustomers = (ImageView) view.findViewById(R.id.ivCustomers);
        }
    }
}
