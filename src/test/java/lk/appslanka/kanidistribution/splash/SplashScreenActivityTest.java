/*
 * Tests the splash screen's start paths. On a first start with no Tenant row, the splash requests
 * four runtime permissions and starts TenantScanActivity only after they are granted. The scanner
 * rejects a text that is not a web address, with a toast and no tenant saved. A server address is
 * stored as the single tenant, the server's settings are copied into Setting rows, and
 * LoginActivity opens. The second test keeps the existing Tenant rows, grants the permissions and
 * reports a Wi-Fi connection; the splash then loads the settings and opens login.
 */
package lk.appslanka.kanidistribution.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.authentication.TenantScanActivity;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Tenant;

public class SplashScreenActivityTest extends JobTestBase {

    /**
     * The four permissions the splash asks for. Granting exactly these lets the test replay the
     * request result as fully granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};

    @Test
    public void firstStartWaitsForThePermissionsScansTheTenantAndOpensLogin() {
        // Deleting every Tenant row makes this a first start.
        SugarRecord.deleteAll(Tenant.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances three seconds of app time on the main looper, so work the splash posts with a
        // delay inside that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only the system's permission request comes up until the user grants all four.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Nothing else was launched: the queue is empty after the permission request.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The user grants all four, and the system hands the result back.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every entry reads as
        // granted.
        int[] granted = new int[PERMISSIONS.length];
        // Replays the result with the request code the splash itself used, so its handler treats
        // it as the answer to its own request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, PERMISSIONS, granted);
        Intent scan = nextStarted();
        assertEquals(TenantScanActivity.class.getName(), scan.getComponent().getClassName());

        TenantScanActivity scanner = Robolectric.buildActivity(TenantScanActivity.class, scan).setup().get();
        Barcode barcode = new Barcode();
        barcode.displayValue = "HELLO";
        // The scanner callback is called directly with a built Barcode, so no camera is involved.
        scanner.onScanned(barcode);
        // A text that is no web address: the user is told, no tenant is kept, so a restart scans.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Contact Apps lanka Team"));
        // A fresh splash has to start the scanner again, because the rejected scan stored no
        // tenant.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(TenantScanActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The test server's base URL is a valid web address, so this scan is accepted.
        barcode.displayValue = server.baseUrl();
        scanner.onScanned(barcode);

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, SugarRecord.count(Tenant.class));
        assertEquals(server.baseUrl(), SugarRecord.first(Tenant.class).getUrl());
        // The count of Setting rows must equal the number of settings records the server holds.
        assertEquals(server.records("settings").size(), SugarRecord.count(Setting.class));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void withATenantTheSplashRefreshesTheSettingsOnWifiAndOpensLogin() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one; under this state the test expects the
        // settings download.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(server.records("settings").size(), SugarRecord.count(Setting.class));
    }
}
