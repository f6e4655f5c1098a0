/*
 * Renders PaymentByUser entries as RecyclerView rows showing a staff name, a total formatted by
 * Constants.decimalFormat and an avatar image. The list passed in is kept by reference, so each
 * bind reads the caller's current contents at that position. One PicassoLoader created in the
 * constructor loads the avatars of every row. The image address is built from
 * Utils.getImageBaseUrl() followed by the entry's name.
 */
package lk.appslanka.kanidistribution.report.payments.users;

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

import java.math.BigDecimal;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.report.sales.products.SalesByProductAdapter;
import lk.appslanka.kanidistribution.utils.Constants;

/*
 * PaymentByStaffAdapter
 *
 */
public class PaymentByStaffAdapter extends RecyclerView.Adapter<PaymentByStaffAdapter.MyViewHolder> {

    private List<PaymentByUser> payments;
    private Context context;
    SalesByProductAdapter.EventListener listener;
    /**
     * A single loader instance is shared by all rows instead of being created per bind.
     */
    PicassoLoader imageLoader;

    public PaymentByStaffAdapter(Context context, List<PaymentByUser> payments) {
        this.context = context;
        this.payments = payments;
        imageLoader = new PicassoLoader();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_by_user, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final PaymentByUser payment = payments.get(position);

        holder.tvName.setText(payment.getName());
        // The total is wrapped in a BigDecimal before being passed to the shared decimal format
        // from Constants.
        holder.tvTotal.setText(Constants.decimalFormat.format(new BigDecimal(payment.getTotal())));

        // The name is used twice: appended to the base URL to form the image address, and passed
        // as the loader's name argument.
        imageLoader.loadImage(holder.ivUser, Utils.getImageBaseUrl() + payment.getName(), payment.getName());

    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Looks up the name, total, background layout and avatar views once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvTotal;
        public RelativeLayout ll_bg;
        public AvatarView ivUser;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvTotal = view.findViewById(R.id.tvTotal);
            ll_bg = view.findViewById(R.id.ll_bg);
            ivUser = view.findViewById(R.id.ivUser);
        }
    }

    public interface EventListener {
        public void onEvent(Customer customer,POrder order);
    }

}
