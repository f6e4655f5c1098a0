package lk.appslanka.kanidistribution.product;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.utils.event.ProductAddedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists products in row_product rows. A tap posts a sticky ProductAddedEvent, which the screen
 * that shows the list (the order and stock dialogs, or ProductActivity) picks up.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {

    private ArrayList<Product> products;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvSku, tvStock, tvCategory, tvUnitPrice, tvPrice;
        public AvatarView ivThumbnail;
        public RelativeLayout rlBackground;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlBackground = (RelativeLayout) view.findViewById(R.id.rlBackgound);
            tvSku = (TextView) view.findViewById(R.id.tvSku);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
            tvCategory = (TextView) view.findViewById(R.id.tvCategory);
            tvUnitPrice = (TextView) view.findViewById(R.id.tvUnitPrice);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            ivThumbnail = (AvatarView) view.findViewById(R.id.ivThumbnail);
        }
    }

    /**
     * Keeps the caller's list itself, so rows the caller adds show once the adapter is notified.
     * The context is not needed: a tap reaches the screen through EventBus.
     */
    public ProductAdapter(Context context, ArrayList<Product> products) {
        this.products = products;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_product, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Product product = products.get(position);
        // Each missing value is written as "--", so a recycled row never keeps text from the
        // product it showed before.
        holder.tvName.setText(product.getName() != null ? product.getName().toUpperCase() : "--");
        holder.tvSku.setText(product.getSku() != null ? product.getSku() : "--");
        holder.tvStock.setText(product.getQta() != null ? product.getQta() : "--");
        holder.tvCategory.setText(product.getCategoryName() != null ? product.getCategoryName() : "--");
        holder.tvUnitPrice.setText(product.getUnitPrice() != null ? product.getUnitPrice() : "--");
        holder.tvPrice.setText(product.getPrice() != null ? product.getPrice() : "--");

        new PicassoLoader().loadImage(holder.ivThumbnail, Utils.getImageBaseUrl() + product.getImage(), product.getName());

        holder.rlBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().postSticky(new ProductAddedEvent(product));
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
