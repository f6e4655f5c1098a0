/*
 * Shows POrder rows in a RecyclerView for SalesReturnActivity, and also handles NewOrderActivity
 * as a host when a row is removed. Each row shows overall, single and case figures; the single and
 * case sections are shown or hidden according to the "settings.case_management" setting and their
 * quantities. The row number is coloured by order type, and tapping the name expands or collapses
 * the details. Remove deletes unsent rows from the database after confirmation and reloads the
 * host screen, while Return opens the host's return dialog. The list is the caller's own object,
 * so the host refreshes it and then notifies the adapter.
 */
package lk.appslanka.kanidistribution.stock.returns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.order.NewOrderActivity;

public class SalesReturnAdapter extends RecyclerView.Adapter<SalesReturnAdapter.MyViewHolder> {
    /**
     * The constructor replaces the initial empty list with the caller's list.
     */
    private ArrayList<POrder> orders = new ArrayList<>();
    /**
     * Used for colours and alert dialogs, and checked against the host activity types before
     * calling back into them.
     */
    private Context mContext;



    public SalesReturnAdapter(Context context, ArrayList<POrder> orders) {
        this.orders = orders;
        this.mContext = context;
    }

    @Override
    public SalesReturnAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View orderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sales_return, parent, false);
        return new MyViewHolder(orderView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final POrder pOrder = orders.get(position);
        // Row numbers are 1-based: position 0 shows "1".
        holder.tvNo.setText(String.valueOf(position+1));
        holder.tvName.setText(pOrder.getProductName());
        holder.tvTotalQty.setText(pOrder.getQty());
        holder.tvSubtotal.setText(pOrder.getSubTotal());
        holder.tvDiscount.setText(pOrder.getDiscount());
        holder.tvTotal.setText(pOrder.getTotal());

        holder.tvSiQty.setText(pOrder.getSingleQty());
        holder.tvSiPrice.setText(pOrder.getSinglePrice());
        holder.tvSiTotal.setText(pOrder.getSingleTotalPrice());

        holder.tvCsQty.setText(pOrder.getCaseQty());
        holder.tvCsPrice.setText(pOrder.getCasePrice());
        holder.tvCsTotal.setText(pOrder.getCaseTotalPrice());

        // With the setting on, a section is hidden only when its quantity text is exactly "0.00".
        // For example, caseQty "0.00" and singleQty "3.00" leave only the single section visible,
        // while "0" would still show. With the setting off, the holder constructor already hid
        // both sections and nothing here changes that.
        if(Setting.isEnabled("settings.case_management")) {
            if(pOrder.getCaseQty().equals("0.00")) {
                holder.llCase.setVisibility(View.GONE);
            } else {
                holder.llCase.setVisibility(View.VISIBLE);
            }
            if(pOrder.getSingleQty().equals("0.00")) {
                holder.llSingle.setVisibility(View.GONE);
            } else {
                holder.llSingle.setVisibility(View.VISIBLE);
            }
        }






        // Row number background reflects the order type
        int orderType = pOrder.getOrderTypeId();
        // 1 uses normal, 2 exchange, 3 return_order and 4 free; any other value falls back to
        // normal.
        switch (orderType) {
            case 1:
                holder.tvNo
                        .setBackgroundColor(ContextCompat.getColor(mContext, R.color.normal));
                break;
            case 2:
                holder.tvNo
                        .setBackgroundColor(ContextCompat.getColor(mContext, R.color.exchange));
                break;
            case 3:
                holder.tvNo
                        .setBackgroundColor(ContextCompat.getColor(mContext, R.color.return_order));
                break;
            case 4:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.free));
                break;
            default:
                holder.tvNo
                        .setBackgroundColor(ContextCompat.getColor(mContext, R.color.normal));
        }

        holder.tvName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap flips the details block between GONE and VISIBLE.
                holder.llOrderGone.setVisibility(holder.llOrderGone.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
            }
        });
        holder.tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove")
                        .setContentText(pOrder.getProductName())
                        .setConfirmText("Remove")
                        .setCancelText("Cancel")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                // Only rows with sent = 0 are deleted. When this is the last row
                                // in the list, the unsent OrderDetail header is deleted too; the
                                // count comes from the list in memory, not from the database.
                                SugarRecord.executeQuery("DELETE FROM p_order WHERE order_id = ? AND sent = 0", pOrder.getOrderId());
                                if(orders.size()==1) {
                                    SugarRecord.executeQuery("DELETE FROM order_detail WHERE order_detail_id = ? AND sent = 0", pOrder.getOrderDetailId());
                                }

                                dialog.dismissWithAnimation();
                                // Reloads whichever kind of host is showing the list, so the
                                // deleted row disappears.
                                if (mContext instanceof SalesReturnActivity) {
                                    ((SalesReturnActivity)mContext).load();
                                } else if (mContext instanceof NewOrderActivity) {
                                    ((NewOrderActivity)mContext).loadOrders();
                                }

                            }
                        })
                        .show();

            }

        });

        holder.tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return only does something when the host is SalesReturnActivity.
                if(mContext instanceof SalesReturnActivity) {
                    ((SalesReturnActivity)mContext).showRuturnFragment(pOrder);

                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows.
        return (this.orders == null || this.orders.isEmpty()) ? 0 : this.orders.size();
    }

    /**
     * Looks each row view up once when the holder is created. The single and case sections start
     * visible or hidden according to the case management setting.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public LinearLayout llOrderGone;
        public RelativeLayout rlBackgound;
        TextView tvName;
        TextView tvUnit;
        TextView tvNo;
        TextView tvTotalQty;
        TextView tvSubtotal;
        TextView tvDiscount;
        TextView tvTotal;
        public LinearLayout llCase;
        TextView tvCsQty;
        TextView tvCsPrice;
        TextView tvCsTotal;
        public LinearLayout llSingle;
        TextView tvSiQty;
        TextView tvSiPrice;
        TextView tvSiTotal;
        TextView tvRemove;
        TextView tvReturn;

        public MyViewHolder(View orderView) {
            super(orderView);
            this.tvName = (TextView) orderView.findViewById(R.id.tvName);
            this.rlBackgound = (RelativeLayout) orderView.findViewById(R.id.rlBackgound);
            this.tvUnit = (TextView) orderView.findViewById(R.id.tvUnit);
            this.tvNo = (TextView) orderView.findViewById(R.id.tvNo);
            this.tvTotalQty = (TextView) orderView.findViewById(R.id.tvTotalQty);
            this.tvSubtotal = (TextView) orderView.findViewById(R.id.tvSubTotal);
            this.tvDiscount = (TextView) orderView.findViewById(R.id.tvDiscount);
            this.tvTotal = (TextView) orderView.findViewById(R.id.tvTotal);
            this.tvCsQty = (TextView) orderView.findViewById(R.id.tvCsQty);
            this.tvCsPrice = (TextView) orderView.findViewById(R.id.tvCsPrice);
            this.tvCsTotal = (TextView) orderView.findViewById(R.id.tvCsTotal);
            this.tvSiQty = (TextView) orderView.findViewById(R.id.tvSiQty);
            this.tvSiPrice = (TextView) orderView.findViewById(R.id.tvSiPrice);
            this.tvSiTotal = (TextView) orderView.findViewById(R.id.tvSiTotal);
            this.llOrderGone = (LinearLayout) orderView.findViewById(R.id.llOrderGone);
            this.llCase = (LinearLayout) orderView.findViewById(R.id.llCase);
            this.llSingle = (LinearLayout) orderView.findViewById(R.id.llSingle);
            this.tvRemove = (TextView) orderView.findViewById(R.id.tvRemove);
            this.tvReturn = (TextView) orderView.findViewById(R.id.tvReturn);

            if(Setting.isEnabled("settings.case_management")) {
                llSingle.setVisibility(View.VISIBLE);
                llCase.setVisibility(View.VISIBLE);
            } else {
                llSingle.setVisibility(View.GONE);
                llCase.setVisibility(View.GONE);
            }


        }
    }
}
