/*
 * Checks the categories tile and the category strip of the stock sale screen. The tile must list
 * the synced categories by name. On the sale screen, stock is first downloaded through its sync
 * item, then a tap on a category narrows the stock list the screen holds.
 */
package lk.appslanka.kanidistribution.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.stock.sale.StockSaleActivity;

/**
 * Job 31: the categories tile, and a pick in the category strip of a screen that asks for one.
 */
public class CategoryActivityTest extends JobTestBase {

    /**
     * Measures the list at exactly 1080 by 2000 and lays it out so the RecyclerView binds its
     * visible rows, then reads tvName from each child. Only rows that fit in 2000 px are returned,
     * in on-screen order.
     */
    private static List<String> names(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        return names;
    }


    @Test
    public void listsCategoriesAndAPickReachesTheScreenThatAsked() throws Exception {
        signInAndSync("admin", "admin123");
        Activity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        assertEquals(List.of("BEVERAGES", "SNACKS"), names(categories.findViewById(R.id.recycler_view)));

        // The stock sale screen, with its stock downloaded through its sync item, asks by its strip.
        StockSaleActivity sale = Robolectric.buildActivity(StockSaleActivity.class).setup().get();
        // The sync item downloads stock, and a success dialog must be confirmed before the list is
        // filled.
        shadowOf(sale).clickMenuItem(R.id.action_sync);
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Reads the screen's private stocks list by reflection. The waits below rely on the screen
        // changing this same list object in place: 4 rows after the download, 2 after the pick.
        List<Stock> shown = ReflectionHelpers.getField(sale, "stocks");
        idleUntil(() -> shown.size() == 4);

        // The strip is the recycler_view inside item_detail_container, not the screen's main list
        // with the same id.
        RecyclerView strip = sale.findViewById(R.id.item_detail_container).findViewById(R.id.recycler_view);
        assertEquals("SNACKS", names(strip).get(1));
        // Row 1 is SNACKS, and tapping its ll_bg leaves only products 3 and 4.
        strip.getChildAt(1).findViewById(R.id.ll_bg).performClick();
        idleUntil(() -> shown.size() == 2);
        assertEquals("3", shown.get(0).getProductId());
        assertEquals("4", shown.get(1).getProductId());
    }
}
