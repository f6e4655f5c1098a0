/*
 * Tests the sync screen and its sync adapter. A signed-in first start requests one sync on the
 * app's account and authority. The run pulls every table, pushes rows made offline, and then marks
 * first-time done and opens the main screen. With no token the screen goes to login. After the
 * first sync it skips straight to main unless SYNC_FORCE is set. Progress arrives as
 * ACTION_RUNNING_SYNC counts through LocalBroadcastManager: a system-wide broadcast of the same
 * action changes nothing, and counts still finish the sync while the screen is paused.
 */
package lk.appslanka.kanidistribution.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.authentication.LoginActivity;
import lk.appslanka.kanidistribution.entity.*;
import lk.appslanka.kanidistribution.main.MainActivity;

public class SyncActivityTest extends JobTestBase {

    /**
     * These must match the account and authority the app requests syncs on, or syncRequests()
     * reads a different status.
     */
    private static final Account ACCOUNT = new Account("kanidistribution", "lk.appslanka.kanidistribution");
    private static final String AUTHORITY = "lk.appslanka.kanidistribution.provider";

    private int syncRequests() {
        // Robolectric records each sync request per account and authority; passing true creates
        // the status if none exists, so this reads 0 instead of failing.
        return ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY, true).syncRequests;
    }

    private String opened() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void firstSyncPullsEveryTablePostsUnsentRowsAndOpensMain() throws Exception {
        signIn("admin", "admin123");
        // Rows made offline, as the customer and payment screens leave them.
        Customer customer = new Customer();
        customer.setCustomerId("c-local");
        customer.setName("Offline Stores");
        customer.setSent(0);
        SugarRecord.save(customer);
        Payment payment = new Payment();
        payment.setPaymentId("p-local");
        payment.setAmount("250.00");
        payment.setCustomerId("1");
        payment.setSent(0);
        SugarRecord.save(payment);

        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get();
        // Opening the screen as a first-time, signed-in user requests exactly one sync.
        assertEquals(1, syncRequests());
        assertTrue(((TextView) screen.findViewById(R.id.tvUsername)).getText().toString().contains("Asha Admin"));
        sync(new Bundle());

        assertEquals(MainActivity.class.getName(), opened());
        // The first-time flag is stored as a string: "1" before the first sync, "0" after it.
        assertEquals("0", tokenManager().getFirstTime());
        Map<Class<?>, String> tables = new LinkedHashMap<>();
        tables.put(Setting.class, "settings");
        tables.put(User.class, "users");
        tables.put(Customer.class, "customers");
        tables.put(OrderDetail.class, "order_details");
        tables.put(Payment.class, "payments");
        tables.put(Brand.class, "brands");
        tables.put(OrderType.class, "order_types");
        tables.put(DiscountType.class, "discount_types");
        tables.put(Unit.class, "units");
        tables.put(City.class, "cities");
        tables.put(Product.class, "products");
        tables.put(Bank.class, "banks");
        tables.put(Category.class, "categories");
        tables.put(Route.class, "routes");
        tables.put(PaymentType.class, "payment_types");
        tables.put(Magazine.class, "magazines");
        for (Map.Entry<Class<?>, String> table : tables.entrySet())
            assertEquals(table.getValue(), server.records(table.getValue()).size(), SugarRecord.count(table.getKey()));
        // Discounts and customer prices are only checked for being present, not matched to a
        // server count.
        assertTrue(SugarRecord.count(Discount.class) > 0);
        assertTrue(SugarRecord.count(CustomerPrice.class) > 0);
        // The offline rows reached the server and came back as sent.
        assertTrue(posted("customers", "c-local") && posted("payments", "p-local"));
        // After the push, no customer or payment is left with sent = 0.
        assertEquals(0, SugarRecord.count(Customer.class, "sent = 0", null));
        assertEquals(0, SugarRecord.count(Payment.class, "sent = 0", null));
    }

    /**
     * Scans a resource's stored records for one whose id field equals the given id.
     */
    private boolean posted(String resource, String id) {
        for (JsonObject row : server.records(resource))
            if (id.equals(row.get("id").getAsString()))
                return true;
        return false;
    }

    @Test
    public void withoutATokenItSendsTheUserToLoginAndLaterStartsSkipTheSync() {
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened());
        // Without a token no sync is requested and no account is added to the AccountManager.
        assertEquals(0, syncRequests());
        assertEquals(0, AccountManager.get(app).getAccounts().length);
        // BaseActivity opened the login screen as well.
        shadowOf(app).clearNextStartedActivities();

        signIn("rep", "rep123");
        tokenManager().saveFirstTime();
        Robolectric.buildActivity(SyncActivity.class).setup();
        // With the first sync recorded, the screen opens main without requesting a sync.
        assertEquals(MainActivity.class.getName(), opened());
        assertEquals(0, syncRequests());

        // A forced sync runs even after the first one.
        Intent force = new Intent(app, SyncActivity.class).putExtra("SYNC_FORCE", true);
        // The forced start keeps the screen open and makes the one sync request.
        assertTrue(!Robolectric.buildActivity(SyncActivity.class, force).setup().get().isFinishing());
        assertEquals(1, syncRequests());
    }

    @Test
    public void onlyTheAppsOwnCountsEndTheFirstSyncAndTheyStillArriveWhilePaused() throws Exception {
        signIn("admin", "admin123");
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        // Another app broadcasts the final count: nothing is marked done and nothing opens.
        app.sendBroadcast(new Intent(SyncActivity.ACTION_RUNNING_SYNC).putExtra("COUNT", 20));
        idleUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("1", tokenManager().getFirstTime());

        // The user leaves the screen during the sync; its end still opens the main screen.
        screen.pause().stop();
        sync(new Bundle());
        assertEquals(MainActivity.class.getName(), opened());
        assertEquals("0", tokenManager().getFirstTime());
    }

    @Test
    public void pullsAnsweredWithANullBodyStillCountAsDone() throws Exception {
        signIn("admin", "admin123");
        // The tenant's server answers every call with an empty (null) body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("null".getBytes());
            exchange.close();
        });
        empty.start();
        Tenant tenant = SugarRecord.first(Tenant.class);
        // The tenant's url is what the API calls are built from, so this points them all at the
        // empty server.
        tenant.setUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/api/");
        SugarRecord.save(tenant);
        // A one-element array serves as a counter that the anonymous receiver can change.
        int[] steps = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps[0]++;
            }
        }, new IntentFilter(SyncActivity.ACTION_RUNNING_SYNC));

        // Starts a sync the way the system does: as the system uid, through the ISyncAdapter
        // binder that SyncService returns from onBind.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(new Intent()))
                .startSync(null, AUTHORITY, ACCOUNT, new Bundle());
        // Every step but the order details pull (which takes a null body as a failure) reports.
        idleUntil(() -> steps[0] == 19);
        // The server is stopped only after all nineteen reports have been counted.
        empty.stop(0);
    }
}
