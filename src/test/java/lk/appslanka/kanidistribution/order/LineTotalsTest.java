package lk.appslanka.kanidistribution.order;

import static org.junit.Assert.assertEquals;

import com.orm.SugarRecord;

import org.junit.Test;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Setting;

/**
 * The rules an order line is priced by (POrder.setQty): cases and loose units, the order types and
 * the line discount as a percentage.
 */
public class LineTotalsTest extends JobTestBase {

    /** A line of 12-bottle cases at 1200.00, 100.00 a bottle. */
    private static POrder line(int orderType, String discount, String qty) {
        Product product = new Product();
        product.setPrice("1200.00");
        product.setUnitPrice("100.00");
        product.setQtaPerUnit(12);
        POrder line = new POrder(product);
        line.setOrderTypeId(orderType);
        line.setDiscount(discount);
        line.setQty(qty);
        return line;
    }

    @Test
    public void casesUnitsTypesAndDiscount() {
        POrder normal = line(1, "50.00", "27");
        assertEquals("2", normal.getCaseQty());
        assertEquals("3", normal.getSingleQty());
        assertEquals("2400.00", normal.getCaseTotalPrice());
        assertEquals("300.00", normal.getSingleTotalPrice());
        assertEquals("2700.00", normal.getSubTotal());
        assertEquals("2650.00", normal.getTotal());

        // Exchange, return and free lines carry quantities only.
        for (int type : new int[]{2, 3, 4}) {
            POrder unpriced = line(type, "50.00", "27");
            assertEquals("2", unpriced.getCaseQty());
            assertEquals("3", unpriced.getSingleQty());
            assertEquals("0.00", unpriced.getSubTotal());
            assertEquals("0.00", unpriced.getDiscount());
            assertEquals("0.00", unpriced.getTotal());
        }

        Setting percentage = new Setting();
        percentage.setSettingId("1");
        percentage.setKey("settings.order_discount_percentage");
        percentage.setValue("1");
        SugarRecord.save(percentage);
        POrder discounted = line(1, "10", "27");
        assertEquals("270.00", discounted.getDiscount());
        assertEquals("2430.00", discounted.getTotal());
    }
}
