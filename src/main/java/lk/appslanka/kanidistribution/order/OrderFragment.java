/*
 * Full-screen dialog listing the order lines for one customer and order detail through
 * OrderAdapter. The two ids come from the arguments in onActivityCreated and are replaced by saved
 * state when it exists. onSaveInstanceState writes them back under the same keys. onResume runs
 * after onActivityCreated, stretches the dialog window and reloads the lines from POrder.load into
 * the list the adapter shares.
 */
package lk.appslanka.kanidistribution.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.print.PrintFragment;

import org.jetbrains.annotations.NotNull;

public class OrderFragment extends DialogFragment {

    /**
     * newInstance hands out this one cached fragment on every call, and it is held statically for
     * the life of the process.
     */
    private static OrderFragment instance = null;
    private OrderAdapter mAdapter;
    private ArrayList<POrder> orders = new ArrayList<>();
    private SweetAlertDialog sweetAlertDialog;
    private String customerId = null;
    private String orderDetailId = null;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * This total starts at 0.00 and is sent to the print dialog as total_paid. Nothing in this
     * class adds to it.
     */
    private BigDecimal totlaOrders = new BigDecimal("0.00");
    private TextView tvTotal;

    public OrderFragment() {
    }

    public static OrderFragment newInstance() {
        if (instance == null) {
            instance = new OrderFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        return view;
    }

    /**
     * The list is emptied and the adapter notified before the new lines are added, so the view
     * first goes blank and is then rebuilt by the second notify call.
     */
    private void load() {
        recyclerView.scrollToPosition(0);
        orders.clear();
        mAdapter.notifyDataSetChanged();
        // If no arguments or saved state supplied the ids, they are passed to POrder.load as null.
        orders.addAll(POrder.load(getContext(), orderDetailId, customerId));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tvTotal = (TextView) getView().findViewById(R.id.tvTotal);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);


        // The hosting activity is the adapter's context, so rows offer remove, scan and edit only
        // when this dialog sits over a NewOrderActivity.
        mAdapter = new OrderAdapter(getActivity(), orders);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);



        if (getArguments() != null) {
            customerId = getArguments().getString("customer");
            orderDetailId = getArguments().getString("order_detail");
        }

        // Because this block is applied after the arguments, restored values take precedence over
        // the arguments.
        if (savedInstanceState != null) {
            customerId = savedInstanceState.getString("customer");
            orderDetailId = savedInstanceState.getString("order_detail");
        }
    }

    @Override
    public void onResume() {
        // The window is sized to fill the screen on every resume, before the list is reloaded.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onResume();
        load();
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // The ids are stored with putSerializable but read back with getString. This works because
        // the values are Strings.
        outState.putSerializable("customer", customerId);
        outState.putSerializable("order_detail", orderDetailId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The print dialog receives the customer, this order under the key "payment", and the running
     * total. It is shown only if it is not already added, which avoids a second show of the same
     * fragment.
     */
    private void showPrinterFragment(Customer customer, POrder order) {
        PrintFragment printFragment = PrintFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", customer);
        bundle.putSerializable("payment", order);
        bundle.putSerializable("total_paid", totlaOrders);
        printFragment.setArguments(bundle);

        if (!printFragment.isAdded()) {
            printFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            printFragment.show(getChildFragmentManager(), "PRINT");
        }
    }
}
