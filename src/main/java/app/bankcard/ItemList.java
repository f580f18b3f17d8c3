/*
 * Wraps a list of MagCardReader objects and exposes the same list reference through both the
 * public field and the getter.
 */
package app.bankcard;

import java.util.List;

public class ItemList {
    public List<MagCardReader> items;

    public ItemList(List<MagCardReader> items) {
        this.items = items;
    }

    public List<MagCardReader> getItems() {
        return items;
    }
}
