package lk.appslanka.kanidistribution.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.utils.event.CustomerAddedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Dialog for picking a customer: the customers of today's route, or every customer while no route
 * is chosen, sorted by name, with a search box. What a tap does depends on the host, through
 * CustomerAdapter: from MainActivity it opens ActionActivity, from StockSaleReviewActivity it posts
 * the sticky CustomerAddedEvent. The dialog closes once a customer is picked.
 */
public class CustomerFragment extends DialogFragment {

    /**
     * The adapter shares this list, which loadFromDb() fills in place.
     */
    private ArrayList<Customer> customers = new ArrayList<>();
    private CustomerAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog window exists by then; this makes it full width.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView lvCustomers = getView().findViewById(R.id.recycler_view);
        EditText etSearch = getView().findViewById(R.id.etSearch);

        // The hosts that take a pick back implement the adapter's listener.
        CustomerAdapter.CustomerAdapterListener listener = null;
        if (getActivity() instanceof CustomerAdapter.CustomerAdapterListener) {
            listener = (CustomerAdapter.CustomerAdapterListener) getActivity();
        }
        adapter = new CustomerAdapter(getActivity(), customers, listener);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        lvCustomers.setLayoutManager(llm);
        lvCustomers.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        lvCustomers.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Cleared first so that recreating the view does not duplicate rows.
        customers.clear();
        loadFromDb();
    }

    private void loadFromDb() {
        TokenManager tokenManager = TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        String todayRoute = tokenManager.getTodayRoute();
        if (todayRoute != null) {
            customers.addAll(SugarRecord.find(Customer.class, "route_id = ?", new String[]{todayRoute}, null, "name asc", null));
        } else {
            customers.addAll(SugarRecord.find(Customer.class, null, null, null, "name asc", null));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter posts this event for the picked customer; the sticky copy is left for the
     * screens that read it.
     */
    @Subscribe
    public void onCustomerAdded(CustomerAddedEvent event) {
        dismiss();
    }
}
