/*
 * Base of the report rows in records (card transactions, trade results, receipt info): a ListItem
 * built with its view type first and its row index second; the view type picks the report holder.
 */
package listitem;

public class ResultBase extends ListItem {

    public ResultBase(int viewType, int id) {
        super(id, id, -1, viewType);
    }
}
