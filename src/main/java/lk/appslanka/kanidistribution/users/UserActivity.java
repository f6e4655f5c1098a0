/*
 * Hosts the staff list as a UserFragment and toggles a user's active flag on the server when a
 * list row reports a selection. As the OnUserSelectedListener, it receives onSelected from
 * adapters built with this activity as their context. postUserActiveStatus then sends the flipped
 * status and stores the server's returned user list locally. It reports the outcome through one
 * reusable dialog.
 */
package lk.appslanka.kanidistribution.users;

import android.os.Bundle;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserActivity extends BaseActivity implements UserAdapter.OnUserSelectedListener {

    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        setTitle(getString(R.string.staff));

        UserFragment fragment = new UserFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
    }

    /**
     * Flips the flag: active 1 becomes 0, and any other value becomes 1. The title is picked from
     * the old value before setActive changes the passed User, so a user at 1 gets the deactivation
     * title. That same changed object is then sent with its id.
     */
    private void postUserActiveStatus(User user) {
        int activeStatus = user.getActive() == 1 ? 0 : 1;
        String title = user.getActive() == 1 ? getString(R.string.user_deactivation) : getString(R.string.user_activation);
        user.setActive(activeStatus);
        showAnimation(getString(R.string.user_activation), getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        ApiService apiService = RetrofitBuilder.createServiceWithAuth(ApiService.class, TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE)));
        apiService.changeUserStatus(user, user.getUserId()).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // On success the returned users are written to the local Sugar store in one
                // transaction, if a body exists. Error responses show the HTTP message, and
                // failures show the exception message, both under the title picked above.
                if (response.isSuccessful()) {
                    if (response.body() != null)
                        SugarRecord.saveInTx(response.body());
                    showAnimation(title, getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    showAnimation(title, response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                showAnimation(title, t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    @Override
    public void onSelected(User user) {
        postUserActiveStatus(user);
    }

    /**
     * Dismisses any showing dialog, then builds a new non-cancelable one; only SUCCESS_TYPE gets a
     * confirm button that closes it.
     */
    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismissWithAnimation();
        }

        sweetAlertDialog = new SweetAlertDialog(this, type);
        if (type == SweetAlertDialog.SUCCESS_TYPE) {
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
        sweetAlertDialog.setTitleText(title)
                .setContentText(content);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
}
