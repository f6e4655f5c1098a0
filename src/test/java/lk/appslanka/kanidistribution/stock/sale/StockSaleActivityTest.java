/*
 * Tests direct selling from the rep's synced stock. The sale screen lists stock rows, and each
 * line is checked and saved when focus leaves its quantity. Saved lines go to the review screen.
 * There a customer is chosen, either from the picker or from a sticky CustomerAddedEvent, and the
 * lines become one order. Saving and uploading writes the POrder and its OrderDetail, reduces the
 * stock by the quantity sold, clears the picked quantity and posts the new stock level. Two error
 * paths are covered as well: a refused download, and stock rows with no stock or price.
 */
package lk.appslanka.kanidistribution.stock.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerAdapter;
import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.stock.StockScreens;
import lk.appslanka.kanidistribution.stock.sale.review.StockReviewAdapter;
import lk.appslanka.kanidistribution.stock.sale.review.StockSaleReviewActivity;
import lk.appslanka.kanidistribution.utils.event.CustomerAddedEvent;

public class StockSaleActivityTest extends StockScreens {

    @Test
    public void pickedLinesBecomeOneOrderForTheChosenCustomer() throws Exception {
        signInAndSync("rep", "rep123");
        StockSaleActivity sale = Robolectric.buildActivity(StockSaleActivity.class).setup().get();
        // A download the server refuses saves nothing and says so.
        AccessToken token = tokenManager().getToken();
        AccessToken expired = new AccessToken();
        expired.setAccessToken("expired");
        expired.setRefreshToken("not-a-refresh-token");
        tokenManager().saveToken(expired);
        shadowOf(sale).clickMenuItem(R.id.action_sync);
        // Waits until the progress text no longer ends with the downloading string, meaning the
        // download has ended one way or the other.
        idleUntil(() -> !dialogText().endsWith(sale.getString(R.string.downloding)));
        // The result line starts "stocks: error", and the failed pull leaves the Stock table
        // empty.
        assertTrue(dialogText(), dialogText().startsWith(sale.getString(R.string.stocks) + ": " + sale.getString(R.string.error)));
        assertEquals(0, SugarRecord.count(Stock.class));
        confirm();
        tokenManager().saveToken(token);
        shadowOf(sale).clickMenuItem(R.id.action_sync);
        // With the real token restored, the same menu item downloads the four stock rows.
        idleUntil(() -> SugarRecord.count(Stock.class) == 4);
        // A row without a stock value or a price, as a server may send one.
        Stock mixture = stock("s-4");
        mixture.setStock(null);
        mixture.setPrice(null);
        SugarRecord.save(mixture);
        idle();
        confirm();
        RecyclerView lines = list(sale.getWindow().getDecorView(), StockSaleAdapter.class);
        assertEquals(4, lines.getAdapter().getItemCount());
        View row = row(lines, 3);
        // A null stock is shown as "--" rather than as a number.
        assertEquals("--", text(row, R.id.tvStock));
        EditText qty = row.findViewById(R.id.etQty);
        enter(qty, "2", row);
        // With no stock value the line cannot take any quantity, so 2 is refused and nothing is
        // stored.
        assertEquals(sale.getString(R.string.not_valid), qty.getError());
        assertNull(stock("s-4").getQty());
        // Found by a search, it is drawn in a holder that showed a priced row.
        sale.findViewById(R.id.action_search).performClick();
        idle();
        SearchView search = (SearchView) find(sale.getWindow().getDecorView(), view -> view instanceof SearchView);
        search.setQuery("MIXTURE", false);
        idleUntil(() -> lines.getAdapter().getItemCount() == 1);
        assertEquals("", text(row(lines, 0), R.id.etPrice));
        search.setQuery("", false);
        idleUntil(() -> lines.getAdapter().getItemCount() == 4);

        View cola = row(lines, 1);
        // Product names are shown in upper case, and the positive width confirms the row was laid
        // out.
        assertEquals("KANI COLA 500ML", text(cola, R.id.tvName));
        assertTrue(cola.findViewById(R.id.tvName).getWidth() > 0);
        qty = cola.findViewById(R.id.etQty);
        // More than the 120 held is refused.
        enter(qty, "500", cola);
        assertEquals(sale.getString(R.string.not_valid), qty.getError());
        assertNull(stock("s-1").getQty());
        // 0.07 × 100.00 is 7.000000000000001 in binary, which rounding up would make 7.01.
        enter(qty, "0.07", cola);
        // The stored total is 7.00, so the product is rounded to two places without going up to
        // 7.01.
        assertEquals("7.00", stock("s-1").getTotal());
        // The row and its field are looked up again rather than reusing the views from before the
        // save.
        cola = row(lines, 1);
        qty = cola.findViewById(R.id.etQty);
        enter(qty, "3", cola);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // 3 × 100.00 = 300.00 is stored on the stock line, and a Saved toast confirms it.
        assertEquals("300.00", stock("s-1").getTotal());

        sale.findViewById(R.id.fab).performClick();
        Intent next = nextStarted();
        StockSaleReviewActivity review = Robolectric.buildActivity(StockSaleReviewActivity.class, next).setup().get();
        // Only s-1 holds a quantity, so the review lists one line.
        assertEquals(1, list(review.getWindow().getDecorView(), StockReviewAdapter.class).getAdapter().getItemCount());
        review.findViewById(R.id.fab).performClick();
        idle();
        // With no customer chosen yet, the review fab opens the CUSTOMER_DIALOG picker; its first
        // row is Kamal Silva, customer 2.
        DialogFragment picker = (DialogFragment) review.getSupportFragmentManager().findFragmentByTag("CUSTOMER_DIALOG");
        row(list(picker.getView(), CustomerAdapter.class), 0).findViewById(R.id.rlBackgound).performClick();
        idle();
        assertEquals("Kamal Silva", review.getTitle().toString());
        saveAndUpload(review);
        List<POrder> orders = SugarRecord.find(POrder.class, "sent = 0");
        assertEquals(1, orders.size());
        assertEquals("3", orders.get(0).getQty());
        assertEquals("2", orders.get(0).getCustomerId());
        OrderDetail detail = SugarRecord.find(OrderDetail.class, "order_detail_id = ?", orders.get(0).getOrderDetailId()).get(0);
        assertEquals("2", detail.getCustomerId());
        // The order detail stores its total as "300.0", with one decimal, unlike the line's
        // "300.00".
        assertEquals("300.0", detail.getTotal());
        // The detail is stamped with user id 3, the signed-in rep.
        assertEquals(3, detail.getUserId());
        // Selling 3 of the 120 leaves 117, the picked quantity is cleared, and the server receives
        // 117 as the new stock.
        assertEquals("117", stock("s-1").getStock());
        assertNull(stock("s-1").getQty());
        assertEquals("117", server.records("stocks").get(0).get("stock").getAsString());
    }

    @Test
    public void reviewNeedsLinesAndTakesTheRouteCustomer() throws Exception {
        signInAndSync("rep", "rep123");
        ActivityController<StockSaleReviewActivity> empty = Robolectric.buildActivity(StockSaleReviewActivity.class).setup();
        empty.get().findViewById(R.id.fab).performClick();
        // With no picked lines the review fab shows a toast and finishes the screen.
        assertEquals("Please make the orders", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.get().isFinishing());
        // The finished controller is driven through to destroy before the next review screen is
        // built.
        empty.pause().stop().destroy();

        Stock line = new Stock();
        line.setStockId("s-9");
        line.setProductId("2");
        line.setStock("60");
        // A qty set directly on the Stock row is what makes it a picked line on the review screen.
        line.setQty("2");
        line.setPrice("150.0");
        SugarRecord.save(line);
        // A customer tapped on today's route reaches the sale through ActionActivity as this event.
        EventBus.getDefault().postSticky(new CustomerAddedEvent(Customer.getCustomerById("1")));
        StockSaleReviewActivity review = Robolectric.buildActivity(StockSaleReviewActivity.class).setup().get();
        // The sticky event names the customer before the review opens, so no picker is needed;
        // Nimal Perera is customer 1.
        assertEquals("Nimal Perera", review.getTitle().toString());
        saveAndUpload(review);
        POrder order = SugarRecord.find(POrder.class, "sent = 0").get(0);
        assertEquals("1", order.getCustomerId());
        assertEquals("300.0", order.getTotal());
        // 2 × 150.0 gives the order total 300.0, and 60 − 2 leaves 58 in stock.
        assertEquals("58", stock("s-9").getStock());
        // The saved line has left the list, so saving again finds nothing to save.
        review.findViewById(R.id.fab).performClick();
        assertTrue(review.isFinishing());
        assertEquals(1, SugarRecord.find(POrder.class, "sent = 0").size());
    }

    /**
     * Saves through the review fab and answers two confirmations. It then waits until the progress
     * text ends with the success_download string, which marks the upload as done.
     */
    private void saveAndUpload(StockSaleReviewActivity review) {
        review.findViewById(R.id.fab).performClick();
        idle();
        confirm();
        confirm();
        idleUntil(() -> dialogText().endsWith(review.getString(R.string.success_download)));
    }

    /** Types a quantity and moves on to the price, which is when a line is checked and saved. */
    private static void enter(EditText qty, String value, View row) {
        // Focus goes to the quantity first, so that moving it to the price field at the next step
        // makes the field lose focus.
        qty.requestFocus();
        qty.setText(value);
        row.findViewById(R.id.etPrice).requestFocus();
        idle();
    }

    /**
     * Reads the row fresh from the database by stock_id, so saved changes are seen; get(0) throws
     * if no row matches.
     */
    private static Stock stock(String id) {
        return SugarRecord.find(Stock.class, "stock_id = ?", id).get(0);
    }
}
