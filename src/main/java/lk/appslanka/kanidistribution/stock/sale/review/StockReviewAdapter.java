/*
 * Shows the stock lines under review as rows of a RecyclerView and narrows them by a search on
 * product name. The constructor points both lists at the caller's list. getFilter builds a Filter:
 * performFiltering scans that full list, and publishResults swaps in the list that
 * onBindViewHolder and getItemCount read, then redraws. Until a non-empty search swaps in a
 * separate list, the rows show the caller's list itself, so the caller's clear-and-refill followed
 * by notifyDataSetChanged appears directly.
 */
package lk.appslanka.kanidistribution.stock.sale.review;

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
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;

public class StockReviewAdapter extends RecyclerView.Adapter<StockReviewAdapter.MyViewHolder> implements Filterable {

    /**
     * The full list, the same object the caller passed in; filtering reads it but never changes
     * it.
     */
    private ArrayList<Stock> items;
    /**
     * The list the rows show: either items itself or a new list built by performFiltering.
     */
    private ArrayList<Stock> itemListFiltered;
    private Context mContext;

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding a recycled row
     * needs no new view lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvSku, tvStock, tvQty, tvCategory, tvUnitPrice, tvPrice, tvTotal;
        RelativeLayout rlBackground;
        AvatarView ivThumbnail;

        public MyViewHolder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tvName);
            rlBackground = view.findViewById(R.id.rlBackgound);
            tvSku = view.findViewById(R.id.tvSku);
            tvStock = view.findViewById(R.id.tvStock);
            tvQty = view.findViewById(R.id.tvQty);
            tvCategory = view.findViewById(R.id.tvCategory);
            tvUnitPrice = view.findViewById(R.id.tvUnitPrice);
            tvPrice = view.findViewById(R.id.tvPrice);
            tvTotal = view.findViewById(R.id.tvTotal);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
        }
    }

    /**
     * Both fields start as the same list, so the first rows drawn are exactly the caller's lines.
     */
    public StockReviewAdapter(Context ctx, ArrayList<Stock> items) {
        this.items = items;
        this.mContext = ctx;
        this.itemListFiltered = items;
    }

    @Override
    public StockReviewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; parent is passed only
        // so the row gets its layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_stock_sale_review, parent, false);

        return new StockReviewAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StockReviewAdapter.MyViewHolder holder, final int position) {
        // position counts in the filtered list, the same list getItemCount measures, so it is
        // always in range for it.
        final Stock stock = itemListFiltered.get(position);
        final Product product = stock.getProduct();

        // Product text, the prices and the thumbnail are set only when a product is attached to
        // the stock row; otherwise they are cleared, so a recycled holder shows nothing of the row
        // it showed before.
        if (stock.getProduct() != null) {
            // Name and SKU are upper-cased only for display; the filter lower-cases both sides, so
            // case never affects a match.
            holder.tvName.setText(stock.getProduct().getName().toUpperCase());
            holder.tvSku.setText(stock.getProduct().getSku().toUpperCase());
            holder.tvCategory.setText(product.getCategoryName());
            // The unit price and price fields both show the stock's price.
            holder.tvUnitPrice.setText(stock.getPrice());
            holder.tvPrice.setText(stock.getPrice());
            holder.tvQty.setText(stock.getQty());
            holder.tvTotal.setText(stock.getTotal());
            PicassoLoader loader = new PicassoLoader();
            // The image path is the fixed storage prefix followed by the product's image name; the
            // product name goes to the avatar view as well.
            loader.loadImage(holder.ivThumbnail, "https://shop.example/storage/" + product.getImage(), product.getName());
        } else {
            holder.tvName.setText("");
            holder.tvSku.setText("");
            holder.tvCategory.setText("");
            holder.tvUnitPrice.setText("");
            holder.tvPrice.setText("");
            holder.tvQty.setText("");
            holder.tvTotal.setText("");
            new PicassoLoader().loadImage(holder.ivThumbnail, null, "");
        }

        // The stock level is shown whether or not a product is attached; a missing value shows as
        // "--".
        if (stock.getStock() != null) {
            holder.tvStock.setText(stock.getStock());
        } else {
            holder.tvStock.setText("--");
        }

        holder.rlBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        if (itemListFiltered.size() == 0)
            return 0;
        else
            return itemListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // This runs on a worker thread, so the result is kept local until publishResults.
                // An empty query restores the full list.
                ArrayList<Stock> filteredList;
                if (charString.isEmpty()) {

                    // Returning the full list itself means clearing the search shows the caller's
                    // list object again, not a copy.
                    filteredList = items;
                } else {
                    filteredList = new ArrayList<>();
                    for (Stock row : items) {

                        // name match condition; a row without a product has no name to match.
                        if (row.getProduct() != null && row.getProduct().getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering only ever stores an ArrayList<Stock> in
                // values.
                itemListFiltered = (ArrayList<Stock>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
