/*
 * Lists the discount rows of one order detail and lets the user edit each row's rate, then saves
 * the totals onto the order detail. load() fills a list that the adapter shares. A row tap opens
 * DiscountFragment, and its onAdded callback copies the new rate into the matching row. The finish
 * button asks for confirmation before save() sums the row totals, sets the order's discount and
 * total, marks it unsent and stores the rows and order detail. The list and the order detail are
 * kept across recreation, the list as Gson JSON.
 */
package lk.appslanka.kanidistribution.order.discount;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

public class DiscountActivity extends BaseActivity implements DiscountAddedListner {

    /**
     * Comes from the "order_detail" intent extra. Its id chooses the rows in load(), and save()
     * updates and stores it. A missing extra leaves it null, and load() then throws.
     */
    private OrderDetail orderDetail;
    private FloatingActionButton fabFinish;

    private DiscountAdapter adapter;
    private RecyclerView lvDiscounts;
    /**
     * The adapter holds this same list object. load(), onAdded and onRestoreInstanceState change
     * it in place and never reassign it, or the adapter would keep showing an old list.
     */
    private ArrayList<Discount> discounts = new ArrayList<>();
    private TokenManager tokenManager;
    private ApiService service;
    /**
     * The dialog opened most recently; each row tap replaces it with a new one.
     */
    private DiscountFragment discountFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        setTitle(getString(R.string.discount));
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order_detail");
        lvDiscounts = (RecyclerView) findViewById(R.id.recycler_view);
        fabFinish = (FloatingActionButton) findViewById(R.id.fabFinish);


        // SharedPreferences initialization
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        //Retrofit initialization
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        //create the list adapter.
        adapter = new DiscountAdapter(this, discounts);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lvDiscounts.setLayoutManager(layoutManager);
        lvDiscounts.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The adapter is attached before load() runs, so the notifyDataSetChanged in load()
        // reaches it.
        lvDiscounts.setAdapter(adapter);

        // On recreation, onRestoreInstanceState runs after onCreate and replaces these stored rows
        // with the saved in-memory ones, so rate edits that were not saved are kept.
        load();

        fabFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Yes dismisses the dialog and saves. No dismisses it and closes the screen
                // without saving, which drops any rate edits held only in memory.
                new SweetAlertDialog(DiscountActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.save))
                        .setCancelText(getString(R.string.no))
                        .setContentText(getString(R.string.save_confirmation))
                        .setConfirmText(getString(R.string.yes))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                save();
                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                DiscountActivity.this.finish();
                            }
                        })
                        .show();
            }
        });

    }

    /**
     * Adds up every row's discount total, stores it on the order, and subtracts it from the order
     * subtotal, so discounts saved again replace the earlier ones. For example, totals "10.50" and
     * "4.5" give 15.00, and a subtotal of "100" gives a total of "85.00". Each discount total must
     * parse as a number, or BigDecimal throws.
     */
    private void save() {
        BigDecimal totalDiscount = new BigDecimal(0.00);
        for (Discount discount : discounts) {
            totalDiscount = new BigDecimal(discount.getDiscountTotal()).add(totalDiscount);
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The order's discount is always formatted to two places, while the total below keeps the
        // scale that BigDecimal subtraction produces.
        orderDetail.setDiscount(decimalFormat.format(totalDiscount));
        orderDetail.setTotal(String.valueOf(new BigDecimal(orderDetail.getSubTotal()).subtract(totalDiscount)));
        // A sent value of 0 puts this order detail in the "sent = 0" query that
        // DiscountFragment.postAllOrderDetails uploads.
        orderDetail.setSent(0);
        // All rows are saved in one transaction before the order detail itself is saved.
        SugarRecord.saveInTx(discounts);
        SugarRecord.save(orderDetail);

        // The screen closes only when the success dialog is confirmed.
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.success))
                .setContentText(getString(R.string.this_order_saved_successfully))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        DiscountActivity.this.finish();
                    }
                })
                .show();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Gson gson = new Gson();
        // The keys must match those read in onRestoreInstanceState: the rows go as JSON under
        // "discount" and the order detail as a Serializable.
        outState.putString("discount", gson.toJson(discounts));
        outState.putSerializable("order_detail", orderDetail);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Type listType = new TypeToken<ArrayList<Discount>>() {
            }.getType();
            Gson gson = new Gson();
            // Refilled in place, since the adapter holds this same list.
            discounts.clear();
            // This relies on the "discount" key that onSaveInstanceState always writes. Without
            // that key, fromJson would return null and addAll would throw.
            discounts.addAll(gson.<ArrayList<Discount>>fromJson(savedInstanceState.getString("discount"), listType));
            orderDetail = (OrderDetail) savedInstanceState.getSerializable("order_detail");
        }
    }

    /**
     * Opens the edit dialog for one row, in a new fragment each time.
     */
    public void showDiscountFragment(Discount discount) {
        discountFragment = DiscountFragment.newInstance(orderDetail, discount);
        // The activity registers itself. setListner throws unless its argument implements
        // DiscountAddedListner, and this class does.
        discountFragment.setListner(this);
        if (!discountFragment.isAdded()) {
            discountFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // Uses the framework fragment manager because DiscountFragment extends
            // android.app.DialogFragment.
            discountFragment.show(getFragmentManager(), "DISCOUNT");
        }
    }

    /**
     * Load the list view with items
     */
    public void load() {
        // The list is cleared first, so calling load() again replaces the rows instead of
        // appending to them.
        discounts.clear();
        ArrayList<Discount> loadedDiscounts = Discount.loadByCategory(this, orderDetail.getOrderDetailId());
        discounts.addAll(loadedDiscounts);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onAdded(Discount discount) {
        // Rows are matched by discount id using equals, so each row's id must be non-null. Only
        // the first match takes the new rate. With no match, the list stays as it was but is still
        // refreshed.
        for (Discount item : discounts) {
            if (item.getDiscountId().equals(discount.getDiscountId())){
                item.setDiscount(discount.getDiscount());
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called. Dismissing this dialog therefore keeps the screen
        // open, and confirming finishes it without saving.
        new SweetAlertDialog(DiscountActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure want exit?")
                .setCancelText("No")
                .setContentText("Won't be able to recover this state!")
                .setConfirmText("OK, Close")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
