package lk.appslanka.kanidistribution.bank;

import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Bank;

/**
 * Lists every bank from the local database, sorted by name. The banks come down with the sync.
 */
public class BankActivity extends BaseActivity {

    private ArrayList<Bank> banks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        setTitle(getString(R.string.bank));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // No bottom sheet here, so a tap dismisses nothing; this activity is no
        // OnBankSelectedListener, so it selects nothing either.
        BankAdapter mAdapter = new BankAdapter(this, banks, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        banks.addAll(SugarRecord.find(Bank.class, null, null, null, " name asc", null));
        mAdapter.notifyDataSetChanged();
    }
}
