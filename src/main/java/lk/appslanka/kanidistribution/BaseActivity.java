/*
 * Base class for the app's screens that sets up locale, title and login state. Before attachment
 * each subclass's context is wrapped by LocaleManager, so resources, including the title label,
 * resolve through the returned context. On every creation the title is set from the manifest
 * label. The login screen is launched when the stored access token is null.
 */
package lk.appslanka.kanidistribution;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.utils.LocaleManager;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window and action bar exist before the title is set.
        resetTitles();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context passed up is the one LocaleManager returns, so every later resource lookup
        // in this activity goes through it.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    protected void resetTitles() {
        // changing toolbar title
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            // A labelRes of 0 means the manifest entry has no label resource, so the default title
            // is kept.
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads the token from the private "prefs" file; the current activity is not finished when
        // LoginActivity starts.
        TokenManager tokenManager = TokenManager.getInstance(BaseActivity.this.getSharedPreferences("prefs", MODE_PRIVATE));
        String token = tokenManager.getToken().getAccessToken();
        if (token==null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
