package lk.appslanka.kanidistribution.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.ApiError;
import lk.appslanka.kanidistribution.entity.Role;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.sync.SyncActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs the user in with username and password. The token and then the signed-in user are saved,
 * and the sync screen opens. It is not a BaseActivity, which would open this screen again while no
 * token is stored.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private SweetAlertDialog sweetAlertDialog;
    private TokenManager tokenManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        // An empty field is refused here, before any call is made.
        if (username.isEmpty()) {
            etUsername.setError(getString(R.string.required_field));
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError(getString(R.string.required_field));
            return;
        }

        showAnimation(getString(R.string.login), getString(R.string.wait_please), SweetAlertDialog.PROGRESS_TYPE);
        RetrofitBuilder.createService(ApiService.class).login(username, password).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                if (response.isSuccessful() && response.body() != null) {
                    tokenManager.saveToken(response.body());
                    fetchUser();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                showAnimation(getString(R.string.login), t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Fetches the signed-in user with the new token and saves it to preferences and, with its
     * roles and their pivots, to the local tables that User.getRoleOfUser reads.
     */
    private void fetchUser() {
        RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager).user().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    User user = response.body();
                    tokenManager.saveUser(user);
                    SugarRecord.save(user);
                    List<Role> roles = user.getRoles();
                    if (roles != null && !roles.isEmpty()) {
                        SugarRecord.saveInTx(roles);
                        for (Role r : roles)
                            SugarRecord.save(r.getPivot());
                    }
                    sweetAlertDialog.dismiss();
                    startActivity(new Intent(LoginActivity.this, SyncActivity.class));
                    finish();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                showAnimation(getString(R.string.login), t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Shows the server's message from the error body, or the status message when the body has
     * none.
     */
    private void showError(Response<?> response) {
        ApiError error = Utils.converErrors(response.errorBody());
        String message = error != null && error.getMessage() != null ? error.getMessage() : response.message();
        showAnimation(getString(R.string.login), message, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Keeps at most one dialog on screen by dismissing the current one before building the next.
     */
    private void showAnimation(String title, String content, int type) {
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            sweetAlertDialog.dismiss();
        }

        sweetAlertDialog = new SweetAlertDialog(this, type);
        sweetAlertDialog.setTitleText(title)
                .setContentText(content);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
}
