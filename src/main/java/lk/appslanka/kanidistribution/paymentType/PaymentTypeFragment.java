/*
 * Lists every stored PaymentType in a RecyclerView, in the order SugarRecord.listAll returns them.
 * It uses the two-argument PaymentTypeAdapter, so there is no sheet to dismiss and a row tap only
 * posts the sticky selection event. Rows are read on the calling thread once per onActivityCreated
 * into a new list handed to the adapter. newInstance keeps one static instance and replaces its
 * arguments with the given customer on each call.
 */
package lk.appslanka.kanidistribution.paymentType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.PaymentType;

public class PaymentTypeFragment extends Fragment {

    /**
     * Created on the first newInstance call and reused afterwards; each call gives it a new
     * arguments bundle.
     */
    private static PaymentTypeFragment instance;

    private RecyclerView recyclerView;
    private PaymentTypeAdapter mAdapter;
    private ArrayList<PaymentType> paymentTypeList = new ArrayList<>();
    private ProgressBar progressBar;
    private Customer customer = null;

    BigDecimal paid = new BigDecimal("0.00");

    public static PaymentTypeFragment newInstance(Customer customer) {
        if (instance == null) {
            instance = new PaymentTypeFragment();
        }
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Reuses the fragment_route layout, which must contain recycler_view.
        View view = inflater.inflate(R.layout.fragment_route, viewGroup, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // Replaces the list from the field initializer so each view creation starts empty. The
        // adapter below must receive this new list for the addAll to show.
        paymentTypeList = new ArrayList<>();

        mAdapter = new PaymentTypeAdapter(getActivity(), paymentTypeList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);


        // Loads all rows in one synchronous query. notifyDataSetChanged then redraws the adapter,
        // which is already attached.
        List<PaymentType> paymentTypes = SugarRecord.listAll(PaymentType.class);
        paymentTypeList.addAll(paymentTypes);
        mAdapter.notifyDataSetChanged();


    }



    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
