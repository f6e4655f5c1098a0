/*
 * Takes a number of days from a text field and asks the server, with an authenticated call, for
 * the customers due a visit, showing each as a two-line row. A search runs once when the screen
 * opens and again on each button press; an empty field gets an error mark and sends nothing. While
 * a request runs, a non-cancelable progress dialog is shown. The answer either refills the list
 * and puts the count in the title, or swaps the dialog for an error one.
 */
package lk.appslanka.kanidistribution.visit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.Visit;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the customers due a visit, that is those the server reports with no order in the chosen
 * number of days. The list comes from the server and is not stored.
 */
public class VisitActivity extends BaseActivity {

    /**
     * Backing list of the adapter, refilled in place by each successful answer.
     */
    private ArrayList<Visit> visits = new ArrayList<>();
    private ArrayAdapter<Visit> adapter;
    private EditText etDays;
    private ApiService service;
    /**
     * The one dialog on screen, if any; showAnimation replaces it and hideAnimation dismisses it.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);
        etDays = findViewById(R.id.etDays);
        Button btnSearch = findViewById(R.id.btnSearch);
        ListView lvVisits = findViewById(R.id.lvVisits);
        // The empty view shows whenever the adapter has no rows, including before the first answer
        // arrives.
        lvVisits.setEmptyView(findViewById(R.id.tvEmpty));

        TokenManager tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);

        // Two lines a customer: the name, then the address and mobile.
        adapter = new ArrayAdapter<Visit>(this, android.R.layout.simple_list_item_2, android.R.id.text1, visits) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super fills text1 from the item's toString; both lines are then set explicitly
                // below.
                View view = super.getView(position, convertView, parent);
                Visit visit = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(visit.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(visit.getAddress() + "\n" + visit.getMobile());
                return view;
            }
        };
        lvVisits.setAdapter(adapter);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Runs with whatever the field holds at start; if it is empty, only the error mark shows.
        search();
    }

    private void search() {
        String days = etDays.getText().toString().trim();
        if (days.isEmpty()) {
            etDays.setError(getString(R.string.required_field));
            return;
        }
        etDays.setError(null);
        getVisits(Integer.parseInt(days));
    }

    private void getVisits(int days) {
        showAnimation(getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        service.toVisit(days).enqueue(new Callback<List<Visit>>() {
            @Override
            public void onResponse(Call<List<Visit>> call, Response<List<Visit>> response) {
                // A reply with no body counts as an error, and the earlier results stay on screen.
                if (response.isSuccessful() && response.body() != null) {
                    visits.clear();
                    visits.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    // With 12 customers, the title ends in " / 12".
                    setTitle(getString(R.string.visit) + " / " + visits.size());
                    hideAnimation();
                } else {
                    showAnimation(getString(R.string.error) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<Visit>> call, Throwable t) {
                showAnimation(getString(R.string.error) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    private void showAnimation(String title, int type) {
        if (!isFinishing()) {
            // Dismissing the current dialog first keeps a progress dialog from staying under an
            // error one.
            hideAnimation();
            sweetAlertDialog = new SweetAlertDialog(this, type);
            sweetAlertDialog.setTitleText(title);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }

    private void hideAnimation() {
        // The field is null until the first dialog, and a dismissed one is not dismissed again.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }
    }
}
