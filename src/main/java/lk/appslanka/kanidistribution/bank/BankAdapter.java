/*
 * Adapter that binds bank rows from itemListFiltered and narrows them with a name filter. The
 * caller's list stays in banks as the source, and itemListFiltered is either that same list or a
 * new one built by the last non-empty query. Android's Filter runs performFiltering off the main
 * thread and publishResults on it. Both methods set itemListFiltered, and the second then redraws
 * the list.
 */
package lk.appslanka.kanidistribution.bank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Bank;

/**
 * Lists banks and filters them by name. A tap dismisses the owning bottom sheet, if one was given,
 * and hands the bank to the host when it implements OnBankSelectedListener.
 */
public class BankAdapter extends RecyclerView.Adapter<BankAdapter.MyViewHolder> implements Filterable {
    private BankBottomSheetFragment fragment;
    private ArrayList<Bank> banks;
    /**
     * Rows are bound from this list, so positions refer to it and not to banks.
     */
    private ArrayList<Bank> itemListFiltered;
    /**
     * Stays null unless the constructor's context implements the interface, and then taps select
     * nothing.
     */
    private OnBankSelectedListener mcallback;

    public interface OnBankSelectedListener {
        void onSelected(Bank bank);
    }

    /**
     * fragment may be null, as in BankActivity, which only lists the banks.
     */
    public BankAdapter(Context context, ArrayList<Bank> banks, BankBottomSheetFragment fragment) {
        this.banks = banks;
        this.fragment = fragment;
        // Both fields start as the same list, so rows the caller adds to it show up unfiltered.
        this.itemListFiltered = banks;
        if (context instanceof OnBankSelectedListener) {
            mcallback = (OnBankSelectedListener) context;
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_bank, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Position indexes the filtered list, so the same position can be a different bank after
        // each query.
        final Bank bank = this.itemListFiltered.get(position);
        if (bank.getName() != null) {
            // A missing name or address is shown as "--" so that a recycled row never keeps an old
            // value.
            holder.tvName.setText(bank.getName().toUpperCase());
        } else {
            holder.tvName.setText("--");
        }
        if (bank.getAddress() != null) {
            // The second line shows the address, in the view named tvCode.
            holder.tvCode.setText(bank.getAddress());
        } else {
            holder.tvCode.setText("--");
        }

        holder.ll_bg.setOnClickListener(v -> {
            // The sheet is dismissed before the listener runs, and each step is skipped when its
            // reference is null.
            if (fragment != null) {
                fragment.dismiss();
            }
            if (mcallback != null) {
                mcallback.onSelected(bank);
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list.
                String charString = charSequence.toString();
                if (charString.isEmpty()) {
                    // This is the caller's list object itself, so rows added to it later show up
                    // after clearing the query.
                    itemListFiltered = banks;
                } else {
                    ArrayList<Bank> filteredList = new ArrayList<>();
                    for (Bank bank : banks) {
                        // case-insensitive match on the bank's name
                        if (bank.getName() != null && bank.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(bank);
                        }
                    }

                    itemListFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = itemListFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // This repeats the assignment from performFiltering on the main thread and then
                // rebinds every row.
                itemListFiltered = (ArrayList<Bank>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        if (itemListFiltered != null && !itemListFiltered.isEmpty()) {
            return itemListFiltered.size();
        } else {
            return 0;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvCode;
        public RelativeLayout ll_bg;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvCode = (TextView) view.findViewById(R.id.tvCode);
            ll_bg = (RelativeLayout) view.findViewById(R.id.ll_bg);
        }
    }
}
