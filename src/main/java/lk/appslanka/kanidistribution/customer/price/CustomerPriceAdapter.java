/*
 * Shows customer prices in a RecyclerView, one row_product row each, with the product name, SKU,
 * thumbnail, price and unit price, writing "--" where a text value is null. Two lists are kept:
 * items is the full source and itemListFiltered is what the rows show. The constructor points both
 * fields at the same list. The filter from getFilter later replaces itemListFiltered with either
 * items itself or a new list of name matches. Every adapter position indexes itemListFiltered, so
 * binding and the item count must read that list and never items.
 */
package lk.appslanka.kanidistribution.customer.price;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.CustomerPrice;

public class CustomerPriceAdapter extends RecyclerView.Adapter<CustomerPriceAdapter.MyViewHolder> implements Filterable {

    private Context mContext;
    /**
     * items is never reassigned after construction, so an empty search can always bring back the
     * full list; itemListFiltered is the list that positions refer to.
     */
    private ArrayList<CustomerPrice> items, itemListFiltered;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvSku,tvStock,tvCategory,tvUnitPrice,tvPrice,tvQta;
        public AvatarView ivThumbnail;
        public RelativeLayout rlBackground;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlBackground =(RelativeLayout) view.findViewById(R.id.rlBackgound);
            tvQta =(TextView) view.findViewById(R.id.tvQta);
            tvSku =(TextView) view.findViewById(R.id.tvSku);
            tvStock =(TextView) view.findViewById(R.id.tvStock);
            tvCategory =(TextView) view.findViewById(R.id.tvCategory);
            tvUnitPrice =(TextView) view.findViewById(R.id.tvUnitPrice);
            tvPrice =(TextView) view.findViewById(R.id.tvPrice);
            ivThumbnail = (AvatarView) view.findViewById(R.id.ivThumbnail);
        }
    }


    public CustomerPriceAdapter(Context context, ArrayList<CustomerPrice> items) {
        this.items = items;
        this.mContext = context;
        // Both fields share one list at first, so until a search narrows it the adapter shows the
        // caller's list as it stands.
        itemListFiltered = this.items;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_product, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // position counts within the filtered list, so after a search for "tea" position 0 is the
        // first matching row, not the first row of items.
        CustomerPrice item = itemListFiltered.get(position);
        holder.tvName.setText(item.getProduct().getName());
        if (item.getProduct().getSku() != null){
            holder.tvSku.setText(item.getProduct().getSku());
        }else {
            holder.tvSku.setText("--");
        }

        PicassoLoader picassoLoader = new PicassoLoader();

        // The product's image value is appended to a fixed storage prefix to form the address
        // loaded into the avatar, and the product name is passed along with it.
        picassoLoader.loadImage(holder.ivThumbnail, "https://shop.example/storage/"+item.getProduct().getImage(), item.getProduct().getName());

        if (item.getPrice() != null){
            holder.tvPrice.setText(item.getPrice());
        }else {
            holder.tvPrice.setText("--");
        }
        if (item.getUnitPrice() != null){
            holder.tvUnitPrice.setText(item.getUnitPrice());
        }else {
            holder.tvUnitPrice.setText("--");
        }
    }

    @Override
    public int getItemCount() {
        if (itemListFiltered.size() == 0){
            return 0;
        }else {
            return itemListFiltered.size();
        }

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs this step off the main thread. An empty query hands back items
                // itself, not a copy. Any other query builds a new list, so items is left
                // unchanged. For example, the query "TEA" is lowercased to "tea" and keeps a
                // product named "Green Tea".
                String charString = charSequence.toString();
                ArrayList<CustomerPrice> results;
                if (charString.isEmpty()) {
                    results = items;
                } else {
                    ArrayList<CustomerPrice> filteredList = new ArrayList<>();
                    for (CustomerPrice row : items) {

                        // case-insensitive match on the product name
                        if (row.getProduct().getName().toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        }
                    }

                    results = filteredList;
                }

                // values carries the chosen list over to publishResults, which casts it back to an
                // ArrayList of CustomerPrice.
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filter results are applied here, on the main thread, and the whole list is
                // redrawn.
                itemListFiltered = (ArrayList<CustomerPrice>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
