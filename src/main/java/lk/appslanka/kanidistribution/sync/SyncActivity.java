/*
 * Drives the first data sync after login and hands off to MainActivity when it completes. onCreate
 * sends users without an access token to LoginActivity, registers the sync account, and either
 * skips straight to MainActivity or starts a sync and waits. While it waits, the SyncAdapter's
 * local broadcasts carry a COUNT and a MESSAGE. The receiver shows each message and, once COUNT
 * reaches TABLES_COUNT, records the first sync as done and moves on. The receiver is registered
 * only on the waiting path and is released in onDestroy.
 */
package lk.appslanka.kanidistribution.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.main.MainActivity;

public class SyncActivity extends BaseActivity {

    /**
     * Intent action the sync side broadcasts for each progress update; syncIntentFilter matches
     * only this action.
     */
    public static final String ACTION_RUNNING_SYNC = "lk.appslanka.kanidistribution.ACTION_RUNNING_SYNC";
    private static IntentFilter syncIntentFilter = new IntentFilter(SyncActivity.ACTION_RUNNING_SYNC);
    TokenManager tokenManager;
    private final String TAG = SyncActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private TextView tvUsername;
    private TextView tvMessage;
    /**
     * The receiver compares each broadcast's COUNT against this value, and only an exact match of
     * 20 ends the wait.
     */
    private int TABLES_COUNT = 20;

    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a COUNT extra reads as 0, so it can only update the message and
            // never finishes the screen.
            int count = intent.getIntExtra("COUNT", 0);
            String message  = intent.getStringExtra("MESSAGE");
            String action = intent.getAction();
            // The message is shown before the branch, so every broadcast updates the text
            // whichever branch runs.
            tvMessage.setText(message);

            Log.d("KANI", " ***************** count: " + count + " Message: " + message + " action: " + action);
            // All tables synced: mark first sync done and go to the main screen
            if (count == TABLES_COUNT) {
                tokenManager.saveFirstTime();
                progressBar.setVisibility(View.GONE);
                tvUsername.setVisibility(View.GONE);
                Intent mainIntent = new Intent(SyncActivity.this, MainActivity.class);
                // CLEAR_TOP together with finish() keeps the user from pressing back into the sync
                // screen.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SyncActivity.this.startActivity(mainIntent);
                SyncActivity.this.finish();
            } else if (action.equals(ACTION_RUNNING_SYNC)) {
                // The filter admits only ACTION_RUNNING_SYNC, so every broadcast whose count is
                // not TABLES_COUNT comes here and keeps the progress views shown.
                progressBar.setVisibility(View.VISIBLE);
                tvUsername.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Paired with the register in onCreate, so counts sent while the screen is paused still
        // arrive. Unregistering a receiver that was never registered does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        tvUsername = findViewById(R.id.tvUsername);
        progressBar = findViewById(R.id.progressBar);
        tvMessage = findViewById(R.id.tvMessage);

        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // With no access token, the user is sent to login, and the return skips account setup and
        // sync entirely.
        if (tokenManager.getToken().getAccessToken() == null) {
            startActivity(new Intent(SyncActivity.this, LoginActivity.class));
            finish();
            return;
        }
        // The account must exist and be marked syncable before performSync asks ContentResolver to
        // sync it.
        initilizeSyncAccount();

        // MainActivity opens directly unless the stored first-time value is "1" or the caller
        // passed SYNC_FORCE=true; only then does the screen sync and wait.
        if (!tokenManager.getFirstTime().equals("1") && !getIntent().getBooleanExtra("SYNC_FORCE", false)) {
            Intent intent = new Intent(SyncActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Only the SyncAdapter's in-app broadcasts reach it; other apps cannot send to it.
            LocalBroadcastManager.getInstance(this).registerReceiver(syncBroadcastReceiver, syncIntentFilter);
            performSync();

            tvUsername.setText(getString(R.string.hello) + "\n" + tokenManager.getUser().getName());
        }
    }

    private void performSync() {
        // Name, type and authority must match those used in initilizeSyncAccount, or the request
        // targets a different account.
        Account account = new Account("kanidistribution", "lk.appslanka.kanidistribution");
        String authority = "lk.appslanka.kanidistribution.provider";
        // A new request is made only when no sync is running, so reopening the screen does not
        // queue a second one.
        if (!ContentResolver.isSyncActive(account, authority)) {
            Bundle b = new Bundle();
            // MANUAL and EXPEDITED make the request run now, instead of waiting for the
            // scheduler's usual timing.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, authority, b);
            Log.d(TAG, "******************* Force Sync");
        } else {
            Log.d(TAG, "******************* Sync is pending");
        }

        boolean isAutoSync = ContentResolver.getSyncAutomatically(account, authority);
        // Turns the device-wide auto-sync switch on if it is off, since per-account automatic sync
        // has no effect while it is off.
        if(!ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(true);
        }

        if (!isAutoSync) {
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
    }

    private void initilizeSyncAccount() {
        Account account = new Account("kanidistribution", "lk.appslanka.kanidistribution");
        AccountManager accountManager = (AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE);
        // No password or user data is stored; if the account already exists the call returns
        // false, so calling this on every launch is harmless.
        accountManager.addAccountExplicitly(account, null, null);

        ContentResolver.setIsSyncable(account, "lk.appslanka.kanidistribution.provider", 1);
        ContentResolver.setSyncAutomatically(account, "lk.appslanka.kanidistribution.provider", true);
        // The period is given in seconds: 20*60*60 = 72000 seconds, which is one background sync
        // every 20 hours.
        ContentResolver.addPeriodicSync(account, "lk.appslanka.kanidistribution.provider", Bundle.EMPTY, 20*60*60);
    }
}
