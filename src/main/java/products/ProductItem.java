/*
 * One Kala Barg product: catalog code, name, barcode, and the price and weight (or count) entered
 * on the product details screen. Amount and count are plain English digit strings. Serializable,
 * because the screens hand single products and the whole list on through bundles.
 */
package products;

import java.io.Serializable;

public class ProductItem implements Serializable {
    private String code;
    private String name;
    private String barcode;
    private String amount;
    private String count;

    public ProductItem() {
    }

    public ProductItem(String code, String name, String barcode, String amount, String count) {
        this.code = code;
        this.name = name;
        this.barcode = barcode;
        this.amount = amount;
        this.count = count;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
