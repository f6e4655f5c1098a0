/*
 * Drives CustomerDetailActivity for customers "1" and "2" after a rep sign-in and sync. It checks
 * the header fields and balance, the four tabs, which buttons each setting shows or hides, and the
 * phone call path. open builds the screen with the Customer entity as the "customer" extra and
 * stores it in the shared activity field, so every test must call open before text, tab or the
 * assertions that read that field. tab selects a tab, lets the main looper run, then finds the
 * resumed fragment of the wanted type; rows and paid read that fragment's list size and paid
 * total. Tests that change settings or delete payments do it before open, so the screen starts
 * with the changed data.
 */
package lk.appslanka.kanidistribution.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.appointment.AppointmentActivity;
import lk.appslanka.kanidistribution.appointment.CreateAppointmentActivity;
import lk.appslanka.kanidistribution.cheque.AddChequeActivity;
import lk.appslanka.kanidistribution.cheque.ChequeFragment;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.map.MapHost;
import lk.appslanka.kanidistribution.map.MapsActivity;
import lk.appslanka.kanidistribution.payment.AddPaymentActivity;

/** Job 8: a customer's details, balance and buttons, and the customer's payments, cheques, orders. */
public class CustomerDetailActivityTest extends JobTestBase {

    /**
     * Set by open and replaced after a recreate; the helpers read it, so it must always be the
     * live instance.
     */
    private CustomerDetailActivity activity;

    @Before
    public void firstStart() throws Exception {
        // Granted before each test so a tap on the number dials at once; the recreate test denies
        // it and then grants it again.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After this the local tables hold the customers, payments, orders and settings that the
        // assertions look up by id.
        signInAndSync("rep", "rep123");
    }

    private ActivityController<CustomerDetailActivity> open(String customerId) {
        // The customer travels as a serializable extra, the same way the started screens are later
        // checked with getSerializableExtra.
        Intent intent = new Intent(app, CustomerDetailActivity.class)
                .putExtra("customer", Customer.getCustomerById(customerId));
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // when the helpers call findViewById.
        ActivityController<CustomerDetailActivity> controller =
                Robolectric.buildActivity(CustomerDetailActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    private String text(int id) {
        // The cast throws if the id is not a TextView, which fails the test at that assertion.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Selects the tab and returns its fragment. */
    private Fragment tab(int position, Class<? extends Fragment> type) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        // Selecting a tab only queues the fragment change; idling the main looper lets it run
        // before the fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The manager can hold more than one fragment at a time; only the resumed fragment of
            // the right type counts as the tab on screen.
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return fragment;
            }
        }
        // The test fails with the class named if no resumed fragment of that type is found after
        // the switch.
        throw new AssertionError(type + " not shown");
    }

    private int rows(Fragment fragment) {
        // Counts the adapter's items rather than the laid-out rows, so the result does not depend
        // on how much of the list fits on screen.
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private String paid(Fragment fragment) {
        // The tab's total, which the assertions show as an amount with two decimals followed by "
        // LKR".
        return ((TextView) fragment.getView().findViewById(R.id.tvPaid)).getText().toString();
    }

    @Test
    public void showsDetailsBalanceMapAndTheCustomersPaymentsChequesOrders() {
        // Customer "1" has one order and one payment, which gives the balance checked next.
        open("1");
        assertEquals("Nimal Perera", text(R.id.tvName));
        assertEquals("C001", text(R.id.tvCode));
        // Orders of 3420.00 less payments of 1420.00.
        assertEquals("2000.00", text(R.id.tvBalance));

        // onMapReady is called by hand with a GoogleMap that records every addMarker, so the
        // markers and distance text can be checked.
        MapHost host = new MapHost();
        ((CustomerInfoFragment) tab(0, CustomerInfoFragment.class)).onMapReady(host.map());
        // Markers are recorded in the order added: the customer's first, then the office's.
        assertEquals("Nimal Perera", host.markers.get(0).getTitle());
        assertEquals("Office", host.markers.get(1).getTitle());
        // The distance is shown with two decimals and a "km" suffix once the map is ready.
        assertEquals("308.05km", text(R.id.tvDistance));

        Fragment payments = tab(1, lk.appslanka.kanidistribution.payment.PaymentFragment.class);
        // A single payment of 1420.00, the amount subtracted from the orders in the balance.
        assertEquals(1, rows(payments));
        assertEquals("1420.00 LKR", paid(payments));

        // Cheques are not part of the sync: the tab's own download brings them, and only this
        // customer's are listed.
        Fragment cheques = tab(2, ChequeFragment.class);
        // Before the menu sync the cheque list is empty, which proves the earlier sign-in sync did
        // not bring cheques.
        assertEquals(0, rows(cheques));
        // The toolbar sync runs in the background, so the next line polls until the list fills.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        idleUntil(() -> rows(cheques) == 1);
        assertEquals("5000.00 LKR", paid(cheques));

        Fragment orders = tab(3, lk.appslanka.kanidistribution.order.detail.OrderDetailFragment.class);
        assertEquals(1, rows(orders));
        // The one order's total of 3420.00 is the orders figure the balance starts from.
        assertEquals("3420.00 LKR", paid(orders));
    }

    @Test
    public void buttonsTheSettingsAllowAreShownAndOpenTheirScreens() {
        // Customer "2" opened with the settings left as the sync delivered them.
        open("2");
        // Each row pairs a button id with the activity class its click must start.
        Object[][] buttons = {
                {R.id.btnReceiveCheck, AddChequeActivity.class},
                {R.id.btnAppointment, CreateAppointmentActivity.class},
                {R.id.btnShowAppointments, AppointmentActivity.class},
                {R.id.btnUploadImage, UploadImageActivity.class},
                {R.id.btnGetLocation, MapsActivity.class},
                {R.id.btnEdit, CreateCustomerActivity.class},
                {R.id.btnBottlesGive, CreateCustomerActivity.class},
                {R.id.btnBottleReceive, CreateCustomerActivity.class}};
        // For every button: it must be visible, and its click must start the expected screen with
        // customer "2" as the extra.
        for (Object[] button : buttons) {
            View view = activity.findViewById((Integer) button[0]);
            assertTrue(view.isShown());
            view.performClick();
            // Takes the intent this click started, so each loop pass checks only its own button.
            Intent next = nextStarted();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            assertEquals("2", ((Customer) next.getSerializableExtra("customer")).getCustomerId());
            // The edit and both bottle buttons all open CreateCustomerActivity; only the receive
            // one is told apart, by "bottle" being false, and the default of true makes a missing
            // extra fail.
            if ((Integer) button[0] == R.id.btnBottleReceive) {
                assertFalse(next.getBooleanExtra("bottle", true));
            }
        }
        // These views open nothing, so being visible is all that is checked.
        for (int shown : new int[]{R.id.llBottles, R.id.llDiscount, R.id.llCreditLimit, R.id.ivCustomer, R.id.btnDrive}) {
            assertTrue(activity.findViewById(shown).isShown());
        }
    }

    @Test
    public void settingsTurnedOffHideTheirRowsAndButtons() {
        // Nine settings, each stored under the "settings." prefix, are switched off with the value
        // "0".
        for (String key : new String[]{"customer_bottle", "customer_discount", "customer_credit_limit",
                "cheque_management", "location_management", "customer_image", "appointment_system",
                "close_single_order", "receive_payment"}) {
            Setting setting = Setting.getSetting("settings." + key);
            setting.setValue("0");
            // Saved before open, so the screen reads the switched-off values when it starts.
            SugarRecord.save(setting);
        }
        open("2");
        for (int hidden : new int[]{R.id.llBottles, R.id.llDiscount, R.id.llCreditLimit, R.id.btnReceiveCheck,
                R.id.btnGetLocation, R.id.btnDrive, R.id.map, R.id.ivCustomer, R.id.btnUploadImage,
                R.id.btnAppointment, R.id.btnShowAppointments, R.id.btnReceivePayment}) {
            // GONE, not INVISIBLE: the hidden views take no room in the layout.
            assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
        }
        // Edit stays visible with all nine settings off, so none of them controls it.
        assertTrue(activity.findViewById(R.id.btnEdit).isShown());
    }

    @Test
    public void aReceivedPaymentIsDownloadedAndTheBalanceShownAgain() {
        // Payments are taken here when they are not closed order by order.
        Setting single = Setting.getSetting("settings.close_single_order");
        // Because receive_payment stays on, turning this off is what makes the receive payment
        // button appear in this test.
        single.setValue("0");
        SugarRecord.save(single);
        // The server holds a payment that this device has not downloaded yet.
        SugarRecord.deleteAll(Payment.class, "customer_id = ?", "1");
        open("1");
        assertEquals("3420.00", text(R.id.tvBalance));
        View receive = activity.findViewById(R.id.btnReceivePayment);
        assertTrue(receive.isShown());
        // The click starts AddPaymentActivity for a result, which is answered by hand below.
        receive.performClick();
        Intent payment = nextStarted();
        assertEquals(AddPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // An OK result that carries the customer makes the screen download payments again; the
        // 1420.00 payment returns and the balance becomes 3420.00 - 1420.00 = 2000.00.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK,
                new Intent().putExtra("customer", Customer.getCustomerById("1")));
        // Polls because the download finishes on its own schedule, not within the result call.
        idleUntil(() -> "2000.00".equals(text(R.id.tvBalance)));
    }

    @Test
    public void keepsItsCustomerAcrossARecreateAndCallsOnlyWithThePermission() {
        ActivityController<CustomerDetailActivity> controller = open("2");
        // recreate destroys the activity and builds a new one; the dialed number below proves the
        // new instance still holds customer "2".
        activity = controller.recreate().get();
        // Without the permission, a tap on the number asks for it instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.tvCall).performClick();
        // The permission request is recorded on the activity, not granted, so no call may follow.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The system permission prompt counts as a started activity, so it is consumed here before
        // checking that nothing else started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // No second start means no dial intent was sent while the permission was denied.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.tvCall).performClick();
        // Once the permission is granted the same tap dials customer "2"'s number as a tel: URI.
        assertEquals("tel:0772222222", nextStarted().getDataString());

        // Leaving while the download runs: its answer finds no screen to show.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // The screen is torn down while the menu sync is still running.
        controller.pause().stop().destroy();
        // A two-second wall-clock deadline keeps the looper idling long enough for the download's
        // answer to arrive after destroy; the test passes if nothing throws.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
