/*
 * Builds single order lines straight from Product objects and checks the string figures they
 * report, each with two decimals. Settings saved part-way through stay in the database for the
 * rest of the test. From that point, the discount is read as a percentage and customer case prices
 * come into play, so the order of the steps matters.
 */
package lk.appslanka.kanidistribution.order;

import static org.junit.Assert.assertEquals;

import com.orm.SugarRecord;

import org.junit.Test;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.entity.CustomerPrice;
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
        // 12 units per case, so a case costs 1200.00 and a loose unit 100.00.
        Product product = new Product();
        product.setPrice("1200.00");
        product.setUnitPrice("100.00");
        product.setQtaPerUnit(12);
        POrder line = new POrder(product);
        line.setOrderTypeId(orderType);
        line.setDiscount(discount);
        // setQty comes last, since the line is priced there from the type and discount already
        // set.
        line.setQty(qty);
        return line;
    }

    @Test
    public void casesUnitsTypesAndDiscount() {
        POrder normal = line(1, "50.00", "27");
        // 27 units are 2 cases of 12 (24 units) plus 3 loose units.
        assertEquals("2", normal.getCaseQty());
        assertEquals("3", normal.getSingleQty());
        assertEquals("2400.00", normal.getCaseTotalPrice());
        assertEquals("300.00", normal.getSingleTotalPrice());
        assertEquals("2700.00", normal.getSubTotal());
        // Without the percentage setting, the 50.00 discount is a flat amount: 2700.00 − 50.00.
        assertEquals("2650.00", normal.getTotal());

        // Exchange, return and free lines carry quantities only.
        for (int type : new int[]{2, 3, 4}) {
            POrder unpriced = line(type, "50.00", "27");
            assertEquals("2", unpriced.getCaseQty());
            assertEquals("3", unpriced.getSingleQty());
            assertEquals("0.00", unpriced.getSubTotal());
            // The discount is zeroed too, not only the money totals.
            assertEquals("0.00", unpriced.getDiscount());
            assertEquals("0.00", unpriced.getTotal());
        }

        Setting percentage = new Setting();
        percentage.setSettingId("1");
        percentage.setKey("settings.order_discount_percentage");
        percentage.setValue("1");
        // Once saved, this setting turns every later line's discount into a percentage.
        SugarRecord.save(percentage);
        POrder discounted = line(1, "10", "27");
        // 10 % of the 2700.00 subtotal is 270.00, leaving 2430.00.
        assertEquals("270.00", discounted.getDiscount());
        assertEquals("2430.00", discounted.getTotal());

        // More than a thousand cases.
        POrder large = line(1, "0", "12030");
        // 12030 = 1002 × 12 + 6, so the case count passes a thousand without being cut.
        assertEquals("1002", large.getCaseQty());
        assertEquals("6", large.getSingleQty());

        // Whole-number prices: 10 % of 1850 is 185, not 190.
        Product whole = new Product();
        whole.setProductId("9");
        whole.setPrice("1000");
        whole.setUnitPrice("185");
        whole.setQtaPerUnit(12);
        POrder wholeLine = new POrder(whole);
        wholeLine.setOrderTypeId(1);
        wholeLine.setDiscount("10");
        // 10 units are fewer than a case of 12, so all are loose: 10 × 185 = 1850.
        wholeLine.setQty("10");
        assertEquals("185.00", wholeLine.getDiscount());

        // The customer's whole case price of 1000 for 12 gives 83.34 a unit, not 84.
        for (String key : new String[]{"settings.customer_price", "settings.only_case_price"}) {
            Setting setting = new Setting();
            setting.setSettingId(key);
            setting.setKey(key);
            setting.setValue("1");
            // Both the customer-price and the case-price-only settings are switched on.
            SugarRecord.save(setting);
        }
        CustomerPrice price = new CustomerPrice();
        price.setCustomerPriceId(1);
        price.setCustomerId("1");
        price.setProductId("9");
        // The result below (1000 / 12 rounded up) shows that this unit price of 90 is not the one
        // used.
        price.setUnitPrice("90");
        price.setPrice("1000");
        SugarRecord.save(price);
        wholeLine.setCustomerId("1");
        wholeLine.setProductId("9");
        wholeLine.setDiscount("0");
        // 13 units are 1 case and 1 loose unit, with the discount cleared so only the price is in
        // question.
        wholeLine.setQty("13");
        assertEquals("83.34", wholeLine.getSinglePrice());
    }
}
