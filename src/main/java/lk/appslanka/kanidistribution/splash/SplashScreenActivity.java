/*
 * Shows a splash screen, then routes the user once four runtime permissions are held. The
 * permission check starts a 1.5-second delayed call to startApp. startApp sends the user to tenant
 * scanning when no tenant URL is stored. Otherwise it goes to login, either straight away using
 * stored settings or after downloading fresh settings. EasyPermissions receives the permission
 * results and re-runs the permission method after a grant, so routing starts only after every
 * permission is held.
 */
package lk.appslanka.kanidistribution.splash;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.orm.SugarRecord;

import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.authentication.TenantScanActivity;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.ClsNetworkUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends AppCompatActivity  implements
        EasyPermissions.PermissionCallbacks{
    /**
     * Delay in milliseconds between confirming the permissions and calling startApp.
     */
    private static int SPLASH_TIME_OUT = 1500;

    private static final String TAG = "QD";

    /**
     * Links the permission request to the annotated method, so EasyPermissions calls that method
     * again once every permission in this request is granted.
     */
    private static final int RC_CAMERA_AND_LOCATION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSupportActionBar().hide();
        // Routing starts only from here or from a later re-run after a grant; the network warning
        // below is shown whatever the permission state.
        methodRequiresTwoPermission();

        // The warning appears only when both checks fail; startApp repeats these checks later to
        // choose its route.
        if (!ClsNetworkUtils.isConnected(SplashScreenActivity.this) && !ClsNetworkUtils.isConnectedFast(SplashScreenActivity.this)) {
            Toast.makeText(SplashScreenActivity.this, getString(R.string.connection_slow), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "************** onPermissionsDenied");
        // Handle permission denials here
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private void methodRequiresTwoPermission() {
        // hasPermissions is true only when all four are granted, so granting some but not all
        // leads to another request.
        String[] perms = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Log.d(TAG, "************** AFTER PERMISSION GRANTED");
            // Have permission, do the thing!
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startApp();
                }
            }, SPLASH_TIME_OUT);
        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_location_rationale),
                    RC_CAMERA_AND_LOCATION, perms);
        }
    }

    private void getSettings() {
        // The request runs asynchronously, and Retrofit on Android delivers both callbacks on the
        // main thread.
        RetrofitBuilder.createService(ApiService.class).getAllSettings().enqueue(new Callback<List<Setting>>() {
            @Override
            public void onResponse(Call<List<Setting>> call, Response<List<Setting>> response) {
                if (response.isSuccessful()) {
                    // Stores every returned setting in one transaction before LoginActivity
                    // starts, so the next screen can read them.
                    SugarRecord.saveInTx(response.body());
                    Toast.makeText(SplashScreenActivity.this, "Settings saved", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // On a non-2xx reply the activity stays on the splash screen; the server
                    // message follows the text with no space between.
                    Toast.makeText(SplashScreenActivity.this, "Contact Apps lanka Team" + response.message(), Toast.LENGTH_SHORT).show();
                    Log.d("KANI", response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Setting>> call, Throwable t) {
                // A network or parsing failure also leaves the user on the splash screen.
                Toast.makeText(SplashScreenActivity.this, "Contact Apps lanka Team" + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("KANI", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Chooses the next screen from the stored tenant, the stored settings and the current network
     * state.
     */
    private void startApp() {
        Tenant tenant = SugarRecord.first(Tenant.class);
        // A tenant whose URL is an empty string counts as missing, so it goes through scanning
        // again.
        if (tenant == null || tenant.getUrl().isEmpty()) {
            startActivity(new Intent(SplashScreenActivity.this, TenantScanActivity.class));
            finish();
        } else {
            List<Setting> settings = SugarRecord.listAll(Setting.class);
            // With no connection, stored settings are used. A fast connection always refreshes the
            // settings first. A slow connection falls back to stored settings.
            if (!ClsNetworkUtils.isConnected(SplashScreenActivity.this) && settings != null) {
                // NO NETWORK - USE SAVED SETTINGS
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                finish();
            } else if (ClsNetworkUtils.isConnected(SplashScreenActivity.this) && ClsNetworkUtils.isConnectedFast(SplashScreenActivity.this)) {
                // BETTER NETWORK - GET SETTING
                getSettings();
            } else if (settings != null) {
                // SLOW NETWORK - USE SAVED SETTINGS
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                finish();
            } else {
                // No route is taken here, so the splash screen stays open.
                Toast.makeText(SplashScreenActivity.this, getString(R.string.set_up_missing), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
