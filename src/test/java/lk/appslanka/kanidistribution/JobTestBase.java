package lk.appslanka.kanidistribution;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.sync.SyncActivity;
import lk.appslanka.kanidistribution.sync.SyncService;

/**
 * Runs each job in Robolectric against the API stand-in, started on a free port, with the Tenant
 * row pointing at it as the tenant QR scan would leave it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        server = ApiServer.start(0);
        Tenant tenant = new Tenant();
        tenant.setUrl(server.baseUrl());
        SugarRecord.save(tenant);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The app keeps singletons in static fields (TokenManager, the sync adapter, fragments'
     * instances, EventBus, LocalBroadcastManager); Robolectric gives each test a new application,
     * so they are cleared here.
     */
    private static void resetStatics() throws Exception {
        Class<?>[] holders = {TokenManager.class, SyncService.class};
        for (Class<?> type : holders) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (String name : new String[]{"customer.CustomerInfoFragment", "users.UserBottomSheetFragment",
                "order.detail.PrintProductFragment", "order.detail.OrderDetailFragment", "order.AddProductFragment",
                "order.FinishOrderFragment", "order.OrderFragment", "order.discount.DiscountFragment",
                "order.ProductFragment", "payment.PaymentFragment", "map.CustomerInfoInMapFragment",
                "track.OrderInfoFragment", "paymentType.PaymentTypeFragment",
                "paymentType.PaymentTypeBottomSheetFragment", "product.ProductUpdateFragment", "print.PrintFragment",
                "stock.PrintStockFragment", "cheque.ChequeFragment"}) {
            Field field = Class.forName("lk.appslanka.kanidistribution." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // A new bus: screens of earlier tests stay subscribed to the old one, with its sticky events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Likewise a new in-app broadcast hub, without the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    protected TokenManager tokenManager() {
        return TokenManager.getInstance(app.getSharedPreferences("prefs", Context.MODE_PRIVATE));
    }

    /** Idles the main looper, where Retrofit answers, until the condition holds or 15 s pass. */
    protected void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the app");
    }

    /** The next activity the app started, or the test fails. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in through LoginActivity as a user would; returns once it has opened SyncActivity. */
    protected void signIn(String username, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = nextStarted();
        if (!SyncActivity.class.getName().equals(next.getComponent().getClassName())) {
            fail("login opened " + next.getComponent());
        }
    }

    /**
     * Runs the sync as the sync framework does: it binds SyncService and starts the sync through
     * the adapter's binder. Returns when the progress broadcasts reach the count SyncActivity waits
     * for.
     */
    protected void sync(Bundle extras) throws Exception {
        int[] count = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0] = intent.getIntExtra("COUNT", 0);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(SyncActivity.ACTION_RUNNING_SYNC));
        SyncService service = Robolectric.setupService(SyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent()));
        assertNotNull(adapter);
        // The adapter takes sync requests from the system alone, which is the framework's caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, "lk.appslanka.kanidistribution.provider",
                new Account("kanidistribution", "lk.appslanka.kanidistribution"), extras);
        idleUntil(() -> count[0] >= 20);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Signs in as the given seed user and runs the first full sync. */
    protected void signInAndSync(String username, String password) throws Exception {
        signIn(username, password);
        sync(new Bundle());
    }
}
