/*
 * Exercises StockActivity against the test server and the Sugar database. It covers the stock
 * download on open, choosing a magazine in the bottom sheet, and adding or editing lines in the
 * ADD_STOCK dialog. It also covers uploading unsent rows, deleting the current magazine's unsent
 * rows, and narrowing the list by category and search. Two cases block the download: a refused
 * session and unsent orders. A Stock row's sent flag of 0 marks a local change, which sync uploads
 * and delete-all removes. The open() and names() helpers build on StockScreens, which finds lists
 * by adapter type and lays them out before reading rows.
 */
package lk.appslanka.kanidistribution.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.category.CategoryFragment;
import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.magazine.MagazineAdapter;
import lk.appslanka.kanidistribution.magazine.MagazineBottomSheetFragment;
import lk.appslanka.kanidistribution.product.ProductAdapter;

public class StockActivityTest extends StockScreens {

    @Test
    public void chosenMagazineIsListedAndANewLineIsUploaded() throws Exception {
        StockActivity activity = open();
        // The first visit has no magazine: every row is listed until one is picked in the sheet.
        assertEquals(4, names(activity).size());
        // The magazine sheet has no tag here, so it is found by type among the support fragments;
        // the last match is kept.
        MagazineBottomSheetFragment sheet = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MagazineBottomSheetFragment) {
                sheet = (MagazineBottomSheetFragment) fragment;
            }
        }
        // Row 0 of the magazine list is magazine "1", and the choice takes effect only after the
        // confirm dialog.
        row(list(sheet.getView(), MagazineAdapter.class), 0).findViewById(R.id.ll_bg).performClick();
        idle();
        confirm();
        assertEquals("1", tokenManager().getMagazine());
        // Once magazine "1" is chosen, only its two products stay listed, with names shown in
        // upper case.
        assertEquals(List.of("KANI COLA 500ML", "KANI SODA 1L"), names(activity));
        assertTrue(row(list(activity.getWindow().getDecorView(), StockAdapter.class), 0).findViewById(R.id.tvName).getWidth() > 0);

        activity.findViewById(R.id.fab).performClick();
        idle();
        AddStockFragment add = (AddStockFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_STOCK");
        add.getView().findViewById(R.id.ivProducts).performClick();
        idle();
        // The product chooser is a child fragment of the add dialog, tagged PRODUCT_ORDER.
        DialogFragment products = (DialogFragment) add.getChildFragmentManager().findFragmentByTag("PRODUCT_ORDER");
        RecyclerView productList = list(products.getView(), ProductAdapter.class);
        // Finds the product by name, since the chooser's order is not assumed.
        for (int i = 0; i < productList.getAdapter().getItemCount(); i++) {
            if (text(row(productList, i), R.id.tvName).equals("KANI COLA 500ML")) {
                row(productList, i).performClick();
            }
        }
        idle();
        // The quantity may hold decimals, as its field and the plus/minus buttons allow.
        ((EditText) add.getView().findViewById(R.id.etQta)).setText("7.5");
        add.getView().findViewById(R.id.btnSave).performClick();
        idle();
        // Saving toasts the quantity followed by " added". It also writes an unsent Stock row for
        // product "1" in magazine "1", keeping the quantity as the text "7.5".
        assertEquals("7.5 added", ShadowToast.getTextOfLatestToast());
        Stock added = SugarRecord.find(Stock.class, "sent = 0").get(0);
        assertEquals("1", added.getProductId());
        assertEquals("1", added.getMagazineId());
        assertEquals("7.5", added.getStock());
        // The list grows from two rows to three: the new line gets its own row rather than merging
        // into the existing row for the same product.
        assertEquals(3, names(activity).size());
        add.getDialog().cancel();
        idle();
        // Opened again, the form offers each product once.
        activity.findViewById(R.id.fab).performClick();
        idle();
        add = (AddStockFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_STOCK");
        // The product field's adapter holds exactly as many entries as Product.load returns, so
        // reopening the form adds no duplicates.
        assertEquals(Product.load(app).size(), ((AutoCompleteTextView) add.getView().findViewById(R.id.acProduct)).getAdapter().getCount());
        add.getDialog().cancel();

        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.sync_stock, 0);
        // Sync uploads the unsent line. The wait ends when no row has sent = 0 and the table holds
        // 5 rows, the 4 downloaded plus the 1 added.
        idleUntil(() -> SugarRecord.count(Stock.class, "sent = 0", null) == 0 && SugarRecord.count(Stock.class) == 5);
        // The fifth server record, at index 4, is the upload; it keeps the local stock id and the
        // quantity text.
        JsonObject posted = server.records("stocks").get(4);
        assertEquals(added.getStockId(), posted.get("id").getAsString());
        assertEquals("7.5", posted.get("stock").getAsString());
    }

    @Test
    public void aRefusedDownloadAndADeleteWithoutMagazineAreTold() throws Exception {
        signInAndSync("admin", "admin123");
        // The server no longer takes this session: the download is answered with 401.
        AccessToken refused = new AccessToken();
        refused.setAccessToken("refused");
        refused.setRefreshToken("refused");
        // Saved as the session, so the download on open is sent with these token values.
        tokenManager().saveToken(refused);
        StockActivity activity = Robolectric.buildActivity(StockActivity.class).setup().get();
        // Waits until the top dialog is a SweetAlert that is no longer the progress wheel, then
        // requires it to be an error.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() != SweetAlertDialog.PROGRESS_TYPE);
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
        // A failed download keeps no Stock row.
        assertEquals(0, SugarRecord.count(Stock.class));

        // No magazine is stored yet.
        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.deleteAll, 0);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.magazine_missing)));
    }

    @Test
    public void aRowIsEditedAndTheMagazinesUnsentRowsDeleted() throws Exception {
        // An unsent row of magazine "2". Deleting magazine "1"'s unsent rows must leave it in
        // place.
        Stock otherMagazine = new Stock();
        otherMagazine.setStockId("local-2");
        otherMagazine.setProductId("3");
        otherMagazine.setMagazineId("2");
        otherMagazine.setStock("5");
        SugarRecord.save(otherMagazine);
        tokenManager().saveMagazine("1");
        StockActivity activity = open();

        RecyclerView stockList = list(activity.getWindow().getDecorView(), StockAdapter.class);
        // The row is found by its name because the list's order is not assumed; the tap has to
        // land on rlBackgound.
        row(stockList, names(activity).indexOf("KANI SODA 1L")).findViewById(R.id.rlBackgound).performClick();
        idle();
        View form = activity.getSupportFragmentManager().findFragmentByTag("ADD_STOCK").getView();
        assertEquals("Kani Soda 1L", ((EditText) form.findViewById(R.id.acProduct)).getText().toString());
        // Editing shows the row's product in its stored case and disables the product field, so
        // only the quantity can change.
        assertFalse(form.findViewById(R.id.acProduct).isEnabled());
        ((EditText) form.findViewById(R.id.etQta)).setText("55");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        // s-2 is the downloaded soda row. The edit keeps its id, sets the quantity to "55" and
        // marks it unsent with sent 0.
        Stock edited = SugarRecord.find(Stock.class, "stock_id = ?", "s-2").get(0);
        assertEquals("55", edited.getStock());
        assertEquals(0, edited.getSent());
        // The table still holds the four downloaded rows plus the one local row, so editing added
        // no row.
        assertEquals(4 + 1, SugarRecord.count(Stock.class));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_STOCK")).getDialog().cancel();

        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.deleteAll, 0);
        idle();
        confirm();
        // After confirming, the edited unsent row s-2 is gone. The sent cola row of magazine "1"
        // stays, and so does magazine "2"'s unsent row local-2.
        assertTrue(SugarRecord.find(Stock.class, "stock_id = ?", "s-2").isEmpty());
        assertEquals(List.of("KANI COLA 500ML"), names(activity));
        assertEquals(1, SugarRecord.find(Stock.class, "stock_id = ?", "local-2").size());
    }

    @Test
    public void categoryAndSearchNarrowTheList() throws Exception {
        StockActivity activity = open();
        // The category strip is a CategoryFragment placed in item_detail_container.
        Fragment strip = activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        assertTrue(strip instanceof CategoryFragment);
        // Categories are sorted by name: Beverages, then Snacks.
        row(list(strip.getView(), RecyclerView.Adapter.class), 1).findViewById(R.id.ll_bg).performClick();
        idle();
        assertEquals(List.of("FRESH BISCUITS 100G", "SPICY MIXTURE 200G"), names(activity));

        activity.findViewById(R.id.action_search).performClick();
        idle();
        // Once the search action is clicked, the SearchView is found by type anywhere under the
        // decor view.
        SearchView search = (SearchView) find(activity.getWindow().getDecorView(), view -> view instanceof SearchView);
        search.setQuery("MIXTURE", false);
        // The filtered list is not ready at once, so the test waits until one row is left.
        idleUntil(() -> names(activity).size() == 1);
        assertEquals(List.of("SPICY MIXTURE 200G"), names(activity));
    }

    @Test
    public void unsentOrdersHoldTheDownloadBack() throws Exception {
        signInAndSync("admin", "admin123");
        OrderDetail unsent = new OrderDetail();
        unsent.setOrderDetailId("od-local");
        unsent.setSent(0);
        // One local order detail with sent = 0 is enough to hold the stock download back.
        SugarRecord.save(unsent);
        tokenManager().saveMagazine("1");
        StockActivity activity = Robolectric.buildActivity(StockActivity.class).setup().get();
        idle();
        // Instead of downloading, the screen toasts the request to sync the orders first, and both
        // the table and the list stay empty.
        assertEquals("Local orders exist, please sync the orders", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SugarRecord.count(Stock.class));
        assertTrue(names(activity).isEmpty());
    }

    /** Signs in, opens the screen as the home tile does, and waits for the stock download. */
    private StockActivity open() throws Exception {
        signInAndSync("admin", "admin123");
        // Counts before opening, so the wait ends only when exactly four new rows, one download's
        // worth, have arrived.
        long before = SugarRecord.count(Stock.class);
        StockActivity activity = Robolectric.buildActivity(StockActivity.class).setup().get();
        idleUntil(() -> SugarRecord.count(Stock.class) == before + 4);
        // A further idle lets the list show the downloaded rows.
        idle();
        return activity;
    }

    /**
     * Reads one name per adapter position. row() takes the child at that index after a 4000 pixel
     * layout, so each index matches its position only while every row fits.
     */
    private static List<String> names(StockActivity activity) {
        RecyclerView stockList = list(activity.getWindow().getDecorView(), StockAdapter.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stockList.getAdapter().getItemCount(); i++) {
            names.add(text(row(stockList, i), R.id.tvName));
        }
        return names;
    }
}
