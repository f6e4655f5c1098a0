/*
 * Shows the stock rows of the bulk-insert screen, one row per serial, with the product name, the
 * serial and an icon for whether the row was uploaded. Its remove button asks for confirmation,
 * deletes the unsent rows with that serial from the local stock table and then calls load() on the
 * hosting ProductBulkInsertActivity, which refills the list. The adapter keeps the caller's list
 * by reference, so that activity's in-place clear and addAll show up after notifyDataSetChanged. A
 * name filter builds a sublist from the full list and swaps it into itemListFiltered, which
 * binding and counting read.
 */
package lk.appslanka.kanidistribution.stock.bulk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;

public class BulkInsertStockAdapter extends RecyclerView.Adapter<BulkInsertStockAdapter.MyViewHolder> implements Filterable {
    /**
     * Full list, shared by reference with the activity that changes it in place.
     */
    private ArrayList<Stock> items;
    /**
     * List the rows read; it starts as the same object as items, and after a non-empty query it is
     * a separate list until the filter runs again.
     */
    private ArrayList<Stock> itemListFiltered;
    /**
     * Used for the dialog and cast to ProductBulkInsertActivity on removal, so the adapter must be
     * built with that activity as its context, or the cast throws ClassCastException.
     */
    private Context mContext;

    public BulkInsertStockAdapter(Context mContext, ArrayList<Stock> items) {
        this.items = items;
        this.mContext = mContext;
        this.itemListFiltered = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_bulk_stock, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Position indexes the filtered list, not the full one.
        final Stock stock = itemListFiltered.get(position);

        Product product = stock.getProduct();

        // The name is set only when the stock links to a product and is upper-cased, so "phone"
        // shows as "PHONE".
        if (product != null)
            holder.tvProduct.setText(product.getName().toUpperCase());

        holder.tvProductSerial.setText(stock.getProductSerial());

        // Rows not yet uploaded (sent == 0) show the offline cloud, uploaded rows the done cloud.
        if (stock.getSent() == 0) {
            holder.ivOffline.setImageResource(R.drawable.ic_baseline_cloud_off_24);
            holder.ivRemove.setVisibility(View.VISIBLE);
        } else {
            holder.ivRemove.setVisibility(View.VISIBLE);
            holder.ivOffline.setImageResource(R.drawable.ic_baseline_cloud_done_24);
        }

        // The listener captures this row's stock, so the dialog acts on the serial bound at that
        // time.
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove")
                        .setContentText(stock.getProductSerial())
                        .setConfirmText("Remove")
                        .setCancelText("Cancel")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Matching on both the serial and sent = 0 deletes only rows not
                                // yet uploaded and leaves uploaded rows with the same serial.
                                SugarRecord.executeQuery("DELETE FROM stock WHERE product_serial = ? AND sent = 0", stock.getProductSerial());

                                sweetAlertDialog.dismissWithAnimation();
                                ((ProductBulkInsertActivity) mContext).load();
                            }

                        })
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemListFiltered.size() == 0 ? 0 : itemListFiltered.size();
    }

    /**
     * Each call makes a new filter that reads items at the moment filtering runs.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This runs on a worker thread, so the result is built here and only
                // publishResults, on the main thread, swaps it into the list the rows read.
                String charString = charSequence.toString();
                ArrayList<Stock> filteredList;
                if (charString.isEmpty()) {
                    // An empty query hands back the full list itself, which restores every row.
                    filteredList = items;
                } else {
                    filteredList = new ArrayList<>();
                    for (Stock row : items) {
                        // Case-insensitive substring match on the product name, for example "pho"
                        // matches "iPhone".
                        if (row.getProduct().getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering only stores ArrayList values.
                itemListFiltered = (ArrayList<Stock>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvProduct, tvProductSerial;
        ImageView ivOffline, ivRemove;
        RelativeLayout rlBackgound;

        public MyViewHolder(View view) {
            super(view);
            tvProduct = view.findViewById(R.id.tvProduct);
            ivOffline = view.findViewById(R.id.ivOffline);
            ivRemove = view.findViewById(R.id.ivRemove);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            tvProductSerial = view.findViewById(R.id.tvProductSerial);
        }
    }
}
