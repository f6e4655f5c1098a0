/*
 * Bottom-sheet dialog for picking a payment type from all stored PaymentType rows, sorted by name.
 * A search box filters the adapter as the text changes, and a right-hand drawable clears it. The
 * fragment passes itself to PaymentTypeAdapter, so a row tap dismisses the sheet and the choice
 * travels as a sticky EventBus event rather than a return value. setCancelable(false) blocks
 * back-press and outside-tap cancelling, so in this code only a row tap closes it. newInstance
 * hands out one shared instance while the static field holds it.
 */
package lk.appslanka.kanidistribution.paymentType;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.PaymentType;

public class PaymentTypeBottomSheetFragment extends BottomSheetDialogFragment {
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "CustomerFragment";

    /**
     * Created on the first newInstance call and returned unchanged on later calls.
     */
    private static PaymentTypeBottomSheetFragment instance;
    /**
     * Shared with the adapter by reference; loadFromDb fills it in place.
     */
    ArrayList<PaymentType> paymentTypes = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText etSearch;
    private SearchView searchView;
    private PaymentTypeAdapter adapter;

    public static PaymentTypeBottomSheetFragment newInstance(Bundle args) {
        if (instance == null) {
            instance = new PaymentTypeBottomSheetFragment();
        }
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog's window exists by then. It stretches the sheet to
        // full width and sizes its height to its content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.center_bottom_sheet, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.select));
        setCancelable(false);

        recyclerView = getView().findViewById(R.id.recycler_view);
        etSearch = getView().findViewById(R.id.etSearch);
        etSearch.setHint(getString(R.string.search));
        etSearch.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

        // Passing this lets the adapter dismiss the sheet when a row is chosen.
        adapter = new PaymentTypeAdapter(getActivity(), paymentTypes, this);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke filters against the whole current text, not only the changed
                // characters.
                adapter.getFilter().filter(s);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                // a tap on the right-hand drawable clears the search
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With the field's right edge at 1000 and a 48-pixel-wide drawable, a release
                    // at x 960 clears the field and one at 940 does not.
                    if (event.getRawX() >= (etSearch.getRight() - etSearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        etSearch.setText("");
                        // Filtering on "" restores the adapter's full list.
                        adapter.getFilter().filter("");
                        // Returning true consumes the release, so the tap on the icon goes no
                        // further.
                        return true;
                    }
                }
                return false;
            }
        });



        // Clearing first keeps the list from doubling when the reused instance goes through
        // onActivityCreated again.
        paymentTypes.clear();
        loadFromDb();

    }

    private void loadFromDb() {
        // The null where clause selects every row, and " name asc" sorts them by name A to Z.
        List<PaymentType> sortedTypes = SugarRecord.find(PaymentType.class,null, null, null, " name asc",null);
        paymentTypes.addAll(sortedTypes);
        // Needed because the adapter is already attached when the rows arrive.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_customer through the activity's inflater. action_search must have an
        // androidx SearchView as its action view, or the cast below fails.
        MenuInflater inf = getActivity().getMenuInflater();

        inf.inflate(R.menu.menu_customer, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Lifts the default width limit so the search field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                adapter.getFilter().filter(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                adapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


}
