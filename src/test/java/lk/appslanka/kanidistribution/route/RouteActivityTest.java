/*
 * Drives the flow behind the home screen's today's-route tile under Robolectric. With no route
 * stored, the tile starts RouteActivity. Picking a route stores its id in the token manager, and
 * the next tap shows a customer picker dialog whose choice opens ActionActivity. The second test
 * seeds a route and a current customer and starts an order. The tile then reopens ActionActivity
 * for that customer until the order is ended, and falls back to the picker afterwards. The stored
 * route, customer and order status, plus the app's queue of started activities, carry state from
 * one step to the next.
 */
package lk.appslanka.kanidistribution.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.main.MainActivity;
import lk.appslanka.kanidistribution.todayroute.ActionActivity;

/**
 * Job 16: today's route is chosen in RouteActivity; the home tile then offers that route's
 * customers, picking one opens ActionActivity, and a started order brings the tile back to it.
 */
public class RouteActivityTest extends JobTestBase {

    /**
     * Uses exact specs of 1000 by 3000 pixels. A RecyclerView attaches no child views before a
     * measure and layout pass, so findViewHolderForAdapterPosition would return null without this.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /**
     * Opens the home screen and then empties the app's queue of started activities. Any launch
     * made while MainActivity sets up is discarded, so later checks see only the intents a tile
     * tap causes.
     */
    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> true);
        // Each call removes one queued intent; the empty body repeats until the queue answers
        // null.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return main;
    }

    /**
     * Finds the tile by its title matching the today_route string rather than by position, clicks
     * it, and fails the test if no tile has that title; every tile must fit in the 3000 pixel
     * layout to get a view holder.
     */
    private static void tapTodayRoute(MainActivity main) {
        RecyclerView tiles = laidOut(main.findViewById(R.id.gv_items));
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            View tile = tiles.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) tile.findViewById(R.id.tv_title)).getText().toString().equals(main.getString(R.string.today_route))) {
                tile.performClick();
                return;
            }
        }
        throw new AssertionError("no today's route tile");
    }

    @Test
    public void routeOffersItsCustomers() throws Exception {
        signInAndSync("rep", "rep123");
        MainActivity main = home();
        // Without a route, the tile asks for one first.
        tapTodayRoute(main);
        // With no today's route stored, the tap opens the route chooser instead of any customer
        // picker.
        assertEquals(RouteActivity.class.getName(), nextStarted().getComponent().getClassName());

        RouteActivity routes = Robolectric.buildActivity(RouteActivity.class).setup().get();
        ListView list = routes.findViewById(R.id.lvRoutes);
        assertEquals("Kandy Road", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        Intent customers = nextStarted();
        assertEquals(CustomerActivity.class.getName(), customers.getComponent().getClassName());
        // Clicking a route both passes it in the "route" extra and saves its id "2" as today's
        // route, which the tile reads on its next tap.
        assertEquals("2", ((Route) customers.getSerializableExtra("route")).getRouteId());
        assertEquals("2", tokenManager().getTodayRoute());

        tapTodayRoute(main);
        // The picker is a fragment tagged CUSTOMER_DIALOG that is not there at once after the tap,
        // so the test waits for it before reading its list.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG") != null);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG");
        RecyclerView rows = laidOut(picker.getView().findViewById(R.id.recycler_view));
        // Route 2 has two customers in the seed; the row at position 1 is customer "3".
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("SUNIL FERNANDO", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // A positive width shows the row was laid out, not only bound to data.
        assertTrue(row.findViewById(R.id.tvName).getWidth() > 0);
        // The row's click listener sits on rlBackgound, not on the row's root view.
        row.findViewById(R.id.rlBackgound).performClick();
        Intent action = nextStarted();
        assertEquals(ActionActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("3", ((Customer) action.getSerializableExtra("customer")).getCustomerId());
        // Choosing a customer stores its id as the current customer and then removes the picker.
        assertEquals("3", tokenManager().getCurrentCustomer());
        idleUntil(() -> !picker.isAdded());
    }

    @Test
    public void startedOrderIsResumedUntilEnded() throws Exception {
        signInAndSync("rep", "rep123");
        // As picking customer 1 of route 1 leaves them.
        tokenManager().saveTodayRoute("1");
        tokenManager().saveCurrentCustomer("1");
        Intent intent = new Intent(app, ActionActivity.class).putExtra("customer", Customer.getCustomerById("1"));
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        // Starting the order switches the status button's text to "Process".
        action.findViewById(R.id.btnStart).performClick();
        assertEquals("Process", ((Button) action.findViewById(R.id.btnStatus)).getText().toString());

        MainActivity main = home();
        tapTodayRoute(main);
        // With a current customer and a started order, the tile skips the picker and reopens
        // ActionActivity for customer "1".
        Intent resumed = nextStarted();
        assertEquals(ActionActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals("1", ((Customer) resumed.getSerializableExtra("customer")).getCustomerId());

        action.findViewById(R.id.btnEnd).performClick();
        // Ending asks for confirmation in a SweetAlert dialog. Confirming finishes the activity,
        // sets the order status to 2 and clears the current customer.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(action.isFinishing());
        assertEquals(2, tokenManager().getOrderStatus());
        assertNull(tokenManager().getCurrentCustomer());
        // With the customer cleared but the route still stored, the tile shows the customer picker
        // again.
        tapTodayRoute(main);
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG") != null);
    }
}
