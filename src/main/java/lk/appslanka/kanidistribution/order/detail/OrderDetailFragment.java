/*
 * Shows one customer's order details, or every stored order detail, from the local database and
 * sums their totals, and it also sends unsent records to the server and downloads fresh ones.
 * onActivityCreated builds the views, the list, its adapter and the authenticated API service, and
 * onResume then calls load, which needs all of these. Syncing runs as a chain: postAllOrderDetails
 * uploads, and only a successful upload leads to getOrderDetails, which saves the downloaded
 * records and calls load again. Every status dialog goes through showAnimation, which swaps out
 * the one shared dialog.
 */
package lk.appslanka.kanidistribution.order.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.print.PrintFragment;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailFragment extends Fragment {

    private OrderDetailAdapter mAdapter;
    private RecyclerView recyclerView;
    private static OrderDetailFragment instance;
    private ArrayList<OrderDetail> orderDetails;
    private Customer customer = null;
    private TextView tvPaid;
    private ProgressBar progressBar;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Holds the sum from the last loadOrderDetails, and showPrinterFragment passes it on as the
     * total paid.
     */
    BigDecimal totlaOrders = new BigDecimal("0.00");
    private TokenManager tokenManager;
    private ApiService service;

    /**
     * Every call makes a new fragment for the customer, kept in instance until it is destroyed.
     */
    public static OrderDetailFragment newInstance(Customer customer) {
        // The static reference is replaced on each call, and onDestroy clears it only while it
        // still points at the fragment being destroyed.
        instance = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        return view;
    }

    /**
     * Needs onActivityCreated to have run, because it uses orderDetails, mAdapter and tvPaid. The
     * list is cleared and refilled in place, so the adapter, which holds the same list, sees the
     * new rows after notifyDataSetChanged.
     */
    private void load() {
        orderDetails.clear();
        // Inside CustomerDetailActivity the rows are filtered by the current customer's id; in any
        // other host every stored order detail is loaded.
        if (getActivity() instanceof CustomerDetailActivity) {
            orderDetails.addAll(OrderDetail.load(getContext(), null, customer.getCustomerId(), null, null));
        } else {
            orderDetails.addAll(OrderDetail.load(getContext(), null, null, null, null));
        }
        mAdapter.notifyDataSetChanged();
        loadOrderDetails();
    }

    private void loadOrderDetails() {
        // Starts again from zero, so calling load again never adds a record's total twice.
        totlaOrders = new BigDecimal(0.00);
        for (OrderDetail od : orderDetails) {
            // Records with a null total are skipped rather than counted as zero.
            if (od.getTotal() != null) {
                totlaOrders = totlaOrders.add(new BigDecimal(od.getTotal()));
            }
        }
        // For example, totals of 150.50 and 20.25 give "170.75 LKR", and an empty list gives "0
        // LKR", because BigDecimal(0.00) built from a double has scale zero.
        tvPaid.setText(totlaOrders + " LKR");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the sync action never appears.
        setHasOptionsMenu(true);
        tvPaid = (TextView) getView().findViewById(R.id.tvPaid);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        orderDetails = new ArrayList<>();
        mAdapter = new OrderDetailAdapter(getActivity(), orderDetails);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        // The token is read from the private "prefs" preferences, and the service built from it is
        // used for both the upload and the download calls.
        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The customer is read from the arguments again on each resume, so the arguments set in
        // newInstance decide which customer is shown.
        customer = (Customer) getArguments().getSerializable("customer");
        load();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        outState.putSerializable("customer", customer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment made by newInstance keeps its static reference when an older one is
        // destroyed.
        if (instance == this) instance = null;
    }

    /**
     * Opens the print dialog as a child fragment tagged "PRINT", passing the customer, the chosen
     * order detail under "payment" and the current running total.
     */
    public void showPrinterFragment(Customer customer, OrderDetail orderDetail) {
        PrintFragment printFragment = PrintFragment.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        args.putSerializable("payment", orderDetail);
        args.putSerializable("total_paid", totlaOrders);
        printFragment.setArguments(args);
        if (!printFragment.isAdded()) {
            printFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            printFragment.show(getChildFragmentManager(), "PRINT");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_orders, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the sync item starts any work, yet the method returns true for every item, which
        // marks each one as handled.
        switch (item.getItemId()) {
            case R.id.action_sync:
                postAllOrderDetails();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void postAllOrderDetails() {
        // The progress dialog cannot be cancelled and stays up until a later showAnimation call
        // replaces it with the download, success or error dialog.
        showAnimation(getString(R.string.save), getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        // Only order details not yet sent to the server
        List<OrderDetail> orderDetailsList = SugarRecord.findWithQuery(OrderDetail.class, "SELECT * FROM  order_detail where sent = ?", "0");
        for (OrderDetail od : orderDetailsList) {
            // Fills in each record's orders and discounts from getOrders(true) and
            // getDiscounts(true), so that each record carries them when the list is handed to
            // postOrderDetails.
            od.setOrders(od.getOrders(true));
            od.setDiscounts(od.getDiscounts(true));
        }
        service.postOrderDetails(orderDetailsList).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // The user may have left the screen while the call ran.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    // Only a successful upload goes on to the download, and the download uses the
                    // customer field to pick which records to fetch.
                    getOrderDetails(customer, null);
                } else showAnimation(getString(R.string.error), getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error), getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void getOrderDetails(Customer customer, OrderDetail orderDetail) {
        showAnimation(getString(R.string.downloding), getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        service.getAllOrderDetails(customer.getCustomerId(), null).enqueue(new Callback<List<OrderDetail>>() {
            @Override
            public void onResponse(Call<List<OrderDetail>> call, Response<List<OrderDetail>> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null ) { // Ensure the response body is not null
                    List<OrderDetail> orderDetailsList = response.body(); // Get the list from the response
                    if(!orderDetailsList.isEmpty()) {
                        // The order details are saved in one transaction, and each record's orders
                        // are then saved in a transaction of their own.
                        SugarRecord.saveInTx(orderDetailsList);
                        for (OrderDetail order : orderDetailsList) {
                            SugarRecord.saveInTx(order.getOrders());
                        }
                        // The list and the total are rebuilt from the database, so the screen
                        // shows what was just saved.
                        load();
                    }
                    // The success dialog is also shown when the server returns an empty list, in
                    // which case nothing is saved and the screen is not reloaded.
                    showAnimation(getString(R.string.success), getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(getString(R.string.error), response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }
            @Override
            public void onFailure(Call<List<OrderDetail>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error), t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void showAnimation(String title, String message, int type) {
        // Leaving early avoids building a dialog when there is no activity, or when the activity
        // is going away, because a late network callback may arrive at that point.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Dismissing the dialog that is showing keeps at most one status dialog on screen while
        // the progress, success and error dialogs follow one another.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
        sweetAlertDialog = new SweetAlertDialog(getActivity(), type);
        // Only the success dialog gets a confirm action that closes it.
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
        sweetAlertDialog.setContentText(message);
        sweetAlertDialog.setTitleText(title);
        // Because the dialog cannot be cancelled, it stays up until the next showAnimation call
        // replaces it or a success dialog is confirmed.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
}
