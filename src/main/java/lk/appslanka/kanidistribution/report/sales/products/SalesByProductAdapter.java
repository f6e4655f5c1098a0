/*
 * Turns POrder entries into RecyclerView rows showing a product's name, SKU, total quantity and
 * image. Each row is tinted according to the order's sent flag. The list is shared with the owning
 * activity, so binding reads whatever that list holds at the time. Product details and the image
 * are filled in only when the order has a product. The image address is Utils.getImageBaseUrl()
 * followed by the product's image value, loaded through one shared PicassoLoader.
 */
package lk.appslanka.kanidistribution.report.sales.products;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;

/*
 * SalesByProductAdapter
 *
 */
public class SalesByProductAdapter extends RecyclerView.Adapter<SalesByProductAdapter.MyViewHolder> {

    /**
     * The list is kept by reference, so the activity's list drives the rows.
     */
    private List<POrder> orders;
    private Context context;
    EventListener listener;
    PicassoLoader imageLoader;

    public SalesByProductAdapter(Context context, List<POrder> orders) {
        this.context = context;
        this.orders = orders;
        // The loader is created once here and reused for every row's image.
        imageLoader = new PicassoLoader();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sale_by_product, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final POrder order = orders.get(position);

        // The name and SKU are set only when the order has a product.
        if (order.getProduct()!=null){
            holder.tvProduct.setText(order.getProduct().getName());
            holder.tvSku.setText(order.getProduct().getSku());
        }

        // The pattern shows at least one integer digit, thousands separators and two decimals. For
        // example, a quantity of 1500 is shown as 1,500.00 and 2.5 as 2.50.
        String pattern = "###,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        holder.tvTotalQty.setText(decimalFormat.format(order.getTotalQty()));

        if (order.getProduct() != null) {
            // The image address is the base URL followed by the product's image value. The product
            // name is passed as the loader's name argument.
            imageLoader.loadImage(holder.ivProduct, Utils.getImageBaseUrl() + order.getProduct().getImage(), order.getProduct().getName());
        }
        // A sent value of 0 gives a red background and any other value gives white. Setting the
        // colour in both branches stops a recycled row from keeping the previous row's colour.
        if (order.getSent() == 0) {
            holder.ll_bg.setBackgroundResource(R.color.red);
        } else {
            holder.ll_bg.setBackgroundResource(R.color.white);
        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Looks up the product, quantity, SKU, background layout and image views once per inflated
     * row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvProduct, tvTotalQty, tvSku;
        public RelativeLayout ll_bg;
        public AvatarView ivProduct;

        public MyViewHolder(View view) {
            super(view);
            tvProduct = view.findViewById(R.id.tvProduct);
            tvTotalQty = view.findViewById(R.id.tvTotalQty);
            tvSku = view.findViewById(R.id.tvSku);
            ll_bg = view.findViewById(R.id.ll_bg);
            ivProduct = view.findViewById(R.id.ivProduct);
        }
    }

    /**
     * PaymentByStaffAdapter also uses this listener type for its own listener field.
     */
    public interface EventListener {
        public void onEvent(Customer customer, POrder order);
    }

}
