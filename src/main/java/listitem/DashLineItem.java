/*
 * A dashed separator line in a list; shown by DashLineViewHolder (view type 30).
 */
package listitem;

public class DashLineItem extends ListItem {

    public DashLineItem(int id, int parentIndex, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
    }

    @Override
    public int getViewType() {
        return 30;
    }
}
