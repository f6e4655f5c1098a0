/*
 * Shows products in an autocomplete drop-down. Each row lists the name, stock, SKU, unit,
 * category, per-unit quantity, prices and a thumbnail, with "--" for any missing value. Typing
 * runs a private filter that matches the query, ignoring case, against the name, product id or SKU
 * of each product in a copy taken when the filter is first requested. The filter then replaces the
 * adapter's contents with the matches.
 */
package lk.appslanka.kanidistribution.order;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Product;

public class AutocompleteCustomArrayAdapter extends ArrayAdapter<Product> {
    /**
     * The same list is handed to the superclass. getFilter copies it once, so the search set is
     * whatever this list held at that first call.
     */
    private ArrayList<Product> objects;
    private PicassoLoader imageLoader;

    public AutocompleteCustomArrayAdapter(Context context, int textViewResourceId, ArrayList<Product> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        imageLoader = new PicassoLoader();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a convertView passed in by the list is refilled, and a new row is
        // inflated only when none is given.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_product_autocomplete, null);
        }
        // getItem reads the adapter's current, possibly filtered, contents, not the filter's
        // source copy.
        Product p = getItem(position);
        if (p != null) {
            TextView tvName = (TextView) v.findViewById(R.id.tvName);
            TextView tvQta = (TextView) v.findViewById(R.id.tvQta);
            TextView tvStock = (TextView) v.findViewById(R.id.tvStock);
            TextView tvSku = (TextView) v.findViewById(R.id.tvSku);
            TextView tvUnit = (TextView) v.findViewById(R.id.tvUnit);
            TextView tvCategory = (TextView) v.findViewById(R.id.tvCategory);
            TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            TextView tvUnitPrice = (TextView) v.findViewById(R.id.tvUnitPrice);
            AvatarView imageView = (AvatarView) v.findViewById(R.id.ivThumbnail);
            LinearLayout llbackaground = v.findViewById(R.id.llbackaground);
            tvName.setText(p.getName());
            // The stock text is parsed as a BigDecimal, so a non-empty value must be numeric or
            // NumberFormatException is thrown.
            if (p.getQta() != null && !p.getQta().isEmpty()) {
                tvStock.setText(String.valueOf(new BigDecimal(p.getQta())));
            } else {
                tvStock.setText("--");
            }
            if (p.getSku() != null) {
                tvSku.setText(p.getSku());
            } else {
                tvSku.setText("--");
            }
            if (p.getUnitName() != null) {
                tvUnit.setText(p.getUnitName());
            } else {
                tvUnit.setText("--");
            }
            if (p.getCategoryName() != null) {
                tvCategory.setText(p.getCategoryName());
            } else {
                tvCategory.setText("--");
            }
            // A per-unit quantity of zero or less is shown as missing.
            if (p.getQtaPerUnit() > 0) {
                tvQta.setText(String.valueOf(p.getQtaPerUnit()));
            } else {
                tvQta.setText("--");
            }

            imageLoader.loadImage(imageView, "https://app.example/storage/" + p.getImage(), p.getName());
            if (p.getPrice() != null) {
                tvPrice.setText(p.getPrice());
            } else {
                tvPrice.setText("--");
            }
            if (p.getUnitPrice() != null) {
                tvUnitPrice.setText(p.getUnitPrice());
            } else {
                tvUnitPrice.setText("--");
            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        // The filter is built once and then reused, so its product snapshot is fixed at the first
        // call.
        if (prodottoFilter == null)
            prodottoFilter = new ProdottoFilter(objects);
        return prodottoFilter;
    }

    private ProdottoFilter prodottoFilter;

    private class ProdottoFilter extends Filter {

        ArrayList<Product> sourceObjects;

        public ProdottoFilter(ArrayList<Product> objects) {
            synchronized (this) {
                // The filter needs its own copy because publishResults calls clear() and addAll(),
                // which change the list the adapter was built on. Without the copy, the source
                // would shrink to the last set of matches.
                sourceObjects = new ArrayList<Product>();
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            FilterResults result = new FilterResults();
            // A non-empty query does a case-insensitive substring test on the name, the product id
            // and, when present, the SKU. For example, "ab" matches a product named "Slab". Name
            // and product id must be non-null here.
            if (chars != null && chars.length() != 0) {
                List<Product> filteredList = new ArrayList<Product>();
                // no synchronisation required ...
                // sourceObjects is only set once
                for (Product object : sourceObjects) {
                    if (object.getName().toUpperCase().contains(chars.toString().toUpperCase()) || object.getProductId().toUpperCase().contains(chars.toString().toUpperCase()) || (object.getSku() != null && object.getSku().toUpperCase().contains(chars.toString().toUpperCase()))) {
                        filteredList.add(object);
                    }
                }

                result.values = filteredList;
                result.count = filteredList.size();
            } else {
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence chars, FilterResults result) {

            // Runs on the UI thread. With no matches, the adapter stays empty and is marked
            // invalid. Otherwise the matches are added back.
            clear();
            if (result.count > 0) {
                addAll((ArrayList<Product>) result.values);
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
