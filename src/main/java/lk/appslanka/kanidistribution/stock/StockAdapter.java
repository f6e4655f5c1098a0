/*
 * Binds stock rows to the row_stock layout and filters them by product name for the search box. It
 * keeps two lists: items, which the activity fills, and itemListFiltered, which every bind and
 * item count read. Both start as the same object. A non-empty query swaps in a new list, and an
 * empty query points back at items. Tapping a row opens AddStockFragment for that row on the
 * hosting activity.
 */
package lk.appslanka.kanidistribution.stock;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;

public class StockAdapter extends RecyclerView.Adapter<StockAdapter.MyViewHolder> implements Filterable {
    private ArrayList<Stock> items;
    private Context mContext;
    private ArrayList<Stock> itemListFiltered;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrice, tvStock, tvName, tvSku, tvCategory, tvUnitPrice, tvMagazine;
        AvatarView ivThumbnail;
        RelativeLayout rlBackground;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlBackground = (RelativeLayout) view.findViewById(R.id.rlBackgound);
            tvSku = (TextView) view.findViewById(R.id.tvSku);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
            tvCategory = (TextView) view.findViewById(R.id.tvCategory);
            tvUnitPrice = (TextView) view.findViewById(R.id.tvUnitPrice);
            tvMagazine = (TextView) view.findViewById(R.id.tvMagazine);
            ivThumbnail = (AvatarView) view.findViewById(R.id.ivThumbnail);
        }
    }


    public StockAdapter(Context mContext, ArrayList<Stock> items) {
        this.items = items;
        this.mContext = mContext;
        // Because the reference is shared, the activity's changes show after notifyDataSetChanged,
        // until a non-empty query swaps in a separate list. After that, they appear only when the
        // filter runs again.
        this.itemListFiltered = items;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_stock, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Rows are read from the filtered list so positions match getItemCount.
        final Stock stock = itemListFiltered.get(position);
        Product product = stock.getProduct();
        // A row without a product skips name, SKU, category, price, magazine and image.
        if (stock.getProduct() != null) {
            holder.tvName.setText(stock.getProduct().getName().toUpperCase());
            // A missing magazine shows a single space.
            String magazineName = stock.getMagazine() != null ? stock.getMagazine().getName() : " ";
            holder.tvSku.setText(stock.getProduct().getSku().toUpperCase());
            holder.tvCategory.setText(product.getCategoryName());
            holder.tvUnitPrice.setText(stock.getUnitPrice());
            holder.tvMagazine.setText(magazineName);
            final PicassoLoader picassoLoader = new PicassoLoader();
            // The image URL is the product's image path appended to a fixed base, and the product
            // name is passed to the loader along with it.
            String imageUrl = "https://stock-images.example/storage/" + product.getImage();
            picassoLoader.loadImage(holder.ivThumbnail, imageUrl, product.getName());
        }

        // A null stock value shows "--".
        if (stock.getStock() != null) {
            holder.tvStock.setText(stock.getStock());
        } else {
            holder.tvStock.setText("--");
        }

        // Unsent rows get an upload icon beside the SKU. The else branch clears it because holders
        // are reused for other rows.
        if (stock.getSent() == 0) {
            holder.tvSku.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.upload), null, null, null);
        } else {
            holder.tvSku.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        holder.rlBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens AddStockFragment in edit mode for this row; the host gets the edited row
                // through onStockAdded, as for a new line.
                AddStockFragment fragment = AddStockFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putSerializable("stock", stock);
                fragment.setArguments(bundle);
                // mContext is both the listener passed here and the activity whose fragment
                // manager shows the dialog, so it must be an AppCompatActivity for the cast below.
                fragment.setListner(mContext);
                if (!fragment.isAdded()) {
                    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    fragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "ADD_STOCK");
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if (itemListFiltered.size() == 0) {
            return 0;
        }

        return itemListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring test on the product name; for example
                // "tea" matches "GREEN TEA" but not a row whose SKU alone contains it.
                // This runs on a worker thread, so the result is built here and only
                // publishResults, on the main thread, swaps it into the list the rows read.
                String charString = charSequence.toString();
                ArrayList<Stock> filteredList;
                if (charString.isEmpty()) {
                    filteredList = items;
                } else {
                    filteredList = new ArrayList<>();
                    for (Stock item : items) {
                        if (item.getProduct().getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast is unchecked, but performFiltering always sets values to an ArrayList
                // of Stock.
                itemListFiltered = (ArrayList<Stock>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
