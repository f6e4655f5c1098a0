/*
 * Shows a list of order records as RecyclerView rows and turns each row's buttons into screen
 * launches or calls back to the hosting context. The constructor requires that context to
 * implement OrderDetailClickedListner and keeps it as both the launch context and the listener.
 * Feature settings are read when a row view is created to decide which controls exist. Binding
 * fills in the text and attaches click handlers. Some handlers start the discount, edit, payment,
 * return or map screens with the order as an extra; others hand the order to the listener for
 * selecting, printing or uploading. A status change saves the record locally and then asks the
 * listener to upload it.
 */
package lk.appslanka.kanidistribution.order.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.map.ClsMapPoint;
import lk.appslanka.kanidistribution.map.CustomerLocationsMapActivity;
import lk.appslanka.kanidistribution.order.NewOrderActivity;
import lk.appslanka.kanidistribution.order.OrderFragment;
import lk.appslanka.kanidistribution.order.discount.DiscountActivity;
import lk.appslanka.kanidistribution.payment.AddPaymentActivity;
import lk.appslanka.kanidistribution.stock.returns.SalesReturnActivity;
import lk.appslanka.kanidistribution.utils.Constants;

/**
 * Every handler captures the OrderDetail of its bound position, so a recycled holder acts on the
 * order it was last bound to.
 */
public class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailAdapter.MyViewHolder> {


    /**
     * The constructor replaces this empty list with the caller's list object itself, so later
     * changes the caller makes to that list show up here once the adapter is notified.
     */
    private ArrayList<OrderDetail> orders = new ArrayList<>();

    private OrderFragment orderFragment;
    private OrderDetailClickedListner orderDetailClickedListner;
    private Context mContext;

    /**
     * The context must implement OrderDetailClickedListner, because it is cast and stored as the
     * listener here; otherwise construction fails with a RuntimeException.
     */
    public OrderDetailAdapter(Context mContext, ArrayList<OrderDetail> orderDetails) {
        this.orders = orderDetails;
        this.mContext = mContext;
        setOrderDetailClickedListner(mContext);
    }

    /**
     * Being public, this can be called again later to swap the listener, with the same requirement
     * on the context it is given.
     */
    public void setOrderDetailClickedListner(Context context) {
        if (context instanceof OrderDetailClickedListner) {
            this.orderDetailClickedListner = (OrderDetailClickedListner) context;
        } else {
            // The message is built from the context's toString, so it names the offending screen.
            throw new RuntimeException(context.toString()
                    + " must implement onCustomerSelectedListiner");
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvSingleTitle, tvCaseTitle, tvName, tvUser, tvTotalQty, tvCaseQty, tvSingleQty, tvNo, tvTotal, tvDiscount, tvEdit, tvUpload, tvGiveDiscount, tvOrderDetailAt, tvPrint, tvStatus, tvReturn, tvPaid, tvBalance, tvPay, tvDrive;
        public RelativeLayout rlBackgound;
        public LinearLayout llPaidBalance;

        /**
         * Feature visibility is decided once, when the holder is created, and binding does not
         * revisit it except for the pay button. A setting changed while the list is shown only
         * affects holders created afterwards.
         */
        public MyViewHolder(View view) {
            super(view);
            tvSingleTitle = view.findViewById(R.id.tvSingleTitle);
            tvCaseTitle =  view.findViewById(R.id.tvCaseTitle);
            tvName =  view.findViewById(R.id.tvName);
            tvUser =  view.findViewById(R.id.tvUser);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            tvTotalQty =  view.findViewById(R.id.tvTotalQty);
            tvCaseQty =  view.findViewById(R.id.tvCaseQty);
            tvSingleQty =  view.findViewById(R.id.tvSingleQty);
            tvNo =  view.findViewById(R.id.tvNo);
            tvTotal =  view.findViewById(R.id.tvTotal);
            tvDiscount =  view.findViewById(R.id.tvDiscount);
            tvEdit =  view.findViewById(R.id.tvEdit);
            tvUpload =  view.findViewById(R.id.tvUpload);
            tvGiveDiscount =  view.findViewById(R.id.tvGiveDiscount);
            tvOrderDetailAt =  view.findViewById(R.id.tvOrderDetailAt);
            tvPrint =  view.findViewById(R.id.tvPrint);
            tvStatus =  view.findViewById(R.id.tvStatus);
            tvReturn =  view.findViewById(R.id.tvReturn);
            tvPaid =  view.findViewById(R.id.tvPaid);
            tvBalance =  view.findViewById(R.id.tvBalance);
            tvPay =  view.findViewById(R.id.tvPay);
            tvDrive =  view.findViewById(R.id.tvDrive);
            llPaidBalance = view.findViewById(R.id.llPaidBalance);

            if (Setting.isEnabled("settings.bluetooth_print")) {
                tvPrint.setVisibility(View.VISIBLE);
            } else {
                tvPrint.setVisibility(View.GONE);
            }

            if (Setting.isEnabled("settings.category_discount")) {
                tvGiveDiscount.setVisibility(View.VISIBLE);
            } else {
                tvGiveDiscount.setVisibility(View.GONE);
            }

            if (Setting.isEnabled("settings.order_status")) {
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.GONE);
            }

            if (Setting.isEnabled("settings.order_editable")) {
                tvEdit.setVisibility(View.VISIBLE);
            } else {
                tvEdit.setVisibility(View.GONE);
            }

            // The four case and single quantity views become INVISIBLE rather than GONE, so they
            // keep their layout space and the row's alignment stays the same whether case
            // management is on or off.
            if (Setting.isEnabled("settings.case_management")) {
                tvCaseQty.setVisibility(View.VISIBLE);
                tvSingleQty.setVisibility(View.VISIBLE);
                tvCaseTitle.setVisibility(View.VISIBLE);
                tvSingleTitle.setVisibility(View.VISIBLE);
            } else {
                tvCaseQty.setVisibility(View.INVISIBLE);
                tvSingleQty.setVisibility(View.INVISIBLE);
                tvCaseTitle.setVisibility(View.INVISIBLE);
                tvSingleTitle.setVisibility(View.INVISIBLE);
            }
            if (Setting.isEnabled("settings.order_from_stock")) {
                tvReturn.setVisibility(View.VISIBLE);
            } else {
                tvReturn.setVisibility(View.GONE);
            }

            // The paid and balance block and the pay button depend on the same setting, and
            // binding checks that setting again before filling them.
            if (Setting.isEnabled("settings.close_single_order")) {
                llPaidBalance.setVisibility(View.VISIBLE);
                tvPay.setVisibility(View.VISIBLE);
            } else {
                llPaidBalance.setVisibility(View.GONE);
                tvPay.setVisibility(View.GONE);
            }

            if (Setting.isEnabled("settings.location_management")) {

                tvDrive.setVisibility(View.VISIBLE);
            } else {

                tvDrive.setVisibility(View.GONE);
            }

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_order_detail, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A linked user's name takes precedence over the staff string. When both are null, tvUser
        // keeps whatever text it already had.
        final OrderDetail orderDetail = orders.get(position);
        holder.tvNo.setText(String.valueOf(orderDetail.getSerialNo()));
        if (orderDetail.getUser() != null) {
            holder.tvUser.setText(orderDetail.getUser().getName().toUpperCase());
        } else if (orderDetail.getStaff() != null) {
            holder.tvUser.setText(orderDetail.getStaff().toUpperCase());
        }
        // The customer name falls back from the linked customer to the stored name, then to a red
        // UNKNOWN label.
        if (orderDetail.getCustomer() != null) {
            holder.tvName.setText(orderDetail.getCustomer().getName().toUpperCase());
        } else if (orderDetail.getCustomerName() != null) {
            holder.tvName.setText(orderDetail.getCustomerName().toUpperCase());
        } else {
            holder.tvName.setText("UNKNOWN");
            holder.tvName.setTextColor(Color.RED);
        }

        holder.tvTotalQty.setText(orderDetail.getQty());
        holder.tvCaseQty.setText(orderDetail.getCaseQty());
        holder.tvSingleQty.setText(orderDetail.getSingleQty());
        if (orderDetail.getTotal() != null) {
            holder.tvTotal.setText(orderDetail.getTotal());
        }
        holder.tvDiscount.setText(orderDetail.getDiscount());

        // The stored timestamp is parsed with the MySQL-style format and reformatted for display.
        // If parsing fails, the placeholder --/--/---- is shown instead of the raw value.
        try {
            String dateText = Constants.dateFormatForDisplay.format(Constants.dateFormatMySQL.parse(orderDetail.getOrderDetailAt()));
            holder.tvOrderDetailAt.setText(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvOrderDetailAt.setText("--/--/----");
        }

        // Status ids map 1 to pending (orange), 2 to delivered (green) and 3 to cancelled (red).
        // Any other id leaves tvStatus as it was.
        if (orderDetail.getStatusId() == 1) {
            holder.tvStatus.setText(mContext.getString(R.string.pending));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
        } else if (orderDetail.getStatusId() == 2) {
            holder.tvStatus.setText(mContext.getString(R.string.delivered));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.green));

        } else if (orderDetail.getStatusId() == 3) {
            holder.tvStatus.setText(mContext.getString(R.string.cancelled));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.red));

        }

        // Tapping the status opens the choice dialog, which is the only path in this adapter that
        // changes a status.
        holder.tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusDialog(orderDetail);
            }
        });

        // A row tap reaches the listener only when the context is CustomerDetailActivity or
        // OrderDetailActivity. In any other host the tap does nothing.
        holder.rlBackgound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderDetailClickedListner != null && mContext instanceof CustomerDetailActivity) {
                    orderDetailClickedListner.onOrderDetailSelected(orderDetail);
                } else if (orderDetailClickedListner != null && mContext instanceof OrderDetailActivity) {
                    orderDetailClickedListner.onOrderDetailSelected(orderDetail);
                }
            }
        });

        // DiscountActivity receives only the order, under the key order_detail.
        holder.tvGiveDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent discountIntent = new Intent(mContext, DiscountActivity.class);
                discountIntent.putExtra("order_detail", orderDetail);
                mContext.startActivity(discountIntent);

            }
        });

        // A sent value of 0 means the order has not been uploaded yet, so the upload button is
        // shown. Any other value hides the button.
        if (orderDetail.getSent() == 0) {
            holder.tvUpload.setVisibility(View.VISIBLE);
            holder.tvUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderDetailClickedListner.onUploadSelected(orderDetail);
                }
            });
        } else {
            holder.tvUpload.setVisibility(View.GONE);

        }

        // The edit screen is the new-order screen with edit_mode set to true, so it receives the
        // customer as well as the order to be edited.
        holder.tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newOrderIntent = new Intent(mContext, NewOrderActivity.class);
                newOrderIntent.putExtra("customer", orderDetail.getCustomer());
                newOrderIntent.putExtra("order_detail", orderDetail);
                newOrderIntent.putExtra("edit_mode", true);
                mContext.startActivity(newOrderIntent);
            }
        });

        // Printing is delegated entirely to the listener, and the button only exists when
        // bluetooth printing is enabled.
        holder.tvPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderDetailClickedListner.onPrintSelected(orderDetail);
            }
        });


        // Paid and balance are plain strings from the record. For example, total 150.00 and paid
        // 150.00 hide the pay button, while total 0.00 with paid 0.00 keeps it visible, following
        // the condition below.
        if (Setting.isEnabled("settings.close_single_order")) {

            holder.tvPaid.setText(orderDetail.getPaid());

            // Hide the pay button once the order is fully paid, or when it has no total to pay
            if (orderDetail.getTotal() == null || orderDetail.getTotal().equals(orderDetail.getPaid()) && !orderDetail.getPaid().equals("0.00")) {
                holder.tvPay.setVisibility(View.GONE);
            } else {
                holder.tvPay.setVisibility(View.VISIBLE);
            }

            holder.tvBalance.setText(orderDetail.getBalance());

            holder.tvPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addPaymentIntent = new Intent(mContext, AddPaymentActivity.class);
                    addPaymentIntent.putExtra("customer", orderDetail.getCustomer());
                    addPaymentIntent.putExtra("order_detail", orderDetail);
                    // The outstanding balance is recomputed from the total and paid strings as a
                    // BigDecimal rather than taken from getBalance. For example, total 1500.00
                    // minus paid 500.00 gives 1000.00.
                    addPaymentIntent.putExtra("balance", new BigDecimal(orderDetail.getTotal()).subtract(new BigDecimal(orderDetail.getPaid())));
                    mContext.startActivity(addPaymentIntent);
                }
            });
        }


        // The sales return screen gets the customer and the order under the same keys that the
        // edit and payment screens use.
        holder.tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent salesReturnintent = new Intent(mContext, SalesReturnActivity.class);
                salesReturnintent.putExtra("customer", orderDetail.getCustomer());
                salesReturnintent.putExtra("order_detail", orderDetail);
                mContext.startActivity(salesReturnintent);
            }
        });

        holder.tvDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMap(mContext, orderDetail);
            }
        });


    }

    /**
     * Builds at most one map point, keyed by customer id. A customer point is added when the
     * customer has a non-zero latitude, and an order point when the order has a non-zero
     * longitude. For example, if both are set, only the ORDER PLACED point is sent. Without a
     * customer, nothing is added and the toast is shown.
     */
    private void showMap(Context mContext, OrderDetail orderDetail) {
        HashMap<String, ClsMapPoint> mapPoints = new HashMap<String, ClsMapPoint>();
        mapPoints.clear();
        Customer cus = orderDetail.getCustomer();

        if (cus != null && cus.getLat() != 0) {
            ClsMapPoint customerPoint = new ClsMapPoint();
            // When a business name is present, it is appended directly to the customer name with
            // no separator.
            customerPoint.setTitle(cus.getBusiness() != null && !cus.getBusiness().isEmpty() ? cus.getName() + cus.getBusiness() : cus.getName());
            customerPoint.setSnippet(cus.getAddress() + "\n");
            customerPoint.setLat(cus.getLat());
            customerPoint.setLon(cus.getLongtitute());
            customerPoint.setKey(cus.getCustomerId());
            customerPoint.setType("CUSTOMER");
            customerPoint.setColor("#EB6911");
            mapPoints.put(cus.getCustomerId(), customerPoint);
        }


        // Uses the same key as the customer point, so it replaces that point when present
        if (cus != null && orderDetail.getLongtitute() != 0) {
            ClsMapPoint orderPoint = new ClsMapPoint();
            orderPoint.setTitle(orderDetail.getSerialNo() + " Order");
            orderPoint.setSnippet(cus.getAddress() + "\n");
            orderPoint.setLat(orderDetail.getLat());
            orderPoint.setLon(orderDetail.getLongtitute());
            orderPoint.setKey(cus.getCustomerId());
            orderPoint.setType("ORDER PLACED");
            orderPoint.setColor("#EB6911");
            mapPoints.put(cus.getCustomerId(), orderPoint);
        }

        // The whole map goes to the map screen under the key POINTS. An empty map shows a short
        // toast instead of opening a blank map.
        if (!mapPoints.isEmpty()) {

            // Initialize Intent
            Intent i = new Intent(mContext, CustomerLocationsMapActivity.class);
            i.putExtra("POINTS", mapPoints);
            mContext.startActivity(i);
        } else {
            Toast.makeText(mContext, "There is no data to show map.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The item order pending, delivered, cancelled must stay in line with the status ids 1, 2 and
     * 3 used in onBindViewHolder, because the selected index is turned back into an id by adding
     * one.
     */
    private void showStatusDialog(final OrderDetail orderDetail) {

        final CharSequence[] statuses = {mContext.getString(R.string.pending), mContext.getString(R.string.delivered), mContext.getString(R.string.cancelled)};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.change_status));
        // Status ids start at 1, list indexes at 0
        builder.setSingleChoiceItems(statuses, (orderDetail.getStatusId() - 1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                orderDetail.setStatusId(selectedIndex + 1);
                orderDetail.setSent(0);
                SugarRecord.save(orderDetail);
                orderDetailClickedListner.onUploadSelected(orderDetail);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The count comes straight from the shared list, so the caller must notify the adapter after
     * changing that list.
     */
    @Override
    public int getItemCount() {
        return orders.size();

    }

    /**
     * Implemented by the hosting context. Selection is only forwarded from the two screens checked
     * in the row click handler, while print and upload are forwarded from any host.
     */
    public interface OrderDetailClickedListner {

        public void onOrderDetailSelected(OrderDetail orderDetail);

        public void onPrintSelected(OrderDetail orderDetail);

        public void onUploadSelected(OrderDetail orderDetail);

    }

}
