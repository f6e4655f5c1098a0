/*
 * Shows the staff list in a RecyclerView. Once the activity exists, it fills the list from the
 * locally stored users, sorted by name. It then asks the server for all users with an
 * authenticated Retrofit call. A successful reply is saved locally in one transaction and replaces
 * what is shown; a failed one leaves the local list in place and shows a toast. The progress bar
 * is visible only while that request is in flight.
 */
package lk.appslanka.kanidistribution.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The staff list that UserActivity hosts. It shows the local users at once, then the server's,
 * which are stored as well. The host must implement UserAdapter.OnUserSelectedListener.
 */
public class UserFragment extends Fragment {

    /**
     * The adapter holds this same list, so it is changed in place and never reassigned.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Created in onActivityCreated; show() calls it, so show must not run before that.
     */
    private UserAdapter mAdapter;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user, viewGroup, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        progressBar = getView().findViewById(R.id.progressBar);
        mAdapter = new UserAdapter(getActivity(), users);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // A null where clause selects every stored user. Showing them first fills the screen
        // before the network answers, and they stay if the request fails.
        show(SugarRecord.find(User.class, null, null, null, " name asc", null));
        getUsers();
    }

    /**
     * Replaces the contents rather than the list object, so the adapter's reference stays valid;
     * an empty list clears the screen.
     */
    private void show(List<User> list) {
        users.clear();
        users.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The same "from" as the sync, so every user comes back.
     */
    private void getUsers() {
        progressBar.setVisibility(View.VISIBLE);
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class,
                TokenManager.getInstance(getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE)));
        service.getUsers("1900:01:01 00:00:00").enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // An answer that comes after the user has left the screen is dropped.
                if (!isAdded()) return;
                // Hidden on both success and error, so the bar never stays up after an answer.
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    SugarRecord.saveInTx(response.body());
                    // The server's order is kept here, so this list is not re-sorted by name as
                    // the local query is.
                    show(response.body());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error) + " " + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.error) + " " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
