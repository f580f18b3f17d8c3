/*
 * Wraps a list of LineItem objects and exposes the same list reference through both the
 * public field and the getter.
 */
package app.bankcard;

import java.util.List;

public class ItemList {
    public List<LineItem> items;

    public ItemList(List<LineItem> items) {
        this.items = items;
    }

    public List<LineItem> getItems() {
        return items;
    }
}
