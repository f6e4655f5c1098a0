/*
 * Binds POrder lines to RecyclerView rows, showing the quantity, price and total strings each
 * order returns and colouring the row number by order type. Settings are read in two places. The
 * holder constructor reads them once per inflated view to set up the barcode, serial and
 * case/single sections, and each bind reads case management again to hide sections per line. Rows
 * get their remove, scan and open-product actions only when the context is a NewOrderActivity.
 * Removing a line deletes it from the database and then asks that activity to reload, and the
 * activity is expected to refill the shared list.
 */
package lk.appslanka.kanidistribution.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

    /**
     * The initial empty list is replaced in the constructor by the caller's own list reference, so
     * whatever the caller adds, followed by a notify call, shows here.
     */
    private ArrayList<POrder> orders = new ArrayList<>();
    /**
     * Besides resolving colours and building dialogs, this context decides which row actions are
     * offered, by checking whether it is a NewOrderActivity.
     */
    private Context mContext;

    public OrderAdapter(Context context, ArrayList<POrder> orders) {
        this.orders = orders;
        this.mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.row_new_order, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int i) {
        final POrder pOrder = orders.get(i);
        // The row number is the adapter position plus one, so the first line shows "1".
        holder.tvNo.setText(String.valueOf(i + 1));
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

        // Per-line hiding only happens when case management is on. When it is off, the holder
        // constructor has already hidden both sections and nothing here shows them again.
        if (Setting.isEnabled("settings.case_management")) {
            // Only the exact text "0.00" hides a section. Both branches set visibility, so a
            // recycled row that hid the case section for an earlier line shows it again for a line
            // with, say, "2.00" cases.
            if (pOrder.getCaseQty().equals("0.00")) {
                holder.llCase.setVisibility(View.GONE);
            } else {
                holder.llCase.setVisibility(View.VISIBLE);
            }

            if (pOrder.getSingleQty().equals("0.00")) {
                holder.llSingle.setVisibility(View.GONE);
            } else {
                holder.llSingle.setVisibility(View.VISIBLE);
            }
        }


        // Type ids 1 to 4 each pick a colour. Any other id, for example 0 or 5, falls to the
        // default and gets the same colour as type 1.
        switch (pOrder.getOrderTypeId()) {
            case 1:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.normal));
                break;
            case 2:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.exchange));
                break;
            case 3:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.return_order));
                break;
            case 4:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.free));
                break;
            default:
                holder.tvNo.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.normal));
        }


        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's current state at click time: VISIBLE or INVISIBLE counts as
                // shown and becomes GONE, while GONE becomes VISIBLE.
                boolean vis = holder.llOrderGone.getVisibility() != View.GONE;
                holder.llOrderGone.setVisibility(vis ? View.GONE : View.VISIBLE);
            }
        });

        // Outside NewOrderActivity the remove control is made INVISIBLE rather than GONE, so it
        // still takes up its space in the row.
        if (mContext instanceof NewOrderActivity) {
            holder.tvRemove.setVisibility(View.VISIBLE);
            holder.tvRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Remove")
                            .setContentText(pOrder.getProductName())
                            .setConfirmText("Remove")
                            .setCancelText("Cancel")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // The sent = 0 guard means a line already sent is not deleted;
                                    // the query then matches nothing, and the dialog still closes
                                    // and reloads.
                                    SugarRecord.executeQuery("DELETE FROM p_order WHERE order_id = ? AND sent = 0", pOrder.getOrderId());
                                    // The size is taken before any reload, so a value of 1 means
                                    // the line just deleted was the only one shown. In that case
                                    // the matching order_detail row is also deleted, under the
                                    // same unsent guard.
                                    if (orders.size() == 1) {
                                        SugarRecord.executeQuery("DELETE FROM order_detail WHERE order_detail_id = ? AND sent = 0", pOrder.getOrderDetailId());
                                    }
                                    // The adapter never removes the entry from orders itself. The
                                    // row disappears only if the activity's loadOrders refills the
                                    // list.
                                    sDialog.dismissWithAnimation();
                                    ((NewOrderActivity) mContext).loadOrders();
                                }
                            }).show();
                }
            });
        } else {
            holder.tvRemove.setVisibility(View.INVISIBLE);
        }

        // This runs after the block above and overrides its VISIBLE, so in edit mode the remove
        // control is GONE even though its listener stays attached.
        if (mContext instanceof NewOrderActivity) {
            if (((NewOrderActivity) mContext).editMode) {
                holder.tvRemove.setVisibility(View.GONE);
            } else {
                holder.tvRemove.setVisibility(View.VISIBLE);
            }

            // The scan listener is attached only inside NewOrderActivity. Elsewhere, with product
            // tracking on, the constructor leaves the icon visible but disabled.
            holder.ivBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    if (mContext instanceof NewOrderActivity) {
                        ((NewOrderActivity) mContext).initScan(pOrder);
                    }
                }
            });
        }


        // The serial text is always written, either the value or an empty string, because the
        // holder is reused across lines.
        if (pOrder.getProductSerial() != null) {
            holder.tvProductSerial.setText(pOrder.getProductSerial());
        } else {
            // A recycled row may still show the serial of the line it held before.
            holder.tvProductSerial.setText("");
        }

        // A tap anywhere on the row background opens the add-product screen for this line. Outside
        // NewOrderActivity the tap does nothing.
        holder.rlBackgound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof NewOrderActivity) {
                    ((NewOrderActivity) mContext).showAddProductFragment(pOrder);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list yields 0 instead of failing, and an empty one also yields 0.
        return (this.orders != null && !this.orders.isEmpty()) ? this.orders.size() : 0;
    }

    /**
     * The holder is an inner, non-static class so that its constructor can read the adapter's
     * mContext when deciding whether to disable the barcode icon.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvUnit, tvNo;
        TextView tvTotalQty, tvSubtotal, tvDiscount, tvTotal;
        TextView tvProductSerial;
        TextView tvRemove;
        TextView tvSiQty, tvSiPrice, tvSiTotal;
        TextView tvCsQty, tvCsPrice, tvCsTotal;
        public LinearLayout llOrderGone, llCase, llSingle;
        public RelativeLayout rlBackgound;
        public ImageView ivBarcode;

        /**
         * View lookups and setting checks run once per inflated view, not per bind, so a setting
         * changed later only affects newly created holders.
         */
        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            tvUnit = (TextView) view.findViewById(R.id.tvUnit);
            tvNo = (TextView) view.findViewById(R.id.tvNo);

            tvTotalQty = (TextView) view.findViewById(R.id.tvTotalQty);
            tvSubtotal = (TextView) view.findViewById(R.id.tvSubTotal);
            tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
            tvTotal = (TextView) view.findViewById(R.id.tvTotal);
            tvCsQty = (TextView) view.findViewById(R.id.tvCsQty);
            tvCsPrice = (TextView) view.findViewById(R.id.tvCsPrice);
            tvCsTotal = (TextView) view.findViewById(R.id.tvCsTotal);
            tvSiQty = (TextView) view.findViewById(R.id.tvSiQty);
            tvSiPrice = (TextView) view.findViewById(R.id.tvSiPrice);
            tvSiTotal = (TextView) view.findViewById(R.id.tvSiTotal);

            llOrderGone = view.findViewById(R.id.llOrderGone);
            llCase = view.findViewById(R.id.llCase);
            llSingle = view.findViewById(R.id.llSingle);
            tvRemove = view.findViewById(R.id.tvRemove);
            ivBarcode = view.findViewById(R.id.ivBarcode);
            tvProductSerial = view.findViewById(R.id.tvProductSerial);


            /**
             * Check Product Tracking and show the Barcode Action.
             * From Setting Check If product_tracking is enabled
             */
            if (Setting.isEnabled("settings.product_tracking")) {
                ivBarcode.setVisibility(View.VISIBLE);
                tvProductSerial.setVisibility(View.VISIBLE);
                // The barcode icon stays visible so the column lines up, but it cannot be pressed
                // outside the order-entry screen.
                if (!(mContext instanceof NewOrderActivity)) {
                    ivBarcode.setEnabled(false);
                }
            } else {
                ivBarcode.setVisibility(View.GONE);
                tvProductSerial.setVisibility(View.GONE);
            }


            //Check if case_management is enabled
            if (Setting.isEnabled("settings.case_management")) {
                // Both sections start shown here. Binding then hides whichever one has a quantity
                // of "0.00".
                llSingle.setVisibility(View.VISIBLE);
                llCase.setVisibility(View.VISIBLE);
            } else {
                llSingle.setVisibility(View.GONE);
                llCase.setVisibility(View.GONE);
            }
        }
    }
}
