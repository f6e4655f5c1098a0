package lk.appslanka.kanidistribution.bank;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Bank;

/**
 * Bottom sheet for picking a bank from the local database, sorted by name. The search box narrows
 * the list; the pick goes to the host activity, which must implement
 * BankAdapter.OnBankSelectedListener to receive it.
 */
public class BankBottomSheetFragment extends BottomSheetDialogFragment {

    ArrayList<Bank> banks = new ArrayList<>();
    private RecyclerView lvBanks;
    private EditText etSearch;
    private BankAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by now; this makes the sheet full width.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.center_bottom_sheet, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lvBanks = getView().findViewById(R.id.recycler_view);
        etSearch = getView().findViewById(R.id.etSearch);
        etSearch.setHint(getString(R.string.search));
        etSearch.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

        // The adapter shares banks, which loadFromDb() fills in place.
        adapter = new BankAdapter(getActivity(), banks, this);
        lvBanks.setHasFixedSize(true);
        lvBanks.setLayoutManager(new LinearLayoutManager(getActivity()));
        lvBanks.setAdapter(adapter);
        lvBanks.setNestedScrollingEnabled(true);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the filter.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Cleared first so a rebuilt view does not show the rows twice.
        banks.clear();
        loadFromDb();
    }

    private void loadFromDb() {
        List<Bank> b = SugarRecord.find(Bank.class, null, null, null, " name asc", null);
        banks.addAll(b);
        adapter.notifyDataSetChanged();
    }
}
