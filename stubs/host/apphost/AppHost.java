/*
 * Stand-in for the Android device that hosts the app: it runs the app in Robolectric, with the API
 * stand-in (stubs/api) as the business's server, starting at the launcher screen the way a user
 * starts it, and prints each screen that comes up. The camera is the device's part: at the tenant
 * scan it hands the stand-in's URL to the scan callback, as scanning the tenant's QR code would.
 * Run it with the README's start command.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

import java.time.Duration;

import apistub.ApiServer;
import lk.appslanka.kanidistribution.authentication.TenantScanActivity;
import lk.appslanka.kanidistribution.splash.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(Integer.getInteger("host.port", 0));
        System.out.println("API stand-in serving at " + server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (int screens = 0; activity != null && screens < 10; screens++) {
            System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            if (activity instanceof TenantScanActivity) {
                Barcode barcode = new Barcode();
                barcode.displayValue = server.baseUrl();
                System.out.println("camera: tenant QR code read: " + barcode.displayValue);
                ((TenantScanActivity) activity).onScanned(barcode);
            }
            activity = next(activity);
        }
        server.stop();
    }

    /** Lets the screen run until it starts another one, or for ten seconds. */
    private static Activity next(Activity activity) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, activity.getClassLoader());
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(100);
        }
        return null;
    }
}
