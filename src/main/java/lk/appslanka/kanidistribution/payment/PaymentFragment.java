/*
 * Shows a list of payments with their summed total, reloading them from Payment.getPayments on
 * every resume. Under CustomerDetailActivity the list is filtered by the customer's id; under
 * PaymentActivity it is unfiltered. The customer comes from the arguments set by newInstance and
 * is also written to saved state. Views and the adapter are built in onActivityCreated, which must
 * run before onResume calls load. As the adapter's EventListener, the fragment opens PrintFragment
 * as a dialog on a print tap, passing the customer, the payment and the current total.
 */
package lk.appslanka.kanidistribution.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.print.PrintFragment;

public class PaymentFragment extends Fragment
        implements PaymentAdapter.EventListener
{
    /**
     * Holds the most recent instance created by newInstance; onDestroy clears it only when it
     * still points at the fragment being destroyed.
     */
    private static PaymentFragment instance;

    private RecyclerView recyclerView;
    private PaymentAdapter mAdapter;
    private ProgressBar progressBar;
    private List<Payment> payments;
    private SweetAlertDialog sweetAlertDialog;
    private Customer customer = null;
    /**
     * Recomputed by loadPayments on every load and handed to the print dialog as "total_paid".
     */
    BigDecimal paid = new BigDecimal("0.00");

    private TextView tvPaid;

    /**
     * Every call builds a new fragment with the given customer in its arguments.
     */
    public static PaymentFragment newInstance(Customer customer) {
        instance = new PaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_payment, viewGroup, false);
        return view;
    }

    /**
     * Clears and refills the list the adapter shares, then recomputes the total. Under any other
     * host activity the list stays empty and the total becomes 0. Under CustomerDetailActivity the
     * customer must be non-null.
     */
    private void load() {
        payments.clear();
        if(getActivity() instanceof CustomerDetailActivity) {
             payments.addAll(Payment.getPayments(getContext(), null, null, customer.getCustomerId()));
        }else if(getActivity() instanceof PaymentActivity){
            payments.addAll(Payment.getPayments(getContext(), null, null, null));
        }
        mAdapter.notifyDataSetChanged();

        loadPayments();
    }

    /**
     * Adds up every non-null amount. Amounts 150 and 250.75 plus one null give "400.75 LKR", and
     * an empty list gives "0 LKR".
     */
    private void loadPayments() {
        paid = new BigDecimal(0);
        for (Payment payment: payments) {
            if (payment.getAmount() == null) {
                continue;
            }
            paid = paid.add(new BigDecimal(payment.getAmount()));
        }
        tvPaid.setText(  paid + " LKR");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lookups rely on getView() returning the fragment_payment layout inflated in
        // onCreateView.
        tvPaid = getView().findViewById(R.id.tvPaid);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // A new list is created every time the activity is created. The adapter receives this same
        // reference, so load's clear and addAll show up in the list.
        payments = new ArrayList<>();
        mAdapter = new PaymentAdapter(getActivity(), payments, this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        // Turned off so the list scrolls together with its parent instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume. Because onResume runs after onViewStateRestored, the
        // argument replaces any restored value.
        customer = (Customer) getArguments().getSerializable("customer");
        load();
    }



    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            customer = (Customer) savedInstanceState.getSerializable("customer");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "customer" key that onViewStateRestored reads back.
        outState.putSerializable("customer", customer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds a new PrintFragment on every call. On a fresh instance isAdded is false, so every tap
     * shows a dialog, and the total passed is the one from the last load.
     */
    private void showPrinterFragment(Customer customer, Payment payment) {
        PrintFragment printFragment = PrintFragment.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        args.putSerializable("payment", payment);
        args.putSerializable("total_paid", paid);
        printFragment.setArguments(args);
        if(!printFragment.isAdded()) {
            printFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // Uses the child fragment manager, which ties the dialog's lifetime to this fragment.
            printFragment.show(getChildFragmentManager(), "PRINT");
        }
    }


    @Override
    public void onEvent(Customer customer, Payment payment) {
        // A payment with no customer only shows a toast and never opens the print dialog.
        if(customer == null){
            Toast.makeText(getActivity(),"Customer is missing",Toast.LENGTH_SHORT).show();
            return;
        }
        showPrinterFragment(customer, payment);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field would otherwise keep this fragment, its views and the old activity.
        if (instance == this) {
            instance = null;
        }
    }

}
