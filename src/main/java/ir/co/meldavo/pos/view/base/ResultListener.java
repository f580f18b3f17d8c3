/*
 * Callback that hands a single chosen ListItem back to whoever registered it.
 */
package ir.co.meldavo.pos.view.base;

import listitem.ListItem;

public interface ResultListener {
    void onResult(ListItem result);
}
