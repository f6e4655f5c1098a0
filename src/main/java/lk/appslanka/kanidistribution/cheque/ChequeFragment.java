/*
 * Lists cheques from local storage with their total in LKR, and can refresh them from the server.
 * onActivityCreated sets up the views, the list, the adapter and the API service. onResume then
 * reads the customer from the arguments and calls load, which refills the list shared with the
 * adapter and recomputes the total. When the host is a CustomerDetailActivity, only that
 * customer's cheques are loaded. The sync menu item downloads every cheque, stores the cheques and
 * their banks with Sugar ORM and reloads. Progress and results appear in SweetAlert dialogs, and
 * each new dialog replaces the one before it.
 */
package lk.appslanka.kanidistribution.cheque;

import static android.content.Context.MODE_PRIVATE;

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
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.print.PrintFragment;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChequeFragment extends Fragment {
    /**
     * Holds the fragment from the latest newInstance call; onDestroy clears it only if it still
     * points at the fragment being destroyed.
     */
    private static ChequeFragment instance;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvPaid;
    private ApiService service;
    private TokenManager tokenManager;

    private ArrayList<Cheque> cheques;
    private ChequeAdapter mAdapter;
    /**
     * Set from the arguments on every onResume, so it is always read before load uses it.
     */
    private Customer customer = null;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Recomputed on each load and handed to the print dialog as "total_paid".
     */
    BigDecimal chequeTotal = new BigDecimal("0.00");

    public ChequeFragment() {
    }

    /**
     * Each call builds a new fragment with the given customer in its arguments.
     */
    public static ChequeFragment newInstance(Customer customer) {
        instance = new ChequeFragment();
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cheques, container, false);
    }

    /**
     * Empties and refills the same list object the adapter holds, so notifyDataSetChanged shows
     * the new rows; the total is computed after the list is refilled.
     */
    private void load() {
        cheques.clear();
        if (getActivity() instanceof CustomerDetailActivity){
            // Needs a non-null customer; onResume sets it just before calling load.
            cheques.addAll(Cheque.load(getContext(), null, customer.getCustomerId()));
        }else{
            // Any other host passes null in place of a customer id.
            cheques.addAll(Cheque.load(getContext(), null, null));
        }
        mAdapter.notifyDataSetChanged();

        loadCheques();
    }

    private void loadCheques() {
        // For example, amounts "1500.00" and "250.50" add up to 1750.50 and show as "1750.50 LKR";
        // an empty list shows "0 LKR".
        chequeTotal = new BigDecimal(0.0);
        for (Cheque cheque: this.cheques){
            chequeTotal = chequeTotal.add(new BigDecimal(cheque.getAmount()));
        }
        tvPaid.setText(chequeTotal + " LKR");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // getView() is not null here because onCreateView has already returned the inflated
        // layout.
        tvPaid = getView().findViewById(R.id.tvPaid);
        recyclerView = getView().findViewById(R.id.recycler_view);
        progressBar = getView().findViewById(R.id.progressBar);

        // This list object lives as long as the fragment's view; load changes it in place and
        // never replaces it.
        cheques = new ArrayList<>();
        // The activity is passed as the adapter's context, so it must implement
        // onChequeSelectedListener or this line throws.
        mAdapter = new ChequeAdapter(getActivity(), cheques);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", MODE_PRIVATE));
        // getCheques uses this service, so a sync only works after this setup has run.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewStateRestored, so the arguments decide the customer even when a saved
        // state was restored.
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
    public void onSaveInstanceState(@NotNull Bundle bundle) {
        // Uses the same key as the arguments.
        bundle.putSerializable("customer", customer);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens the print dialog with the customer, the cheque under the key "payment", and the
     * current total, without a title bar, in the child fragment manager under the tag "PRINT".
     */
    public void showPrinterFragment(Customer customer, Cheque cheque) {
        PrintFragment printFragment = PrintFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer", customer);
        bundle.putSerializable("payment", cheque);
        bundle.putSerializable("total_paid", chequeTotal);
        printFragment.setArguments(bundle);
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
        // Only the sync item starts a download, but true is returned for every item, so each
        // selection counts as handled here.
        if (item.getItemId() == R.id.action_sync) {
            this.getCheques(customer, null);
        }
        return true;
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

    private void getCheques(Customer customer, Cheque cheque) {
        // Shows a progress dialog at once; the response or failure callback replaces it with a
        // result dialog.
        this.showAnimation(getString(R.string.downloding), SweetAlertDialog.PROGRESS_TYPE);
        Call<List<Cheque>> call = service.getAllChques(null);
        call.enqueue(new Callback<List<Cheque>>() {
            @Override
            public void onResponse(Call<List<Cheque>> call, Response<List<Cheque>> response) {
                // The user may have left while the download ran.
                if (!isAdded()) {
                    return;
                }
                // A successful reply with an empty list still shows the success dialog but leaves
                // local data and the list unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    List<Cheque> cheques = response.body();
                    if (!cheques.isEmpty()){
                        // Stores all cheques in one transaction, then stores each cheque's bank in
                        // its own call.
                        SugarRecord.saveInTx(cheques);
                        for (Cheque cheque : cheques){
                            SugarRecord.saveInTx(cheque.getBank());
                        }
                        // Reloads from local storage, so the list and total show the merged local
                        // data, not only the downloaded list.
                        load();
                    }
                    showAnimation(getString(R.string.success_download), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    // The error text ends with the HTTP status message from the response.
                    showAnimation(getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Cheque>> call, Throwable t) {
                // Same guard as in onResponse, because a failure can also arrive after the
                // fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                showAnimation(getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Does nothing if there is no activity or it is finishing.
     */
    private void showAnimation(String title, int type) {
        if (getActivity() != null && !(getActivity().isFinishing())) {
            //replace any visible dialog with a new one of the given type
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(getActivity(), type);
            // Only success dialogs get a confirm handler that closes them with animation.
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            // Makes every dialog non-cancelable, so the progress dialog stays up until a result
            // dialog replaces it.
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }
}
