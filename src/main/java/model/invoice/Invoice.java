/*
 * Parses an invoice JSON string into public fields. Scalars are copied from the "invoice" object,
 * and details is built from its "invoiceDetail" array. Missing scalars fall back to the opt
 * defaults: mostly -1 for numbers and "" for strings. Malformed JSON or a missing "invoice" object
 * throws JSONException, which is caught and printed. That leaves every field at its Java default,
 * with zero numbers and null references.
 */
package model.invoice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {
    public static class InvoiceItem {
        public InvoiceItem(int unitPrice, String name, Number quantity, String unit) {
            this.unitPrice = unitPrice;
            this.name = name;
            this.quantity = quantity;
            this.unit = unit;
        }

        public int unitPrice;
        public String name;
        public Number quantity;
        public String unit;
    }


    public int num;
    public Number sumQty;
    public int sumPrice;
    public int price;
    public int discountAmount;
    public int serviceAmount;
    public int taxAmount;
    public int roundedAmount;
    public String phoneNumber;
    public String title;
    public String description;
    public String tableName;
    public String customerName;
    public String waiterName;
    public int guestQty;
    public String creationTime;
    public int creditPrice;
    public String farsiDate;
    public String restaurantName;
    public String customerDocId;
    public String visitorName;
    public List<InvoiceItem> details;

    public Invoice(String jsonStr){
        JSONObject jsonT;
        try {
            jsonT = new JSONObject(jsonStr);

            JSONObject invoice = jsonT.getJSONObject("invoice");
            num = invoice.optInt("num", -1);
            // Goes through toNumber, so 3.0 becomes Integer 3, 2.5 stays Double 2.5, and a missing
            // value becomes Integer -1.
            sumQty = toNumber(invoice.optDouble("sumQty", -1));
            sumPrice = invoice.optInt("sumPrice", -1);
            price = invoice.optInt("price", -1);
            discountAmount = invoice.optInt("discountAmount", -1);
            serviceAmount = invoice.optInt("serviceAmount", -1);
            taxAmount = invoice.optInt("taxAmount", -1);
            roundedAmount = invoice.optInt("roundedAmount", -1);
            phoneNumber = invoice.optString("phoneNumber", "");
            title = invoice.optString("title", "");
            description = invoice.optString("description", "");
            tableName = invoice.optString("tableName", "");
            customerName = invoice.optString("customerName", "");
            waiterName = invoice.optString("waiterName", "");
            guestQty = invoice.optInt("guestQty", -1);
            creationTime = invoice.optString("creationTime", "");
            creditPrice = invoice.optInt("creditPrice", -1);
            farsiDate = invoice.optString("farsiDate", "");
            restaurantName = invoice.optString("restaurantName", "");
            customerDocId = invoice.optString("customerDocId", "");
            visitorName = invoice.optString("visitorName", "");

            // If this array is absent, getJSONArray throws. The scalars above stay set but details
            // remains null.
            JSONArray details = invoice.getJSONArray("invoiceDetail");
            // The list is created only once the array is found, and items are appended in JSON
            // order.
            this.details = new ArrayList<>();
            for(int i = 0; i < details.length(); i++) {
                // A non-object element throws here and ends the loop, leaving details holding only
                // the items before it.
                JSONObject detail = details.getJSONObject(i);
                // unitPrice comes from "sumUnitPrice" and unit from "toz"; each falls back to -1
                // or "" when missing.
                InvoiceItem item = new InvoiceItem(detail.optInt("sumUnitPrice", -1),
                        detail.optString("name", ""),
                        toNumber(detail.optDouble("qty", -1)),
                        detail.optString("toz", ""));
                this.details.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 整数值返回 Integer，否则返回 Double
    public static Number toNumber(double value) {
        // value % 1 is zero only for whole numbers: 4.0 % 1 = 0 returns Integer 4, while 4.25
        // returns Double. NaN fails the test and stays Double. The int cast saturates, so 3e10
        // becomes Integer 2147483647.
        if (value % 1 == 0) {
            return (int) value;
        }
        return value;
    }
}
