/*
 * Shows every locally stored User, sorted by name, in a full-width bottom sheet with a search
 * field that filters the list. onActivityCreated wires the RecyclerView and UserAdapter to
 * userList, then hooks the text field and its clear drawable to the adapter's filter. Last, it
 * clears userList and refills it from the Sugar store. The options menu adds a SearchView that
 * drives the same filter.
 */
package lk.appslanka.kanidistribution.users;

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
import android.widget.EditText;
import android.widget.FrameLayout;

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
import lk.appslanka.kanidistribution.entity.User;

public class UserBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String TAG = "CustomerFragment";
    private static final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;


    private UserAdapter adapter;
    private RecyclerView lvUsers;

    private EditText etSearch;


    private SearchView searchView;


    private static UserBottomSheetFragment instance;
    ArrayList<User> userList = new ArrayList<>();

    /**
     * Returns one shared instance kept in a static field, creating it only on the first call.
     */
    public static UserBottomSheetFragment newInstance(Bundle args) {

        if (instance == null) {
            instance = new UserBottomSheetFragment();
        }
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // stretch the dialog to the full width of the screen
        getDialog().getWindow()
                .setLayout(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.center_bottom_sheet, container, false);


        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, so getView() already returns the
        // inflated layout.
        lvUsers = (RecyclerView) getView().findViewById(R.id.recycler_view);
        etSearch = (EditText) getView().findViewById(R.id.etSearch);
        etSearch.setHint(getString(R.string.search));
        etSearch.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

        // The adapter wraps the same userList that loadFromDb fills. The hosting activity must
        // implement UserAdapter.OnUserSelectedListener, or the adapter constructor throws.
        adapter = new UserAdapter(getActivity(), userList);

        lvUsers.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        lvUsers.setLayoutManager(mLayoutManager);
        lvUsers.setAdapter(adapter);

        lvUsers.setNestedScrollingEnabled(true);


        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; an empty string restores the full list.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable (left, top, right,
                // bottom). A tap counts when its raw x reaches the field's right edge minus that
                // drawable's width. With the right edge at 1000 and a 48-wide icon, taps from 952
                // onward clear the search.
                final int DRAWABLE_RIGHT = 2;
                // a tap on the right-hand drawable clears the search
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (etSearch.getRight() - etSearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        etSearch.setText("");
                        adapter.getFilter().filter("");
                        return true;
                    }
                }
                return false;
            }
        });

        // Cleared first so a repeated onActivityCreated does not append the users twice.
        userList.clear();
        loadFromDb();
    }

    private void loadFromDb() {
        // No where clause, ordered by name ascending. The adapter is notified after the add
        // because it holds this same list.
        List<User> users = SugarRecord.find(User.class, null, null, null ,
                " name asc", null);
        this.userList.addAll(users);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_customer, menu);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        // Removes the width cap so the SearchView can stretch across the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and change both run the filter; returning false leaves the SearchView's
                // default handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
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
