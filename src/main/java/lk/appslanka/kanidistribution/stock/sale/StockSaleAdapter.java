/*
 * Binds each Stock row to a list item and lets the user type a quantity, which is checked against
 * the available stock when the field loses focus. A valid quantity is saved with Sugar together
 * with the unit price and a computed total, and then the owning StockSaleActivity reloads its
 * list. A Filter narrows the shown rows by product name. It swaps a separate shown list while
 * leaving the full list, which is shared with the activity, untouched.
 */
package lk.appslanka.kanidistribution.stock.sale;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.stock.sale.review.StockSaleReviewActivity;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

public class StockSaleAdapter extends RecyclerView.Adapter<StockSaleAdapter.MyViewHolder> implements Filterable {

    private Context mContext;
    /**
     * items is the full list shared with the activity. itemListFiltered is the list that is shown;
     * it starts as the same object and is replaced by the filter.
     */
    private ArrayList<Stock> items, itemListFiltered;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvSku, tvCategory, tvUnitPrice, tvQta,tvStock,tvPrice;
        RelativeLayout rlBackground;
        AvatarView ivThumbnail;
        EditText etQty,etPrice;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            rlBackground = view.findViewById(R.id.rlBackgound);
            tvSku = view.findViewById(R.id.tvSku);
            tvStock = view.findViewById(R.id.tvStock);
            tvCategory = view.findViewById(R.id.tvCategory);
            tvUnitPrice = view.findViewById(R.id.tvUnitPrice);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            etQty = view.findViewById(R.id.etQty);
            etPrice = view.findViewById(R.id.etPrice);

            etPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4, 2)});
            etQty.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5 , 2)});
        }
    }


    public StockSaleAdapter(Context mContext, ArrayList<Stock> items) {
        this.items = items;
        this.mContext = mContext;
        this.itemListFiltered = items;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_stock_sale, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Positions index the filtered list, so during a search they refer only to matching rows.
        final Stock stock = itemListFiltered.get(position);
        Product product = stock.getProduct();
        // With the pattern #.00 the integer part can disappear: a price of 5 shows as 5.00, but
        // 0.5 shows as .50.
        DecimalFormat df= new DecimalFormat("#.00");
        if (stock.getProduct() != null) {
            holder.tvName.setText(stock.getProduct().getName().toUpperCase());
            holder.tvSku.setText(stock.getProduct().getSku());
            holder.tvUnitPrice.setText(stock.getUnitPrice());

            holder.tvCategory.setText(product.getCategoryName().toUpperCase());

            if (stock.getPrice() != null && !stock.getPrice().isEmpty()) {
                holder.etPrice.setText(df.format(new BigDecimal(stock.getPrice())));
            } else {
                holder.etPrice.setText("");
            }

            holder.etQty.setText(stock.getQty());


            PicassoLoader loader = new PicassoLoader();
            loader.loadImage(holder.ivThumbnail, "https://shop.example/storage/" + product.getImage(), product.getName());
            // On the review screen the same rows are read-only. Their fields cannot take focus
            // there, so the focus listener below never fires on that screen.
            if (mContext instanceof StockSaleReviewActivity) {
                holder.etQty.setEnabled(false);
                holder.etQty.setFocusable(false);
                holder.etPrice.setEnabled(false);
                holder.etPrice.setFocusable(false);

            }
        } else {
            // A recycled holder shows nothing of the row it showed before.
            holder.tvName.setText("");
            holder.tvSku.setText("");
            holder.tvUnitPrice.setText("");
            holder.tvCategory.setText("");
            holder.etPrice.setText("");
            holder.etQty.setText("");
            new PicassoLoader().loadImage(holder.ivThumbnail, null, "");
        }


        // The stock value is shown as it is stored; -- marks a row that has no stock value.
        if (stock.getStock() != null) {
            holder.tvStock.setText(stock.getStock());
        } else {
            holder.tvStock.setText("--");
        }



        // A view holds only one focus listener, so each bind replaces the listener left by the row
        // this holder showed before, and the new one acts on the current stock.
        holder.etQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when the field loses focus with text in it. Clearing the
                // field leaves the stored quantity unchanged.
                if (!hasFocus) {

                    if (!holder.etQty.getText().toString().isEmpty()) {

                        // A quantity above the available stock, or on a row without a stock value,
                        // only sets an error on the field; nothing is saved.
                        BigDecimal stockQty = stock.getStock() == null ? null : new BigDecimal(stock.getStock());
                        BigDecimal qty = new BigDecimal(holder.etQty.getText().toString());
                        // For example, with a stock of 10, entering 12 sets the error, while
                        // entering 3 goes on to the save below.
                        if (stockQty == null || qty.compareTo(stockQty) > 0) {
                            holder.etQty.setError(mContext.getString(R.string.not_valid));
                        } else {
                            Double enteredQty = Double.parseDouble(holder.etQty.getText().toString());
                            Double price = Double.parseDouble(stock.getUnitPrice());

                            if (enteredQty <= Double.parseDouble(stock.getStock())) {
                                holder.etQty.setError(null);

                                // The price is stored as the unit price's Double string, so 10.25
                                // stays 10.25 but 10 becomes 10.0.
                                stock.setPrice(price.toString());
                                stock.setQty(holder.etQty.getText().toString());
                                // Total is quantity × unit price in decimal, rounded up to 2 places.
                                // For example, 1.5 × 10.25 = 15.375 is stored as 15.38.
                                stock.setTotal(String.valueOf(qty.multiply(new BigDecimal(stock.getUnitPrice())).setScale(2, BigDecimal.ROUND_CEILING)));
                                // After saving, the activity reloads category 0, which refills the
                                // shared list and rebinds every row.
                                SugarRecord.save(stock);
                                Toast.makeText(mContext, "Saved", Toast.LENGTH_SHORT).show();
                                ((StockSaleActivity) mContext).load(0);

                            } else {
                                Toast.makeText(mContext, "Out of stock", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Both branches return the size of the shown list, so an empty list gives 0.
        if (itemListFiltered.size() == 0) {
            return 0;
        } else {
            return itemListFiltered.size();
        }
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Matching is a case-insensitive substring test on the
        // product name, so the query tea matches Green Tea.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // This runs on a worker thread, so the result is kept local until publishResults.
                // An empty query restores the original list object instead of a copy.
                ArrayList<Stock> filteredList;
                if (charString.isEmpty()) {
                    filteredList = items;
                } else {
                    filteredList = new ArrayList<>();
                    for (Stock row : items) {
                        // name match condition; a row without a product has no name to match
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
                // Runs on the UI thread. It replaces the shown list and redraws all rows, while
                // items keeps the full list for the next query.
                itemListFiltered = (ArrayList<Stock>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }



}
